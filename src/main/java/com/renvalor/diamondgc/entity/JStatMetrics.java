/*
 * Read-only snapshot of four counters set once in the constructor. The compute methods just add
 * the young and full figures, e.g. young 1.5 s plus full 0.25 s gives 1.75 s, and 12 plus 3
 * collections gives 15.
 */
package com.renvalor.diamondgc.entity;

/**
 * The cumulative counters of the last jstat -gc sample: young and full GC counts and times
 * (seconds) since JVM start.
 */
public class JStatMetrics {
	private int youngGCCount;
	private float youngGCTime;
	private int fullGCCount;
	private float fullGCTime;

	public JStatMetrics(int youngGCCount, float youngGCTime, int fullGCCount, float fullGCTime) {
		this.youngGCCount = youngGCCount;
		this.youngGCTime = youngGCTime;
		this.fullGCCount = fullGCCount;
		this.fullGCTime = fullGCTime;
	}

	public float computeTotalGCTime() {
		return youngGCTime + fullGCTime;
	}

	public int computeTotalGCCount() {
		return youngGCCount + fullGCCount;
	}

	public int getYoungGCCount() {
		return youngGCCount;
	}

	public float getYoungGCTime() {
		return youngGCTime;
	}

	public int getFullGCCount() {
		return fullGCCount;
	}

	public float getFullGCTime() {
		return fullGCTime;
	}
}
