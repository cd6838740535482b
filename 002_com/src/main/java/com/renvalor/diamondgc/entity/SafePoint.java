package com.renvalor.diamondgc.entity;

/**
 * One safepoint: when it was reached, the time (seconds) to reach it and how long it lasted.
 */
public class SafePoint {
	private final GCEventCalendar when;
	private final float timeToSafePoint;
	private final float safePointDuration;

	public SafePoint(GCEventCalendar when, float timeToSafePoint, float safePointDuration) {
		this.when = when;
		this.timeToSafePoint = timeToSafePoint;
		this.safePointDuration = safePointDuration;
	}

	public GCEventCalendar getWhen() {
		return when;
	}

	public float getTimeToSafePoint() {
		return timeToSafePoint;
	}

	public float getSafePointDuration() {
		return safePointDuration;
	}
}
