/*
 * Subclasses put their work in doAnalyze, and callers go through analyze. analyze catches any
 * Exception, logs it under the subclass's simple name and returns null. A failure therefore
 * reaches the caller only as a null result.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs doAnalyze over several dumps and turns any exception into a logged null result.
 */
public abstract class BaseFastThreadComparator {
	private static final Logger s_logger = LogManager.getLogger(BaseFastThreadComparator.class);

	public Object analyze(MultiDumpAnalysisResult mResult) {
		try {
			return doAnalyze(mResult);
		} catch (Exception e) {
			s_logger.error(getClass().getSimpleName() + " failed: " + ExceptionUtil.getDetails(e));
			// Only Exception is caught; an Error still propagates to the caller.
			return null;
		}
	}

	public abstract Object doAnalyze(MultiDumpAnalysisResult mResult);
}
