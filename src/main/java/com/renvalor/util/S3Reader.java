/*
 * Reads, lists, checks, deletes and copies objects in an S3 bucket through the client from
 * S3ClientFactory. The listing methods page through ListObjectsV2 results. Each feeds the
 * continuation token back into the same request until a result is no longer truncated, so every
 * match is returned however many pages it spans. Folder arguments are turned into prefixes ending
 * in the separator, and the writers reuse folderPrefix to name folder objects.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * StorageReader over S3 (or an S3-compatible store).
 */
public class S3Reader implements StorageReader {

	public static final String SEP = StorageUtil.S3_SEPARATOR;

	/**
	 * Fetched at construction, so a reader made before a configuration change keeps the earlier
	 * client.
	 */
	private final AmazonS3 s3 = S3ClientFactory.withEndPointURL();

	public static InputStream getS3InputStream(String bucketName, String filePath) {
		// A new reader per call, which picks up the current client.
		return new S3Reader().getStorageInputStream(bucketName, filePath);
	}

	@Override
	public InputStream getStorageInputStream(String bucketName, String filePath) {
		// The content stream holds an open connection, and the caller must close it.
		return s3.getObject(bucketName, filePath).getObjectContent();
	}

	@Override
	public List<String> readStorageFileContents(String bucketName, String filePath) {
		return StorageFileReadHelper.readStorageFileContents(getStorageInputStream(bucketName, filePath), filePath);
	}

	@Override
	public List<String> listings(String bucketName, String prefix) {
		// The prefix is used as given, with no delimiter, so keys in all nested folders are
		// returned.
		return list(bucketName, prefix, false, null);
	}

	@Override
	public List<String> listingsFirstLevel(String bucketName, String prefix) {
		List<String> folders = new ArrayList<>();
		// With the separator as delimiter, keys are grouped into common prefixes, so only direct
		// subfolder names come back, each ending with the separator.
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucketName)
				.withPrefix(folderPrefix(prefix)).withDelimiter(SEP);
		ListObjectsV2Result result;
		do {
			result = s3.listObjectsV2(request);
			folders.addAll(result.getCommonPrefixes());
			request.setContinuationToken(result.getNextContinuationToken());
		} while (result.isTruncated());
		return folders;
	}

	@Override
	public List<String> listingFiles(String bucketName, String folder, String token) {
		return list(bucketName, folderPrefix(folder), false, token);
	}

	@Override
	public List<String> listFromPrefixOnly(String bucketName, String folder, String token) {
		return list(bucketName, folderPrefix(folder), true, token);
	}

	private List<String> list(String bucketName, String prefix, boolean firstLevel, String token) {
		List<String> keys = new ArrayList<>();
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix);
		if (firstLevel) {
			request.setDelimiter(SEP);
		}
		ListObjectsV2Result result;
		do {
			result = s3.listObjectsV2(request);
			for (S3ObjectSummary summary : result.getObjectSummaries()) {
				// The token filters on the last path segment only, e.g. "dump" keeps
				// "a/heap-dump.hprof" but not "dump/x.txt".
				if (token == null || fileName(summary.getKey()).contains(token)) {
					keys.add(summary.getKey());
				}
			}
			request.setContinuationToken(result.getNextContinuationToken());
		} while (result.isTruncated());
		return keys;
	}

	static String folderPrefix(String folder) {
		return folder.endsWith(SEP) ? folder : folder + SEP;
	}

	static String fileName(String key) {
		return key.substring(key.lastIndexOf(SEP) + 1);
	}

	@Override
	public boolean doesObjectExist(String bucketName, String filePath) {
		return s3.doesObjectExist(bucketName, filePath);
	}

	@Override
	public void deleteFile(String bucketName, String filePath) {
		s3.deleteObject(bucketName, filePath);
	}

	@Override
	public void copyFile(String bucketName, String sourcePath, String destinationPath) {
		s3.copyObject(bucketName, sourcePath, bucketName, destinationPath);
	}
}
