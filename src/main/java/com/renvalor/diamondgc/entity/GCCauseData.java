/*
 * Accumulates count, total and maximum duration for one cause; the average is stored only when
 * computeAvgTime runs.
 */
package com.renvalor.diamondgc.entity;

/**
 * How often one GC cause occurred and the time (seconds) its collections took.
 */
public class GCCauseData {
	private String gcCauseType;
	private Long count = 0L;
	private float totalTime;
	private float maxTime;
	private float avgTime;

	public GCCauseData(String gcCauseType) {
		this.gcCauseType = gcCauseType;
	}

	public void add(float time) {
		count++;
		totalTime += time;
		if (time > maxTime) {
			maxTime = time;
		}
	}

	public float computeAvgTime() {
		// E.g. add(0.5) and add(1.5) give count 2, total 2.0, max 1.5 and average 1.0; getAvgTime
		// stays 0 until this is called.
		avgTime = count > 0 ? totalTime / count : 0;
		return avgTime;
	}

	public String getGcCauseType() {
		return gcCauseType;
	}

	public Long getCount() {
		return count;
	}

	public float getTotalTime() {
		return totalTime;
	}

	public float getMaxTime() {
		return maxTime;
	}

	public float getAvgTime() {
		return avgTime;
	}
}
