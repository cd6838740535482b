/*
 * Puts a dump's threads into a HashMap keyed by each thread's current method name. It then wraps
 * every bucket in a SameTypeThreads and sorts the list using that class's own ordering. A thread
 * whose method name StringUtil.isValid rejects joins no group.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups threads by the method they are executing now (their top frame), largest group first.
 */
public class TopMethodsAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null || threadDump.getThreads() == null) {
			// Returns null, not an empty list, when the dump or its thread list is missing.
			return null;
		}
		Map<String, List<FThread>> sameMethodThreads = new HashMap<>();
		for (FThread thread : threadDump.getThreads()) {
			String method = thread.getCurrentMethodName();
			if (!StringUtil.isValid(method)) {
				continue;
			}
			sameMethodThreads.computeIfAbsent(method, key -> new ArrayList<>()).add(thread);
		}
		return sortSameMethodThreadsObjects(sameMethodThreads);
	}

	/**
	 * Public and static so other code can turn any method-to-threads map into the same sorted
	 * group list.
	 */
	public static List<SameTypeThreads> sortSameMethodThreadsObjects(Map<String, List<FThread>> sameMethodThreads) {
		List<SameTypeThreads> sorted = new ArrayList<>();
		int counter = 0;
		for (Map.Entry<String, List<FThread>> entry : sameMethodThreads.entrySet()) {
			// The third argument is a running number from 1 in the map's iteration order, which
			// for a HashMap follows no fixed key order.
			sorted.add(new SameTypeThreads(entry.getKey(), entry.getValue(), ++counter));
		}
		Collections.sort(sorted);
		return sorted;
	}
}
