/*
 * Only threads whose name contains "ExecuteThread" are considered. For each, the code searches the
 * name for each WeblogicThreadState constant written in square brackets. Threads are bucketed per
 * state in an EnumMap. Each bucket becomes a SameTypeThreads named after the constant, and the
 * list is sorted by that class's ordering.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.WeblogicThreadState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Groups WebLogic execute threads by the state WebLogic writes at the start of their names,
 * e.g. "[STUCK] ExecuteThread: '7' for queue: 'weblogic.kernel.Default (self-tuning)'". The
 * group type is the WeblogicThreadState name; the list is empty for other servers.
 */
public class WeblogicThreadStatesAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null || threadDump.getThreads() == null) {
			// Returns null, not an empty list, when the dump or its thread list is missing.
			return null;
		}
		// An EnumMap iterates in enum declaration order, so the running numbers given below follow
		// that order, not bucket size.
		Map<WeblogicThreadState, List<FThread>> byState = new EnumMap<>(WeblogicThreadState.class);
		for (FThread thread : threadDump.getThreads()) {
			String name = thread.getName();
			if (name == null || !name.contains("ExecuteThread")) {
				continue;
			}
			// This is the default for execute threads whose name holds no bracketed state.
			WeblogicThreadState state = WeblogicThreadState.UNABLE_DETERMINE;
			for (WeblogicThreadState candidate : WeblogicThreadState.values()) {
				// Constants are tried in declaration order and the first bracketed match wins. For
				// "[STUCK] ExecuteThread: '7'", the match is the constant named STUCK.
				if (name.contains("[" + candidate.name() + "]")) {
					state = candidate;
					break;
				}
			}
			byState.computeIfAbsent(state, key -> new ArrayList<>()).add(thread);
		}
		List<SameTypeThreads> states = new ArrayList<>();
		int counter = 0;
		for (Map.Entry<WeblogicThreadState, List<FThread>> entry : byState.entrySet()) {
			states.add(new SameTypeThreads(entry.getKey().name(), entry.getValue(), ++counter));
		}
		Collections.sort(states);
		return states;
	}
}
