/*
 * Declares the read side of remote storage, implemented per backend and obtained from
 * StorageUtil.getReader. Every call names its bucket explicitly. The listing methods differ in
 * depth (all levels or one level) and in whether they return folders or keys filtered by a name
 * token.
 */
package com.renvalor.util;

import java.io.InputStream;
import java.util.List;

/**
 * Reads a bucket of the remote storage. Paths are object keys joined with "/".
 */
public interface StorageReader {

	public InputStream getStorageInputStream(String bucketName, String filePath);

	public List<String> readStorageFileContents(String bucketName, String filePath);

	/**
	 * Every key below the prefix, at any depth.
	 */
	public List<String> listings(String bucketName, String prefix);

	/**
	 * The folders (ending with "/") directly below the prefix.
	 */
	public List<String> listingsFirstLevel(String bucketName, String prefix);

	/**
	 * Keys below the folder, at any depth, whose name contains the token.
	 */
	public List<String> listingFiles(String bucketName, String folder, String token);

	/**
	 * Keys directly in the folder whose name contains the token.
	 */
	public List<String> listFromPrefixOnly(String bucketName, String folder, String token);

	public boolean doesObjectExist(String bucketName, String filePath);

	public void deleteFile(String bucketName, String filePath);

	/**
	 * Source and destination lie in the same bucket, since only one bucket is named.
	 */
	public void copyFile(String bucketName, String sourcePath, String destinationPath);
}
