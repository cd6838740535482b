/*
 * Seeds candidates from the first dump's threads that are in the target state and have a stack
 * trace. Each later dump then removes any candidate that is missing, has changed state, or shows a
 * trace different from its first-dump trace. Survivors pass through isSelected. They are recorded
 * per unique id in nonMovingThreads, and their last-dump copies are returned grouped by current
 * method name.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the threads that stay in one state with the same stack trace in every (filtered) dump:
 * they are not moving. analyze groups them by the method they are stuck in (the thread as seen in
 * the last dump); getNonMovingThreads keys each one by its unique id, with the thread in every
 * dump. Needs at least two dumps.
 */
public abstract class SameStateThreadsComparator extends BaseFastThreadComparator {

	/**
	 * Filled by doAnalyze and never cleared, so a second run on the same instance adds to the
	 * first run's entries. It is empty until doAnalyze has run.
	 */
	private Map<String, List<FThread>> nonMovingThreads = new LinkedHashMap<>();

	protected abstract ThreadState getState();

	/**
	 * Further condition on a non-moving thread; all pass by default.
	 */
	protected boolean isSelected(FThread thread) {
		return true;
	}

	@Override
	public Map<String, List<FThread>> doAnalyze(MultiDumpAnalysisResult mResult) {
		Map<String, List<FThread>> sameMethodThreads = new LinkedHashMap<>();
		List<AnalysisResult> results = mResult.getFilteredAnalysisResults();
		// Fewer than two dumps returns an empty map and leaves nonMovingThreads untouched.
		if (results == null || results.size() < 2) {
			return sameMethodThreads;
		}
		Map<String, List<FThread>> acrossDumps = new LinkedHashMap<>();
		for (FThread thread : results.get(0).getThreadDump().getThreads()) {
			// The null check is needed because the comparison below calls equals on the first-dump
			// thread's stack trace.
			if (thread.getState() == getState() && thread.getStackTrace() != null) {
				List<FThread> seen = new ArrayList<>();
				seen.add(thread);
				acrossDumps.put(thread.uniqueId(), seen);
			}
		}
		for (int i = 1; i < results.size(); i++) {
			// The index by unique id lets each candidate be looked up directly. If two threads
			// share an id, the later one wins.
			Map<String, FThread> dumpThreads = new LinkedHashMap<>();
			for (FThread thread : results.get(i).getThreadDump().getThreads()) {
				dumpThreads.put(thread.uniqueId(), thread);
			}
			acrossDumps.entrySet().removeIf(entry -> {
				FThread first = entry.getValue().get(0);
				FThread current = dumpThreads.get(entry.getKey());
				// Each dump is compared with the first, not the previous one. For example, a trace
				// that is equal in dumps 1 and 3 but differs in dump 2 is dropped at dump 2.
				if (current == null || current.getState() != getState() || !first.getStackTrace().equals(current.getStackTrace())) {
					return true;
				}
				entry.getValue().add(current);
				return false;
			});
		}
		for (Map.Entry<String, List<FThread>> entry : acrossDumps.entrySet()) {
			List<FThread> threadInEveryDump = entry.getValue();
			// One thread is appended per kept dump, so the last element is the thread from the
			// final dump.
			FThread last = threadInEveryDump.get(threadInEveryDump.size() - 1);
			if (!isSelected(last)) {
				continue;
			}
			nonMovingThreads.put(entry.getKey(), threadInEveryDump);
			String method = last.getCurrentMethodName();
			// Threads with no valid current method share one group under an empty key instead of
			// being dropped.
			sameMethodThreads.computeIfAbsent(StringUtil.isValid(method) ? method : "", key -> new ArrayList<>()).add(last);
		}
		return sameMethodThreads;
	}

	public Map<String, List<FThread>> getNonMovingThreads() {
		return nonMovingThreads;
	}
}
