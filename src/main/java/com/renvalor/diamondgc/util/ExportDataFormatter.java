/*
 * Fulfils the formatter contract for exports: init does nothing and maskEvent always keeps the
 * event, so the output has one point per event.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Formats data for export: every event is kept, times are written as text, absolute ones as
 * date and time (with the log's zone when known), relative ones as seconds since JVM start.
 */
public class ExportDataFormatter implements IJSONDataFormatter {

	@Override
	public void init(int totalGCEvents, int allowedEvents, JVMHeapStats heapStats) {
	}

	@Override
	public boolean maskEvent(GCEvent gcEvent) {
		return false;
	}

	@Override
	public String buildDateString(Calendar when, Boolean isAbsolute) {
		return buildDateString(when, isAbsolute, null);
	}

	public String buildDateString(Calendar when, Boolean isAbsolute, String timeZoneStr) {
		if (when == null) {
			return "";
		}
		if (isAbsolute != null && isAbsolute) {
			String text = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(when.getTime());
			// The zone text, such as "+0530", is appended right after the milliseconds. Without it
			// the time carries no zone.
			return timeZoneStr != null ? text + timeZoneStr : text;
		}
		// relative times are kept as an offset from 1 Jan 00:00 of the year (see UniversalTimestampParser)
		Calendar start = (Calendar) when.clone();
		start.set(Calendar.MONTH, 0);
		start.set(Calendar.DAY_OF_MONTH, 1);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// Gives seconds with three decimals since that start; 1 Jan 00:01:05.250 gives 65.250.
		return String.format("%.3f", (when.getTimeInMillis() - start.getTimeInMillis()) / 1000.0);
	}

	@Override
	public String buildDataPoint(String dateString, String yValue, String formatType, String causeTypeDisplayText) {
		// The display text is ignored. The point is "date,value", with formatType appended when
		// present, for example "65.250,300".
		return dateString + "," + yValue + (formatType != null ? formatType : "");
	}
}
