/*
 * Finishes storage after an analysis. It computes the metadata's storage status if it is not yet
 * known, hands the upload to HDUploadThread and then deletes the local file when the status says
 * DELETE.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;

/**
 * After an API analysis: uploads the heap dump to remote storage when its storage status says
 * UPLOAD, then deletes the local copy when it says DELETE.
 */
public class HDStorageThread extends RunnableJob {

	private final String bucket;
	private final HDMetaData metaData;

	public HDStorageThread(String bucket, HDMetaData metaData) {
		this.bucket = bucket;
		this.metaData = metaData;
	}

	@Override
	public Object doWork() {
		execute();
		return Boolean.TRUE;
	}

	public void execute() {
		if (metaData.getHdFilesRemoteStatus() == null) {
			// The status is computed once and stored on the metadata, so a status that is already
			// set is reused as it is.
			metaData.setHdFilesRemoteStatus(HDStorageManager.computeHDFilesRemoteStatus(metaData));
		}
		// The upload runs on this thread and comes before the delete, so the local file still
		// exists while it is read.
		new HDUploadThread(bucket, metaData, null).uploadHD();
		if (metaData.getHdFilesRemoteStatus().getStoreHDFileLocally() == LocalStoragePosition.DELETE) {
			new HDCleanupThread(metaData).cleanup();
		}
	}
}
