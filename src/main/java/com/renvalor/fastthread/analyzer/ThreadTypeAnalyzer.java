/*
 * Splits a dump's threads into virtual and platform groups and returns them as SameTypeThreads
 * sorted by that class's ordering, logging a count per type along the way. A null dump gives null,
 * while a null or empty thread list gives an empty list. isLockDetailsPresent is a standalone
 * check for whether a thread carries any lock list.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadType;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadTypeAnalyzer extends BaseFastThreadAnalyzer{

	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null) {
			return null;
		}
		Map<ThreadType, List<FThread>> ThreadTypes = categorizeThreadTypes(threadDump.getThreads());
		// categorizeThreadTypes returns null only for a null or empty list, and that is mapped to
		// an empty list here, so callers see null only for a null dump.
		return (ThreadTypes == null) ? new ArrayList<SameTypeThreads>() : sort(ThreadTypes);
	}
	
	/**
	 * Categorize threads as virtual or platform threads
	 *
	 * @param threads threads to categorize
	 * @return map of thread type to the threads of that type, or null if there are no threads
	 */
	public Map<ThreadType, List<FThread>> categorizeThreadTypes(List<FThread> threads) {
		if (threads == null || threads.size() == 0) {
			return null;
		}
		Map<ThreadType, List<FThread>> threadTypes = new HashMap<ThreadType, List<FThread>>();
		
		for (FThread thread : threads) {
			try {

				// isVirtual returns a Boolean. The null check avoids an unboxing exception, and a
				// null value counts as platform, so only an explicit TRUE makes a thread virtual.
				ThreadType threadType = (thread.isVirtual() !=null && thread.isVirtual()) ? ThreadType.VIRTUAL
						: ThreadType.PLATFORM;
						
				List<FThread> typeThreads = threadTypes.get(threadType);
				if (typeThreads == null) {
					typeThreads = new ArrayList<FThread>();
				}
				typeThreads.add(thread);
				// The put registers a new list and is a no-op replacement for an existing one.
				threadTypes.put(threadType, typeThreads);
			} catch (Exception e) {
				// A thread that throws here is logged and left out of both groups.
				s_logger.error("Failed to classify thread based on it's state: , because: " + ExceptionUtil.getBriefDetails(e));
			}
		}

		// Counts are logged after categorization; the map holds at most two keys, VIRTUAL and
		// PLATFORM.
		printThreadTypeCounts(threadTypes);
		return threadTypes;
	}
	
	public void printThreadTypeCounts(Map<ThreadType, List<FThread>> threadTypes) {
	    if (threadTypes == null || threadTypes.isEmpty()) {
	        s_logger.info("No thread data available.");
	        return;
	    }
	    for (Map.Entry<ThreadType, List<FThread>> entry : threadTypes.entrySet()) {
	        ThreadType type = entry.getKey();
	        List<FThread> threads = entry.getValue();
	        // A null list is reported as a count of 0, and a null key is reported as UNKNOWN.
	        int count = (threads == null) ? 0 : threads.size();
	        s_logger.info(((type != null) ? type.name() : "UNKNOWN") + " => " + count);
	    }
	}
	
	/**
	 * Returns TRUE when any of the held, exclusive-held or waiting lock values is non-null, even
	 * if it is empty. Any exception, such as from a null thread, yields FALSE.
	 */
	public static Boolean isLockDetailsPresent(FThread thread) {
		try {
			if(thread.getHeldLocks() != null || thread.getExclusiveHeldLocks() != null || thread.getWaitingLocks() != null) {
				return Boolean.TRUE;
			}
		} catch (Exception ex) {

		}
		return Boolean.FALSE;
	}

	/**
	 * Wraps each type's threads in a SameTypeThreads and sorts them
	 *
	 * @param sameStateThreadsMap map of thread type to threads
	 * @return sorted list
	 */
	public static List<SameTypeThreads> sort(Map<ThreadType, List<FThread>> sameStateThreadsMap) {
		
		// The map must be non-null because it is iterated without a check; doAnalyze meets this by
		// routing a null map to an empty list instead.
		List<SameTypeThreads> sameStateThreads = new ArrayList<SameTypeThreads>();
		int counter = 0;
		for (Iterator<ThreadType> iterator = sameStateThreadsMap.keySet().iterator(); iterator.hasNext();) {
			try {
				ThreadType threadType = iterator.next();
				List<FThread> threads = sameStateThreadsMap.get(threadType);
				// Each group is labelled with the type's toString and numbered by the counter in
				// map iteration order, and a failing entry is logged and skipped.
				sameStateThreads.add(new SameTypeThreads(threadType.toString(), threads, ++counter));
			} catch (Exception e) {
				s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
			}
		}

		Collections.sort(sameStateThreads);
		return sameStateThreads;
	}

}
