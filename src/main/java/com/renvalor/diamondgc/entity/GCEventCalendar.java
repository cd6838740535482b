/*
 * Keeps a parsed Calendar together with how the log printed it and any time zone text it carried,
 * and renders it back as text.
 */
package com.renvalor.diamondgc.entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The time of a GC event together with how the log printed it and the time zone text it carried.
 */
public class GCEventCalendar {
	private Calendar when;
	private GCEventDateFormat dateFormat;
	private String timeZoneStr;

	public GCEventCalendar(Calendar when, GCEventDateFormat dateFormat, String timeZoneStr) {
		this.when = when;
		this.dateFormat = dateFormat;
		this.timeZoneStr = timeZoneStr;
	}

	public Calendar getWhen() {
		return when;
	}

	public GCEventDateFormat getDateFormat() {
		return dateFormat;
	}

	public String getTimeZoneStr() {
		return timeZoneStr;
	}

	public String toStringWithTZString() {
		if (when == null) {
			return null;
		}
		// A new formatter is made per call and set to the Calendar's own zone, so the printed
		// digits match the stored time; the pattern gives millisecond precision.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		format.setTimeZone(when.getTimeZone());
		String text = format.format(when.getTime());
		// The zone text is appended exactly as it was read, not recomputed.
		return timeZoneStr == null ? text : text + timeZoneStr;
	}

	@Override
	public String toString() {
		return toStringWithTZString() + " " + dateFormat;
	}
}
