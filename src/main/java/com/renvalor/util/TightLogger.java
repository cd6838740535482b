/*
 * Passes an error to the logger only when the caller's counter is -1 or below MAX_LINES_TO_PRINT.
 */
package com.renvalor.util;

import org.apache.logging.log4j.Logger;

public class TightLogger {
	public static final int MAX_LINES_TO_PRINT = 100;
	
	public static void logError(Logger logger, String msg, int counter) {
		if (counter == -1 || counter < MAX_LINES_TO_PRINT) {
			logger.error(msg);
		}
	}

}
