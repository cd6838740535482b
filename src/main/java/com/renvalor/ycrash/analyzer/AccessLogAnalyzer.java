/*
 * Runs AccessLogAnalyzer1 and copies only the overall response time and the transactions into an
 * AccessLogAnalysisResult.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult2;

/**
 * Access log analysis of an incident report: the figures AccessLogAnalyzer1 computes.
 */
public class AccessLogAnalyzer {

	public static AccessLogAnalysisResult analyze(AccessLog accessLog) {
		AccessLogAnalysisResult2 analysed = AccessLogAnalyzer1.analyze(accessLog);
		// A null analysis passes through as null rather than as an empty result.
		if (analysed == null) {
			return null;
		}
		AccessLogAnalysisResult result = new AccessLogAnalysisResult();
		result.setOverallResponseTime(analysed.getOverallResponseTime());
		result.setTransactions(analysed.getTransactions());
		return result;
	}
}
