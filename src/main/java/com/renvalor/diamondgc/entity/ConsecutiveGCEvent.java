/*
 * Describes one run of Full GCs: the event that opened it, the events in the run and a count
 * supplied by the caller. The constructor does not check that count against the list's size.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;

/**
 * A run of Full GCs that followed each other without a young GC between them.
 */
public class ConsecutiveGCEvent {
	private GCEvent firstGCEvent;
	private List<GCEvent> consecutiveFullGCEvents;
	private int consecutiveOccuranceCount;

	public ConsecutiveGCEvent(GCEvent firstGCEvent, List<GCEvent> consecutiveFullGCEvents, int consecutiveOccuranceCount) {
		this.firstGCEvent = firstGCEvent;
		this.consecutiveFullGCEvents = consecutiveFullGCEvents;
		this.consecutiveOccuranceCount = consecutiveOccuranceCount;
	}

	public GCEvent getFirstGCEvent() {
		return firstGCEvent;
	}

	public List<GCEvent> getConsecutiveFullGCEvents() {
		return consecutiveFullGCEvents;
	}

	public int getConsecutiveOccuranceCount() {
		return consecutiveOccuranceCount;
	}
}
