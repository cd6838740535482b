/*
 * Builds one MultiDumpAnalysisResult from a list of per-dump analysis results. It stores the full
 * list, a filtered list holding the largest bucket of dumps taken within a minute of their
 * neighbour, and the multiple-dump pattern list. Then it runs each comparator in a fixed sequence,
 * and each one writes its findings into that same result object. Bucketing follows list order, so
 * results should first be ordered with sortByTimestamp if the buckets are to follow time. The
 * static sort helpers put entries with a null timestamp first.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.TableView;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.profiler.ThreadProfiler;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies different patterns to Multiple threaddumps
 */
public class FastThreadComparatorOrchestrator {

	protected static final Logger s_logger = LogManager.getLogger(FastThreadComparatorOrchestrator.class);
	/**
	 * A dump joins the current bucket when its timestamp is within 60,000 ms of the previous
	 * dump's, so a chain of dumps taken 50 s apart stays in one bucket even across several
	 * minutes.
	 */
	public static final int SAME_GROUP_THRESHOLD_MS = (60 * 1000); // ms
	/**
	 * Serves both as the map key of the bucket for dumps without a timestamp and as the "no
	 * timestamp seen yet" marker in groupByTimeStamp.
	 */
	public static final int NULL_GROUP_COUNTER = -1;

	/**
	 * Constructs a FastThreadComparatorOrchestrator.
	 */
	public FastThreadComparatorOrchestrator() {
		super();
	}

	/**
	 * Performs the orchestration of Multiple analysis-patterns on a List of
	 * Analysis Results
	 * 
	 * @param analysisResults
	 *            Thread dumps to be analyzed
	 * @return MultiDumpAnalysisResult object containing the pattern
	 *         analysis-results
	 */
	public MultiDumpAnalysisResult compare(List<AnalysisResult> analysisResults) {
		// Callers get null rather than an empty result for null or empty input and must check for
		// it.
		if ((analysisResults == null) || (analysisResults.size() == 0)) {
			return null;
		}

		MultiDumpAnalysisResult result = new MultiDumpAnalysisResult();
		result.setAnalysisResults(analysisResults);
		// filterResults falls back to the unfiltered list on any exception, so a filtering failure
		// does not abort the comparison.
		result.setFilteredAnalysisResults(filterResults(analysisResults));
		result.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.MULTIPLE_DUMP));

		// Each step creates a fresh comparator and writes its output onto result; they run in this
		// fixed order.
		applyThreadMillPattern(result);
		applyAtherosclerosisPattern(result);
		applyContinuedWaitingPattern(result);
		applyContinuedTimedWaitingPattern(result);
		applySocketReadPattern(result);
		applyCallTreePattern(result);
		applyTableView(result);
		applyProfiler(result);

		return result;
	}

	/**
	 * Filters the analysis results to remove noises
	 * 
	 * @param originalResults
	 *            The analysisResults associated with these thread-dumps
	 * @return The Filtered Analysis Results
	 */
	public static List<AnalysisResult> filterResults(List<AnalysisResult> originalResults) {
		try {
			// Working on a copy means that when selectGroup returns the whole list, the result
			// holds this copy, not the caller's list.
			List<AnalysisResult> clonedResults = clone(originalResults);
			Map<Integer, List<AnalysisResult>> groups = groupByTimeStamp(clonedResults);

			return selectGroup(groups, clonedResults);
		} catch (Exception e) {
			s_logger.error("Failed to filter analysis results: " + ExceptionUtil.getDetails(e));
			return originalResults;
		}
	}

	/*
	 * Makes a shallow copy of the results
	 */
	private static List<AnalysisResult> clone(List<AnalysisResult> originalResults) {
		List<AnalysisResult> clonedResults = new ArrayList<AnalysisResult>(originalResults.size());
		for (AnalysisResult originalResult : originalResults) {
			clonedResults.add(originalResult);
		}
		return clonedResults;
	}

	/*
	 * Groups Thread-Dumps into time-stamp-buckets
	 */
	private static Map<Integer, List<AnalysisResult>> groupByTimeStamp(List<AnalysisResult> analysisResults) {
		Map<Integer, List<AnalysisResult>> groups = new HashMap<Integer, List<AnalysisResult>>();
		// Starts at the marker value so that the first timestamped dump opens a new bucket.
		long lastTimeStamp = NULL_GROUP_COUNTER;
		long currentTimeStamp;
		Calendar timeStamp;
		int groupCounter = 0;
		for (AnalysisResult analysisResult : analysisResults) {

			// No Timestamp Bucket
			if (analysisResult.getThreadDump().getTimestamp() == null) {
				addToGroup(groups, NULL_GROUP_COUNTER, analysisResult);
				continue;
			}

			timeStamp = analysisResult.getThreadDump().getTimestamp();
			currentTimeStamp = (timeStamp != null) ? timeStamp.getTimeInMillis() : NULL_GROUP_COUNTER;
			if (lastTimeStamp == NULL_GROUP_COUNTER) {
				lastTimeStamp = currentTimeStamp;
				// The first timestamped dump opens bucket 1, so timestamped bucket ids run 1, 2,
				// 3, … while untimed dumps sit under -1.
				addToGroup(groups, ++groupCounter, analysisResult);
				continue;
			}

			// Each dump is compared with the previous timestamped dump, not with the bucket's
			// first one, and Math.abs lets out-of-order dumps match too. For example, dumps at 0
			// s, 50 s, 100 s and 200 s give gaps of 50,000, 50,000 and 100,000 ms, so buckets 1,
			// 1, 1, 2.
			if (Math.abs(currentTimeStamp - lastTimeStamp) <= SAME_GROUP_THRESHOLD_MS) {
				addToGroup(groups, groupCounter, analysisResult);
			} else {
				addToGroup(groups, ++groupCounter, analysisResult);
			}
			// Updated in both branches so the next comparison is always against the immediately
			// preceding timestamped dump.
			lastTimeStamp = currentTimeStamp;
		}
		return groups;
	}

	/*
	 * Helper method to add AnalysisResult objects to the indexed List
	 */
	private static void addToGroup(Map<Integer, List<AnalysisResult>> groups, int groupId, AnalysisResult result) {
		// Creates the bucket list on first use of a group id.
		List<AnalysisResult> currentResults = groups.get(groupId);
		if (currentResults == null) {
			currentResults = new ArrayList<AnalysisResult>();
			groups.put(groupId, currentResults);
		}
		currentResults.add(result);
	}

	/**
	 * Sorts in place by timestamp with null timestamps ordered first; any exception is logged and
	 * not rethrown.
	 */
	public static void sortByTimestamp(List<AnalysisResult> analysisResults) {
		try {
			Collections.sort(analysisResults, new Comparator<AnalysisResult>() {
				public int compare(AnalysisResult o1, AnalysisResult o2) {
					// Calendar.compareTo compares the millisecond instants, so dumps are ordered
					// by time.
					if ((o1.getThreadDump().getTimestamp() != null) && (o2.getThreadDump().getTimestamp() != null))
						return o1.getThreadDump().getTimestamp().compareTo(o2.getThreadDump().getTimestamp());
					else
						return (o1.getThreadDump().getTimestamp() == null) ? ((o2.getThreadDump().getTimestamp() == null) ? 0 : -1) : 1;
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort results by timestamps: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Applies the same null-first timestamp ordering to raw ThreadDump lists, and the finally
	 * block logs the elapsed milliseconds even when sorting fails.
	 */
	public static void sortDumspsByTimestamp(List<ThreadDump> threadDumps) {
	   long startTime = System.currentTimeMillis();
		try {
			Collections.sort(threadDumps, new Comparator<ThreadDump>() {
				public int compare(ThreadDump o1, ThreadDump o2) {
					if ((o1.getTimestamp() != null) && (o2.getTimestamp() != null))
						return o1.getTimestamp().compareTo(o2.getTimestamp());
					else
						return (o1.getTimestamp() == null) ? ((o2.getTimestamp() == null) ? 0 : -1) : 1;
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort results by timestamps: " + ExceptionUtil.getDetails(e));
		}finally{
			s_logger.info("sortDumspsByTimestamp took: " + (System.currentTimeMillis() - startTime) + " (ms)");
		}
	}

	/*
	 * Selects the group with largest number of thread-dumps and returns their
	 * analysis results
	 */
	public static List<AnalysisResult> selectGroup(Map<Integer, List<AnalysisResult>> groups,
			List<AnalysisResult> originalResults) {
		// Equal sizes mean every bucket holds exactly one result, so no grouping occurred and all
		// results are kept; for example, 3 results in 3 buckets returns the list unchanged.
		if (originalResults.size() == groups.size())
			return originalResults;

		Iterator<Integer> groupIdIterator = groups.keySet().iterator();
		int currentGroupSize;
		int largestGroupId = -1;
		int largestGroupSize = -1;
		while (groupIdIterator.hasNext()) {
			Integer groupId = groupIdIterator.next();
			currentGroupSize = groups.get(groupId).size();
			// The strict > keeps the first bucket reached among equal sizes, in HashMap key order,
			// and the -1 untimed bucket competes like any other. For example, {1:[a,b], 2:[c]}
			// returns [a,b].
			if (currentGroupSize > largestGroupSize) {
				largestGroupSize = currentGroupSize;
				largestGroupId = groupId;
			}
		}

		// Groups cannot be empty here: an empty input gives 0 == 0 above and returns early.
		return groups.get(largestGroupId);
	}

	/**
	 * getNonMovingThreads is read from the same comparator instance after analyze has run, so the
	 * two calls must stay in this order.
	 */
	private void applyThreadMillPattern(MultiDumpAnalysisResult result) {
		LoopingThreadsComparator loopingThreadsAnalyzer = new LoopingThreadsComparator();
		Map<String, List<FThread>> loopingThreads = (Map<String, List<FThread>>) loopingThreadsAnalyzer.analyze(result);
		result.setLoopingThreads(loopingThreads);
		result.setNonMovingRunnableThreads(loopingThreadsAnalyzer.getNonMovingThreads());
	}

	/**
	 * The value returned by analyze is not stored on result here.
	 */
	private void applySocketReadPattern(MultiDumpAnalysisResult result) {
		SocketReadThreadsComparator SocketComparator = new SocketReadThreadsComparator();
		SocketComparator.analyze(result);
	}

	/**
	 * Same analyze-then-getNonMovingThreads sequence, applied to blocked threads.
	 */
	private void applyAtherosclerosisPattern(MultiDumpAnalysisResult result) {
		BlockedThreadsComparator blockedThreadsAnalyzer = new BlockedThreadsComparator();
		Map<String, List<FThread>> blockedThreads = (Map<String, List<FThread>>) blockedThreadsAnalyzer.analyze(result);
		result.setBlockedThreads(blockedThreads);
		result.setNonMovingBlockedThreads(blockedThreadsAnalyzer.getNonMovingThreads());
	}

	/**
	 * Same sequence for threads in the waiting state.
	 */
	private void applyContinuedWaitingPattern(MultiDumpAnalysisResult result) {
		WaitingThreadsComparator waitingThreadsAnalyzer = new WaitingThreadsComparator();
		Map<String, List<FThread>> waitingThreads = (Map<String, List<FThread>>) waitingThreadsAnalyzer.analyze(result);
		result.setWaitingThreads(waitingThreads);
		result.setNonMovingWaitingThreads(waitingThreadsAnalyzer.getNonMovingThreads());
	}

	/**
	 * Same sequence for timed-waiting threads.
	 */
	private void applyContinuedTimedWaitingPattern(MultiDumpAnalysisResult result) {
		TimedWaitingThreadsComparator timedWaitingAnalyzer = new TimedWaitingThreadsComparator();
		Map<String, List<FThread>> timedWaitingThreads = (Map<String, List<FThread>>) timedWaitingAnalyzer
				.analyze(result);
		result.setTimedWaitingThreads(timedWaitingThreads);
		result.setNonMovingTimedWaitingThreads(timedWaitingAnalyzer.getNonMovingThreads());
	}

	/**
	 * Both trees are built from the full, unfiltered result list: first bottom-up, then top-down
	 * with a second builder instance.
	 */
	private void applyCallTreePattern(MultiDumpAnalysisResult result) {
		GlobalCallTreeBuilder callTreeBuilder = new GlobalCallTreeBuilderBottomUp();
		Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(result.getAnalysisResults());
		result.setCallTreeBottomUp(callTree);
		callTreeBuilder = new GlobalCallTreeBuilderTopDown();
		Node<CallTreeLine> topDowncallTree = callTreeBuilder.buildCallTree(result.getAnalysisResults());
		result.setCallTreeTopDown(topDowncallTree);

	}

	/**
	 * TableViewBuilder returns null when building fails, so the stored table view may be null.
	 */
	private void applyTableView(MultiDumpAnalysisResult result) {
		TableViewBuilder tvBuilder = new TableViewBuilder();
		TableView tv = (TableView) tvBuilder.analyze(result);
		result.setTv(tv);
	}

	/**
	 * Both profiler getters are read after analyze on the same instance, so that call must come
	 * first.
	 */
	private void applyProfiler(MultiDumpAnalysisResult result) {
		ThreadProfiler profiler = new ThreadProfiler();
		profiler.analyze(result);
		result.setMethodsExecutingThreads(profiler.getMethodsExecutingThreads());
		result.setMethodsExecutionTime(profiler.getMethodsExecutionTime());

	}

}
