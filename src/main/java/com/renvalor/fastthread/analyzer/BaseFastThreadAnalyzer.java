/*
 * Template base for thread dump analyzers: subclasses put their work in doAnalyze, and callers use
 * analyze. analyze times the call and logs the duration at debug level even when the call fails.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs doAnalyze and turns any exception into a logged null result, so one failing analysis
 * does not stop the others.
 */
public abstract class BaseFastThreadAnalyzer implements FastThreadAnalyzer {
	protected static Logger s_logger = LogManager.getLogger(BaseFastThreadAnalyzer.class);

	@Override
	public Object analyze(ThreadDump threadDump) {
		long startTime = System.currentTimeMillis();
		try {
			// Only Exception is caught, so an Error still propagates, after the finally block has
			// logged the time.
			return doAnalyze(threadDump);
		} catch (Exception e) {
			s_logger.error(getClass().getSimpleName() + " failed: " + ExceptionUtil.getDetails(e));
			return null;
		} finally {
			s_logger.debug(getClass().getSimpleName() + " took: " + (System.currentTimeMillis() - startTime) + " (ms)");
		}
	}

	public abstract Object doAnalyze(ThreadDump threadDump);
}
