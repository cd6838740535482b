/*
 * Builds the histogram in two steps. The one-argument overload picks a bucket width from the GC
 * max time already stored in heapStats, so the heap statistics must be computed first. The width
 * overload then places every event that paused into bucket floor(pause / width) and stores the
 * buckets in heapStats. Events whose pause is null are not counted.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The GC duration histogram: pauses grouped into buckets of equal width (seconds), the non-empty
 * buckets in ascending order.
 */
public class GCDurationAnalyzer {
	public static final int TARGET_GROUP_COUNT = 10;
	/**
	 * Multipliers tried in this order within each power of ten, starting from 0.001 s.
	 */
	private static final float[] STEPS = {1, 2, 5};

	/**
	 * Width chosen so the longest pause falls into about TARGET_GROUP_COUNT buckets: the smallest
	 * 1, 2 or 5 times a power of ten that gets there.
	 */
	public static void computeGCDurationSummary(JVMHeapStats heapStats, GCLog gcLog) {
		float max = heapStats.getGCStats().getGCMaxTime();
		// When no pause was recorded the max is 0, and an empty list is stored.
		if (max <= 0) {
			heapStats.getGCStats().setGcDurationGroups(new ArrayList<>());
			return;
		}
		float width = 0;
		// Example: max 0.037 gives 0.037/0.001 = 37, 0.037/0.002 = 18.5, then 0.037/0.005 = 7.4,
		// which is below 10, so the width is 0.005. The outer loop stops as soon as a width is
		// set.
		for (float power = 0.001f; width == 0; power *= 10) {
			for (float step : STEPS) {
				if (max / (step * power) < TARGET_GROUP_COUNT) {
					width = step * power;
					break;
				}
			}
		}
		computeGCDurationSummary(heapStats, gcLog, width);
	}

	public static void computeGCDurationSummary(JVMHeapStats heapStats, GCLog gcLog, float groupSecs) {
		TreeMap<Long, GCDurationGroup> groups = new TreeMap<>();
		// A width of zero or less stores an empty list.
		if (groupSecs > 0) {
			for (GCEvent event : gcLog.getGcEvents()) {
				Float pause = HeapStatsComputer.pauseTime(event.getGcTime());
				if (pause == null) {
					continue;
				}
				// Example: a pause of 0.012 with width 0.005 gives index 2, the bucket [0.010,
				// 0.015). The TreeMap keeps buckets sorted by index, so the list is ascending and
				// holds only buckets that have events.
				long index = (long) Math.floor(pause / groupSecs);
				groups.computeIfAbsent(index, i -> new GCDurationGroup(i * groupSecs, (i + 1) * groupSecs)).add(event.getGcEventType());
			}
		}
		List<GCDurationGroup> list = new ArrayList<>(groups.values());
		heapStats.getGCStats().setGcDurationGroups(list);
	}
}
