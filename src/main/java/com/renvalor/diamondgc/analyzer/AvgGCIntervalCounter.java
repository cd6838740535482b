/*
 * Takes successive GC times one at a time. The first non-null time only sets prevWhen; each later
 * time adds its gap to the total and counts it. Times at 0 s, 5 s and 15 s give a total of 15000
 * and a count of 2, a mean gap of 7500 ms once divided.
 */
package com.renvalor.diamondgc.analyzer;

import java.util.Calendar;

/**
 * Sums the gaps (ms) between successive GC times.
 */
public class AvgGCIntervalCounter {
	private Calendar prevWhen;
	private long totalGCInterval;
	private long validGCIntervalCount;

	public void addGCInterval(Calendar when) {
		// A null time is skipped without resetting prevWhen, so the next gap spans it.
		if (when == null) {
			return;
		}
		if (prevWhen != null) {
			totalGCInterval += when.getTimeInMillis() - prevWhen.getTimeInMillis();
			validGCIntervalCount++;
		}
		prevWhen = when;
	}

	public long getTotalGCInterval() {
		return totalGCInterval;
	}

	public long getValidGCIntervalCount() {
		return validGCIntervalCount;
	}
}
