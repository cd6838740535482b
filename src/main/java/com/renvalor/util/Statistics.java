/*
 * Turns GC time samples into display strings for reports. computeStdDev takes per-event times in
 * seconds, and computeAvgTime takes a total in milliseconds and a count. Both hand a millisecond
 * value to DataFormatter.prettyTime and return NA when there is too little data.
 */
package com.renvalor.util;

import java.util.List;

import io.cyrizo.util.DataFormatter;

/**
 * Statistics of GC times for the reports. Times come in seconds (GC times) or milliseconds
 * (intervals) and are shown as pretty times, or as plain milliseconds when normalized.
 */
public class Statistics {

	public static final String NA = "n/a";

	/** Standard deviation of the GC times (seconds); "n/a" for fewer than two values. */
	public static String computeStdDev(List<Float> timesInSeconds, Boolean isNormalized) {
		if (timesInSeconds == null || timesInSeconds.size() < 2) {
			return NA;
		}
		double mean = 0;
		for (Float t : timesInSeconds) {
			mean += t;
		}
		mean /= timesInSeconds.size();
		double sum = 0;
		for (Float t : timesInSeconds) {
			sum += (t - mean) * (t - mean);
		}
		// This is the population deviation (divided by n). Times of 1.0 s and 3.0 s give a mean of
		// 2.0, squared deviations 1 + 1 = 2, 2 / 2 = 1 and sqrt 1 = 1 s, passed on as 1000.0 ms.
		double stdDevMs = Math.sqrt(sum / timesInSeconds.size()) * 1000;
		return DataFormatter.prettyTime(stdDevMs, Boolean.TRUE.equals(isNormalized));
	}

	/** Average of a total time (milliseconds) over a count; "n/a" when the count is 0. */
	public static String computeAvgTime(long totalTimeMs, long count, Boolean isNormalized) {
		if (count <= 0) {
			return NA;
		}
		// The division is done in double, so 1500 ms over 4 gives 375.0 rather than a truncated
		// long.
		return DataFormatter.prettyTime((double) totalTimeMs / count, Boolean.TRUE.equals(isNormalized));
	}
}
