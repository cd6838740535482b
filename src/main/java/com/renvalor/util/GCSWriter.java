/*
 * Uploads files to Google Cloud Storage and copies stored objects into the local archive folder,
 * using a storage service fetched from GCSReader when the writer is built. Both the stream and
 * File uploads end in the four-argument upload. That method builds the blob id from bucket and
 * path and streams the content with createFrom. Every operation catches any exception, logs it
 * with the path and bucket, and returns false or null, so callers must check the result.
 */
package com.renvalor.util;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StorageWriter over Google Cloud Storage.
 */
public class GCSWriter implements StorageWriter {

	private static final Logger s_logger = LogManager.getLogger(GCSWriter.class);

	/**
	 * Fetched once per writer instance; every method of this writer goes through it.
	 */
	private final com.google.cloud.storage.Storage storage = GCSReader.service();

	@Override
	public boolean upload(String bucketName, String filePath, InputStream is) {
		return upload(bucketName, filePath, is, null);
	}

	@Override
	public boolean upload(String bucketName, String filePath, InputStream is, String contentType) {
		try {
			BlobInfo.Builder blob = BlobInfo.newBuilder(BlobId.of(bucketName, filePath));
			// A null content type leaves it unset on the blob, which is how the three-argument
			// overload uploads.
			if (contentType != null) {
				blob.setContentType(contentType);
			}
			storage.createFrom(blob.build(), is);
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to upload " + filePath + " to " + bucketName + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	@Override
	public boolean upload(String bucketName, String filePath, File file) {
		// The nested upload already catches its own failures, so this catch only sees a file that
		// can't be opened or closed.
		try (InputStream is = new FileInputStream(file)) {
			return upload(bucketName, filePath, is);
		} catch (Exception e) {
			s_logger.error("Failed to upload " + filePath + " to " + bucketName + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	@Override
	public boolean createEmptyFolder(String folderPath, String bucketName) {
		try {
			// A folder is an empty object whose name is the path with StorageUtil.S3_SEPARATOR
			// appended by S3Reader.folderPrefix; a path already ending with it is kept as is.
			storage.create(BlobInfo.newBuilder(BlobId.of(bucketName, S3Reader.folderPrefix(folderPath))).build());
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to create folder " + folderPath + " in " + bucketName + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	@Override
	public File archiveStorageFile(String filePath, String bucketName) {
		File localFile = LocalDiskWriter.archivedFile(filePath);
		// The blob is streamed through a read channel into the path from
		// LocalDiskWriter.archivedFile, and the stream is closed even when the copy fails.
		try (InputStream is = Channels.newInputStream(storage.reader(BlobId.of(bucketName, filePath)))) {
			FileUtil.write(localFile.getPath(), is);
			return localFile;
		} catch (Exception e) {
			s_logger.error("Failed to archive " + filePath + " from " + bucketName + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
