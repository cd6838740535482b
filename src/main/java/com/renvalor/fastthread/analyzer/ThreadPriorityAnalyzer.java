/*
 * Groups a dump's threads by their priority string and returns the groups as SameTypeThreads,
 * sorted by that class's ordering. Threads without a valid priority are left out, and a null dump
 * or an empty thread list gives null.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadPriorityAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null) {
			return null;
		}
		List<FThread> threads = threadDump.getThreads();
		if (threads == null || threads.size() == 0) {
			return null;
		}

		// Keys are the priority strings compared exactly, not parsed numbers.
		Map<String, List<FThread>> samePriorityThreadsMap = new HashMap<String, List<FThread>>();
		for (FThread thread : threads) {
			try {
				// A thread whose priority fails StringUtil.isValid is skipped and appears in no
				// group.
				if (!StringUtil.isValid(thread.getPriority())) {
					continue;
				}
				List<FThread> priorityThreads = samePriorityThreadsMap.get(thread.getPriority());
				if (priorityThreads == null) {
					priorityThreads = new ArrayList<FThread>();
				}
				priorityThreads.add(thread);
				// Re-putting the list is what registers a newly created list; for an existing list
				// it replaces the entry with itself.
				samePriorityThreadsMap.put(thread.getPriority(), priorityThreads);
			} catch (Exception e) {
				s_logger.error("Failed to classify thread based on it's state: , because: " + ExceptionUtil.getDetails(e));
			}
		}
		return sort(samePriorityThreadsMap);
	}

	private List<SameTypeThreads> sort(Map<String, List<FThread>> samePriorityThreadsMap) {
		List<SameTypeThreads> samePriorityThreads = new ArrayList<SameTypeThreads>();

		// An empty map gives an empty list, not null, so a dump where no thread had a valid
		// priority yields an empty result.
		if (samePriorityThreadsMap == null || samePriorityThreadsMap.size() == 0) {
			return samePriorityThreads;
		}

		int counter = 0;
		for (Iterator<String> iterator = samePriorityThreadsMap.keySet().iterator(); iterator.hasNext();) {
			try {
				String priority = iterator.next();
				List<FThread> threads = samePriorityThreadsMap.get(priority);
				// The counter gives each group an ordinal in map iteration order before
				// Collections.sort reorders the list.
				samePriorityThreads.add(new SameTypeThreads(priority, threads, ++counter));
			} catch (Exception e) {
				s_logger.error("Failed to sort" + ExceptionUtil.getDetails(e));
			}
		}
		Collections.sort(samePriorityThreads);
		return samePriorityThreads;
	}

}
