/*
 * Deletes the local copy of an analysed heap dump, either inline through cleanup or as a job
 * through doWork.
 */
package com.renvalor.heaphero.util;

import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.FileUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes an analysed heap dump from the local disk (run inline or on its own thread).
 */
public class HDCleanupThread extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(HDCleanupThread.class);

	private final HDMetaData metaData;

	public HDCleanupThread(HDMetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public Object doWork() {
		cleanup();
		// The job always reports TRUE; the outcome of the delete is not reflected in it.
		return Boolean.TRUE;
	}

	public void cleanup() {
		s_logger.info("Deleting heap dump from local disk - " + metaData.getLocalFilePath());
		FileUtil.delete(metaData.getLocalFilePath());
	}
}
