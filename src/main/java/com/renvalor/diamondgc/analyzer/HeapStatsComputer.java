/*
 * doAnalyze makes one pass over the events. Every event updates the region sizes and the created
 * and promoted totals. Only events with a non-null pauseTime count toward GC counts, times,
 * intervals and reclaimed sizes, split into full collections and all others, which count as young.
 * Minimum and maximum pauses are tracked in locals and written only when the matching count is
 * above zero, and averages divide cumulative time by count. After the pass the method sets the
 * allocation stall stats and decides whether pause graphs apply. GCDurationAnalyzer and the G1,
 * Shenandoah and ZGC phase computers reuse the static helpers pauseTime, timeStats and
 * pauseAndConcurrentStats.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.SimpleEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Works out the heap figures of a log: allocated (largest capacity) and peak (largest usage) size
 * of each region, objects created and promoted, and the count, times and intervals of young and
 * full collections. A collection's time is its pause: the stop-the-world time when the log gives
 * one, else its duration; collections that did not pause at all (concurrent cycles) are not
 * counted as GCs.
 */
public class HeapStatsComputer extends BaseDiamondGCAnalyzer {

	@Override
	public JVMHeapStats doAnalyze(GCLog gcLog, HttpServletRequest request) {
		JVMHeapStats heapStats = new JVMHeapStats();
		GCStats gcStats = heapStats.getGCStats();
		// The sentinels MAX_VALUE and 0 let the first pause replace them. They are written out
		// only when a count proves at least one pause was seen, so they never reach the report.
		float minTime = Float.MAX_VALUE, maxTime = 0, youngMin = Float.MAX_VALUE, youngMax = 0, fullMin = Float.MAX_VALUE, fullMax = 0;
		long created = 0, promoted = 0;
		for (GCEvent event : gcLog.getGcEvents()) {
			// Sizes are updated before the pause check, so events that did not pause still raise
			// the allocated and peak sizes.
			updateSizes(heapStats, event);
			if (event.getCreatedObjectsSize() != null) {
				created += event.getCreatedObjectsSize();
			}
			if (event.getPromotedObjectsSize() != null) {
				promoted += event.getPromotedObjectsSize();
			}
			Float pause = pauseTime(event.getGcTime());
			if (pause == null) {
				continue;
			}
			// A negative reclaimed value counts as 0, so it cannot lower the totals.
			long reclaimed = Math.max(0, event.getRelcaimedBytes());
			gcStats.incrementGCCount();
			gcStats.addTimeSpentInGC(pause);
			gcStats.addGCInterval(event.getWhen());
			gcStats.addSTWInterval(event.getWhen());
			gcStats.addTotalReclaimedSize(reclaimed);
			minTime = Math.min(minTime, pause);
			maxTime = Math.max(maxTime, pause);
			// Any type other than FULL, including mixed or unknown types, is counted as young
			// here.
			if (event.getGcEventType() == GCEventType.FULL) {
				gcStats.incrementFullGCCount();
				gcStats.addTimeSpentInFullGC(pause);
				gcStats.addFullGCInterval(event.getWhen());
				gcStats.addFullGCReclaimedSize(reclaimed);
				fullMin = Math.min(fullMin, pause);
				fullMax = Math.max(fullMax, pause);
			} else {
				gcStats.incrementYoungGCCount();
				gcStats.addTimeSpentInYoungGC(pause);
				gcStats.addYoungGCInterval(event.getWhen());
				gcStats.addYoungGCReclaimedSize(reclaimed);
				youngMin = Math.min(youngMin, pause);
				youngMax = Math.max(youngMax, pause);
			}
		}
		if (gcStats.getGcCount() > 0) {
			gcStats.setGCMinTime(minTime);
			gcStats.setGCMaxTime(maxTime);
			// For example, a cumulative time of 0.06 over 2 GCs gives an average of 0.03.
			gcStats.setGcAvgTime(gcStats.getGcCumulativeTime() / gcStats.getGcCount());
		}
		if (gcStats.getYoungGCCount() > 0) {
			gcStats.setYoungGCMinTime(youngMin);
			gcStats.setYoungGCMaxTime(youngMax);
			gcStats.setYoungGCAvgTime(gcStats.getYoungGCCumulativeTime() / gcStats.getYoungGCCount());
		}
		if (gcStats.getFullGCCount() > 0) {
			gcStats.setFullGCMinTime(fullMin);
			gcStats.setFullGCMaxTime(fullMax);
			gcStats.setFullGCAvgTime(gcStats.getFullGCCumulativeTime() / gcStats.getFullGCCount());
		}
		if (gcStats.getValidGCIntervalCount() > 0) {
			// The float cast keeps the fraction: a total interval of 5 over 2 intervals gives 2.5,
			// not 2.
			gcStats.setGcAvgIterval((float) gcStats.getTotalGCInterval() / gcStats.getValidGCIntervalCount());
		}
		heapStats.setTotalCreatedObjectsSize(created);
		heapStats.setTotalPromotedObjectsSize(promoted);
		heapStats.setAllocationStallStats(allocationStallStats(gcLog.getAllocationStalls()));
		// Runs after the loop and scans the events a second time.
		determinGCDurationPauseGraphs(gcLog, heapStats);
		return heapStats;
	}

	/**
	 * The pause of a collection: the sum of its phase pauses, its stop-the-world time or else its
	 * duration; null when it did not pause.
	 */
	public static Float pauseTime(GCTime gcTime) {
		if (gcTime == null) {
			return null;
		}
		// Phase pauses take priority over the other figures. For example, phases 0.003 and 0.002
		// give 0.005 even when the stop-the-world or real time is larger.
		if (gcTime.getPhaseSTWTimes() != null && !gcTime.getPhaseSTWTimes().isEmpty()) {
			float sum = 0;
			for (Float time : gcTime.getPhaseSTWTimes()) {
				sum += time;
			}
			return sum;
		}
		if (gcTime.getSTWTime() != null) {
			// A stop-the-world time of 0 or less means "no pause" and returns null instead of
			// falling back to real time. This is how concurrent cycles drop out of the GC counts.
			return gcTime.getSTWTime() > 0 ? gcTime.getSTWTime() : null;
		}
		// Real time counts as the pause only when the log gives no stop-the-world figure at all.
		return gcTime.getRealTime();
	}

	/**
	 * Each region keeps the largest allocated size and the largest start or end usage seen across
	 * all events. Null sizes never overwrite a known value.
	 */
	private static void updateSizes(JVMHeapStats heapStats, GCEvent event) {
		EventHeapSize size = event.getYoungGenSize();
		if (size != null) {
			heapStats.setYoungGenSize(max(heapStats.getYoungGenSize(), size.getAllocatedSize()));
			heapStats.setPeakYoungGenSize(max(heapStats.getPeakYoungGenSize(), peak(size)));
		}
		size = event.getOldGenSize();
		if (size != null) {
			heapStats.setOldGenSize(max(heapStats.getOldGenSize(), size.getAllocatedSize()));
			heapStats.setPeakOldGenSize(max(heapStats.getPeakOldGenSize(), peak(size)));
		}
		size = event.getHumongousSize();
		if (size != null) {
			heapStats.setHumongousGenSize(max(heapStats.getHumongousGenSize(), size.getAllocatedSize()));
			heapStats.setPeakHumongousGenSize(max(heapStats.getPeakHumongousGenSize(), peak(size)));
		}
		size = event.getPermGenSize();
		if (size != null) {
			heapStats.setPermGenSize(max(heapStats.getPermGenSize(), size.getAllocatedSize()));
			heapStats.setPeakPermGenSize(max(heapStats.getPeakPermGenSize(), peak(size)));
		}
		size = event.getMetaSpaceSize();
		if (size != null) {
			heapStats.setMetaSpaceSize(max(heapStats.getMetaSpaceSize(), size.getAllocatedSize()));
			heapStats.setPeakMetaSpaceSize(max(heapStats.getPeakMetaSpaceSize(), peak(size)));
		} else if (event.getMetaSpaceUCCR() != null) {
			heapStats.setMetaSpaceSize(max(heapStats.getMetaSpaceSize(), event.getMetaSpaceUCCR().getCommitted()));
			heapStats.setPeakMetaSpaceSize(max(heapStats.getPeakMetaSpaceSize(), event.getMetaSpaceUCCR().getUsed()));
		}
		size = event.getOverallSize();
		if (size != null) {
			heapStats.setOverallSize(max(heapStats.getOverallSize(), size.getAllocatedSize()));
			heapStats.setPeakOverallSize(max(heapStats.getPeakOverallSize(), peak(size)));
		}
	}

	private static Long peak(EventHeapSize size) {
		// An event's peak is the larger of its before and after usage: start 800 and end 300 give
		// 800.
		return max(size.getStartHeapSize(), size.getEndHeapSize());
	}

	private static Long max(Long a, Long b) {
		// Returns the other value when one side is null, and null only when both are.
		return a == null ? b : b == null ? a : Math.max(a, b);
	}

	private static GCTimeStats allocationStallStats(List<SimpleEvent> stalls) {
		// Returns null rather than an empty stats object when there are no stalls or none of them
		// is timed.
		if (stalls == null || stalls.isEmpty()) {
			return null;
		}
		List<Float> times = new ArrayList<>();
		for (SimpleEvent stall : stalls) {
			if (stall.getGCTime() != null) {
				times.add(stall.getGCTime().getRealTime());
			}
		}
		return times.isEmpty() ? null : GCTimeStatsComputer.computeGCTimeStatsInFloat(times);
	}

	/**
	 * Pause duration graphs and summaries are shown when the log tells pause time apart from
	 * duration: some collection has phase pauses or a stop-the-world time below its duration.
	 */
	public static void determinGCDurationPauseGraphs(GCLog gcLog, JVMHeapStats heapStats) {
		boolean separatePauses = false;
		for (GCEvent event : gcLog.getGcEvents()) {
			GCTime t = event.getGcTime();
			// Pauses count as separate either when phase pauses exist or when the stop-the-world
			// time is strictly below the real time. Equal values do not count. The scan stops at
			// the first such event.
			if (t != null && ((t.getPhaseSTWTimes() != null && !t.getPhaseSTWTimes().isEmpty())
					|| (t.getSTWTime() != null && t.getSTWTime() < t.getRealTime()))) {
				separatePauses = true;
				break;
			}
		}
		heapStats.getGCStats().setPauseGCDurationGraph(separatePauses);
		heapStats.getGCStats().setPauseGCDurationSummary(separatePauses);
	}

	/**
	 * Statistics of the given runs of a phase (times in seconds, with when they ran); null when
	 * there are none. Two or more runs also give the phase's average interval.
	 */
	public static GCTimeStats timeStats(GCPhase phase, List<GCTimeGCWhen> runs) {
		if (runs == null || runs.isEmpty()) {
			return null;
		}
		// Interval statistics need at least two runs. With one run, or when the when-based
		// computer yields null, the method falls back to plain time stats without intervals.
		GCTimeStats stats = runs.size() > 1 ? GCTimeGCWhenStatsComputer.computeGCTimeStats(phase, runs) : null;
		if (stats == null) {
			stats = GCTimeStatsComputer.computeGCTimeStatsInFloat(realTimes(runs));
		}
		if (stats != null) {
			stats.setGCPhase(phase);
		}
		return stats;
	}

	private static List<Float> realTimes(List<GCTimeGCWhen> runs) {
		List<Float> times = new ArrayList<>();
		for (GCTimeGCWhen run : runs) {
			// Only the real time of each run is read.
			times.add(run.getGcTime().getRealTime());
		}
		return times;
	}

	/**
	 * Pause and concurrent statistics over per-phase times: all stop-the-world phases together and
	 * all concurrent ones together. Empty sides give stats with count 0.
	 */
	public static GCTimeStats[] pauseAndConcurrentStats(Map<? extends GCPhase, List<GCTimeGCWhen>> phaseTimes) {
		List<Float> pauses = new ArrayList<>(), concurrent = new ArrayList<>();
		for (Map.Entry<? extends GCPhase, List<GCTimeGCWhen>> entry : phaseTimes.entrySet()) {
			(entry.getKey().isSTWPhase() ? pauses : concurrent).addAll(realTimes(entry.getValue()));
		}
		GCTimeStats pauseStats = pauses.isEmpty() ? new GCTimeStats() : GCTimeStatsComputer.computeGCTimeStatsInFloat(pauses);
		GCTimeStats concurrentStats = concurrent.isEmpty() ? new GCTimeStats() : GCTimeStatsComputer.computeGCTimeStatsInFloat(concurrent);
		// Callers read the result by position: index 0 holds the pause stats and index 1 the
		// concurrent stats.
		return new GCTimeStats[] {pauseStats, concurrentStats};
	}
}
