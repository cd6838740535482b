/*
 * Parses through AccessLogParser2 and copies its lines one by one into an AccessLog, so callers
 * that take the AccessLog type get the same lines; a null result passes through as null.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.AccessLog2;

import java.util.List;

/**
 * Parses the access log of an incident report; the format is detected as AccessLogParser2 does.
 * Returns null when no format is detected.
 */
public class AccessLogParser {

	public static AccessLog parse(List<String> content) {
		AccessLog2 parsed = AccessLogParser2.parse(content);
		if (parsed == null) {
			return null;
		}
		AccessLog accessLog = new AccessLog();
		parsed.getLogLines().forEach(accessLog::addLogLine);
		return accessLog;
	}
}
