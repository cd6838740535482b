/*
 * Declares the write side of remote storage, obtained from StorageUtil.getWriter. Each upload
 * variant takes the bucket first and reports success as a boolean.
 */
package com.renvalor.util;

import java.io.File;
import java.io.InputStream;

/**
 * Writes to a bucket of the storage; each upload answers whether it succeeded.
 */
public interface StorageWriter {

	public boolean upload(String bucketName, String filePath, InputStream is);

	public boolean upload(String bucketName, String filePath, InputStream is, String contentType);

	public boolean upload(String bucketName, String filePath, File file);

	/**
	 * Unlike the upload methods, the folder comes before the bucket here and in
	 * archiveStorageFile.
	 */
	public boolean createEmptyFolder(String folderPath, String bucketName);

	/**
	 * Copies the stored file into the local archive folder and returns the local copy.
	 */
	public File archiveStorageFile(String filePath, String bucketName);
}
