/*
 * Its only state is the step and a running counter, both reset by init, so one instance serves one
 * pass over the events.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.Calendar;

/**
 * Keeps only every n-th point once there are more points than allowed, whatever the event, so the
 * kept points stay evenly spread. Builds no data itself.
 */
public class JustMaskDataFormatter implements IJSONDataFormatter {
	private int keepEvery = 1;
	private int counter;

	@Override
	public void init(int totalGCEvents, int allowedEvents, JVMHeapStats heapStats) {
		// 2500 events with 1000 allowed give ceil(2.5) = 3. No limit, or few enough events, gives
		// 1, which keeps every event.
		keepEvery = allowedEvents > 0 && totalGCEvents > allowedEvents ? (int) Math.ceil((double) totalGCEvents / allowedEvents) : 1;
		counter = 0;
	}

	@Override
	public boolean maskEvent(GCEvent gcEvent) {
		// Counters 0, 3, 6 and so on are kept, which is 834 of 2500. Without init, nothing is
		// masked.
		return counter++ % keepEvery != 0;
	}

	@Override
	public String buildDateString(Calendar when, Boolean isAbsolute) {
		return null;
	}

	@Override
	public String buildDataPoint(String dateString, String yValue, String formatType, String causeTypeDisplayText) {
		return null;
	}
}
