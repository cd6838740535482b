/*
 * Uploads the compressed raw heap dump of one metadata record to remote storage as a job,
 * recording its progress in the metadata's storage status. uploadHD acts only when the status asks
 * for the raw dump to be uploaded. It compresses the dump if needed and streams the compressed
 * file to the bucket. Whatever the outcome, it finishes by deleting the local compressed file.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.util.CompressUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.log.LogSanitizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDUploadThread extends RunnableJob {

	public static final Logger		s_logger	= LogManager.getLogger(HDUploadThread.class);

	private String				bucketName;
	private HDMetaData			metaData;
	private HttpServletRequest	request;

	/**
	 * Leaves all fields null; uploadHD dereferences metaData, so with null metaData it throws.
	 */
	public HDUploadThread() {
	}

	public HDUploadThread(String bucketName, HDMetaData metaData, HttpServletRequest request) {
		this.bucketName = bucketName;
		this.metaData = metaData;
		this.request = request;
	}

	@Override
	public Object doWork() throws Exception {
		uploadHD();
		// Always reports TRUE; the real outcome is the UploadPosition left on the metadata.
		return Boolean.TRUE;
	}

	/**
	 * Compresses the raw heap dump if needed, uploads it and deletes the local compressed copy.
	 */
	public void uploadHD() {
		try {
			s_logger.info("HD Files storage Status - " + metaData);

			// This is set even when the plan says not to upload, so a NO_UPLOAD dump ends with
			// status STARTED.
			metaData.getHdFilesRemoteStatus().setHDFileStoredRemotely(
					UploadPosition.STARTED);

			if (metaData.getHdFilesRemoteStatus().getStoreHDFileRemotely() == RemoteStoragePosition.UPLOAD) {

				File compressedFile = new File(metaData.getLocalCompressedFilePath());
				boolean isCompressedFileExists = compressedFile.exists();
				s_logger.info("Does compressed file exists "+ metaData.getLocalCompressedFilePath() +": "+isCompressedFileExists);
				// Compression is redone when no encoding is set or the compressed file is missing,
				// and an existing file with a known encoding is reused as it is.
				if (metaData.getContentEncoding() == null || !isCompressedFileExists) {
					s_logger.info("Compressing raw heap dump to "+metaData.getContentEncoding()+" format to upload it to remote storage.");
					CompressUtil.compressFile(metaData.getLocalFilePath(), metaData.getLocalCompressedFilePath(), metaData.getContentEncoding());
					s_logger.info("Compressed raw HD to "+metaData.getLocalCompressedFilePath());
				}
				
				metaData.getHdFilesRemoteStatus().setHDFileStoredRemotely(
						UploadPosition.COMPLETED);

				StorageWriter storageWriter = StorageUtil.getWriter();
				s_logger.info("Started uploading compressed raw HD to "+metaData.getS3CompressedFilePath());
				InputStream is =  new FileInputStream(new File(metaData.getLocalCompressedFilePath()));
				// A false result and any exception both leave the status FAILED.
				boolean isRemoteUploaded = storageWriter.upload(bucketName, metaData.getS3CompressedFilePath(), is);
				s_logger.info("Raw compressed HD upload completed with status - "+isRemoteUploaded+", File path - "+metaData.getS3CompressedFilePath());
				
				if(isRemoteUploaded){
					s_logger.info("Bucket: " + LogSanitizer.sanitize(bucketName) + ", uploaded: " + metaData.getLocalCompressedFilePath() + " to S3 location: "
						+ metaData.getS3CompressedFilePath());
				} else {
					metaData.getHdFilesRemoteStatus().setHDFileStoredRemotely(
							UploadPosition.FAILED);
				}
			}

		} catch (Exception e) {
			metaData.getHdFilesRemoteStatus().setHDFileStoredRemotely(
					UploadPosition.FAILED);
			s_logger.error("Failed to upload raw HD file to storage - " + ExceptionUtil.getDetails(e));
		}finally{
			s_logger.info("Started deleting compressed HD from - "+metaData.getLocalCompressedFilePath());
			// The delete is attempted after success, failure, and when no upload was planned; the
			// raw file at getLocalFilePath is not touched.
			FileUtil.delete(metaData.getLocalCompressedFilePath());
			s_logger.info("Compressed raw HD has been deleted from - "+metaData.getLocalCompressedFilePath());
		}
	}
}
