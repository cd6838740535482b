/*
 * Reports whether any line starts with "Health check failed"; null or empty input, no such line,
 * or an exception such as a null element all give false.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthCheckParser {
private static final Logger s_logger = LogManager.getLogger(HealthCheckParser.class);
	
	public static boolean parse(List<String> lines) {
		try {
			if(lines != null && !lines.isEmpty()) {
				for(String line : lines) {
					if(line.startsWith("Health check failed")) {
						return true;
					}
				}
			}else {
				return false;
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse health check file: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}
}
