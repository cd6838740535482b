/*
 * Static checks that tell the report which heap sections have data to show: heap usage, class
 * histogram, system properties and JVM flags. Each check returns false for null input.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.heaphero.entity.ObjectStatistics;

import java.util.List;
import java.util.Map;

/**
 * Tells which heap sections (heap usage, class histogram, system properties, JVM flags) hold
 * data and can be shown.
 */
public class HeapStatsHTMLBuilder {

	public static boolean isHeapInfoAvailable(JVMHeapStats heapStats) {
		// Any single positive size is enough. For example, stats with only a metaspace size of 50
		// count as available.
		return heapStats != null && (heapStats.getOverallSize() > 0 || heapStats.getYoungGenSize() > 0 || heapStats.getOldGenSize() > 0
				|| heapStats.getMetaSpaceSize() > 0 || heapStats.getPermGenSize() > 0);
	}

	public static boolean isHistogramExists(List<ObjectStatistics> histogram) {
		// Null and empty both count as no histogram, so the section is not shown.
		return histogram != null && !histogram.isEmpty();
	}

	public static boolean isSystemPropertiesExists(Map<String, String> systemProperties) {
		// A map with at least one property counts, even if its values are empty.
		return systemProperties != null && !systemProperties.isEmpty();
	}

	public static boolean isFlagsExists(List<String> flags) {
		return flags != null && !flags.isEmpty();
	}
}
