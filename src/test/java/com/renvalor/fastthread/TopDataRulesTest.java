/*
 * Checks how per-thread CPU is chosen once top -H snapshots are merged into a parsed dump. The
 * same sample is parsed twice: once as written, and once with its timestamp line moved ten seconds
 * later. Each time, the CPU of two threads is compared with the value that the nearest-snapshot
 * rule or the average rule predicts.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The CPU of each thread comes from the top -H snapshot nearest to the dump (within 5 seconds),
 * else from the thread's average over all snapshots. Sample: two snapshots 8 s apart, early-burner
 * busy only before the first, late-burner only after it, and jstack taken with the second.
 */
class TopDataRulesTest {

	/**
	 * Parses the lines into dumps, gives the top data the parser collected to TopHAnalyzer, and
	 * embeds the result into every dump before returning the first one. getAvgCPU only holds top's
	 * figures after embedCPUMem has run.
	 */
	private static ThreadDump decorated(List<String> lines) throws Exception {
		ThreadDumps threadDumps = new ThreadDumpParserOrchestrator().parse(lines, "td.txt");
		ThreadDumpAnalysisOrchestrator.embedCPUMem(threadDumps.getThreadDumps(), TopHAnalyzer.analyze(threadDumps.getTopDatas()));
		return threadDumps.get(0);
	}

	@Test
	void cpuIsTakenFromTheNearestSnapshotElseFromTheAverage() throws Exception {
		List<String> lines = ThreadDumpTestData.lines("top-h-2-snapshots-jstack-jdk17.txt");
		ThreadDump atSecondSnapshot = decorated(lines);
		// The dump's timestamp falls on the second snapshot, so that snapshot's values are used as
		// they stand.
		assertEquals(63.8f, ThreadDumpTestData.thread(atSecondSnapshot, "late-burner").getAvgCPU(), 0.01);
		assertEquals(36.0f, ThreadDumpTestData.thread(atSecondSnapshot, "early-burner").getAvgCPU(), 0.01);

		// the same dump stamped 10 s after the last snapshot
		ThreadDump later = decorated(lines.stream().map(l -> l.equals("2026-12-14 17:12:48") ? "2026-12-14 17:12:58" : l).collect(Collectors.toList()));
		// Ten seconds is past the 5 s window, so each thread falls back to its average over both
		// snapshots: late-burner gives (0.0 + 63.8) / 2 = 31.9, and early-burner gives (99.9 +
		// 36.0) / 2 = 67.95.
		assertEquals((0.0f + 63.8f) / 2, ThreadDumpTestData.thread(later, "late-burner").getAvgCPU(), 0.01);
		assertEquals((99.9f + 36.0f) / 2, ThreadDumpTestData.thread(later, "early-burner").getAvgCPU(), 0.01);
	}
}
