/*
 * Stores files on the local disk, ignoring the bucket argument, and works out where an archived
 * copy of a stored file lives locally. The cloud writers reuse archivedFile for that path. Uploads
 * all end in the stream overload, which writes through FileUtil.write, and failures are logged and
 * returned as false or null rather than thrown.
 */
package com.renvalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.apache.commons.io.FileUtils;

/**
 * StorageWriter over the local disk: the bucket is ignored and paths are file system paths.
 */
public class LocalDiskWriter implements StorageWriter {

	private static final Logger s_logger = LogManager.getLogger(LocalDiskWriter.class);

	@Override
	public boolean upload(String bucketName, String filePath, InputStream is) {
		try {
			FileUtil.write(filePath, is);
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to write " + filePath + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	@Override
	public boolean upload(String bucketName, String filePath, InputStream is, String contentType) {
		// A content type has no meaning on disk and is dropped.
		return upload(bucketName, filePath, is);
	}

	@Override
	public boolean upload(String bucketName, String filePath, File file) {
		try (InputStream is = new FileInputStream(file)) {
			return upload(bucketName, filePath, is);
		} catch (Exception e) {
			s_logger.error("Failed to write " + filePath + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	@Override
	public boolean createEmptyFolder(String folderPath, String bucketName) {
		File folder = new File(folderPath);
		// An existing folder counts as success; otherwise the result of creating it with its
		// parents.
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * A stored file is already local; its archived copy is the file below the archive folder.
	 */
	@Override
	public File archiveStorageFile(String filePath, String bucketName) {
		try {
			File source = new File(filePath);
			File archived = archivedFile(filePath);
			// Absolute paths are compared so a file already at its archive location is not copied
			// onto itself.
			if (!source.getAbsolutePath().equals(archived.getAbsolutePath())) {
				FileUtils.copyFile(source, archived);
			}
			return archived;
		} catch (Exception e) {
			s_logger.error("Failed to archive " + filePath + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * The local copy of a stored file: below the archive folder, without a leading "archived/".
	 */
	static File archivedFile(String filePath) {
		// A key under S3_ARCHIVED_DIR keeps the rest of its path; any other path keeps only its
		// file name, so its folders are dropped.
		String relative = filePath.startsWith(StorageUtil.S3_ARCHIVED_DIR + StorageUtil.S3_SEPARATOR)
				? filePath.substring(StorageUtil.S3_ARCHIVED_DIR.length() + 1)
				: new File(filePath).getName();
		// Storage separators are turned into the platform's before the key is appended to the
		// archive folder.
		return new File(FileUtil.getArchivedDir() + relative.replace(StorageUtil.S3_SEPARATOR, File.separator));
	}
}
