package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groups threads by their ThreadState.
 */
public class ThreadStatesAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null) {
			return null;
		}
		Map<ThreadState, List<FThread>> threadStates = categorizeThreadStates(threadDump.getThreads());
		return sort(threadStates);
	}

	/**
	 * Categorize threads based on thread state
	 *
	 * @param threads threads to categorize
	 * @return map of thread state to the threads in that state, or null if there are no threads
	 */
	public static Map<ThreadState, List<FThread>> categorizeThreadStates(List<FThread> threads) {
		// Null for null or empty input, never an empty map, so callers must check.
		if (threads == null || threads.size() == 0) {
			return null;
		}
		Map<ThreadState, List<FThread>> threadStates = new HashMap<ThreadState, List<FThread>>();
		for (FThread thread : threads) {
			try {
				// A null state is used as a key like any other; sort later drops it.
				List<FThread> stateThreads = threadStates.get(thread.getState());
				if (stateThreads == null) {
					stateThreads = new ArrayList<FThread>();
				}
				stateThreads.add(thread);
				// The put is needed for a newly created list. For an existing list it replaces the
				// entry with itself.
				threadStates.put(thread.getState(), stateThreads);
			} catch (Exception e) {
				s_logger.error("Failed to classify thread based on it's state:, because: " + ExceptionUtil.getDetails(e));
			}
		}
		return threadStates;
	}

	/**
	 * Wraps each state's threads in a SameTypeThreads and sorts them
	 *
	 * @param sameStateThreadsMap map of thread state to threads
	 * @return sorted list, or null if the map is null or empty
	 */
	public static List<SameTypeThreads> sort(Map<ThreadState, List<FThread>> sameStateThreadsMap) {
		// Returns null rather than an empty list, unlike ThreadPriorityAnalyzer.sort.
		if (sameStateThreadsMap == null || sameStateThreadsMap.size() == 0) {
			return null;
		}
		List<SameTypeThreads> sameStateThreads = new ArrayList<SameTypeThreads>();
		int counter = 0;
		for (Iterator<ThreadState> iterator = sameStateThreadsMap.keySet().iterator(); iterator.hasNext();) {
			try {
				ThreadState state = iterator.next();
				// Threads whose state is null appear in no group.
				if (state == null) {
					s_logger.info("ThreadState object is null");
					continue;
				}
				List<FThread> threads = sameStateThreadsMap.get(state);
				sameStateThreads.add(new SameTypeThreads(state.toString(), threads, ++counter));
			} catch (Exception e) {
				s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
			}
		}

		Collections.sort(sameStateThreads);
		return sameStateThreads;
	}
}
