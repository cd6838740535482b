/*
 * Immutable pairing of a GC time and its moment; the constructor stores both references as given,
 * without copies or null checks.
 */
package com.renvalor.diamondgc.entity;

import java.util.Calendar;

/**
 * A GC's time together with when it ran.
 */
public class GCTimeGCWhen {
	private final GCTime gcTime;
	private final Calendar gcWhen;

	public GCTimeGCWhen(GCTime gcTime, Calendar gcWhen) {
		this.gcTime = gcTime;
		this.gcWhen = gcWhen;
	}

	public GCTime getGcTime() {
		return gcTime;
	}

	public Calendar getGcWhen() {
		return gcWhen;
	}
}
