/*
 * Uploads objects to S3 through the client from S3ClientFactory, asking for AES-256 server-side
 * encryption on every put. It also copies stored objects into the local archive folder. Each
 * stream or file upload builds a PutObjectRequest with fresh metadata, and folders are empty
 * objects named with a trailing separator. Failures are logged and returned as false or null
 * rather than thrown.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StorageWriter over S3; objects are stored with AES256 server-side encryption, as the upload
 * policy demands.
 */
public class S3Writer implements StorageWriter {

	private static final Logger s_logger = LogManager.getLogger(S3Writer.class);

	private final AmazonS3 s3 = S3ClientFactory.withEndPointURL();

	@Override
	public boolean upload(String bucketName, String filePath, InputStream is) {
		return upload(bucketName, filePath, is, null);
	}

	@Override
	public boolean upload(String bucketName, String filePath, InputStream is, String contentType) {
		try {
			ObjectMetadata metadata = metadata();
			if (contentType != null) {
				metadata.setContentType(contentType);
			}
			s3.putObject(new PutObjectRequest(bucketName, filePath, is, metadata));
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to upload " + filePath + " to " + bucketName + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	@Override
	public boolean upload(String bucketName, String filePath, File file) {
		try {
			// Given a File, the SDK reads the content and its length from disk itself, so no
			// stream is opened here.
			s3.putObject(new PutObjectRequest(bucketName, filePath, file).withMetadata(metadata()));
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to upload " + filePath + " to " + bucketName + ": " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	/**
	 * A new metadata object per request, so a content type set for one upload never carries over
	 * to another.
	 */
	private static ObjectMetadata metadata() {
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
		return metadata;
	}

	@Override
	public boolean createEmptyFolder(String folderPath, String bucketName) {
		// Reuses the stream upload with zero bytes, so the folder object is encrypted and failures
		// are logged the same way.
		return upload(bucketName, S3Reader.folderPrefix(folderPath), new ByteArrayInputStream(new byte[0]), null);
	}

	@Override
	public File archiveStorageFile(String filePath, String bucketName) {
		File localFile = LocalDiskWriter.archivedFile(filePath);
		// The object stream is closed once FileUtil.write has copied it, even when the copy fails.
		try (InputStream is = s3.getObject(bucketName, filePath).getObjectContent()) {
			FileUtil.write(localFile.getPath(), is);
			return localFile;
		} catch (Exception e) {
			s_logger.error("Failed to archive " + filePath + " from " + bucketName + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
