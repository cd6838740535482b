/*
 * Shared helpers for the tests. They read a classpath resource under thread/ as UTF-8 lines, split
 * inline text into lines, pass lines to ThreadDumpParserOrchestrator, and pass a parsed dump to
 * ThreadDumpAnalysisOrchestrator. The other helpers read results back, either as a map from state
 * to count or as a thread found by its name.
 */
package com.renvalor.fastthread;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads the sample dumps under src/test/resources/thread and runs them through the parser and
 * analysis orchestrators as the upload and API paths do.
 */
final class ThreadDumpTestData {

	private ThreadDumpTestData() {
	}

	static List<String> lines(String resource) throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ThreadDumpTestData.class.getClassLoader().getResourceAsStream("thread/" + resource), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		}
	}

	static List<String> text(String... text) {
		// Joining and then splitting lets any argument carry its own newlines. split drops
		// trailing empty strings, so text("a", "") gives ["a"], while text("a", "", "b") keeps the
		// empty line in the middle.
		return Arrays.asList(String.join("\n", text).split("\n"));
	}

	static ThreadDumps parse(String resource) throws Exception {
		return new ThreadDumpParserOrchestrator().parse(lines(resource), resource);
	}

	static AnalysisResult analyze(ThreadDump threadDump, int threadDumpId) {
		return new ThreadDumpAnalysisOrchestrator().orchestrate(threadDump, threadDumpId, null, null);
	}

	static Map<String, Integer> stateCounts(AnalysisResult result) {
		Map<String, Integer> counts = new HashMap<>();
		// There is one entry per SameTypeThreads group, keyed by its type; a later group of the
		// same type would overwrite the earlier count.
		for (SameTypeThreads states : result.getThreadStates()) {
			counts.put(states.getType(), states.getThreads().size());
		}
		return counts;
	}

	static FThread thread(ThreadDump threadDump, String name) {
		// Returns the first thread whose name matches exactly, or null when none does, so a wrong
		// name surfaces as a null in the caller's assertion.
		return threadDump.getThreads().stream().filter(t -> name.equals(t.getName())).findFirst().orElse(null);
	}
}
