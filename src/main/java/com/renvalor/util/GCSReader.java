/*
 * Implements StorageReader over Google Cloud Storage. One client is built per instance from the
 * key JSON and project id that StorageConfigurations supplies, and every read, list, delete and
 * copy goes through that client. All listings funnel into one private method, which pages through
 * every result and filters by level, entry kind and a file-name token. Folder arguments are
 * normalised with S3Reader.folderPrefix first.
 */
package com.renvalor.util;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.StorageOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * StorageReader over Google Cloud Storage, authenticated by the service account key in
 * storage-gcs.json.
 */
public class GCSReader implements StorageReader {

	public static final String SEP = StorageUtil.S3_SEPARATOR;

	/**
	 * Built in the field initialiser, so constructing a GCSReader fails with IllegalStateException
	 * when the key can't be read.
	 */
	private final com.google.cloud.storage.Storage storage = service();

	public static com.google.cloud.storage.Storage service() {
		try {
			String json = StorageConfigurations.gcsSettings();
			GoogleCredentials credentials = GoogleCredentials
					.fromStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
			return StorageOptions.newBuilder().setProjectId(StorageConfigurations.getGCSProjectId())
					.setCredentials(credentials).build().getService();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to read the GCS credentials: " + e.getMessage(), e);
		}
	}

	@Override
	public InputStream getStorageInputStream(String bucketName, String filePath) {
		// The stream reads the object through a ReadChannel as the caller consumes it. The caller
		// must close it.
		return Channels.newInputStream(storage.reader(BlobId.of(bucketName, filePath)));
	}

	@Override
	public List<String> readStorageFileContents(String bucketName, String filePath) {
		return StorageFileReadHelper.readStorageFileContents(getStorageInputStream(bucketName, filePath), filePath);
	}

	@Override
	public List<String> listings(String bucketName, String prefix) {
		// Recursive listing: every object under the prefix, with no folder filter and no token.
		return list(bucketName, prefix, false, false, null);
	}

	@Override
	public List<String> listingsFirstLevel(String bucketName, String prefix) {
		// One level, folders only. For prefix "a/" holding "a/x.log" and "a/b/y.log", only "a/b/"
		// is returned.
		return list(bucketName, S3Reader.folderPrefix(prefix), true, true, null);
	}

	@Override
	public List<String> listingFiles(String bucketName, String folder, String token) {
		return list(bucketName, S3Reader.folderPrefix(folder), false, false, token);
	}

	@Override
	public List<String> listFromPrefixOnly(String bucketName, String folder, String token) {
		// One level, files only, filtered by the token.
		return list(bucketName, S3Reader.folderPrefix(folder), true, false, token);
	}

	/**
	 * firstLevel lists one level only; folders picks its folders (names ending in "/") instead of
	 * its files.
	 */
	private List<String> list(String bucketName, String prefix, boolean firstLevel, boolean folders, String token) {
		List<String> names = new ArrayList<>();
		// currentDirectory stops the listing at the next "/" and returns deeper paths as folder
		// entries whose names end in "/".
		Page<Blob> page = firstLevel
				? storage.list(bucketName, com.google.cloud.storage.Storage.BlobListOption.prefix(prefix),
						com.google.cloud.storage.Storage.BlobListOption.currentDirectory())
				: storage.list(bucketName, com.google.cloud.storage.Storage.BlobListOption.prefix(prefix));
		for (Blob blob : page.iterateAll()) {
			String name = blob.getName();
			// Applies only to one-level listings: an entry is skipped when whether it is a folder
			// differs from what folders asks for.
			if (folders != name.endsWith(SEP) && firstLevel) {
				continue;
			}
			// The token is matched against the name that S3Reader.fileName derives, not the full
			// path. A null token keeps everything.
			if (token == null || S3Reader.fileName(name).contains(token)) {
				names.add(name);
			}
		}
		return names;
	}

	@Override
	public boolean doesObjectExist(String bucketName, String filePath) {
		// get returns null for a missing object, which is why the null check comes first.
		Blob blob = storage.get(BlobId.of(bucketName, filePath));
		return blob != null && blob.exists();
	}

	@Override
	public void deleteFile(String bucketName, String filePath) {
		storage.delete(BlobId.of(bucketName, filePath));
	}

	@Override
	public void copyFile(String bucketName, String sourcePath, String destinationPath) {
		// getResult drives the copy to completion, so the destination exists when this returns.
		// Source and destination are in the same bucket.
		storage.copy(com.google.cloud.storage.Storage.CopyRequest.of(bucketName, sourcePath, destinationPath)).getResult();
	}
}
