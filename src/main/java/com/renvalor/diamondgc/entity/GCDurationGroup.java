/*
 * Counts events per duration bucket, split into full and young counts whose sum always equals
 * count.
 */
package com.renvalor.diamondgc.entity;

/**
 * A bucket of the GC duration histogram: events whose duration (seconds) lies in [start, end).
 */
public class GCDurationGroup {
	private float start;
	private float end;
	private int count;
	private int youngGCCount;
	private int fullGCCount;

	/**
	 * start and end are only stored; the caller decides which bucket an event falls into.
	 */
	public GCDurationGroup(float start, float end) {
		this.start = start;
		this.end = end;
	}

	public void add(GCEventType type) {
		count++;
		// Every type other than FULL, null included, goes to the young count.
		if (type == GCEventType.FULL) {
			fullGCCount++;
		} else {
			youngGCCount++;
		}
	}

	public float getStart() {
		return start;
	}

	public float getEnd() {
		return end;
	}

	public int getCount() {
		return count;
	}

	public int getYoungGCCount() {
		return youngGCCount;
	}

	public int getFullGCCount() {
		return fullGCCount;
	}
}
