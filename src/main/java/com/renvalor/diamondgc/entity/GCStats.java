/*
 * Accumulates garbage-collection statistics across a parsed log, split into all collections, young
 * collections and full collections. Callers feed each event through the increment, addTimeSpentIn
 * and add*ReclaimedSize methods, which grow running totals and per-kind time lists. They also call
 * the add*Interval methods, which each keep their own previous timestamp and sum the gaps between
 * consecutive events. Averages, min/max values, threshold counts, duration groups, long pauses and
 * the pause and concurrent GCTimeStats are not derived here; they are stored through setters. Min
 * and max fields start at infinite sentinels, which the plain getters report as 0.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCStats {


	/**
	 * Logger
	 */
	private static final Logger s_logger = LogManager.getLogger(GCSubTypeStats.class);

	private float gcCumulativeTime;
	private float gcAvgTime;
	/**
	 * One entry per addTimeSpentInGC call, in call order; it is kept apart from youngGCTimes and
	 * fullGCTimes, which are filled by their own methods.
	 */
	private List<Float> gcTimes = new ArrayList<Float>();
	/**
	 * The infinite sentinels mean no value has been set. getGCMinTime and getGCMaxTime turn them
	 * into 0, while the getRaw methods return them unchanged.
	 */
	private float gcMinTime = Float.POSITIVE_INFINITY;
	private float gcMaxTime = Float.NEGATIVE_INFINITY;
	private float gcAvgIterval;
	/**
	 * Besides incrementGCCount, this may be filled lazily by getGcCount from the young and full
	 * counts.
	 */
	private int gcCount;

	private float fullGCCumulativeTime;
	private float fullGCAvgTime;
	private List<Float> fullGCTimes = new ArrayList<Float>();
	private float fullGCMinTime = Float.POSITIVE_INFINITY;
	private float fullGCMaxTime = Float.NEGATIVE_INFINITY;
	private int fullGCCount;
	private int fullGCsExceededThershold;
	
	private float youngGCCumulativeTime;
	private float youngGCAvgTime;
	private List<Float> youngGCTimes = new ArrayList<Float>();
	private float youngGCMinTime = Float.POSITIVE_INFINITY;
	private float youngGCMaxTime = Float.NEGATIVE_INFINITY;
	/**
	 * Cache for getYoungGCMaxTime80Percent; POSITIVE_INFINITY means it has not been computed yet.
	 */
	private float youngGCMaxTime80Percent = Float.POSITIVE_INFINITY;
	private int youngGCCount;
	private int youngGCsExceededThershold;

	private GCTimeStats pauseGCTimeStats;

	private GCTimeStats concurrentGCTimeStats;
	
	private boolean isPauseGCDurationGraph;
	private boolean isPauseGCDurationSummary;

	private List<GCDurationGroup> gcDurationGroups;
	private List<Float> longPauses;

	private long totalReclaimedSize;
	private long youngGCReclaimedSize;
	private long fullGCReclaimedSize;
	// sum of the time intervals between gcs
	private long totalGCInterval;
	/**
	 * Each interval kind keeps its own total, count and previous timestamp, so the four sequences
	 * advance independently of each other.
	 */
	private long totalYoungGCInterval;
	private long totalSTWInterval;
	private long totalFullGCInterval;
	// number of intervals in totalGCInterval
	private long validGCIntervalCount;
	private long validYoungGCIntervalCount;
	private long validSTWIntervalCount;
	private long validFullGCIntervalCount;
	// previous GC DateTime for interval
	private Calendar prevGCWhen;
	/**
	 * Stays null until the first event of that kind; that first event only sets the baseline.
	 */
	private Calendar prevYoungGCWhen;
	private Calendar prevSTWWhen;
	private Calendar prevFullGCWhen;
	
	// add the GC interval across all collectors
	public void addGCInterval(Calendar newWhen) {
		try{
			// A null timestamp is ignored and leaves the baseline untouched.
			if(newWhen == null) {
				return;
			}
			// The first event has no predecessor, so it only becomes the baseline and no interval
			// is counted.
			if(prevGCWhen == null) {
				prevGCWhen = newWhen;
				return;
			}
			// Uses milliseconds since the epoch of each Calendar. With events at 1000, 1500 and
			// 2500 ms, the total becomes 1500 over 2 intervals, an average of 750 ms. A timestamp
			// earlier than the baseline gives a negative gap that lowers the total.
			long interval =  newWhen.getTime().getTime() - prevGCWhen.getTime().getTime();
			totalGCInterval += interval;
			prevGCWhen = newWhen;
			++validGCIntervalCount;
		}catch(Exception e){
			// Any exception is logged and swallowed, so one bad event does not stop processing;
			// the totals keep whatever was updated before the failure.
			s_logger.error("Failed to addGCInterval: "+newWhen +", because: "+ExceptionUtil.getBriefDetails(e));
		}
	}
	
	// add the Young GC Interval
	public void addYoungGCInterval(Calendar newWhen) {
		// Applies the same baseline-then-gap logic as addGCInterval, but only to the
		// young-collection sequence.
		try{
			if(newWhen == null) {
				return;
			}
			if(prevYoungGCWhen == null) {
				prevYoungGCWhen = newWhen;
				return;
			}
			++validYoungGCIntervalCount;
			long interval =  newWhen.getTime().getTime() - prevYoungGCWhen.getTime().getTime();
			totalYoungGCInterval += interval;
			prevYoungGCWhen = newWhen;
		}catch(Exception e){
			s_logger.error("Failed to addYoungGCInterval: "+newWhen +", because: "+ExceptionUtil.getBriefDetails(e));
		}
	}
	
	// add the STW Interval
	public void addSTWInterval(Calendar newWhen) {
		// Applies the same baseline-then-gap logic as addGCInterval, but only to the
		// stop-the-world sequence.
		try{
			if(newWhen == null) {
				return;
			}
			if(prevSTWWhen == null) {
				prevSTWWhen = newWhen;
				return;
			}
			++validSTWIntervalCount;
			long interval =  newWhen.getTime().getTime() - prevSTWWhen.getTime().getTime();
			totalSTWInterval += interval;
			prevSTWWhen = newWhen;
		}catch(Exception e){
			s_logger.error("Failed to addSTWInterval: "+newWhen +", because: "+ExceptionUtil.getBriefDetails(e));
		}
	}
	
	// add the Full GC Interval
	public void addFullGCInterval(Calendar newWhen) {
		// Applies the same baseline-then-gap logic as addGCInterval, but only to the
		// full-collection sequence.
		try{
			if(newWhen == null) {
				return;
			}
			if(prevFullGCWhen == null) {
				prevFullGCWhen = newWhen;
				return;
			}
			++validFullGCIntervalCount;
			long interval =  newWhen.getTime().getTime() - prevFullGCWhen.getTime().getTime();
			totalFullGCInterval += interval;
			prevFullGCWhen = newWhen;
		}catch(Exception e){
			s_logger.error("Failed to addFullGCInterval: "+newWhen +", because: "+ExceptionUtil.getBriefDetails(e));
		}
	}
	
	public void incrementGCCount(){
		gcCount++;
	}


	// add the GC time on every GC collection event encountered in the entire log
	public void addTimeSpentInGC(float realTime) {
		// Only the total and the list grow here; gcMinTime, gcMaxTime and gcAvgTime are not
		// touched and change only through their setters.
		gcCumulativeTime += realTime;
		gcTimes.add(Float.valueOf(realTime));
	}

	public float getYoungGCMaxTime80Percent() {
		// Once computed, the cached value is returned, so later changes to youngGCMaxTime don't
		// alter it.
		if(youngGCMaxTime80Percent != Float.POSITIVE_INFINITY){
			return youngGCMaxTime80Percent;
		}
		// With no young maximum recorded, this returns POSITIVE_INFINITY without caching, so a
		// later call can still compute the value.
		if(youngGCMaxTime ==  Float.NEGATIVE_INFINITY){
			return Float.POSITIVE_INFINITY;
		}
		// For example, a maximum of 50 gives 40.0.
		youngGCMaxTime80Percent = youngGCMaxTime*.8f;
		return youngGCMaxTime80Percent;
	}

	public void incrementYoungGCCount(){
		youngGCCount++;
	}

	// add to the total time spent on all Young GC collection events encountered in the entire log
	public void addTimeSpentInYoungGC(float realTime) {
		// As with the all-collections total, min, max and average for young collections are not
		// updated here.
		youngGCCumulativeTime += realTime;
		youngGCTimes.add(Float.valueOf(realTime));
	}

	public void incrementFullGCCount() {
		fullGCCount++;
	}

	// add to the total time spent on all Full GC collection events encountered in the entire log
	public void addTimeSpentInFullGC(float realTime) {
		// Min, max and average for full collections are likewise left to their setters.
		fullGCCumulativeTime += realTime;
		fullGCTimes.add(Float.valueOf(realTime));
	}

	public float getGcCumulativeTime() {
		return gcCumulativeTime;
	}

	public void setGcCumulativeTime(float gcTime) {
		this.gcCumulativeTime = gcTime;
	}

	public float getGcAvgTime() {
		return gcAvgTime;
	}

	public void setGcAvgTime(float gcAvgTime) {
		this.gcAvgTime = gcAvgTime;
	}

	public float getGcAvgIterval() {
		return gcAvgIterval;
	}

	public void setGcAvgIterval(float gcAvgIterval) {
		this.gcAvgIterval = gcAvgIterval;
	}

	public int getGcCount() {
		// A zero count is replaced by the young plus full counts and stored, e.g. 3 young and 1
		// full give 4. Once it is nonzero, it is not recomputed when those counts grow.
		if(gcCount == 0){
			gcCount = youngGCCount + fullGCCount;
		}
		return gcCount;
	}

	public void setGcCount(int gcCount) {
		this.gcCount = gcCount;
	}

	public float getFullGCCumulativeTime() {
		return fullGCCumulativeTime;
	}

	public void setFullGCCumulativeTime(float fullGCCumulativeTime) {
		this.fullGCCumulativeTime = fullGCCumulativeTime;
	}

	public float getFullGCAvgTime() {
		return fullGCAvgTime;
	}

	public void setFullGCAvgTime(float fullGCAvgTime) {
		this.fullGCAvgTime = fullGCAvgTime;
	}

	public float getFullGCMinTime() {
		// If no full-collection time has been set, this reports 0 instead of the sentinel.
		if(fullGCMinTime == Float.POSITIVE_INFINITY){
			return 0;
		}
		return fullGCMinTime;
	}

	public void setFullGCMinTime(float fullGCMinTime) {
		this.fullGCMinTime = fullGCMinTime;
	}

	public float getFullGCMaxTime() {
		if(fullGCMaxTime == Float.NEGATIVE_INFINITY){
			return 0;
		}
		return fullGCMaxTime;
	}

	public void setFullGCMaxTime(float fullGCMaxTime) {
		this.fullGCMaxTime = fullGCMaxTime;
	}

	public int getFullGCCount() {
		return fullGCCount;
	}

	public void setFullGCCount(int fullGCCount) {
		this.fullGCCount = fullGCCount;
	}

	public int getFullGCsExceededThershold() {
		return fullGCsExceededThershold;
	}

	public void setFullGCsExceededThershold(int fullGCsExceededThershold) {
		this.fullGCsExceededThershold = fullGCsExceededThershold;
	}

	public float getYoungGCCumulativeTime() {
		return youngGCCumulativeTime;
	}

	public void setYoungGCCumulativeTime(float youngGCCumulativeTime) {
		this.youngGCCumulativeTime = youngGCCumulativeTime;
	}

	public float getYoungGCAvgTime() {
		return youngGCAvgTime;
	}

	public void setYoungGCAvgTime(float youngGCAvgTime) {
		this.youngGCAvgTime = youngGCAvgTime;
	}

	public float getYoungGCMinTime() {
		if(youngGCMinTime == Float.POSITIVE_INFINITY){
			return 0;
		}
		return youngGCMinTime;
	}

	public void setYoungGCMinTime(float youngGCMinTime) {
		this.youngGCMinTime = youngGCMinTime;
	}

	public float getYoungGCMaxTime() {
		if(youngGCMaxTime == Float.NEGATIVE_INFINITY){
			return 0;
		}
		return youngGCMaxTime;
	}

	public void setYoungGCMaxTime(float youngGCMaxTime) {
		this.youngGCMaxTime = youngGCMaxTime;
	}

	public int getYoungGCCount() {
		return youngGCCount;
	}

	public void setYoungGCCount(int youngGCCount) {
		this.youngGCCount = youngGCCount;
	}

	public int getYoungGCsExceededThershold() {
		return youngGCsExceededThershold;
	}

	public void setYoungGCsExceededThershold(int youngGCsExceededThershold) {
		this.youngGCsExceededThershold = youngGCsExceededThershold;
	}

	public float getGCMinTime() {
		if(gcMinTime == Float.POSITIVE_INFINITY){
			return 0;
		}
		return gcMinTime;
	}

	public void setGCMinTime(float gcMinTime) {
		this.gcMinTime = gcMinTime;
	}

	public float getGCMaxTime() {
		if(gcMaxTime == Float.NEGATIVE_INFINITY){
			return 0;
		}
		return gcMaxTime;
	}

	public void setGCMaxTime(float gcMaxTime) {
		this.gcMaxTime = gcMaxTime;
	}

	/**
	 * The raw getters expose the infinite sentinels, letting callers tell "no data" apart from a
	 * real 0.
	 */
	public float getRawGCMinTime() {
		return gcMinTime;
	}

	public float getRawGCMaxTime() {
		return gcMaxTime;
	}

	public float getRawFullGCMinTime() {
		return fullGCMinTime;
	}

	public float getRawFullGCMaxTime() {
		return fullGCMaxTime;
	}

	public float getRawYoungGCMinTime() {
		return youngGCMinTime;
	}

	public float getRawYoungGCMaxTime() {
		return youngGCMaxTime;
	}

	public List<GCDurationGroup> getGcDurationGroups() {
		return gcDurationGroups;
	}

	public void setGcDurationGroups(List<GCDurationGroup> gcDurationGroups) {
		this.gcDurationGroups = gcDurationGroups;
	}

	public List<Float> getLongPauses() {
		return longPauses;
	}

	public void setLongPauses(List<Float> longPauses) {
		this.longPauses = longPauses;
	}

	/**
	 * Returns the live list, so callers that modify it change these stats.
	 */
	public List<Float> getFullGCTimes() {
		return fullGCTimes;
	}

	public void setFullGCTimes(List<Float> fullGCTimes) {
		this.fullGCTimes = fullGCTimes;
	}

	public List<Float> getYoungGCTimes() {
		return youngGCTimes;
	}

	public void setYoungGCTimes(List<Float> youngGCTimes) {
		this.youngGCTimes = youngGCTimes;
	}

	public long getTotalYoungGCInterval() {
		return totalYoungGCInterval;
	}

	public void setTotalYoungGCInterval(long totalYoungGCInterval) {
		this.totalYoungGCInterval = totalYoungGCInterval;
	}

	public long getTotalFullGCInterval() {
		return totalFullGCInterval;
	}

	public void setTotalFullGCInterval(long totalFullGCInterval) {
		this.totalFullGCInterval = totalFullGCInterval;
	}

	public long getValidYoungGCIntervalCount() {
		return validYoungGCIntervalCount;
	}

	public void setValidYoungGCIntervalCount(long validYoungGCIntervalCount) {
		this.validYoungGCIntervalCount = validYoungGCIntervalCount;
	}

	public long getValidFullGCIntervalCount() {
		return validFullGCIntervalCount;
	}

	public void setValidFullGCIntervalCount(long validFullGCIntervalCount) {
		this.validFullGCIntervalCount = validFullGCIntervalCount;
	}

	public long getTotalGCInterval() {
		return totalGCInterval;
	}

	public void setTotalGCInterval(long totalGCInterval) {
		this.totalGCInterval = totalGCInterval;
	}

	public long getValidGCIntervalCount() {
		return validGCIntervalCount;
	}

	public void setValidGCIntervalCount(long validGCIntervalCount) {
		this.validGCIntervalCount = validGCIntervalCount;
	}

	public List<Float> getGCTimes() {
		return gcTimes;
	}

	public void setGCTimes(List<Float> gcTimes) {
		this.gcTimes = gcTimes;
	}

	/**
	 * Reclaimed sizes are summed per call. The totals for all, young and full collections are kept
	 * apart and are not derived from each other.
	 */
	public void addTotalReclaimedSize(long realSize) {
		this.totalReclaimedSize += realSize;
	}

	public long getTotalReclaimedSize() {
		return totalReclaimedSize;
	}

	public void setTotalReclaimedSize(long totalReclaimedSize) {
		this.totalReclaimedSize = totalReclaimedSize;
	}

	public void addYoungGCReclaimedSize(long realSize) {
		this.youngGCReclaimedSize += realSize;
	}
	public long getYoungGCReclaimedSize() {
		return youngGCReclaimedSize;
	}

	public void setYoungGCReclaimedSize(long youngGCReclaimedSize) {
		this.youngGCReclaimedSize = youngGCReclaimedSize;
	}

	public long getFullGCReclaimedSize() {
		return fullGCReclaimedSize;
	}

	public void addFullGCReclaimedSize(long realSize) {
		this.fullGCReclaimedSize += realSize;
	}

	public void setFullGCReclaimedSize(long fullGCReclaimedSize) {
		this.fullGCReclaimedSize = fullGCReclaimedSize;
	}

	/**
	 * Set from outside; null until the setter runs.
	 */
	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public void setPauseGCTimeStats(GCTimeStats pauseGCTimeStats) {
		this.pauseGCTimeStats = pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}

	public void setConcurrentGCTimeStats(GCTimeStats concurrentGCTimeStats) {
		this.concurrentGCTimeStats = concurrentGCTimeStats;
	}

	/**
	 * Both flags are only stored for callers; nothing in this class reads them.
	 */
	public boolean isPauseGCDurationSummary() {
		return isPauseGCDurationSummary;
	}

	public void setPauseGCDurationSummary(boolean isPauseGCDuration) {
		this.isPauseGCDurationSummary = isPauseGCDuration;
	}

	public boolean isPauseGCDurationGraph() {
		return isPauseGCDurationGraph;
	}

	public void setPauseGCDurationGraph(boolean isPauseGCDurationGraph) {
		this.isPauseGCDurationGraph = isPauseGCDurationGraph;
	}



}
