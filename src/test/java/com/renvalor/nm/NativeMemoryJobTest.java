/*
 * Exercises the native memory pipeline. NativeMemoryParser recognises and parses jcmd native
 * memory summaries into NativeMemory events, and NativeMemoryAnalysisOrchestrator derives the
 * summary, regions, trends and overallocation problems. That result then feeds
 * NativeMemoryHtmlBuilder and the JSON answer of GCAPIServlet. The stored sample holds two
 * summaries, and totals come from the newest. A hand-written summary checks the numbers parsed
 * from each section line, and other inputs check that GC logs and empty text are refused.
 */
package com.renvalor.nm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.nm.analyzer.NativeMemoryAnalysisOrchestrator;
import com.renvalor.nm.entity.NMTReportResponse;
import com.renvalor.nm.entity.NativeMemory;
import com.renvalor.nm.entity.NativeMemoryAnalysisResult;
import com.renvalor.nm.entity.NativeMemoryEvent;
import com.renvalor.nm.entity.NativeMemoryRegionsProblems;
import com.renvalor.nm.parser.NativeMemoryParser;
import com.renvalor.nm.report.NativeMemoryHtmlBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Native memory job on two real "jcmd &lt;pid&gt; VM.native_memory summary" samples (JDK 17).
 */
class NativeMemoryJobTest {

	private static List<String> sample() throws Exception {
		// The path is relative to the working directory.
		return Files.readAllLines(Paths.get("src/test/resources/heap/nmt-summary.txt"));
	}

	@Test
	void jcmdSummaryGivesRegionsTotalsAndProblems() throws Exception {
		List<String> lines = sample();
		assertTrue(NativeMemoryParser.isNativeMemory(lines));

		NativeMemory nativeMemory = NativeMemoryParser.parse(lines);
		NativeMemoryAnalysisResult result = NativeMemoryAnalysisOrchestrator.analyze(nativeMemory, "nmt-summary.txt",
				"nmt-summary.txt", "id-1", "http://localhost/report");

		// The sample file holds two summaries, so there are two events.
		assertEquals(2, nativeMemory.getNmEvents().size());
		assertEquals(490, result.getSummary().getTotalClasses());
		assertEquals(19, result.getSummary().getTotalThreads());
		// newest sample: Total: reserved=1517101KB, committed=140193KB, shown in the heap's unit (mb)
		assertEquals(1517101 / 1024f, result.getSummary().getTotalSize().getReservedSize(), 0.01);
		assertEquals(140193 / 1024f, result.getSummary().getTotalSize().getCommittedSize(), 0.01);
		// The Java Heap is 64 MB reserved and 64 MB committed.
		assertEquals(64f, result.getRegions().getJavaHeap().getReservedSize(), 0.01);
		assertEquals(64f, result.getRegions().getJavaHeap().getCommittedSize(), 0.01);
		assertNotNull(result.getTrends());
		assertEquals("http://localhost/report", result.getGraphURL());
		assertTrue(NativeMemoryHtmlBuilder.buildNativeMemorySummary(result.getSummary()).contains("<b>490</b>"));

		// Class: reserved=1048648KB, committed=200KB -> far below half of what is reserved
		List<String> overallocated = result.getMemoryOverallocated().stream().map(NativeMemoryRegionsProblems::getRegionName)
				.collect(Collectors.toList());
		assertTrue(overallocated.contains("Class Size"), overallocated.toString());
		// Heap is not flagged because its committed size equals its reserved size.
		assertFalse(overallocated.contains("Heap"), overallocated.toString());

		// the GC REST API's JSON answer, as the incident report reads it back
		NMTReportResponse api = new Gson().fromJson((String) GCAPIServlet.buildResponseNMTReport(result), NMTReportResponse.class);
		assertEquals(64f, api.getRegions().getJavaHeap().getCommittedSize(), 0.01);
		// The first increasing trend names the Class region.
		assertTrue(api.getTrendsIncreasing().get(0).contains("Class Size"));
	}

	@Test
	void sectionsAndSizesAreReadFromTheirLines() {
		// The +10KB deltas on the Total line must be skipped; only the figures before them are
		// kept.
		List<String> lines = Arrays.asList(
				"Total: reserved=2000KB +10KB, committed=1000KB +10KB",
				"-                 Java Heap (reserved=1024KB, committed=512KB)",
				"                            (mmap: reserved=1024KB, committed=512KB)",
				"-                    Thread (reserved=300KB, committed=30KB)",
				"                            (thread #7)",
				"                            (stack: reserved=290KB, committed=20KB)",
				"                            (malloc=10KB #118)",
				"                            (arena=4KB #36)",
				"-    Native Memory Tracking (reserved=71KB, committed=71KB)",
				"                            (malloc=10KB #169)",
				"                            (tracking overhead=61KB)",
				"-               Arena Chunk (reserved=496KB, committed=496KB)",
				"                            (malloc=496KB #68)");
		assertTrue(NativeMemoryParser.isNativeMemory(lines));
		NativeMemoryEvent event = NativeMemoryParser.parse(lines).getNmEvents().get(0);

		// Parsed values stay in KB as written; the MB conversion seen in the previous test happens
		// only during analysis.
		assertEquals(2000, event.getTotalReserved());
		assertEquals(1000, event.getTotalCommitted());
		assertEquals(512, event.getJavaHeap().getMmapCommitted());
		// The thread count comes from the "(thread #7)" line under the Thread section.
		assertEquals(7, event.getThread().getThreadCount());
		assertEquals(4, event.getThread().getArenaSize());
		// The tracking overhead is read from its own line under Native Memory Tracking.
		assertEquals(61, event.getNMT().getTrackingOverheadSize());
		assertEquals(496, event.getArenaChunk().getMallocSize());
	}

	@Test
	void otherTextIsNotNativeMemory() {
		assertFalse(NativeMemoryParser.isNativeMemory(Arrays.asList(
				"[0.010s][info][gc] Using G1",
				"[0.200s][info][gc] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 24M->3M(256M) 3.123ms")));
		// A single empty line is refused as well.
		assertFalse(NativeMemoryParser.isNativeMemory(Arrays.asList("")));
	}
}
