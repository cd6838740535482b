/*
 * Decides whether a parsed GC log points to a heap memory leak. doAnalyze reads the heap
 * statistics and consecutive full-GC statistics, so the caller must supply them through the
 * setters first. Cheap exclusions run first: a log span under 10 minutes, a large final reclaim,
 * or low final occupancy. An OutOfMemoryError returns TRUE at once. After that, one of three
 * reclamation checks is chosen by log type. The static helpers that measure reclaimed bytes, final
 * heap dips and recent-event windows are also called from the metaspace analyzer.
 */
package com.renvalor.diamondgc.analyzer;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class MemoryLeakAnalyzer extends BaseDiamondGCAnalyzer {

	public static final int MAX_REPEATED_FULL_GC_COUNT = 5;
	/**
	 * Serves as the minimum event count for G1, IBM and Zing logs and as the cap on data points
	 * sampled in doReclamationAnalysis.
	 */
	public static final int G1_MAX_REPEATED_FULL_GC_COUNT = 100;
	
	/**
	 * A value in milliseconds (600,000), compared with GCUtil.timeDiffInMs results both for the
	 * minimum log span and for the recent-event window.
	 */
	public static final int MINUTES_10 = 10 * 60 * 1000;
	
	/**
	 * Supplies the heap-wide size used as the percentage base when an event carries no allocated
	 * size of its own.
	 */
	private JVMHeapStats heapStats = null;
	private ConsecutiveFullGCStats consecutiveFullGCStats = null;
	
	public static final int THRESHOLD_PERCENTAGE = 5;
	public static final int G1_THRESHOLD_PERCENTAGE = 3;
	public static final int BEST_RECLAIMED_PERCENTAGE = 80;
	
	public static final int EIGHTY_PERCENTAGE = 80;
	public static final int SEVENTY_FIVE_PERCENTAGE = 75;
	
	
	@Override
	public Boolean doAnalyze(GCLog gcLog, HttpServletRequest request) {
		
		if(gcLog == null) return FALSE;

		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if(gcEvents == null || gcEvents.isEmpty()) return FALSE;
		
		GCEvent firstEvent = gcEvents.get(0);
		GCEvent lastGCEvent = gcEvents.get(gcEvents.size()-1);
		
		/*-------------------------------------------*
		 * Don't do this analysis if the JVM has been running
		 * for less than 10 minutes
		 *-------------------------------------------*/
		if(GCUtil.timeDiffInMs(firstEvent, lastGCEvent) < MINUTES_10) return FALSE;
		
		/*-------------------------------------------*
		 * If 'java.lang.OutOfMemoryError' error is found then 
		 * there is a good chance for Memory leak, so mark it as 
		 * Problem
		 *-------------------------------------------*/
		if(gcLog.isOOMError()) return TRUE;
	
		// A final event that reclaimed at least 80% of the heap returns FALSE. Events without
		// start or end sizes give FALSE here and fall through to the next checks.
		if(reclaimedBytesGreaterThanThreshold(lastGCEvent, EIGHTY_PERCENTAGE, heapStats)) {
			return Boolean.FALSE;
		}
		
		// The result has three states. FALSE ends the analysis, while TRUE and null (null means
		// the helper hit an exception) both let the leak checks continue.
		Boolean isEndHeapSizeGreaterThanThreshold = oldGenendHeapSizeGreaterThanThreshold(gcLog, SEVENTY_FIVE_PERCENTAGE, heapStats);
		if(isEndHeapSizeGreaterThanThreshold != null && !isEndHeapSizeGreaterThanThreshold) {
			return Boolean.FALSE;
		}
		
		/*-------------------------------------------
		 * If Single Generation GC Log then just 
		 * Do regular Reclamation Analysis
		 *------------------------------------------*/
		if(gcLog.isSingleGeneration()) {
			return doReclamationAnalysis(gcEvents, heapStats);
		}
		
		/*-------------------------------------------*
		 * For Parallel/CMS GC Log, if there are repeated 
		 * Full GCs then marked as Problem
		 *-------------------------------------------*/
		if((consecutiveFullGCStats != null) && consecutiveFullGCStats.isProblemAtEnd()) {
			
			int consecutiveGCEventsCount = consecutiveFullGCStats.getConsecutiveGCEvents().size(); 
			ConsecutiveGCEvent lastEvent = consecutiveFullGCStats.getConsecutiveGCEvents().get(consecutiveGCEventsCount-1);
			
			int totalCount = lastEvent.getConsecutiveOccuranceCount();
			int thresholdCrossedCount = 0;
			
			for(GCEvent gcEvent : lastEvent.getConsecutiveFullGCEvents()) {
				try {
					if(reclaimedBytesLessThanThreshold(gcEvent, THRESHOLD_PERCENTAGE, heapStats)) {
						thresholdCrossedCount++;
					}
				} catch(IllegalStateException e) {
					// Events without start or end sizes are removed from the denominator instead
					// of counting toward either outcome.
					totalCount--;
				}
			}
			
			// Example: a run of 10 events with 2 invalid leaves a totalCount of 8. If 5 of them
			// reclaimed at most 5% of the heap, 5/8 is 62.5%, above 60, so the result is TRUE. A
			// totalCount of 0 gives NaN in float arithmetic, which fails the comparison and yields
			// FALSE.
			if(((float)thresholdCrossedCount/totalCount * 100) > 60) { //More than 60%
				return TRUE;
			} 
			
			return FALSE;
		}
		
		/*-------------------------------------------*
		 * For G1/IBM/Zing GC Logs, do Reclamation Analysis
		 * on the last events
		 *-------------------------------------------*/
		if(gcLog.isG1GCLog() || gcLog.isIBMGCLog() || gcLog.isZingGCLog()) {
			int eventStart = gcEvents.size() - G1_MAX_REPEATED_FULL_GC_COUNT;
			if(eventStart < 0) return FALSE;
			
			// A heap that ends within 3% of its first size, or below it, shows no growth, so no
			// leak is reported.
			if(isInitialFinalEventHeapSizeSame(gcLog, heapStats)) return FALSE;
			
			List<GCEvent> lastGCEvents = lastGCEvents(gcEvents);
			// A last heap size at least 10% below the mean of the earlier sizes in the window
			// rules out a leak.
			if(isDipAtEnd(lastGCEvents, 10.0)) return FALSE;
			
			return doReclamationAnalysis(lastGCEvents, heapStats);
		}

		return FALSE;
	}
	

	/**
	 * Walks newest to oldest and counts up to 100 events with usable sizes. Events lacking them
	 * throw IllegalStateException and are skipped without being counted. Returns TRUE when at
	 * least 80% of the counted events reclaimed at most 3% of the heap, for example 85 of 100.
	 * With no valid events the ratio is NaN and the result is FALSE.
	 */
	private static Boolean doReclamationAnalysis(List<GCEvent> gcEvents, JVMHeapStats heapStats) {
		
		int consecutiveFullGC = 0;
		int validatDataPointsCount = 0;
		for(int counter=gcEvents.size()-1; counter>=0; counter--) {
			if(validatDataPointsCount == G1_MAX_REPEATED_FULL_GC_COUNT) break;
			
			try {
				GCEvent gcEvent = gcEvents.get(counter);
				if(reclaimedBytesLessThanThreshold(gcEvent, G1_THRESHOLD_PERCENTAGE, heapStats)) {
					consecutiveFullGC++;
				}
				
				validatDataPointsCount++;
			} catch(IllegalStateException e) {
				continue;
			}
		}
		
		if(((float)consecutiveFullGC/validatDataPointsCount * 100) >= 80) {
			return TRUE;
		}
		
		return FALSE;
	}
	
	
	
	
	public static boolean isDipAtEnd(List<GCEvent> gcEvents, double dipThresholdPct) {
		
		//Get Memory sizes
		List<Long> memorySizes = MemoryLeakMetaSpaceAnalyzer.extractHeapSizes(gcEvents);
		
		return hasDipAtEnd(memorySizes, dipThresholdPct);
	}

	/**
	 * Compares the last size with the mean of all earlier sizes. Example: 100, 100, 100, 85 gives
	 * a mean of 100 and a drop of 15%, which passes a 10% threshold. Fewer than two sizes return
	 * false, and a last value above the mean gives a negative drop and false.
	 */
	public static boolean hasDipAtEnd(List<Long> memorySizes, double dipThresholdPct) {
		if(memorySizes == null || memorySizes.size() < 2) return FALSE;
		
		long sum = 0;
		for(int i=0; i<memorySizes.size()-1; i++) {
			sum += memorySizes.get(i);
		}
		
		double avg = (double) sum / (memorySizes.size()-1);
		long last = memorySizes.get(memorySizes.size()-1);
		double dropPct = ((avg - last) / avg) * 100;
		
		return dropPct >= dipThresholdPct;  //sharp decrease of heap at the end
	} 

	/**
	 * Returns the events of the last 10 minutes if there are more than 10 of them,
	 * else the last 10 events.
	 */
	public static List<GCEvent> lastGCEvents(List<GCEvent> gcEvents) {
		List<GCEvent> lastFewMinutesGCEvents = lastFewMinutesEvents(gcEvents);
		List<GCEvent> lastGCEvents  = null;
		
		// The time window is used only when it holds more than 10 entries. A sparse final 10
		// minutes falls back to the last 10 events, whatever their age.
		if(lastFewMinutesGCEvents.size() > 10) {
			lastGCEvents = lastFewMinutesGCEvents;
		} else {
			List<GCEvent> lastNEvents = lastNEvents(gcEvents, 10);
			lastGCEvents = lastNEvents;
		}
		return lastGCEvents;
	}
	
	/**
	 * Requires a non-empty list, since the last element is read unconditionally. The loop does not
	 * stop at the first older event; every event under 10 minutes from the last one is kept.
	 */
	public static List<GCEvent> lastFewMinutesEvents(List<GCEvent> gcEvents) {
		GCEvent lastEvent = gcEvents.get(gcEvents.size()-1);
		
		List<GCEvent> lastFewMinutesEvents = new ArrayList<GCEvent>();
		lastFewMinutesEvents.add(lastEvent);
		
		for(int counter=gcEvents.size()-1; counter>=0; counter--) {
			GCEvent gcEvent = gcEvents.get(counter);
			if(GCUtil.timeDiffInMs(gcEvent, lastEvent) < MINUTES_10) {
				lastFewMinutesEvents.add(gcEvent);
			}
		}
		Collections.reverse(lastFewMinutesEvents);
		
		return lastFewMinutesEvents;
	}
	
	/**
	 * Collects from the end until n events are held, then reverses them back to chronological
	 * order. With fewer than n events the whole list is returned, and null or empty input gives an
	 * empty list.
	 */
	public static List<GCEvent> lastNEvents(List<GCEvent> gcEvents, int n) {
		List<GCEvent> lastFewMinutesEvents = new ArrayList<GCEvent>();
		if(gcEvents == null || gcEvents.isEmpty()) {
			return lastFewMinutesEvents;
		}
		
		for(int counter = gcEvents.size()-1; counter>=0 && lastFewMinutesEvents.size() < n; counter--) {
			GCEvent gcEvent = gcEvents.get(counter);
			lastFewMinutesEvents.add(gcEvent);
		}
		
		Collections.reverse(lastFewMinutesEvents);
		
		return lastFewMinutesEvents;
	}
	

	/**
	 * Growth is measured against the last valid heap size. A first size of 900 and a last of 920
	 * gives 20/920, about 2.2%, which is at most 3%, so the result is TRUE. A shrinking heap gives
	 * a negative percentage and also returns TRUE. Any exception from the lookups is logged and
	 * treated as FALSE.
	 */
	public static boolean isInitialFinalEventHeapSizeSame(GCLog gcLog, JVMHeapStats heapStats) {
		try {
			
			long difference = GCUtil.lastValidOverallHeapSize(gcLog) - GCUtil.firstValidOverallHeapSize(gcLog);
			float differencePercentage = ((float)difference/GCUtil.lastValidOverallHeapSize(gcLog).longValue()) * 100;
			
			if(differencePercentage <= G1_THRESHOLD_PERCENTAGE) return TRUE;
			
		} catch(Exception e) {
			s_logger.error("Failed to compute isInitialFinalEventHeapSizeSame(): " + ExceptionUtil.getDetails(e));
		}
		
		return FALSE;
	}
	
	//======================== Reclamation Specific Code ============================
	
	public static boolean reclaimedBytesLessThanThreshold(GCEvent gcEvent, int thresholdPercentage, JVMHeapStats heapStats) {
		// Missing start or end sizes throw IllegalStateException, which the callers catch to
		// exclude the event. The base is the event's own allocated size when present, otherwise
		// the heap-wide size from heapStats.
		Long reclaimedSize = 0L;
		if((gcEvent.getOverallSize() == null) || (gcEvent.getOverallSize().getStartHeapSize() == null) || (gcEvent.getOverallSize().getEndHeapSize() == null)) {
			throw new IllegalStateException("Invalid Data point");
		}
		
		reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();
		
		Long overallSize = null;
		if(gcEvent.getOverallSize().getAllocatedSize() != null) {
			overallSize = gcEvent.getOverallSize().getAllocatedSize();
		} else {
			overallSize = heapStats.getOverallSize();
		}
		
		// Example at 3%: start 1000, end 980 and allocated 1024 give 20 <= 30.72, so TRUE. A
		// negative reclaim, where the heap grew, also counts as TRUE. The float divisor keeps
		// 3/100 from truncating to zero.
		if((reclaimedSize < 0) || (reclaimedSize.longValue() <= (thresholdPercentage/100f) * overallSize.longValue())) {
			//Reclaimed bytes is very little
			return TRUE;
		} 
		return FALSE;
	}
	
	/**
	 * Unlike the less-than variant, missing sizes return FALSE instead of throwing, and the base
	 * is always heapStats' overall size. Example at 80% with a heap of 1000: reclaiming 850 gives
	 * TRUE, and 700 gives FALSE.
	 */
	public static boolean reclaimedBytesGreaterThanThreshold(GCEvent gcEvent, int thresholdPercentage, JVMHeapStats heapStats) {
		Long reclaimedSize = 0L;
		if((gcEvent.getOverallSize() == null) || (gcEvent.getOverallSize().getStartHeapSize() == null) || (gcEvent.getOverallSize().getEndHeapSize() == null)) {
			return FALSE;
		}
		
		reclaimedSize = gcEvent.getOverallSize().getStartHeapSize() - gcEvent.getOverallSize().getEndHeapSize();
		
		if(reclaimedSize >= (thresholdPercentage/100f) * heapStats.getOverallSize().longValue()) {
			//Reclaimed bytes is large
			return TRUE;
		} 
		return FALSE;
	}
	
	/**
	 * Returns TRUE when occupancy is high by either measure. Returns FALSE when the overall size
	 * is below the threshold and the old-gen end size is below it or unknown. Returns null when
	 * any exception occurs.
	 */
	public static Boolean oldGenendHeapSizeGreaterThanThreshold(GCLog gcLog, int thresholdPercentage, JVMHeapStats heapStats) {
		try {
			//1. If last event's Overall size is greater than thresholdPercentage of Heap then return TRUE
			Long endHeapSize = GCUtil.lastValidOverallHeapSize(gcLog);
			if((endHeapSize != null) && (endHeapSize.longValue() >= (thresholdPercentage/100f) * heapStats.getOverallSize().longValue())) {
				return TRUE;
			}
			
			EventHeapSize oldGenSize = GCUtil.lastValidOldGenSize(gcLog);
			if(oldGenSize == null || oldGenSize.getEndHeapSize() == null) {
				//END Heap Size was not found
				return FALSE;
			}
			
			//2. If last event's Old Gen size is greater than thresholdPercentage of Old Gen Allocated Size then return TRUE
			long baseValue = (oldGenSize.getAllocatedSize() != null && oldGenSize.getAllocatedSize() > 0) ? oldGenSize.getAllocatedSize() : heapStats.getPeakOldGenSize();
			if(oldGenSize.getEndHeapSize() >= (thresholdPercentage/100f) * baseValue) {
				return TRUE;
			}
				
			return FALSE;
			
		} catch(Exception e) {
			s_logger.error("Failed to compute endHeapSizeGreaterThanThreshold: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	
	

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}

	
}
