package com.renvalor.ycrash.entity.accesslog.analysis;

/**
 * The access log analysis of an incident report (AccessLogAnalyzer).
 */
public class AccessLogAnalysisResult extends AccessLogAnalysisResult2 {
}
