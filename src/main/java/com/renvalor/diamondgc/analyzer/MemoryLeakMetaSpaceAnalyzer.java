/*
 * Decides whether a GC log points to a metaspace leak. doAnalyze first applies gates: a heap leak
 * already flagged by the caller, no consecutive full-GC stats, jstat metrics present, or a JVM run
 * of 30 minutes or less. It then samples the recent window chosen by
 * MemoryLeakAnalyzer.lastGCEvents. Within that window, non-young events whose metaspace barely
 * shrank are counted. The verdict combines that ratio with either metadata-threshold GC causes or
 * a rising metaspace trend paired with a falling heap trend.
 */
package com.renvalor.diamondgc.analyzer;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.trend.Trend;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class MemoryLeakMetaSpaceAnalyzer extends BaseDiamondGCAnalyzer {
	
	public static final int MAX_REPEATED_FULL_GC_COUNT = 5;
	public static final int G1_MAX_REPEATED_FULL_GC_COUNT = 100;
	
	private JVMHeapStats heapStats = null;
	private ConsecutiveFullGCStats consecutiveFullGCStats = null;
	/**
	 * When true, doAnalyze returns FALSE at once, so this analyzer never reports alongside a heap
	 * leak flagged through setIsHeapMemoryLeak.
	 */
	private boolean isHeapMemoryLeak = false;
	
	public static final int METASPACE_PERCENTAGE_DIFFERENCE = 5;
	
	public static final int THRESHOLD_PERCENTAGE = 5;
	public static final int G1_THRESHOLD_PERCENTAGE = 3;
	public static final int BEST_RECLAIMED_PERCENTAGE = 80;
	
	public static final int EIGHTY_PERCENTAGE = 80;
	public static final int SEVENTY_FIVE_PERCENTAGE = 75;
	
	@Override
	public Boolean doAnalyze(GCLog gcLog, HttpServletRequest request) {
		
		if(gcLog == null) return FALSE;

		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if(gcEvents == null) return FALSE;
		
		long floatms = GCUtil.rawJVMDuration(gcLog);
		/*-------------------------------------------*
		 * Don't do this analysis if the JVM has been running
		 * for 30 minutes or less
		 *-------------------------------------------*/
		if(floatms <= 30 * 60 * 1000) return FALSE;
		
		if(gcLog.getJstatMetrics() != null) return FALSE;
		
		if(isHeapMemoryLeak) return FALSE;
		
		// consecutiveFullGCStats is read here only as a presence gate; its contents do not affect
		// the result.
		if(consecutiveFullGCStats == null) return FALSE;
		
		return doMetaSpaceReclamationAnalysis(gcLog, gcEvents, heapStats);
	}
	
	
	private static Boolean doMetaSpaceReclamationAnalysis(GCLog gcLog, List<GCEvent> gcEvents, JVMHeapStats heapStats) {
		int GCsReclaimedSmallBytesInMetaspace = 0;

		int metaspaceGC = 0;
		int validatDataPointsCount = 0;
		
		List<GCEvent> lastGCEvents = MemoryLeakAnalyzer.lastGCEvents(gcEvents);
		// Walks newest to oldest and stops after 100 valid points. Young events and events caused
		// by ergonomics or System.gc are skipped. Events that reclaimed more than 3% of metaspace,
		// or that lack metaspace data, throw IllegalStateException and are not counted.
		for(int counter=lastGCEvents.size()-1; counter>=0; counter--) {
			if(validatDataPointsCount == G1_MAX_REPEATED_FULL_GC_COUNT) break;
			
			try {
				GCEvent gcEvent = lastGCEvents.get(counter);
				
				if(gcEvent.getGcEventType() == GCEventType.YOUNG || canIgnoreGCCause(gcEvent)) {
					continue;
				}
				
				if(isMetaspaceGC(gcEvent)) {
					metaspaceGC++;
				}
				
				if(reclaimedMetaSpaceSizeLessThanThreshold(gcLog, gcEvent, G1_THRESHOLD_PERCENTAGE)) {
					GCsReclaimedSmallBytesInMetaspace++;
				}
				
				validatDataPointsCount++;
			} catch(IllegalStateException e) {
				continue;
			}
		}
		

		// At least 7 valid points are needed for a verdict.
		if(validatDataPointsCount <= 6) return FALSE;
		
		// Example: 10 valid points with 9 low reclaims gives 90%. If 1 of the 10 had a
		// metadata-threshold cause (10%, at least 5%), the result is TRUE at once. Otherwise TRUE
		// needs a metaspace trend that is strictly INCREASING and a heap trend that is DECREASING.
		if(((float)GCsReclaimedSmallBytesInMetaspace/validatDataPointsCount * 100) >= 80) {
			
			if((((float)metaspaceGC/validatDataPointsCount * 100) >= 5)) {
				return TRUE;
			}
			

			//If metaspace size is not increasing
			Trend metaspaceTrend = isMetaspaceSizeIncreasing(gcLog, lastGCEvents);
			if(metaspaceTrend != Trend.INCREASING) {
				return FALSE;
			}
			
			//If heap size is decreasing
			Trend heapTrend = isHeapSizeIncreasing(lastGCEvents);
			if(heapTrend == Trend.DECREASING) {
				return TRUE;
			}
		}
		
		return FALSE;
	}
	
	
	/**
	 * When the log carries used/committed metaspace figures, the used value is taken; otherwise
	 * the end size is. Null values and -1 are left out, and per-event exceptions are logged and
	 * skipped.
	 */
	private static Trend isMetaspaceSizeIncreasing(GCLog gcLog, List<GCEvent> gcEvents) {
		List<Long> metaspaceSizes = new ArrayList<Long>(gcEvents.size());
		
		boolean metaspaceUCCRPresent =  gcLog.isMetaspaceUCCRPresent();

		for(GCEvent gcEvent : gcEvents) {
			if(gcEvent == null) {
				continue;
			}
			try {
				Long currentMetaspaceSize = null;
				if(metaspaceUCCRPresent) {
					if(gcEvent.getMetaSpaceUCCR() != null) {
						currentMetaspaceSize = gcEvent.getMetaSpaceUCCR().getUsed();
					}
				} else {
					if(gcEvent.getMetaSpaceSize() != null) {
						currentMetaspaceSize = gcEvent.getMetaSpaceSize().getEndHeapSize();
					}
				}
				
				if((currentMetaspaceSize != null) && (currentMetaspaceSize.longValue() != -1L)) {
					metaspaceSizes.add(currentMetaspaceSize);
				}
			} catch(Exception e) {
				s_logger.error("Failed to get Metaspace size for event: " + gcEvent + ", error: " + ExceptionUtil.getDetails(e));
			}
		}
		
		return findTrend(metaspaceSizes);
	}
	
	
	/**
	 * Counts rises and falls between neighbours; equal neighbours count as neither. [10, 12, 12,
	 * 15] is INCREASING, [10, 12, 11] is MIXED, [7, 7] is STABLE, and fewer than two values give
	 * UNABLE_TO_DETERMINE.
	 */
	public static Trend findTrend(List<Long> memorySizes) {
		if(memorySizes == null || memorySizes.size() < 2) return Trend.UNABLE_TO_DETERMINE;
		
		int increaseCount = 0;
		int decreaseCount = 0;
		
		for(int i=1; i<memorySizes.size(); i++) {
			long diff = (memorySizes.get(i) - memorySizes.get(i-1));
			
			if(diff > 0) increaseCount++;
			else if(diff < 0) decreaseCount++;
		}

		if(increaseCount > 0 && decreaseCount == 0) return Trend.INCREASING;
		if(decreaseCount > 0 && increaseCount == 0) return Trend.DECREASING;
		if(increaseCount == 0 && decreaseCount == 0) return Trend.STABLE;
		
		return Trend.MIXED;
	}
	
	/**
	 * Keeps each event's overall end heap size and skips events without an overall size. An
	 * IllegalStateException skips one event. Any other exception, such as unboxing a null end
	 * size, stops the loop and returns the sizes gathered so far.
	 */
	public static List<Long> extractHeapSizes(List<GCEvent> gcEvents) {

		
		List<Long> heapSizes = new ArrayList<Long>(gcEvents.size());
		
		try {
			
			for(GCEvent gcEvent : gcEvents) {
				try {
					long currentHeapSize = (gcEvent.getOverallSize() != null) ? gcEvent.getOverallSize().getEndHeapSize() : -1;
					if(currentHeapSize != -1) {
						heapSizes.add(currentHeapSize);
					}
				} catch(IllegalStateException e) {
					continue;
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed in getMetasapceSizes(): " + ExceptionUtil.getDetails(e));
		}
		
		return heapSizes;
	}
	
	
	public static Trend isHeapSizeIncreasing(List<GCEvent> gcEvents) {
		List<Long> heapSizes = extractHeapSizes(gcEvents);
	    return findTrend(heapSizes);
	}
	
	/**
	 * Measures the spread between max and min relative to min: min 100 and max 104 give 4%, within
	 * 5, so TRUE. An empty list throws, which is caught and also returns TRUE.
	 */
	private static boolean isMetaspaceStable(List<Long> metaspaceSizes) {
		try {
			long minSize = Collections.min(metaspaceSizes);
			long maxSize = Collections.max(metaspaceSizes);
			double difference = Math.abs(maxSize - minSize);
			
			double percentageDifference = (difference/minSize) * 100;
			if(percentageDifference <= METASPACE_PERCENTAGE_DIFFERENCE) {
				return TRUE;
			} 
		} catch(Exception e) {
			//Failed in comparing Metspace
			return TRUE;
		}
		return FALSE;
	}
	
	/**
	 * Compares the event's first cause with the enum constants' string form; a missing or invalid
	 * cause is not ignored.
	 */
	private static boolean canIgnoreGCCause(GCEvent gcEvent) {
		try {
			String gcCause = gcEvent.getFirstGCCauseType();
			
			if(!StringUtil.isValid(gcCause)) return FALSE;
			
			if(gcCause.equals(GCCauseType.ERGONOMICS.toString()) || gcCause.equals(GCCauseType.SYSTEM_GC.toString())) {
				return true;
			} 
		} catch(Exception e) {
			s_logger.error("Failed in canIgnoreGCCause: " + ExceptionUtil.getDetails(e));
		}
		
		
		return FALSE;
	}
	
	
	private static boolean isMetaspaceGC(GCEvent gcEvent) {
		try {
			String gcCause = gcEvent.getFirstGCCauseType();
			
			if(!StringUtil.isValid(gcCause)) return FALSE;
			
			
			if(gcCause.equals(GCCauseType.METADATA_GC_THRESHOLD.toString())){
				return TRUE;
			}
			
		} catch(Exception e) {
			s_logger.error("Failed in isMetaspaceGC: " + ExceptionUtil.getBriefDetails(e));
		}
		return FALSE;
	}
	
	public static boolean reclaimedMetaSpaceSizeLessThanThreshold(GCLog gcLog, GCEvent gcEvent, int thresholdPercentage) {
		try {
			Long startSize = null;
			Long endSize = null;
			
			// With used/committed data, start is the committed size and end is the used size, so
			// the reclaim is committed minus used.
			if(gcLog.isMetaspaceUCCRPresent()) {
				startSize = gcEvent.getMetaSpaceUCCR().getCommitted();
				endSize = gcEvent.getMetaSpaceUCCR().getUsed();
			} else {
				EventHeapSize metaSpaceSize = gcEvent.getMetaSpaceSize();
				
				startSize = metaSpaceSize.getStartHeapSize();
				endSize = metaSpaceSize.getEndHeapSize();
			}
			
			Long reclaimedSize = startSize - endSize; 
			
			//Events that reclaimed more than the threshold are not counted as data points
			if((reclaimedSize >= 0) && !(reclaimedSize.longValue() <= (thresholdPercentage/100f) * endSize.longValue())) {
				throw new IllegalStateException("Invalid Data point");
			}
			// End sizes below 5120 still count as valid points but not as low reclaims.
			if(endSize < (5 * 1024L)) return FALSE;
			
			return TRUE;
		} catch(Exception e) {
			// Any failure, including null metaspace data, becomes IllegalStateException so the
			// caller drops the event.
			throw new IllegalStateException("Invalid Data point");
		}
	}
	
	public static boolean reclaimedBytesGreaterThanThreshold(GCEvent gcEvent, int thresholdPercentage, JVMHeapStats heapStats) {
		Long reclaimedSize = 0L;
		EventHeapSize metaSpaceSize = gcEvent.getMetaSpaceSize();
		
		if((metaSpaceSize == null) || (metaSpaceSize.getStartHeapSize() == null) || (metaSpaceSize.getEndHeapSize() == null)) {
			return FALSE;
		}
		
		reclaimedSize = metaSpaceSize.getStartHeapSize() - metaSpaceSize.getEndHeapSize();
		Long endSize = metaSpaceSize.getEndHeapSize();
		
		// TRUE when the reclaim is at least the given percentage of the end size; at 10% with an
		// end size of 1000, it needs 100.
		if(reclaimedSize >= (thresholdPercentage/100f) * endSize.longValue()) {
			return TRUE;
		}
		return FALSE;
	}
	

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}


	public void setIsHeapMemoryLeak(boolean memoryLeak) {
		this.isHeapMemoryLeak = memoryLeak;
	}

}
