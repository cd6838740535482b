/*
 * Wraps each analysis step so that its failure is logged under the subclass's name and becomes
 * null. Callers use analyze and subclasses implement doAnalyze. Only Exception is caught, so an
 * Error still propagates.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An analysis step over a parsed GC log. analyze runs doAnalyze and turns a failure into a logged
 * null, so one failing step does not stop the others.
 */
public abstract class BaseDiamondGCAnalyzer {
	/**
	 * One logger, named after this base class, serves every subclass.
	 */
	protected static final Logger s_logger = LogManager.getLogger(BaseDiamondGCAnalyzer.class);

	public Object analyze(GCLog gcLog, HttpServletRequest request) {
		try {
			return doAnalyze(gcLog, request);
		} catch (Exception e) {
			s_logger.error(getClass().getSimpleName() + " failed: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public abstract Object doAnalyze(GCLog gcLog, HttpServletRequest request);
}
