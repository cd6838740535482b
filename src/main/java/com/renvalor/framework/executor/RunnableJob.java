/*
 * Lets a Job run as a Runnable on its own thread.
 */
package com.renvalor.framework.executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.util.ExceptionUtil;

/**
 * A job that can be run on its own thread: {@code new Thread(job).start()}.
 */
public abstract class RunnableJob extends Job implements Runnable {

	private static final Logger s_logger = LogManager.getLogger(RunnableJob.class);

	@Override
	public void run() {
		// doWork's return value is dropped and any Exception is logged rather than thrown, so the
		// thread ends normally; the context is cleared on every path because the thread may be
		// reused.
		try {
			doWork();
		} catch (Exception e) {
			s_logger.error("Failed to run " + getClass().getName() + ": " + ExceptionUtil.getDetails(e));
		} finally {
			FastThreadContext.clear();
		}
	}
}
