/*
 * Collects parsed access log lines in the order they are added.
 */
package com.renvalor.ycrash.entity.accesslog;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed lines of an access log.
 */
public class AccessLog2 {

	/**
	 * Starts empty, and getLogLines returns this live list.
	 */
	private List<AccessLogLine2> logLines = new ArrayList<>();

	public List<AccessLogLine2> getLogLines() {
		return logLines;
	}

	public void addLogLine(AccessLogLine2 logLine) {
		logLines.add(logLine);
	}
}
