/*
 * Holds the result of a scan for back-to-back Full GCs: the list of runs found, plus a flag set
 * when the last run was still going at the end of the log.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;

/**
 * The runs of consecutive Full GCs in a log and whether one was still going on at its end.
 */
public class ConsecutiveFullGCStats {
	private List<ConsecutiveGCEvent> consecutiveGCEvents;
	private boolean problemAtEnd;

	public ConsecutiveFullGCStats(List<ConsecutiveGCEvent> consecutiveGCEvents, boolean problemAtEnd) {
		this.consecutiveGCEvents = consecutiveGCEvents;
		this.problemAtEnd = problemAtEnd;
	}

	public List<ConsecutiveGCEvent> getConsecutiveGCEvents() {
		return consecutiveGCEvents;
	}

	public boolean isProblemAtEnd() {
		return problemAtEnd;
	}
}
