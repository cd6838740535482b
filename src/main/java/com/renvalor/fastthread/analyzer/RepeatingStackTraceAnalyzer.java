/*
 * Groups threads by using StackTrace as a LinkedHashMap key, so grouping depends on its equals and
 * hashCode and groups keep first-seen order before sorting. Missing and empty traces are left out.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups threads whose stack traces are equal (StackTrace.equals ignores lock ids). Only groups
 * of two or more threads are kept, largest first, numbered from 1 in that order.
 */
public class RepeatingStackTraceAnalyzer extends BaseFastThreadAnalyzer {

	public static final int MIN_REPEAT_COUNT = 2;

	@Override
	public List<RepeatingStackTraceThreads> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null || threadDump.getThreads() == null) {
			return null;
		}
		Map<StackTrace, List<FThread>> groups = new LinkedHashMap<>();
		for (FThread thread : threadDump.getThreads()) {
			StackTrace stackTrace = thread.getStackTrace();
			if (stackTrace == null || stackTrace.size() == 0) {
				continue;
			}
			groups.computeIfAbsent(stackTrace, key -> new ArrayList<>()).add(thread);
		}
		List<RepeatingStackTraceThreads> repeating = new ArrayList<>();
		for (List<FThread> threads : groups.values()) {
			// A threshold of 2 drops traces that appear in only one thread.
			if (threads.size() >= MIN_REPEAT_COUNT) {
				// Built with id 0 only so the groups can be sorted; the order comes from the
				// compareTo of RepeatingStackTraceThreads.
				repeating.add(new RepeatingStackTraceThreads(0, threads));
			}
		}
		Collections.sort(repeating);
		List<RepeatingStackTraceThreads> numbered = new ArrayList<>();
		int id = 0;
		for (RepeatingStackTraceThreads group : repeating) {
			// Groups are rebuilt in sorted order with ids 1, 2, 3, so the first group in the
			// result always has id 1.
			numbered.add(new RepeatingStackTraceThreads(++id, group.getThreads()));
		}
		return numbered;
	}
}
