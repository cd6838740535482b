/*
 * Reads the JVM's heap figures from Runtime and logs them in whole megabytes, tagged with the
 * caller's label.
 */
package com.renvalor.framework.profiler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the JVM's heap usage at a named point of a job.
 */
public class MemoryProfiler {

	private static final Logger s_logger = LogManager.getLogger(MemoryProfiler.class);

	private static final long MB = 1024 * 1024;

	public static void printMemoryUsage(String label) {
		Runtime runtime = Runtime.getRuntime();
		// Used memory is the heap allocated so far minus its free part. freeMemory is read again
		// for the log, so the figures may differ slightly.
		long used = runtime.totalMemory() - runtime.freeMemory();
		// Integer division truncates, so 1.9 MB of usage is logged as 1 MB.
		s_logger.info(label + " - used: " + used / MB + " MB, free: " + runtime.freeMemory() / MB + " MB, total: "
				+ runtime.totalMemory() / MB + " MB, max: " + runtime.maxMemory() / MB + " MB");
	}
}
