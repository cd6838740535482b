/*
 * Reuses the inherited non-moving search with BLOCKED as the state, then compares the first and
 * last filtered dumps. A thread counts as newly blocked when it is listed as blocked on a lock in
 * the last dump's blocked-threads map, but its unique id was not BLOCKED in the first dump. Those
 * threads are regrouped per lock under the same blocker.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Threads that are BLOCKED with the same stack trace in every dump. It also records on the
 * result the threads of the last dump blocked on a lock that were not blocked in the first dump
 * (newly blocked threads).
 */
public class BlockedThreadsComparator extends SameStateThreadsComparator {

	@Override
	protected ThreadState getState() {
		return ThreadState.BLOCKED;
	}

	@Override
	public Map<String, List<FThread>> doAnalyze(MultiDumpAnalysisResult mResult) {
		Map<String, List<FThread>> blockedThreads = super.doAnalyze(mResult);
		List<AnalysisResult> results = mResult.getFilteredAnalysisResults();
		// With fewer than two dumps, setNewlyBlockedThreads is not called, so whatever mResult
		// held before stays.
		if (results != null && results.size() >= 2) {
			mResult.setNewlyBlockedThreads(findNewlyBlocked(results.get(0), results.get(results.size() - 1)));
		}
		return blockedThreads;
	}

	private static Map<Lock, BlockerBlocked> findNewlyBlocked(AnalysisResult first, AnalysisResult last) {
		Map<Lock, BlockerBlocked> newlyBlocked = new LinkedHashMap<>();
		if (last.getBlockedThreadsMap() == null) {
			return newlyBlocked;
		}
		// Unique ids are compared, not FThread objects, because each dump holds its own thread
		// objects.
		Set<String> blockedBefore = new HashSet<>();
		for (FThread thread : first.getThreadDump().getThreads()) {
			if (thread.getState() == ThreadState.BLOCKED) {
				blockedBefore.add(thread.uniqueId());
			}
		}
		for (Map.Entry<Lock, BlockerBlocked> entry : last.getBlockedThreadsMap().entrySet()) {
			BlockerBlocked blockerBlocked = null;
			for (FThread blocked : entry.getValue().getBlockeds()) {
				if (blockedBefore.contains(blocked.uniqueId())) {
					continue;
				}
				// The first blocked thread not seen before creates the entry, and later ones are
				// appended. A lock whose blocked threads were all blocked before gets no entry.
				// Example: lock L blocks t1 and t2, and t1 was blocked in the first dump; the
				// result maps L to its blocker with only t2.
				if (blockerBlocked == null) {
					blockerBlocked = new BlockerBlocked(entry.getValue().getBlocker(), blocked);
				} else {
					blockerBlocked.addBlockedThread(blocked);
				}
			}
			if (blockerBlocked != null) {
				newlyBlocked.put(entry.getKey(), blockerBlocked);
			}
		}
		return newlyBlocked;
	}
}
