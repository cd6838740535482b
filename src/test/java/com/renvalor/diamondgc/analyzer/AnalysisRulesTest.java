/*
 * Calls the heap statistics, post-parse, cause, duration group, frequent Full GC and problem text
 * code directly on hand-built GC logs. The logs are small enough to work out every figure by hand.
 * The helpers build events at absolute millisecond times whose STW time equals their duration, and
 * each test asserts the figures that follow from them.
 */
package com.renvalor.diamondgc.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.parser.PostParser;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider.Solution;
import com.renvalor.diamondgc.solution.FrequentFullGCSolutionProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the report's figures rest on: what counts as a pause, how heap figures, causes,
 * created/promoted objects, duration groups and Full GC frequency are worked out.
 */
class AnalysisRulesTest {

	/**
	 * Builds an event at atMs milliseconds since the epoch with an ABSOLUTE timestamp. Young and
	 * overall sizes are given as (start, end, allocated) and may be null.
	 */
	static GCEvent event(long atMs, GCEventType type, GCTime time, EventHeapSize young, EventHeapSize overall) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(atMs);
		GCEvent event = new GCEvent();
		event.setWhen(new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, null));
		event.setGcEventType(type);
		event.setGcTime(time);
		event.setYoungGenSize(young);
		event.setOverallSize(overall);
		return event;
	}

	/**
	 * A fully stop-the-world GC, with both duration and STW time set to secs.
	 */
	static GCTime pause(float secs) {
		GCTime time = new GCTime(secs);
		time.setSTWTime(secs);
		return time;
	}

	static GCLog log(GCEvent... events) {
		GCLog gcLog = new GCLog();
		gcLog.setGcEvents(new java.util.ArrayList<>(Arrays.asList(events)));
		return gcLog;
	}

	@Test
	void pauseIsPhasePausesOrStopTheWorldTimeOrDuration() {
		GCTime phases = new GCTime(1.0f);
		phases.setSTWTime(0.5f);
		phases.setPhaseSTWTimes(Arrays.asList(0.1f, 0.2f));
		// Phase STW times win over the STW total: 0.1 + 0.2 = 0.3, not 0.5.
		assertEquals(0.3f, HeapStatsComputer.pauseTime(phases), 1e-6);
		assertEquals(0.5f, HeapStatsComputer.pauseTime(pause(0.5f)), 1e-6);
		GCTime concurrent = new GCTime(2.0f);
		concurrent.setSTWTime(0f);
		// With STW set to zero and no phases, the GC is concurrent and has no pause at all, so the
		// result is null.
		assertNull(HeapStatsComputer.pauseTime(concurrent));
		// With no STW time set, the whole duration, 0.7, counts as the pause.
		assertEquals(0.7f, HeapStatsComputer.pauseTime(new GCTime(0.7f)), 1e-6);
	}

	@Test
	void heapStatsCountPausesAndTakeLargestCapacityAndUsage() {
		GCTime concurrent = new GCTime(3.0f);
		concurrent.setSTWTime(0f);
		GCLog gcLog = log(
				event(0, GCEventType.YOUNG, pause(0.01f), new EventHeapSize(100L, 10L, 200L), new EventHeapSize(300L, 210L, 1000L)),
				event(1000, GCEventType.YOUNG, concurrent, null, null),
				event(2000, GCEventType.FULL, pause(0.5f), new EventHeapSize(150L, 0L, 250L), new EventHeapSize(900L, 400L, 1200L)));
		JVMHeapStats stats = new HeapStatsComputer().doAnalyze(gcLog, null);
		// The concurrent event has no pause, so only the young GC at 0 ms and the Full GC at 2000
		// ms are counted.
		assertEquals(2, stats.getGCStats().getGcCount());
		assertEquals(1, stats.getGCStats().getYoungGCCount());
		assertEquals(1, stats.getGCStats().getFullGCCount());
		assertEquals(0.5f, stats.getGCStats().getGCMaxTime(), 1e-6);
		// The average pause is (0.01 + 0.5) / 2 = 0.255 s, and the interval runs from the first
		// event to the last, 2000 ms.
		assertEquals(0.255f, stats.getGCStats().getGcAvgTime(), 1e-6);
		assertEquals(2000, stats.getGCStats().getTotalGCInterval());
		// Reclaimed is the overall start minus end, summed over events: (300 - 210) + (900 - 400)
		// = 590.
		assertEquals(590, stats.getGCStats().getTotalReclaimedSize());
		// Capacity is the largest allocated size (young 250, overall 1200), and peak usage is the
		// largest start size (young 150, overall 900).
		assertEquals(250L, stats.getYoungGenSize());
		assertEquals(150L, stats.getPeakYoungGenSize());
		assertEquals(1200L, stats.getOverallSize());
		assertEquals(900L, stats.getPeakOverallSize());
		// the concurrent event has a duration of its own, so pause graphs are shown
		assertTrue(stats.getGCStats().isPauseGCDurationGraph());
	}

	@Test
	void postParserCountsCausesAndWorksOutCreatedAndPromotedObjects() {
		GCEvent first = event(0, GCEventType.YOUNG, pause(0.1f), new EventHeapSize(100L, 10L, 200L), new EventHeapSize(300L, 220L, 1000L));
		first.setGCCauseType(GCCauseType.ALLOCATION_FAILURE);
		first.setOldGenSize(new EventHeapSize(200L, 210L, 800L));
		GCEvent second = event(1000, GCEventType.YOUNG, pause(0.3f), new EventHeapSize(150L, 20L, 200L), new EventHeapSize(360L, 250L, 1000L));
		second.setGCCauseType(GCCauseType.ALLOCATION_FAILURE);
		second.setOldGenSize(new EventHeapSize(210L, 230L, 800L));
		GCLog gcLog = log(first, second);
		// One tenuring header with one age line and one unified safepoint line are parsed into the
		// log after its events exist.
		PostParser.parse(Arrays.asList("Desired survivor size 1048576 bytes, new threshold 7 (max 15)", "- age   1:     524288 bytes,     524288 total",
				"[0.064s][info][safepoint] Safepoint \"G1CollectForAllocation\", Time since last: 27175083 ns, Reaching safepoint: 6500 ns, Cleanup: 7675 ns, At safepoint: 2095300 ns, Total: 2109475 ns"),
				gcLog, null);

		// Both events share ALLOCATION_FAILURE, giving count 2, total 0.1 + 0.3 = 0.4 s and max
		// 0.3 s.
		assertEquals(2L, gcLog.getFailuresCount().get(GCCauseType.ALLOCATION_FAILURE.name()).getCount());
		assertEquals(0.4f, gcLog.getFailuresCount().get(GCCauseType.ALLOCATION_FAILURE.name()).getTotalTime(), 1e-6);
		assertEquals(0.3f, gcLog.getFailuresCount().get(GCCauseType.ALLOCATION_FAILURE.name()).getMaxTime(), 1e-6);
		// created: young before this GC minus young after the previous one (150 - 10)
		assertEquals(140L, second.getCreatedObjectsSize());
		// promoted: freed from young (130) minus freed from the heap (110)
		assertEquals(20L, second.getPromotedObjectsSize());
		assertEquals(1, gcLog.getTenuringDatas().size());
		// The desired survivor size is 1048576 bytes / 1024 = 1024 KB, and the max threshold comes
		// from "(max 15)".
		assertEquals(1024L, gcLog.getTenuringDatas().get(0).getDesiredSurvivorSizeInKb());
		assertEquals(15, gcLog.getTenuringSummaryData().getMaxThreshold());
		assertEquals(first.getGcEventWhen(), gcLog.getStartTimeStamp());
		// Safepoint nanoseconds become seconds: At safepoint 2095300 ns is 0.0020953 s, and
		// Reaching safepoint 6500 ns is 0.0000065 s.
		assertEquals(0.0020953f, gcLog.getSafePoints().get(0).getSafePointDuration(), 1e-9);
		assertEquals(0.0000065f, gcLog.getSafePoints().get(0).getTimeToSafePoint(), 1e-10);
	}

	@Test
	void causesOfLinesIncludeChildCausesAndEvacuationFailure() {
		// A Full GC line maps to the Full-specific child cause, while a young pause with the same
		// text maps to the plain cause.
		assertEquals(GCCauseType.FULL_GC_ALLOCATION_FAILURE, GCCauseType.findWithInLine("[Full GC (Allocation Failure) 10M->5M(20M)"));
		assertEquals(GCCauseType.ALLOCATION_FAILURE, GCCauseType.findWithInLine("GC(3) Pause Young (Allocation Failure) 18M->3M(61M) 1.679ms"));
		assertTrue(PostParser.failureMap.containsKey("System.gc()"));
		// The Evacuation Failure marker is found even after other parenthesised causes on the
		// line.
		assertTrue(com.renvalor.diamondgc.reporter.EvacuationFailureIntelligence.isEvacuationFailure("Pause Young (Normal) (G1 Evacuation Pause) (Evacuation Failure) 90M->80M(96M) 9ms"));
	}

	@Test
	void durationGroupsHaveEqualWidthAndOnlyOccupiedBuckets() {
		GCLog gcLog = log(event(0, GCEventType.YOUNG, pause(0.004f), null, null), event(1, GCEventType.YOUNG, pause(0.012f), null, null),
				event(2, GCEventType.FULL, pause(0.045f), null, null));
		JVMHeapStats stats = new HeapStatsComputer().doAnalyze(gcLog, null);
		GCDurationAnalyzer.computeGCDurationSummary(stats, gcLog);
		List<GCDurationGroup> groups = stats.getGCStats().getGcDurationGroups();
		// longest pause 45 ms: width 5 ms gives 9 buckets
		assertEquals(3, groups.size());
		// Only occupied buckets are kept: 4 ms falls in 0-5 ms, 12 ms in 10-15 ms and the 45 ms
		// Full GC in the last, so 3 of the 9 remain.
		assertEquals(0f, groups.get(0).getStart(), 1e-6);
		assertEquals(0.005f, groups.get(0).getEnd(), 1e-6);
		assertEquals(0.010f, groups.get(1).getStart(), 1e-6);
		assertEquals(1, groups.get(2).getFullGCCount());
		// With a given width of 0.05 s, all three pauses (4, 12 and 45 ms) fall in the first
		// bucket.
		GCDurationAnalyzer.computeGCDurationSummary(stats, gcLog, 0.05f);
		assertEquals(3, stats.getGCStats().getGcDurationGroups().get(0).getCount());
	}

	@Test
	void fullGCsAreFrequentFromThreeLessThanTenMinutesApartOnAverage() {
		// These Full GCs are 5 minutes apart, and full2 and full3 leave the old generation at 850
		// of 1000 after collecting.
		GCEvent full1 = event(0, GCEventType.FULL, pause(1f), null, null);
		GCEvent full2 = event(5 * 60_000, GCEventType.FULL, pause(1f), null, null);
		full2.setOldGenSize(new EventHeapSize(900L, 850L, 1000L));
		GCEvent full3 = event(10 * 60_000, GCEventType.FULL, pause(1f), null, null);
		full3.setOldGenSize(new EventHeapSize(900L, 850L, 1000L));
		// Three Full GCs averaging 5 minutes apart count as frequent.
		assertTrue(new FrequentFullGCAnalyzer().doAnalyze(log(full1, full2, full3), null));
		// Two Full GCs are too few, whatever the gap between them.
		assertFalse(new FrequentFullGCAnalyzer().doAnalyze(log(full1, full2), null));
		// Gaps of 5 and 55 minutes average 30 minutes, over the 10 minute limit.
		assertFalse(new FrequentFullGCAnalyzer().doAnalyze(log(full1, full2, event(60 * 60_000, GCEventType.FULL, pause(1f), null, null)), null));
		assertEquals(Arrays.asList(Solution.INC_OLD_GEN, Solution.HEAP_DUMP_ANALYSIS), new FrequentFullGCSolutionProvider().solution(log(full1, full2, full3)));
	}

	@Test
	void problemsAreStoredAsTheirDisplayTexts() {
		List<GCProblemType> problems = Arrays.asList(GCProblemType.LONG_PAUSE, GCProblemType.MEMORY_LEAK);
		// The problems' display texts are joined with commas.
		String text = GCProblemType.generateText(problems);
		assertEquals("Long GC Pause,Memory Leak", text);
		// parseText maps each text back to its enum value and drops texts it does not know.
		assertEquals(problems, GCProblemType.parseText(text + ",unknown"));
		assertNull(GCProblemType.generateText(null));
	}
}
