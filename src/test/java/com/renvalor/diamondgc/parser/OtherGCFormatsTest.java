/*
 * Feeds small hand-written logs in formats from older JVMs, verbosegc XML, Android and jstat to
 * DiamondGCParserOrchestrator. Each test checks which GCParserType was picked and the figures the
 * chosen parser put on each GCEvent. Sizes are compared in KB as (start, end, allocated) through
 * assertSize, and times in seconds.
 */
package com.renvalor.diamondgc.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.cms.CMSPhase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Formats no JDK on this machine writes (JDK 8 HotSpot, IBM, Android, jstat), from small
 * hand-written samples: the orchestrator picks the right parser and the parser reads the figures.
 */
class OtherGCFormatsTest {

	/**
	 * The orchestrator chooses the parser from the lines themselves, so each sample must be enough
	 * to identify its format.
	 */
	static GCLog parse(String... lines) {
		return new DiamondGCParserOrchestrator().parse(new ArrayList<>(Arrays.asList(lines)));
	}

	/**
	 * The three EventHeapSize figures in order: used before GC, used after GC, and capacity.
	 */
	static void assertSize(long start, long end, long allocated, EventHeapSize size) {
		assertEquals(start, size.getStartHeapSize());
		assertEquals(end, size.getEndHeapSize());
		assertEquals(allocated, size.getAllocatedSize());
	}

	@Test
	void classicParallelLinesGiveGenerationsAndPreciseDuration() {
		GCLog gcLog = parse(
				"2019-03-01T10:00:00.000+0000: 1.234: [GC (Allocation Failure) [PSYoungGen: 33280K->5104K(38400K)] 33280K->5112K(125952K), 0.0041230 secs] [Times: user=0.01 sys=0.00, real=0.00 secs] ",
				"2019-03-01T10:00:01.000+0000: 2.234: [Full GC (Ergonomics) [PSYoungGen: 5104K->0K(38400K)] [ParOldGen: 8K->4958K(87552K)] 5112K->4958K(125952K), [Metaspace: 2647K->2647K(1056768K)], 0.0123450 secs] [Times: user=0.03 sys=0.00, real=0.01 secs] ");
		assertEquals(GCParserType.GCLineParser, gcLog.getParserType());
		assertEquals(2, gcLog.getGcEvents().size());
		GCEvent young = gcLog.getGcEvents().get(0), full = gcLog.getGcEvents().get(1);
		assertEquals(GCEventType.YOUNG, young.getGcEventType());
		assertSize(33280, 5104, 38400, young.getYoungGenSize());
		assertSize(33280, 5112, 125952, young.getOverallSize());
		// Real time comes from the event's own "0.0041230 secs" rather than the rounded Times
		// real=0.00.
		assertEquals(0.004123f, young.getGcTime().getRealTime(), 1e-7);
		assertEquals(0.01f, young.getGcTime().getUserTime(), 1e-7);
		assertEquals(GCCauseType.ALLOCATION_FAILURE.name(), young.getFirstGCCauseType());
		assertEquals(GCEventType.FULL, full.getGcEventType());
		assertSize(8, 4958, 87552, full.getOldGenSize());
		assertSize(2647, 2647, 1056768, full.getMetaSpaceSize());
		assertEquals(GCCauseType.ERGONOMICS.name(), full.getFirstGCCauseType());
		// The raw JVM duration is the uptime span 2.234 - 1.234 s = 1000 ms.
		assertEquals(1000, gcLog.getRawJVMDuration());
	}

	@Test
	void classicG1PauseTakesSizesFromItsHeapLineAndTimeFromItsTimesLine() {
		GCLog gcLog = parse(
				"2019-03-01T10:00:00.000+0000: 0.500: [GC pause (G1 Evacuation Pause) (young), 0.0050000 secs]",
				"   [Parallel Time: 4.5 ms, GC Workers: 4]",
				"   [Eden: 24.0M(24.0M)->0.0B(20.0M) Survivors: 0.0B->4096.0K Heap: 24.0M(256.0M)->5000.0K(256.0M)]",
				" [Times: user=0.01 sys=0.00, real=0.01 secs] ",
				"2019-03-01T10:00:01.000+0000: 1.000: [Full GC (System.gc())  20M->10M(256M), 0.0300000 secs]",
				"   [Eden: 4096.0K(20.0M)->0.0B(24.0M) Survivors: 4096.0K->0.0B Heap: 20.0M(256.0M)->10.0M(256.0M)], [Metaspace: 2647K->2647K(1056768K)]",
				" [Times: user=0.05 sys=0.00, real=0.03 secs] ");
		assertEquals(GCParserType.G1GCParser, gcLog.getParserType());
		GCEvent young = gcLog.getGcEvents().get(0), full = gcLog.getGcEvents().get(1);
		// 24.0M is 24576K, 5000.0K stays as is, and 256.0M is 262144K.
		assertSize(24576, 5000, 262144, young.getOverallSize());
		// survivors print no capacity: the larger of before and after is taken
		assertSize(24576, 4096, 28672, young.getYoungGenSize());
		// Old is heap minus young: 24576 - 24576 = 0 before, 5000 - 4096 = 904 after, and 262144 -
		// 28672 = 233472 capacity.
		assertSize(0, 904, 233472, young.getOldGenSize());
		// The STW time is the Times line's real=0.01, not the header's 0.005 secs.
		assertEquals(0.01f, young.getGcTime().getSTWTime(), 1e-7);
		assertEquals(GCEventType.FULL, full.getGcEventType());
		assertEquals(GCCauseType.SYSTEM_GC.name(), full.getFirstGCCauseType());
	}

	@Test
	void classicCMSPausesAndConcurrentPhases() {
		GCLog gcLog = parse(
				"2.000: [GC (CMS Initial Mark) [1 CMS-initial-mark: 10K(20K)] 11K(30K), 0.0010000 secs] [Times: user=0.00 sys=0.00, real=0.00 secs] ",
				"2.001: [CMS-concurrent-mark-start]",
				"2.050: [CMS-concurrent-mark: 0.040/0.049 secs] [Times: user=0.08 sys=0.00, real=0.05 secs] ",
				"2.100: [GC (Allocation Failure) 2.100: [ParNew: 19136K->2112K(19136K), 0.0123000 secs] 30000K->15000K(63360K), 0.0124000 secs] [Times: user=0.02 sys=0.00, real=0.01 secs] ");
		assertEquals(GCParserType.UniqueCMSParser, gcLog.getParserType());
		assertTrue(gcLog.isCMSGCLog());
		// The three events are initial mark, concurrent mark and ParNew; the mark-start line adds
		// no event.
		assertEquals(3, gcLog.getGcEvents().size());
		GCEvent mark = gcLog.getGcEvents().get(1);
		assertEquals(0f, mark.getGcTime().getSTWTime());
		// A concurrent phase has zero STW, and its concurrent time is the second figure of
		// "0.040/0.049", 0.049 s.
		assertEquals(0.049f, mark.getGcTime().getConcurrentTime(), 1e-7);
		GCEvent parNew = gcLog.getGcEvents().get(2);
		assertSize(19136, 2112, 19136, parNew.getYoungGenSize());
		assertSize(30000, 15000, 63360, parNew.getOverallSize());
		// The STW time is the outer total of 0.0124 s, not the nested ParNew 0.0123 s.
		assertEquals(0.0124f, parNew.getGcTime().getSTWTime(), 1e-7);
	}

	@Test
	void unifiedCMSPhasesBecomeCMSPhaseStatistics() {
		GCLog gcLog = parse(
				"[0.002s][info][gc] Using Concurrent Mark Sweep",
				"[0.234s][info][gc,start     ] GC(0) Pause Young (Allocation Failure)",
				"[0.240s][info][gc,heap      ] GC(0) ParNew: 17472K->2176K(19648K)",
				"[0.240s][info][gc,heap      ] GC(0) CMS: 0K->5114K(43712K)",
				"[0.240s][info][gc           ] GC(0) Pause Young (Allocation Failure) 17M->7M(61M) 6.143ms",
				"[0.240s][info][gc,cpu       ] GC(0) User=0.01s Sys=0.01s Real=0.01s",
				"[0.300s][info][gc,start     ] GC(1) Pause Initial Mark",
				"[0.301s][info][gc           ] GC(1) Pause Initial Mark 30M->30M(61M) 0.251ms",
				"[0.301s][info][gc           ] GC(1) Concurrent Mark",
				"[0.305s][info][gc           ] GC(1) Concurrent Mark 4.118ms",
				"[0.305s][info][gc           ] GC(1) Concurrent Abortable Preclean 0.080ms",
				"[0.307s][info][gc           ] GC(1) Pause Remark 31M->31M(61M) 1.112ms",
				"[0.309s][info][gc           ] GC(1) Concurrent Sweep 1.856ms",
				"[0.310s][info][gc           ] GC(1) Concurrent Reset 0.522ms");
		assertEquals(GCParserType.Java9MultiLineCMSGCParser, gcLog.getParserType());
		assertTrue(gcLog.isCMSGCLog());
		// The young size comes from the ParNew heap line and the old size from the CMS line of the
		// same GC(0).
		assertSize(17472, 2176, 19648, gcLog.getGcEvents().get(0).getYoungGenSize());
		assertSize(0, 5114, 43712, gcLog.getGcEvents().get(0).getOldGenSize());
		com.renvalor.diamondgc.analyzer.CMSGCStatsComputer computer = new com.renvalor.diamondgc.analyzer.CMSGCStatsComputer();
		computer.doAnalyze(gcLog, null);
		assertEquals(java.util.EnumSet.of(CMSPhase.YOUNG_GC, CMSPhase.PAUSE_INIT_MARK, CMSPhase.CONCURRENT_MARK,
				CMSPhase.CONCURRENT_ABORTABLE_PRECLEAN, CMSPhase.PAUSE_FINAL_REMARK, CMSPhase.CONCURRENT_SWEEP, CMSPhase.CONCURRENT_RESET),
				java.util.EnumSet.copyOf(computer.getPhasesStats().keySet()));
		// pauses: young 6.143 ms, initial mark 0.251 ms, remark 1.112 ms
		assertEquals(3, computer.getPauseGCTimeStats().getCount());
		// Pause total is 6.143 + 0.251 + 1.112 = 7.506 ms = 0.007506 s.
		assertEquals(0.007506f, computer.getPauseGCTimeStats().getTotalTime(), 1e-6);
		// The concurrent phases are mark, abortable preclean, sweep and reset; the mark's start
		// line without a time is not counted again.
		assertEquals(4, computer.getConcurrentGCTimeStats().getCount());
	}

	@Test
	void ibmVerboseGCXml() {
		GCLog gcLog = parse("<?xml version=\"1.0\" ?>",
				"<verbosegc xmlns=\"http://www.ibm.com/j9/verbosegc\" version=\"0.1\">",
				"<sys-start id=\"1\" intervalms=\"0.000\" timestamp=\"2021-03-01T10:00:00.000\" />",
				"<gc-start id=\"4\" type=\"global\" contextid=\"3\" timestamp=\"2021-03-01T10:00:00.100\">",
				"  <mem-info id=\"5\" free=\"1048576\" total=\"4194304\" percent=\"25\">",
				"</gc-start>",
				"<gc-end id=\"8\" type=\"global\" contextid=\"3\" durationms=\"2.500\" timestamp=\"2021-03-01T10:00:00.103\">",
				"  <mem-info id=\"9\" free=\"3145728\" total=\"4194304\" percent=\"75\">",
				"</gc-end>");
		assertEquals(GCParserType.IBMGCParser, gcLog.getParserType());
		GCEvent gc = gcLog.getGcEvents().get(0);
		assertEquals(GCEventType.FULL, gc.getGcEventType());
		assertEquals(GCCauseType.SYSTEM_GC.name(), gc.getFirstGCCauseType());
		// Bytes become KB: total 4194304 is 4096K. Used is total minus free: 4096 - 1024 = 3072
		// before and 4096 - 3072 = 1024 after.
		assertSize(3072, 1024, 4096, gc.getOverallSize());
		// durationms 2.500 becomes 0.0025 s.
		assertEquals(0.0025f, gc.getGcTime().getRealTime(), 1e-7);
	}

	@Test
	void androidArtLineGivesKindPausesAndHeap() {
		GCLog gcLog = parse("04-14 05:34:11.859 24206  5143 I art     : Background concurrent mark sweep GC freed 2048(64KB) AllocSpace objects, 0(0B) LOS objects, 40% free, 12MB/20MB, paused 1.200ms total 25.300ms",
				"04-14 05:34:12.100 24206  5143 D dalvikvm: GC_EXPLICIT freed 2049K, 45% free 5678K/10240K, paused 2ms+3ms, total 30ms");
		assertEquals(GCParserType.AndroidGCLogParser, gcLog.getParserType());
		GCEvent gc = gcLog.getGcEvents().get(0);
		assertEquals("Background concurrent mark sweep", gc.getFirstGCCauseType());
		// 12MB/20MB gives 12288K used after and 20480K capacity; adding back the freed 64KB gives
		// 12352K before.
		assertSize(12352, 12288, 20480, gc.getOverallSize());
		assertEquals(0.0012f, gc.getGcTime().getSTWTime(), 1e-7);
		// "paused 1.200ms" becomes the STW time and "total 25.300ms" the real time.
		assertEquals(0.0253f, gc.getGcTime().getRealTime(), 1e-7);
		GCEvent explicit = gcLog.getGcEvents().get(1);
		assertEquals(GCEventType.FULL, explicit.getGcEventType());
		// Each "+"-separated pause of the Dalvik line becomes its own phase STW time.
		assertEquals(Arrays.asList(0.002f, 0.003f), explicit.getGcTime().getPhaseSTWTimes());
		// Used before is the used-after figure of 5678K plus the freed 2049K.
		assertSize(5678 + 2049, 5678, 10240, explicit.getOverallSize());
	}

	@Test
	void jstatSamplesBecomeCollectionsAndMetrics() {
		GCLog gcLog = parse(
				"Timestamp        S0C    S1C    S0U    S1U      EC       EU        OC         OU       MC     MU    CCSC   CCSU   YGC     YGCT    FGC    FGCT     GCT   ",
				"            1.0 1024.0 1024.0   0.0   512.0   8192.0   4096.0   20480.0     1024.0  4864.0 4500.0 512.0  400.0      2    0.010   0    0.000    0.010",
				"            2.0 1024.0 1024.0 512.0     0.0   8192.0   1024.0   20480.0     2048.0  4864.0 4500.0 512.0  400.0      4    0.030   1    0.050    0.080");
		assertEquals(GCParserType.JStatParser, gcLog.getParserType());
		List<GCEvent> events = gcLog.getGcEvents();
		assertEquals(3, events.stream().count());
		// There are three events, two of them young: the FGC count rising from 0 to 1 in the
		// second sample adds the one Full GC.
		assertEquals(2, events.stream().filter(e -> e.getGcEventType() == GCEventType.YOUNG).count());
		// The first young event takes its time from the first sample's YGCT of 0.010.
		assertEquals(0.01f, events.get(0).getGcTime().getRealTime(), 1e-6);
		assertNotNull(gcLog.getJstatMetrics());
		// The metrics take the last sample's totals: YGC 4 + FGC 1 = 5, and GCT 0.080.
		assertEquals(5, gcLog.getJstatMetrics().computeTotalGCCount());
		assertEquals(0.08f, gcLog.getJstatMetrics().computeTotalGCTime(), 1e-6);
	}

	@Test
	void dotNetTimestampKeepsItsOffset() {
		com.renvalor.diamondgc.entity.GCEventCalendar when = UniversalTimestampParser.parse(com.renvalor.diamondgc.entity.TimestampType.DOTNET,
				"2023-05-01T10:00:00.1234567+05:30", new GCLog());
		assertEquals(com.renvalor.diamondgc.entity.GCEventDateFormat.ABSOLUTE, when.getDateFormat());
		// The +05:30 offset is kept and printed without its colon.
		assertEquals("+0530", when.getTimeZoneStr());
		// The seven-digit fraction .1234567 is cut to whole milliseconds, .123.
		assertEquals("2023-05-01T10:00:00.123+0530", when.toStringWithTZString());
		// The calendar holds the same instant as the offset-aware parse of the timestamp, not the
		// local time read as some other zone.
		assertEquals(java.time.OffsetDateTime.parse("2023-05-01T10:00:00.123+05:30").toInstant().toEpochMilli(), when.getWhen().getTimeInMillis());
	}
}
