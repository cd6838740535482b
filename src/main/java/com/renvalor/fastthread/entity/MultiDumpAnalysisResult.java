/*
 * Collects everything a multi-dump comparison produces, so report builders can read it all from
 * one object. Most fields are filled by setters and stay null until set. Only analysisResults has
 * an adder, which creates its list on first use. isForcedDump is the one method that derives a
 * value, by scanning the per-dump results.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the comparison of several thread dumps found: each dump's own result, the results of the
 * largest group of dumps taken close together (filtered), the threads that stayed in one state
 * with the same stack across dumps (keyed by method; the non-moving maps by thread unique id),
 * the global call trees, the table view and the profiler's method times.
 */
public class MultiDumpAnalysisResult {

	/**
	 * Null until the first addAnalysisResult or setAnalysisResults call. setAnalysisResults
	 * replaces the list, and later adds append to the replacement.
	 */
	private List<AnalysisResult> analysisResults;
	/**
	 * Kept as a list separate from analysisResults; nothing here keeps the two in step.
	 */
	private List<AnalysisResult> filteredAnalysisResults;
	private List<Pattern> allAppliedPatterns;
	private Map<String, List<FThread>> loopingThreads;
	private Map<String, List<FThread>> blockedThreads;
	private Map<String, List<FThread>> waitingThreads;
	private Map<String, List<FThread>> timedWaitingThreads;
	/**
	 * Keyed by Lock, so lookups depend on Lock's equals and hashCode. Each value holds one blocker
	 * together with all the threads blocked behind it.
	 */
	private Map<Lock, BlockerBlocked> newlyBlockedThreads;
	/**
	 * The four non-moving maps use a different key from the four state maps above, so a key taken
	 * from one set does not identify entries in the other.
	 */
	private Map<String, List<FThread>> nonMovingRunnableThreads;
	private Map<String, List<FThread>> nonMovingBlockedThreads;
	private Map<String, List<FThread>> nonMovingWaitingThreads;
	private Map<String, List<FThread>> nonMovingTimedWaitingThreads;
	/**
	 * Two separate trees whose nodes carry a stack line and a pass-through count. They are set
	 * independently, and nothing here derives one from the other.
	 */
	private Node<CallTreeLine> callTreeBottomUp;
	private Node<CallTreeLine> callTreeTopDown;
	/**
	 * Holds the per-thread rows, one slot per dump, that TableView builds.
	 */
	private TableView tv;
	/**
	 * Each value lists threads by unique id, each with the ids of the dumps it appeared in.
	 */
	private Map<String, List<SameThreadAcrossDumps>> methodsExecutingThreads;
	/**
	 * Stored as given and not sorted here, although its elements sort longest first.
	 */
	private List<MethodExecutionTime> methodsExecutionTime;
	/**
	 * Only a path string; this class neither reads nor writes the file.
	 */
	private String oneLineFilePath;
	private PatternsComparativeHTMLBuilder comparativeHtmlContent;
	/**
	 * Starts as FALSE, but the setter accepts null, so a caller unboxing the getter's result must
	 * allow for a null that was set.
	 */
	private Boolean isErrorInComparativeAndChildReports = Boolean.FALSE;

	public void addAnalysisResult(AnalysisResult analysisResult) {
		// Lazy creation leaves the field null when no dump has been added, so callers of the
		// getter must allow for null.
		if (analysisResults == null) {
			analysisResults = new ArrayList<>();
		}
		analysisResults.add(analysisResult);
	}

	/**
	 * True when any of the dumps was taken in forced (-F) mode.
	 */
	public boolean isForcedDump() {
		// With no results yet, the dump set is not forced.
		if (analysisResults == null) {
			return false;
		}
		for (AnalysisResult analysisResult : analysisResults) {
			// A result without a thread dump is skipped rather than causing a failure, and the
			// first forced dump found ends the scan.
			if (analysisResult.getThreadDump() != null && analysisResult.getThreadDump().isForcedThreadDump()) {
				return true;
			}
		}
		return false;
	}

	public Boolean isErrorInComparativeAndChildReports() {
		return isErrorInComparativeAndChildReports;
	}

	public void setIsErrorInComparativeAndChildReports(Boolean isErrorInComparativeAndChildReports) {
		this.isErrorInComparativeAndChildReports = isErrorInComparativeAndChildReports;
	}

	public List<AnalysisResult> getAnalysisResults() {
		return analysisResults;
	}

	public void setAnalysisResults(List<AnalysisResult> analysisResults) {
		this.analysisResults = analysisResults;
	}

	public List<AnalysisResult> getFilteredAnalysisResults() {
		return filteredAnalysisResults;
	}

	public void setFilteredAnalysisResults(List<AnalysisResult> filteredAnalysisResults) {
		this.filteredAnalysisResults = filteredAnalysisResults;
	}

	public List<Pattern> getAllAppliedPatterns() {
		return allAppliedPatterns;
	}

	public void setAllAppliedPatterns(List<Pattern> allAppliedPatterns) {
		this.allAppliedPatterns = allAppliedPatterns;
	}

	public Map<String, List<FThread>> getLoopingThreads() {
		return loopingThreads;
	}

	public void setLoopingThreads(Map<String, List<FThread>> loopingThreads) {
		this.loopingThreads = loopingThreads;
	}

	public Map<String, List<FThread>> getBlockedThreads() {
		return blockedThreads;
	}

	public void setBlockedThreads(Map<String, List<FThread>> blockedThreads) {
		this.blockedThreads = blockedThreads;
	}

	public Map<String, List<FThread>> getWaitingThreads() {
		return waitingThreads;
	}

	public void setWaitingThreads(Map<String, List<FThread>> waitingThreads) {
		this.waitingThreads = waitingThreads;
	}

	public Map<String, List<FThread>> getTimedWaitingThreads() {
		return timedWaitingThreads;
	}

	public void setTimedWaitingThreads(Map<String, List<FThread>> timedWaitingThreads) {
		this.timedWaitingThreads = timedWaitingThreads;
	}

	public Map<Lock, BlockerBlocked> getNewlyBlockedThreads() {
		return newlyBlockedThreads;
	}

	public void setNewlyBlockedThreads(Map<Lock, BlockerBlocked> newlyBlockedThreads) {
		this.newlyBlockedThreads = newlyBlockedThreads;
	}

	public Map<String, List<FThread>> getNonMovingRunnableThreads() {
		return nonMovingRunnableThreads;
	}

	public void setNonMovingRunnableThreads(Map<String, List<FThread>> nonMovingRunnableThreads) {
		this.nonMovingRunnableThreads = nonMovingRunnableThreads;
	}

	public Map<String, List<FThread>> getNonMovingBlockedThreads() {
		return nonMovingBlockedThreads;
	}

	public void setNonMovingBlockedThreads(Map<String, List<FThread>> nonMovingBlockedThreads) {
		this.nonMovingBlockedThreads = nonMovingBlockedThreads;
	}

	public Map<String, List<FThread>> getNonMovingWaitingThreads() {
		return nonMovingWaitingThreads;
	}

	public void setNonMovingWaitingThreads(Map<String, List<FThread>> nonMovingWaitingThreads) {
		this.nonMovingWaitingThreads = nonMovingWaitingThreads;
	}

	public Map<String, List<FThread>> getNonMovingTimedWaitingThreads() {
		return nonMovingTimedWaitingThreads;
	}

	public void setNonMovingTimedWaitingThreads(Map<String, List<FThread>> nonMovingTimedWaitingThreads) {
		this.nonMovingTimedWaitingThreads = nonMovingTimedWaitingThreads;
	}

	public Node<CallTreeLine> getCallTreeBottomUp() {
		return callTreeBottomUp;
	}

	public void setCallTreeBottomUp(Node<CallTreeLine> callTreeBottomUp) {
		this.callTreeBottomUp = callTreeBottomUp;
	}

	public Node<CallTreeLine> getCallTreeTopDown() {
		return callTreeTopDown;
	}

	public void setCallTreeTopDown(Node<CallTreeLine> callTreeTopDown) {
		this.callTreeTopDown = callTreeTopDown;
	}

	public TableView getTv() {
		return tv;
	}

	public void setTv(TableView tv) {
		this.tv = tv;
	}

	public Map<String, List<SameThreadAcrossDumps>> getMethodsExecutingThreads() {
		return methodsExecutingThreads;
	}

	public void setMethodsExecutingThreads(Map<String, List<SameThreadAcrossDumps>> methodsExecutingThreads) {
		this.methodsExecutingThreads = methodsExecutingThreads;
	}

	public List<MethodExecutionTime> getMethodsExecutionTime() {
		return methodsExecutionTime;
	}

	public void setMethodsExecutionTime(List<MethodExecutionTime> methodsExecutionTime) {
		this.methodsExecutionTime = methodsExecutionTime;
	}

	public String getOneLineFilePath() {
		return oneLineFilePath;
	}

	public void setOneLineFilePath(String oneLineFilePath) {
		this.oneLineFilePath = oneLineFilePath;
	}

	public PatternsComparativeHTMLBuilder getComparativeHtmlContent() {
		return comparativeHtmlContent;
	}

	public void setComparativeHtmlContent(PatternsComparativeHTMLBuilder comparativeHtmlContent) {
		this.comparativeHtmlContent = comparativeHtmlContent;
	}

}
