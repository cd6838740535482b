/*
 * Splits a dump's threads into named groups and attaches a per-state breakdown to each group.
 * groupThreads first tries a user class named by the threadGroupClass system property. That class
 * receives a map of external thread id to thread name and returns group names mapped to lists of
 * ids, which are then resolved back to thread objects. If the property is not set or that path
 * throws, grouping falls back to a name-prefix scheme that also drops single-thread groups. Both
 * paths wrap their groups through sort and finish with populateThreadStates, which delegates to
 * ThreadStatesAnalyzer.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MathUtil;
import com.renvalor.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadGroupAnalyzer extends BaseFastThreadAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(ThreadGroupAnalyzer.class);
	/**
	 * System property key whose value, when set, is the fully qualified name of the external
	 * grouping class.
	 */
	public static final String THREAD_GROUP_EXTERNAL_CLASS = "threadGroupClass";

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		return groupThreads(threadDump.getThreads());
	}

	/**
	 * Returns null only for a null list; otherwise it returns the external result when that is
	 * non-null, and the internal one if not.
	 */
	public static List<SameTypeThreads> groupThreads(List<FThread> threads) {
		if (threads == null) {
			return null;
		}
		// Null here means either that no property is set or that the external call failed, and
		// both cases reach the internal generator.
		List<SameTypeThreads> threadGroupsExternal = groupGeneratorExternal(threads);
		if (threadGroupsExternal != null) {
			return threadGroupsExternal;
		}
		s_logger.info("Internal Thread Group Generator will be used!");
		return groupGeneratorInternal(threads);
	}

	/*
	 * Check if External ThreadGroup generator should be used
	 */
	public static boolean isExternalThreadGrouper() {
		// The property is read on every call, so setting or clearing it at runtime switches the
		// path for later dumps; what counts as set is decided by StringUtil.isValid.
		String threadGroupclassName = System.getProperty(THREAD_GROUP_EXTERNAL_CLASS);
		return (StringUtil.isValid(threadGroupclassName)) ? Boolean.TRUE : Boolean.FALSE;
	}

	/*
	 * Generate thread groups from External thread group Callback
	 */
	@SuppressWarnings({"unchecked" })
	protected static List<SameTypeThreads> groupGeneratorExternal(List<FThread> threads) {

		// The named class needs a public no-argument constructor and a public group(Map) method
		// returning group name to external-id lists. A missing class or method, or an exception
		// while creating the instance, running group or transforming its result, ends in the
		// catch.
		try {
			if (!isExternalThreadGrouper()) {
				return null;
			}
			String threadGroupclassName = System.getProperty(THREAD_GROUP_EXTERNAL_CLASS);
			s_logger.info(threadGroupclassName + " will be used for grouping threads");

			// Prepare Input Map to Thread grouping callback from external class(user generated)
			Map<String, String> inputMap = generateInputMap(threads);

			// Load class with the given fully qualified name. Class will map the input threads and return output
			@SuppressWarnings("rawtypes")
			Class threadGroupExternalClass = Class.forName(threadGroupclassName);
			
			// Look up the group method
			Method targetMethod = threadGroupExternalClass.getMethod("group", java.util.Map.class);

			// Object of class to call the group method
			Map<String, List<String>> resultMap = (Map<String, List<String>>) targetMethod.invoke(threadGroupExternalClass.newInstance(), inputMap);
			s_logger.info(threadGroupclassName + " returned " + resultMap.size() + " thread groups");

			// Generate Output to return from this class based external class result
			return transformResultMap(resultMap, threads);

		} catch (Exception e) {
			// Failures are logged at info level and the method returns null, which makes
			// groupThreads use internal grouping.
			s_logger.info("Failed to use external thread group Generator: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	private static Map<String, String> generateInputMap(List<FThread> threads) {
		Map<String, String> inputMap = new HashMap<>();
		for (FThread fThread : threads) {
			// Threads sharing an external id collapse into one entry, and the last thread's name
			// wins because HashMap.put overwrites.
			inputMap.put(fThread.getExternalThreadId(), fThread.getName());
		}
		return inputMap;

	}

	/*
	 * Returns List<SameTypeThreads>
	 */
	private static List<SameTypeThreads> transformResultMap(Map<String, List<String>> resultMap, List<FThread> threads) {
		if (resultMap == null) {
			s_logger.info("Result Map is empty!");
			return null;
		}

		Map<String, List<FThread>> threadGroups = new HashMap<>();
		for (Iterator<String> iterator = resultMap.keySet().iterator(); iterator.hasNext();) {
			String threadGroup = iterator.next();
			List<String> externalThreadIds = resultMap.get(threadGroup);
			List<FThread> threadGroupThreads = new ArrayList<>();
			// Each id is resolved by a linear scan of all threads. Ids with no match are dropped,
			// and an id listed under two groups puts the same thread in both.
			for (String externalThreadId : externalThreadIds) {
				FThread thread = lookup(threads, externalThreadId);
				if (thread != null) {
					threadGroupThreads.add(thread);
				}
			}
			s_logger.info(threadGroupThreads.size() + " threads in " + threadGroup);
			threadGroups.put(threadGroup, threadGroupThreads);
		}
		s_logger.info("Number of thread groups: " + threadGroups.size());
		// Unlike the internal path, no small-group removal happens here, so groups with one or
		// even zero resolved threads are kept.
		List<SameTypeThreads> sortedThreadGroups = sort(threadGroups);
		populateThreadStates(sortedThreadGroups);

		s_logger.info("Number of thread groups after sorting: " + sortedThreadGroups.size());
		return sortedThreadGroups;
	}

	protected static FThread lookup(List<FThread> threads, String externalThreadId) {
		for (FThread fThread : threads) {
			// The first thread whose isExternalIdMatch accepts the id wins, and later matches are
			// ignored.
			if (fThread.isExternalIdMatch(externalThreadId)) {
				return fThread;
			}
		}
		s_logger.info("No thread found with Id: " + externalThreadId);
		return null;

	}

	/*
	 * Generate thread groups using internal logic
	 */
	protected static List<SameTypeThreads> groupGeneratorInternal(List<FThread> threads) {
		Map<String, List<FThread>> threadGroups = new HashMap<String, List<FThread>>();
		for (FThread fThread : threads) {
			// The try is per thread: for example, a null name throws at lastIndexOf, is logged,
			// and leaves that thread out of every group.
			try {
				String currentThreadName = fThread.getName();

				// A '-' takes priority over any other separator. For example, "pool-1-thread-3"
				// has its last '-' at index 13, giving group "pool-1-thread", and "my-worker#2"
				// gives "my".
				int endIndex = currentThreadName.lastIndexOf("-");
				if (endIndex == -1) {
					// '#' is only used when there is no '-'; for example, "Worker#5" gives
					// "Worker".
					endIndex = currentThreadName.lastIndexOf("#");
				}

				if (endIndex == -1) {
					// A space is used as a last resort, and only when the suffix from the space
					// onward, space included, passes MathUtil.isNumeric. Otherwise the whole name
					// is the key, so "main" stays "main".
					endIndex = currentThreadName.lastIndexOf(" ");
					if (endIndex != -1) {
						String threadSuffix = currentThreadName.substring(endIndex);
						if (!MathUtil.isNumeric(threadSuffix)) {
							endIndex = -1;
						}
					}
				}
				String threadGroupName = (endIndex != -1) ? currentThreadName.substring(0, endIndex) : currentThreadName;

				List<FThread> threadGroupThreads = threadGroups.get(threadGroupName);
				if (threadGroupThreads == null) {
					threadGroupThreads = new ArrayList<>();
					threadGroups.put(threadGroupName, threadGroupThreads);
				}
				threadGroupThreads.add(fThread);
			} catch (Exception e) {
				s_logger.error("Failed to group thread: " + ExceptionUtil.getBriefDetails(e));
			}
		}

		List<SameTypeThreads> sortedThreadGroups = sort(threadGroups);
		// Only this path drops groups of exactly one thread, so a name that shares its prefix with
		// no other thread is absent from the result.
		removeSmallThreadGroups(sortedThreadGroups);
		populateThreadStates(sortedThreadGroups);
		return sortedThreadGroups;
	}

	private static List<SameTypeThreads> sort(Map<String, List<FThread>> threadGroups) {
		List<SameTypeThreads> sortedThreadGroups = new ArrayList<SameTypeThreads>();
		int counter = 0;
		for (Iterator<String> iterator = threadGroups.keySet().iterator(); iterator.hasNext();) {
			try {
				String threadGroupName = iterator.next();
				List<FThread> threads = threadGroups.get(threadGroupName);
				// Ordinals follow HashMap key order, which is unspecified. The final order comes
				// from SameTypeThreads' own ordering via Collections.sort, and an entry that
				// throws while being wrapped is logged and skipped.
				sortedThreadGroups.add(new SameTypeThreads(threadGroupName, threads, ++counter));
			} catch (Exception e) {
				s_logger.error("Failed to sort" + ExceptionUtil.getDetails(e));
			}
		}
		Collections.sort(sortedThreadGroups);
		return sortedThreadGroups;
	}

	public static void removeSmallThreadGroups(List<SameTypeThreads> sortedThreadGroups) {
		try {
			if (sortedThreadGroups == null || sortedThreadGroups.size() == 0) {
				return;
			}
			Iterator<SameTypeThreads> iterator = sortedThreadGroups.iterator();
			while (iterator.hasNext()) {
				SameTypeThreads aThreadGroup = iterator.next();
				// The check is for exactly one thread, so empty groups survive. Iterator.remove
				// lets elements be deleted during traversal without a
				// ConcurrentModificationException.
				if (aThreadGroup.getThreads().size() == 1) {
					iterator.remove();
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to removeSmallThreadGroups: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void populateThreadStates(List<SameTypeThreads> sortedThreadGroups) {

		if (sortedThreadGroups == null || sortedThreadGroups.size() == 0) {
			return;
		}
		for (SameTypeThreads aThreadGroup : sortedThreadGroups) {
			try {
				// categorizeThreadStates returns null for an empty list, so such a group gets no
				// state breakdown. A failure in one group is logged with its type, and the loop
				// continues.
				Map<ThreadState, List<FThread>> threadStates = ThreadStatesAnalyzer.categorizeThreadStates(aThreadGroup.getThreads());
				if (threadStates == null || threadStates.size() == 0) {
					continue;
				}
				aThreadGroup.setThreadStates(ThreadStatesAnalyzer.sort(threadStates));
			} catch (Exception e) {
				s_logger.error("Failed to categorize thread states in thread group: " + aThreadGroup.getType());
			}
		}
	}

}
