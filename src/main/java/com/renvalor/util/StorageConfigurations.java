/*
 * Reads the remote storage settings and decides from them which backend is set up. S3 values come
 * from storage.xml through properties() and value(), which cache the parsed file and reload it
 * when its modification time changes; every S3 accessor goes through that pair. GCS values come
 * from the JSON key file, read on each call through gcsSettings() and picked out by gcsValue().
 * isStorageConfigured is true when either backend has its file.
 */
package com.renvalor.util;

import org.json.JSONObject;

import java.io.File;
import java.util.Properties;

/**
 * Remote storage settings. S3 is configured by storage.xml (XML properties bucketName, region,
 * accessKey, secreteKey, endPointURL, ycBucketName), GCS by storage-gcs.json (the service account
 * key file), both in the upload root. Without either, files stay on the local disk.
 */
public class StorageConfigurations {

	public static final String STORAGE_XML = "storage.xml";
	public static final String GCS_JSON = FileUtil.GCS_STORAGE_PROPERTIES;

	public static final String BUCKET_NAME = "bucketName";
	public static final String YC_BUCKET_NAME = "ycBucketName";
	public static final String REGION = "region";
	public static final String ACCESS_KEY = "accessKey";
	public static final String SECRETE_KEY = "secreteKey";
	public static final String END_POINT_URL = "endPointURL";
	public static final String S3_DOMAIN = "amazonaws.com";

	/**
	 * properties and propertiesModified form one cache: the loaded file, and the modification time
	 * it was loaded at (0 for a missing file).
	 */
	private static Properties properties;
	/**
	 * Starts at -1, which neither a real time nor the missing-file 0 equals, so the first call
	 * always loads.
	 */
	private static long propertiesModified = -1;

	/**
	 * storage.xml, read again only when the file changes; null when it is missing.
	 */
	private static synchronized Properties properties() {
		// The method is synchronized so that concurrent callers never see a new time paired with
		// old properties in the two static fields.
		String path = FileUtil.configFilePath(STORAGE_XML);
		File file = path != null ? new File(path) : null;
		// A missing file counts as time 0, so deleting storage.xml changes the time and clears the
		// cached properties on the next call.
		long modified = file != null && file.isFile() ? file.lastModified() : 0;
		if (modified != propertiesModified) {
			properties = modified == 0 ? null : FileUtil.loadProperties(STORAGE_XML);
			propertiesModified = modified;
		}
		return properties;
	}

	private static String value(String key) {
		Properties properties = properties();
		if (properties == null) {
			return null;
		}
		String value = properties.getProperty(key);
		// Blank values count as unset and come back null, and other values are trimmed, so callers
		// can test for null alone.
		return StringUtil.isValid(value) ? value.trim() : null;
	}

	public static String bucketName() {
		return value(BUCKET_NAME);
	}

	/**
	 * The bucket of a dashboard instance; the configured bucket when no separate one is named.
	 */
	public static String getYCBucketName() {
		String bucket = value(YC_BUCKET_NAME);
		// Falls back to bucketName(), so with no ycBucketName both methods return the same bucket.
		return bucket != null ? bucket : bucketName();
	}

	public static String region() {
		return value(REGION);
	}

	public static String accessKey() {
		return value(ACCESS_KEY);
	}

	public static String secreteKey() {
		return value(SECRETE_KEY);
	}

	public static String endPointURL() {
		return value(END_POINT_URL);
	}

	public static boolean isS3Configured() {
		// Only the bucket name decides; region and keys are not checked here.
		return StringUtil.isValid(bucketName());
	}

	public static boolean isGCSConfigured() {
		return gcsSettings() != null;
	}

	public static boolean isStorageConfigured() {
		return isS3Configured() || isGCSConfigured();
	}

	/**
	 * True when no endpoint is given (AWS itself) or the endpoint is an AWS S3 host; other
	 * S3-compatible endpoints are used as they are.
	 */
	public static boolean isS3Endpoint(String endPointURL) {
		// A blank endpoint gives true, and so does any endpoint containing amazonaws.com; every
		// other host gives false.
		return !StringUtil.isValid(endPointURL) || endPointURL.contains(S3_DOMAIN);
	}

	public static String getGCSType() {
		return gcsValue("type");
	}

	public static String getGCSProjectId() {
		return gcsValue("project_id");
	}

	public static String getGCSAccountId() {
		return gcsValue("client_email");
	}

	/**
	 * The text of storage-gcs.json; null when it is missing or blank.
	 */
	public static String gcsSettings() {
		String json = FileUtil.loadPropertiesBF(GCS_JSON);
		// A blank file counts as missing, so isGCSConfigured is false for it.
		return StringUtil.isValid(json) && StringUtil.isValid(json.trim()) ? json : null;
	}

	private static String gcsValue(String key) {
		String json = gcsSettings();
		// optString with a null default gives null for an absent key. org.json throws
		// JSONException when the file is not valid JSON, and that exception reaches the caller.
		return json == null ? null : new JSONObject(json).optString(key, null);
	}
}
