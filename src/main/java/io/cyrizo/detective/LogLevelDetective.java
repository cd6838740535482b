/*
 * Recognizes a log level in text through LogLevel.getLevel, logging and swallowing any exception
 * so that callers get null instead.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.LogLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogLevelDetective {
	private static final Logger s_logger = LogManager.getLogger(LogLevelDetective.class);
	
	public static LogLevel doDetect(String r_text) {
    	try {
    		return LogLevel.getLevel(r_text);
		} catch (Exception exception) {
			s_logger.error("Failed to detect: " + r_text + ", Exception: " + ExceptionUtil.getBriefDetails(exception));
		}
    	// Null means no level, which MasterDetective uses to fall through to its next check.
    	return null;
    }
}
