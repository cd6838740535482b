/*
 * Accumulates figures for either one event sub type or one phase, whichever constructor was used,
 * and the other key stays null. add is the only way to feed it, and the getters derive averages
 * from the running sums.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Count, times (seconds) and intervals (ms) of the events of one G1 sub type, or of all of them.
 */
public class GCSubTypeStats {
	private GCEventSubType gcEventSubType;
	private GCPhase gcPhase;
	private int count;
	private float totalTime;
	/**
	 * Starts at positive infinity so that the first add always lowers it; getMinTime reports 0
	 * instead while count is 0.
	 */
	private float minTime = Float.POSITIVE_INFINITY;
	private float maxTime;
	private List<Float> gcTimes = new ArrayList<>();
	private long totalGCInterval;
	private long validGCIntervalCount;
	private Calendar prevWhen;

	public GCSubTypeStats(GCEventSubType gcEventSubType) {
		this.gcEventSubType = gcEventSubType;
	}

	public GCSubTypeStats(GCPhase gcPhase) {
		this.gcPhase = gcPhase;
	}

	/**
	 * Adds one event that took time seconds at when; the gap to the previous event is an interval.
	 */
	public void add(float time, Calendar when) {
		count++;
		totalTime += time;
		gcTimes.add(time);
		minTime = Math.min(minTime, time);
		maxTime = Math.max(maxTime, time);
		// An event without a time still counts toward the times, but it neither adds an interval
		// nor moves prevWhen, so the next gap is measured from the last timed event.
		if (when != null) {
			if (prevWhen != null) {
				totalGCInterval += when.getTimeInMillis() - prevWhen.getTimeInMillis();
				validGCIntervalCount++;
			}
			prevWhen = when;
		}
	}

	public GCEventSubType getGcEventSubType() {
		return gcEventSubType;
	}

	public GCPhase getGCPhase() {
		return gcPhase;
	}

	public int getCount() {
		return count;
	}

	public float getTotalTime() {
		return totalTime;
	}

	public float getMinTime() {
		return count == 0 ? 0 : minTime;
	}

	public float getMaxTime() {
		return maxTime;
	}

	public float getAvgTime() {
		return count == 0 ? 0 : totalTime / count;
	}

	public List<Float> getGcTimes() {
		return gcTimes;
	}

	public long getTotalGCInterval() {
		return totalGCInterval;
	}

	public long getValidGCIntervalCount() {
		return validGCIntervalCount;
	}

	/**
	 * Average interval between the events in ms, or Long.MAX_VALUE with fewer than two events.
	 */
	public long getInterval() {
		// Integer division truncates: events at 1000, 1500 and 2501 ms give intervals of 500 and
		// 1001, a total of 1501 over 2, so 750.
		return validGCIntervalCount == 0 ? Long.MAX_VALUE : totalGCInterval / validGCIntervalCount;
	}

	public long getAvgInterval() {
		return getInterval();
	}
}
