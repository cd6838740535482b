/*
 * Builds the folder and key names under which uploads are stored, and hands out the reader and
 * writer of the configured backend. getDateDir gives the dated folder name. getUploadDir puts it
 * under "archived/" for remote keys and getLocalUploadDir under the local archive folder, so both
 * trees share one layout. buildS3FilePath maps a local archived file to the matching remote key,
 * falling back to today's folder. getReader and getWriter build a new instance on every call.
 */
package com.renvalor.util;

import java.io.File;
import java.util.Calendar;

/**
 * Layout of uploaded files in remote storage and the reader/writer of the configured storage.
 * Uploads go to archived/<yyyy>-<M>-<dd>/<H-m-s>--<file name>; shared copies swap "archived" for
 * "shared". On the local disk the same dated folders live below FileUtil.getArchivedDir().
 */
public class StorageUtil {

	public static final String FILE_DELIMITER = FileUtil.NAME_DELIMITER;
	/**
	 * Placeholder of the file name in an S3 browser-upload key, filled in by S3 (or replaced by
	 * the upload servlet).
	 */
	public static final String FILE_NAME_STR = "${filename}";
	public static final String S3_ARCHIVED_DIR = "archived";
	public static final String S3_SHARED_DIR = "shared";
	public static final String S3_LICENSE_DIR = "license";
	public static final String S3_SEPARATOR = "/";
	/**
	 * Expiry written into S3 upload policies.
	 */
	public static final String EXPIRATION_DATE = "2099-12-31T12:00:00.000Z";

	public static StorageReader getReader() {
		// GCS takes precedence: when its key file exists the GCS classes are used even if S3 is
		// configured too. Otherwise S3 is chosen whether or not a bucket is set.
		return StorageConfigurations.isGCSConfigured() ? new GCSReader() : new S3Reader();
	}

	public static StorageWriter getWriter() {
		return StorageConfigurations.isGCSConfigured() ? new GCSWriter() : new S3Writer();
	}

	/**
	 * <yyyy>-<M>-<dd>: month not padded, day padded.
	 */
	public static String getDateDir(Calendar cal) {
		int day = cal.get(Calendar.DATE);
		// Calendar months start at 0, hence the +1: month index 2 with day 5 gives "<year>-3-05".
		return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + (day < 10 ? "0" + day : String.valueOf(day));
	}

	/**
	 * Remote upload folder of the day, ending with "/".
	 */
	public static String getUploadDir(Calendar cal) {
		return S3_ARCHIVED_DIR + S3_SEPARATOR + getDateDir(cal) + S3_SEPARATOR;
	}

	/**
	 * Local archive folder of the day, ending with the separator.
	 */
	public static String getLocalUploadDir(Calendar cal) {
		return FileUtil.getArchivedDir() + getDateDir(cal) + File.separator;
	}

	public static String getUploadFilePath(Calendar cal, String uploadDir, String fileSuffix) {
		// For example, the upload dir "archived/<date>/" and suffix "10-5-3" give
		// "archived/<date>/10-5-3" followed by FILE_DELIMITER and "${filename}".
		return uploadDir + fileSuffix + FILE_DELIMITER + FILE_NAME_STR;
	}

	public static boolean isS3FilePath(String filePath) {
		// Keys are relative, so an absolute local path never passes this test.
		return StringUtil.isValid(filePath)
				&& (filePath.startsWith(S3_ARCHIVED_DIR + S3_SEPARATOR) || filePath.startsWith(S3_SHARED_DIR + S3_SEPARATOR));
	}

	/**
	 * The remote key of a local file: its path below the local archive folder under
	 * "archived/", else its name in today's upload folder.
	 */
	public static String buildS3FilePath(String localFilePath) {
		if (localFilePath == null) {
			return null;
		}
		// The separator is appended so that a sibling folder whose name merely starts with the
		// archive folder's name is not taken as inside it.
		String archivedDir = new File(FileUtil.getArchivedDir()).getAbsolutePath() + File.separator;
		String absolutePath = new File(localFilePath).getAbsolutePath();
		if (absolutePath.startsWith(archivedDir)) {
			// Platform separators become "/", so "<archive>/<date>/f.log" becomes
			// "archived/<date>/f.log" on any platform.
			return S3_ARCHIVED_DIR + S3_SEPARATOR + absolutePath.substring(archivedDir.length()).replace(File.separator, S3_SEPARATOR);
		}
		// Files outside the archive folder keep only their name and go into today's upload folder.
		return buildS3FilePathWithName(new File(localFilePath).getName());
	}

	public static String buildS3FilePathWithName(String fileName) {
		// Uses the current time in the default time zone.
		return getUploadDir(Calendar.getInstance()) + fileName;
	}
}
