/*
 * init receives the event count and the allowed number of points before maskEvent is asked about
 * any event. buildDataPoint joins a date string from buildDateString with a value.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.Calendar;

/**
 * Turns GC events into graph data points, optionally leaving some out (masking) in large logs.
 */
public interface IJSONDataFormatter {

	void init(int totalGCEvents, int allowedEvents, JVMHeapStats heapStats);

	boolean maskEvent(GCEvent gcEvent);

	String buildDateString(Calendar when, Boolean isAbsolute);

	String buildDataPoint(String dateString, String yValue, String formatType, String causeTypeDisplayText);
}
