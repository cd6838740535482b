/*
 * Classifies one log token into a LogElementType. find trims the text and removes one enclosing
 * bracket pair through stripBrackets. It then asks the timestamp, log level, IP address, thread,
 * class name, numeric and trace id detectors in that order and returns the type of the first that
 * accepts the text, so an earlier detector wins when several would match. Null or blank text gives
 * NO_DATA, while no match or an exception gives UNKNOWN.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColumnDetective {
	private static final Logger s_logger = LogManager.getLogger(ColumnDetective.class);
	
	public static LogElementType find(String text) {
		LogElementType answer = LogElementType.UNKNOWN;
		try {
			if(StringUtil.isValid(text) == false || text.trim().isEmpty()) {
				return LogElementType.NO_DATA;
			} 
			text = text.trim();
			text = stripBrackets(text);
			/**
			 *  timestamp = "2022-05-03 00:31:27,219" or "May 02 14:03:01" for syslog or "2022/03/04 13:04:08"
			 */
			String dateTimeFormat = TimestampDetective.doDetect(text);
			if(StringUtil.isValid(dateTimeFormat)) {
				return LogElementType.TIMESTAMP;
			}
			LogLevel level = LogLevelDetective.doDetect(text);
			if(level != null) {
				return LogElementType.LOG_LEVEL;
			}
			boolean isIp = IPAddressDetective.doDetect(text);
			if(isIp) {
				return LogElementType.IP_ADDRESS;
			}
			boolean isThread = ThreadNameDetective.doDetect(text);
			if(isThread) {
				return LogElementType.THREAD;
			}
			boolean isClassName = ClassNameDetective.doDetect(text);
			if(isClassName) {
				return LogElementType.CLASS_NAME;
			} 
			boolean isNumeric = NumericDetective.doDetect(text);
			if(isNumeric) {
				return LogElementType.NUMERIC;
			} 
			boolean isTraceId = TraceIdDetective.doDetect(text);
			if(isTraceId) {
				return LogElementType.TRACE_ID;
			}
		} catch(Exception exception) {
			s_logger.error("Failed to detect(): " + text + " for the exception: " + ExceptionUtil.getDetails(exception)); 
		}
		return answer;
	}
	
	/**
	 * Brackets are removed only as an outer pair: "[main]" becomes "main", "[main" and "main]"
	 * come back unchanged, and "[]" becomes the empty string.
	 */
	public static String stripBrackets(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		int start = 0;
		int end = text.length();
		if (text.charAt(0) == '[') {
			start = 1;
		}
		if (end > start && text.charAt(end - 1) == ']') {
			end--;
		}

		// strip only when both the opening and the closing bracket are present
		if (start != 0 && end != text.length()) {
			return text.substring(start, end);
		} else {
			return text;
		}
	}
	
	
	
}
