/*
 * Checks that the parser orchestrator turns JDK 17 unified GC logs from G1, Parallel, ZGC and
 * Shenandoah into GC events, and checks those events against the log lines they came from. Each
 * test loads a fixture from the classpath folder /gc/ and parses it into a GCLog. It then reads
 * the event type, subtype, cause, times and generation sizes. Where no fixed number is asserted,
 * the expected count comes from matching the raw lines with a regex or a substring, so it follows
 * whatever the fixture contains. Times are asserted in seconds and sizes in KB.
 */
package com.renvalor.diamondgc.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.z.ZPhase;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * JDK 17 unified logs (-Xlog:gc*, -Xlog:gc) of G1, Parallel, ZGC and Shenandoah, as the parser
 * orchestrator reads them.
 */
class UnifiedGCParsersTest {

	/**
	 * Returns a mutable ArrayList, so tests can remove lines or append the file to itself before
	 * parsing.
	 */
	static List<String> lines(String name) throws Exception {
		return new ArrayList<>(Files.readAllLines(Paths.get(UnifiedGCParsersTest.class.getResource("/gc/" + name).toURI())));
	}

	/**
	 * Uses a fresh orchestrator for each parse, so no parser state carries over from one test to
	 * the next.
	 */
	static GCLog parse(String name) throws Exception {
		return new DiamondGCParserOrchestrator().parse(lines(name));
	}

	/**
	 * Counts lines that contain the text anywhere, not lines that start with it.
	 */
	static long count(List<String> lines, String text) {
		return lines.stream().filter(l -> l.contains(text)).count();
	}

	/**
	 * Compares start, end and capacity in the same KB unit the fixtures print, for example 23M
	 * becomes 23 * 1024.
	 */
	static void assertSize(long start, long end, long allocated, EventHeapSize size) {
		assertEquals(start, size.getStartHeapSize());
		assertEquals(end, size.getEndHeapSize());
		assertEquals(allocated, size.getAllocatedSize());
	}

	@Test
	void g1PauseGivesTimeSizesAndCauseFromItsLines() throws Exception {
		GCLog gcLog = parse("g1-unified.log");
		// A G1 log written with -Xlog:gc* prints several lines per collection, so the multi-line
		// Java 9 parser must be the one picked.
		assertEquals(GCParserType.Java9MultiLineGCParser, gcLog.getParserType());
		assertTrue(gcLog.isG1GCLog() && gcLog.isJava9MultiLineGCLog() && gcLog.isUnifiedGCLog());

		// GC(0): Eden regions: 23->0(52), Survivor regions: 0->3(3), Old regions: 0->0 with 1M regions,
		// "Pause Young (Normal) (G1 Evacuation Pause) 23M->3M(96M) 2.215ms" at [0.058s]
		GCEvent first = gcLog.getGcEvents().get(0);
		// The first event is the first young pause at GC(0), so events are in log order.
		assertEquals(GCEventType.YOUNG, first.getGcEventType());
		assertEquals(GCEventSubType.YOUNG_GC, first.getGCEventSubType());
		assertEquals(GCEventDateFormat.RELATIVE, first.getWhenFormat());
		// The relative uptime [0.058s] is stored in a Calendar, and its 58 ms show up in the
		// MILLISECOND field.
		assertEquals(58, first.getWhen().get(java.util.Calendar.MILLISECOND));
		// 2.215ms is stored as seconds: 2.215 / 1000 = 0.002215.
		assertEquals(0.002215f, first.getGcTime().getRealTime(), 1e-7);
		// A young pause stops the world for its whole duration, so STW time equals real time.
		assertEquals(first.getGcTime().getRealTime(), first.getGcTime().getSTWTime(), 1e-9);
		assertSize(23 * 1024, 3 * 1024, 96 * 1024, first.getOverallSize());
		// Young capacity is Eden 52 + Survivor 3 = 55 regions of 1M, which is 55M. Old capacity is
		// the rest of the heap: 96M - 55M = 41M.
		assertSize(23 * 1024, 3 * 1024, 55 * 1024, first.getYoungGenSize());
		assertSize(0, 0, 41 * 1024, first.getOldGenSize());
		assertSize(73, 73, 320, first.getMetaSpaceSize());
		assertEquals(GCCauseType.G1_EVACUATION_PAUSE.name(), first.getFirstGCCauseType());
	}

	@Test
	void g1ConcurrentCycleIsConcurrentWorkAndItsPausesAreEventsOfTheirOwn() throws Exception {
		List<String> lines = lines("g1-unified.log");
		GCLog gcLog = new DiamondGCParserOrchestrator().parse(lines);
		// Remark and Cleanup each become an event of their own, not part of the concurrent cycle
		// event.
		long remarks = gcLog.getGcEvents().stream().filter(e -> e.getGCEventSubType() == GCEventSubType.G1_REMARK).count();
		long cleanups = gcLog.getGcEvents().stream().filter(e -> e.getGCEventSubType() == GCEventSubType.CLEANUP).count();
		// "\[gc +\]" matches only the plain gc tag padded with spaces, so tagged lines such as
		// [gc,start] for the same pause are not counted a second time.
		assertEquals(lines.stream().filter(l -> l.matches(".*\\[gc +\\] GC\\(\\d+\\) Pause Remark .*")).count(), remarks);
		assertEquals(lines.stream().filter(l -> l.matches(".*\\[gc +\\] GC\\(\\d+\\) Pause Cleanup .*")).count(), cleanups);
		List<GCEvent> cycles = new ArrayList<>();
		gcLog.getGcEvents().stream().filter(e -> e.getGCEventSubType() == GCEventSubType.G1_CONCURRENT_MARK).forEach(cycles::add);
		// Only the closing line that ends in a duration counts, not the line that opens the cycle,
		// so each cycle is counted once.
		assertEquals(lines.stream().filter(l -> l.matches(".*Concurrent Mark Cycle [0-9.]+ms")).count(), cycles.size());
		for (GCEvent cycle : cycles) {
			// A concurrent cycle has no STW time of its own, and all of its real time counts as
			// concurrent.
			assertEquals(0f, cycle.getGcTime().getSTWTime());
			assertEquals(cycle.getGcTime().getRealTime(), cycle.getGcTime().getConcurrentTime());
		}
		long fulls = gcLog.getGcEvents().stream().filter(e -> e.getGcEventType() == GCEventType.FULL).count();
		// Full pauses are counted the same way, from the plain gc lines only.
		assertEquals(lines.stream().filter(l -> l.matches(".*\\[gc +\\] GC\\(\\d+\\) Pause Full .*")).count(), fulls);
	}

	@Test
	void g1EvacuationFailureIsRecordedAsCauseAndReportedAsProblem() throws Exception {
		List<String> lines = lines("g1-evacuation-failure.log");
		GCLog gcLog = new DiamondGCParserOrchestrator().parse(lines);
		long failed = gcLog.getGcEvents().stream()
				.filter(e -> e.getGCCauseTypes() != null && e.getGCCauseTypes().contains(GCCauseType.EVACUATION_FAILURE.name())).count();
		// Each "To-space exhausted" line must give exactly one event whose causes include
		// EVACUATION_FAILURE.
		assertEquals(count(lines, "To-space exhausted"), failed);
		com.renvalor.diamondgc.entity.GCAnalysisResult result = new com.renvalor.diamondgc.entity.GCAnalysisResult();
		result.setGcLog(gcLog);
		com.renvalor.diamondgc.reporter.EvacuationFailureIntelligence intelligence = new com.renvalor.diamondgc.reporter.EvacuationFailureIntelligence();
		// The reporter reads the events through a GCAnalysisResult, so the GCLog is set on it
		// before process is called.
		intelligence.process(result);
		assertNotNull(intelligence.fireDrillIcon());
		// The report text opens with the same count of failed events, in bold.
		assertTrue(intelligence.toContent().startsWith("<b>" + failed + " GC event(s)"));
	}

	@Test
	void parallelGenerationsComeFromItsHeapLines() throws Exception {
		GCLog gcLog = parse("parallel-unified.log");
		assertFalse(gcLog.isG1GCLog());
		GCEvent first = gcLog.getGcEvents().get(0);
		// PSYoungGen: 24576K(28672K)->2960K(28672K), ParOldGen: 0K(65536K)->8K(65536K)
		assertSize(24576, 2960, 28672, first.getYoungGenSize());
		// Old gen 0K->8K with a 65536K capacity, taken from the ParOldGen part of the heap line.
		assertSize(0, 8, 65536, first.getOldGenSize());
		assertEquals(GCCauseType.ALLOCATION_FAILURE.name(), first.getFirstGCCauseType());
		// user/sys/real from the [gc,cpu] line, the duration from the summary line
		assertEquals(0.002555f, first.getGcTime().getRealTime(), 1e-7);
		// A System.gc() in the fixture must come out as a FULL event with cause SYSTEM_GC.
		assertTrue(gcLog.getGcEvents().stream().anyMatch(e -> e.getGcEventType() == GCEventType.FULL
				&& GCCauseType.SYSTEM_GC.name().equals(e.getFirstGCCauseType())));
	}

	@Test
	void oneLinePerCollectionIsReadBySingleLineParser() throws Exception {
		List<String> lines = lines("parallel-single-line.log");
		GCLog gcLog = new DiamondGCParserOrchestrator().parse(lines);
		assertEquals(GCParserType.Java9SingleLineGCParser, gcLog.getParserType());
		assertFalse(gcLog.isJava9MultiLineGCLog());
		// Each collection is one line holding " Pause ", so the event count must equal the number
		// of such lines.
		assertEquals(count(lines, " Pause "), gcLog.getGcEvents().size());
	}

	@Test
	void jvmRestartedInTheSameFileKeepsTheEarlierRunsCollections() throws Exception {
		List<String> lines = lines("parallel-single-line.log");
		List<String> twoRuns = new ArrayList<>(lines);
		twoRuns.addAll(lines);
		// Appending the file to itself makes the second half start its uptime over again. Both
		// halves must be kept, so the event count doubles.
		assertEquals(2 * count(lines, " Pause "), new DiamondGCParserOrchestrator().parse(twoRuns).getGcEvents().size());
	}

	@Test
	void zgcLogWithoutItsBannerIsReadAsZgc() throws Exception {
		List<String> lines = lines("zgc-unified.log");
		// a later file of a rotated -Xlog:gc,gc+phases log: no banner and no heap table
		lines.removeIf(l -> l.contains("Z Garbage Collector") || l.contains("[gc,heap"));
		// Detection must still work when neither the banner line nor any [gc,heap line is present.
		assertTrue(new DiamondGCParserOrchestrator().parse(lines).isZGCLog());
	}

	@Test
	void zgcCyclePausesAreItsPausePhases() throws Exception {
		List<String> lines = lines("zgc-unified.log");
		GCLog gcLog = new DiamondGCParserOrchestrator().parse(lines);
		assertTrue(gcLog.isZGCLog() && gcLog.isSingleGeneration());
		// GC(1): Pause Mark Start 0.014ms, Pause Mark End 0.016ms, Pause Relocate Start 0.012ms
		GCEvent cycle = gcLog.getGcEvents().stream()
				.filter(e -> e.getZDetail() != null && e.getZDetail().getPhases().get(ZPhase.PAUSE_MARK_START) != null
						&& Math.abs(e.getZDetail().getPhases().get(ZPhase.PAUSE_MARK_START).getGcTime().getRealTime() - 0.000014f) < 1e-9)
				.findFirst().get();
		// The cycle's STW time is the sum of its three pauses: 0.014 + 0.016 + 0.012 = 0.042 ms,
		// which is 0.000042 s.
		assertEquals(0.000042f, cycle.getGcTime().getSTWTime(), 1e-8);
		// Each pause phase keeps its own STW time, one entry per pause.
		assertEquals(3, cycle.getGcTime().getPhaseSTWTimes().size());
		// 96M at the start, 22M at the end and 96M capacity, in KB.
		assertSize(96 * 1024, 22 * 1024, 96 * 1024, cycle.getOverallSize());
		// Every "Allocation Stall (" line becomes one stall on the log, not a GC event.
		assertEquals(count(lines, "] Allocation Stall ("), gcLog.getAllocationStalls().size());
	}

	@Test
	void shenandoahCycleIsOneEventWithItsPausePhasesAndTrigger() throws Exception {
		GCLog gcLog = parse("shenandoah-unified.log");
		assertTrue(gcLog.isShenandoahGCLog());
		GCEvent first = gcLog.getGcEvents().get(0);
		// GC(0) pauses: Init Mark 0.332ms, Final Mark 0.215ms, Init Update Refs 0.035ms, Final Update Refs 0.030ms
		assertEquals(4, first.getGcTime().getPhaseSTWTimes().size());
		// 0.332 + 0.215 + 0.035 + 0.030 = 0.612 ms, which is 0.000612 s.
		assertEquals(0.000612f, first.getGcTime().getSTWTime(), 1e-8);
		assertTrue(first.getGcTime().getConcurrentTime() > 0);
		assertEquals(GCCauseType.FREE_MEMORY_BELOW_THRESHOLD.name(), first.getFirstGCCauseType());
		assertNotNull(first.getOverallSize());
	}
}
