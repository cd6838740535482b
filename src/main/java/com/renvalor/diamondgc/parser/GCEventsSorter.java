/*
 * Sorts the event list of a GCLog in place by epoch milliseconds.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.Comparator;
import java.util.List;

/**
 * Puts a log's events in time order. Logs with an event lacking a time are left as read.
 */
public class GCEventsSorter {

	public static void sort(GCLog gcLog) {
		if (gcLog == null || gcLog.getGcEvents() == null) {
			return;
		}
		List<GCEvent> events = gcLog.getGcEvents();
		// One event with no time leaves the whole list unsorted; otherwise the comparator would
		// call getTimeInMillis on null.
		for (GCEvent event : events) {
			if (event.getWhen() == null) {
				return;
			}
		}
		// List.sort is stable, so events with the same time keep their order
		events.sort(Comparator.comparingLong(e -> e.getWhen().getTimeInMillis()));
	}
}
