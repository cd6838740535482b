/*
 * Immutable record set once from parsed values. Both durations are boxed Floats, so either may be
 * null and readers must check before unboxing.
 */
package com.renvalor.diamondgc.entity;

/**
 * One safepoint: when it was reached, the time (seconds) to reach it and how long it lasted.
 */
public class SafePoint {
	private final GCEventCalendar when;
	private final Float timeToSafePoint;
	private final Float safePointDuration;

	public SafePoint(GCEventCalendar when, Float timeToSafePoint, Float safePointDuration) {
		this.when = when;
		this.timeToSafePoint = timeToSafePoint;
		this.safePointDuration = safePointDuration;
	}

	public GCEventCalendar getWhen() {
		return when;
	}

	public Float getTimeToSafePoint() {
		return timeToSafePoint;
	}

	public Float getSafePointDuration() {
		return safePointDuration;
	}
}
