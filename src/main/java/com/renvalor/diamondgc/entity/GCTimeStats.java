/*
 * Holds a summary of a set of GC times, optionally tagged with a GCPhase: total, average, standard
 * deviation, min, max, count, the raw times and two forms of an average interval. The constructors
 * and setters only store the values they are given; nothing is computed or checked. The per-event
 * list can keep growing through addGCTime, independently of the stored summary numbers.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

public class GCTimeStats {
	private GCPhase gcPhase;
	private int count;
	private float totalTime;
	private float avgTime;
	private float stdDevTime;
	private float minTime;
	private float maxTime;
	
	
	/**
	 * Starts empty for the no-argument constructor; the other constructors replace it with the
	 * caller's list.
	 */
	private List<Float> gcTimes = new ArrayList<Float>();
	
	private String avgInterval;
	private long avgTimeInteralLong;
	
	
	public GCTimeStats(){
		
	}

	/**
	 * Stores the given values as they are; count stays 0 with this constructor.
	 */
	public GCTimeStats(float totalTime, float avgTime, float stdDevTime,
			float minTime, float maxTime, List<Float> gcTimes) {
		this.totalTime = totalTime;
		this.avgTime = avgTime;
		this.stdDevTime = stdDevTime;
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.gcTimes = gcTimes;
	}
	
	public GCTimeStats(GCPhase gcPhase, float totalTime, float avgTime, float stdDevTime,
			float minTime, float maxTime, List<Float> gcTimes) {
		// Delegates to the six-value constructor and then sets the phase.
		this(totalTime, avgTime, stdDevTime, minTime, maxTime, gcTimes);
		this.gcPhase = gcPhase;
	}
	
	public GCTimeStats(float totalTime, float avgTime, float stdDevTime,
			float minTime, float maxTime, List<Float> gcTimes, int count) {
		this.totalTime = totalTime;
		this.avgTime = avgTime;
		this.stdDevTime = stdDevTime;
		this.minTime = minTime;
		this.maxTime = maxTime;
		// Keeps the caller's list reference, so addGCTime appends to that same list; a null list
		// makes addGCTime throw.
		this.gcTimes = gcTimes;
		this.count = count;			
	}
	

	public GCTimeStats(GCPhase gcPhase, float totalTime, float avgTime, float stdDevTime,
			float minTime, float maxTime, List<Float> gcTimes, int count) {
		this(totalTime, avgTime, stdDevTime, minTime, maxTime, gcTimes, count);
		this.gcPhase = gcPhase;
	}

	public void addGCTime(Float gcTime){
		// Only appends; totalTime, avgTime, count and the other summaries are not updated.
		gcTimes.add(gcTime);
	}
	
	public float getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(float totalGCTime) {
		this.totalTime = totalGCTime;
	}

	public float getAvgTime() {
		return avgTime;
	}

	public void setAvgTime(float avgGCTime) {
		this.avgTime = avgGCTime;
	}

	public float getStdDevTime() {
		return stdDevTime;
	}

	public void setStdDevTime(float stdDevGCTime) {
		this.stdDevTime = stdDevGCTime;
	}

	public float getMinTime() {
		return minTime;
	}

	public void setMinTime(float minGCTime) {
		this.minTime = minGCTime;
	}

	public float getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(float maxGCTime) {
		this.maxTime = maxGCTime;
	}

	public List<Float> getGcTimes() {
		return gcTimes;
	}

	public void setGcTimes(List<Float> gcTimes) {
		this.gcTimes = gcTimes;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public GCPhase getGCPhase() {
		return gcPhase;
	}

	public void setGCPhase(GCPhase type) {
		this.gcPhase = type;
	}

	/**
	 * avgInterval and avgTimeInteralLong are set independently; neither is derived from the other
	 * or from gcTimes.
	 */
	public String getAvgInterval() {
		return avgInterval;
	}

	public void setAvgInterval(String avgInterval) {
		this.avgInterval = avgInterval;
	}
	
	public long getAvgTimeIntervalLong() {
		return this.avgTimeInteralLong;
	}
	
	public void setAvgTimeIntervalLong(long avg) {
		this.avgTimeInteralLong = avg;
	}
	
}
