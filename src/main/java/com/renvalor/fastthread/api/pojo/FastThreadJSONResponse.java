/*
 * Collects the fields of a JSON response: a problem list, four ThreadsMethod lists grouped by
 * thread state, a list of ThreadDumpReport entries and a Runtime. The report and problem lists are
 * created lazily on the first add, so their getters return null until something is added or set.
 * Setters replace a list outright, and the add methods then append to whatever list is in place.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.entity.Runtime;

import java.util.ArrayList;
import java.util.List;

public class FastThreadJSONResponse extends BaseJSONResponse {
	private List<Problem> problem;
	private List<ThreadsMethod> threadsRemainingInRunnableState;
	private List<ThreadsMethod> threadsStuckInBlockedState;
	private List<ThreadsMethod> threadsRemainingInWaitingState;
	private List<ThreadsMethod> threadsRemainingInTimedWaitingState;
	private List<ThreadDumpReport> threadDumpReport;
	private Runtime runtime;
	
	/**
	 * Creates the list on the first call, so a new instance holds null, not an empty list, until a
	 * report is added.
	 */
	public void addReport(ThreadDumpReport aThreadDumpReport) {
		if (this.threadDumpReport == null) {
			this.threadDumpReport = new ArrayList<ThreadDumpReport>();
		}
		this.threadDumpReport.add(aThreadDumpReport);
	}
	public List<ThreadsMethod> getThreadsRemainingInRunnableState() {
		return threadsRemainingInRunnableState;
	}
	public void setThreadsRemainingInRunnableState(List<ThreadsMethod> threadsRemainingInRunnableState) {
		this.threadsRemainingInRunnableState = threadsRemainingInRunnableState;
	}
	public List<ThreadsMethod> getThreadsStuckInBlockedState() {
		return threadsStuckInBlockedState;
	}
	public void setThreadsStuckInBlockedState(List<ThreadsMethod> threadsStuckInBlockedState) {
		this.threadsStuckInBlockedState = threadsStuckInBlockedState;
	}
	public List<ThreadsMethod> getThreadsRemainingInWaitingState() {
		return threadsRemainingInWaitingState;
	}
	public void setThreadsRemainingInWaitingState(List<ThreadsMethod> threadsRemainingInWaitingState) {
		this.threadsRemainingInWaitingState = threadsRemainingInWaitingState;
	}
	public List<ThreadsMethod> getThreadsRemainingInTimedWaitingState() {
		return threadsRemainingInTimedWaitingState;
	}
	public void setThreadsRemainingInTimedWaitingState(List<ThreadsMethod> threadsRemainingInTimedWaitingState) {
		this.threadsRemainingInTimedWaitingState = threadsRemainingInTimedWaitingState;
	}
	public List<ThreadDumpReport> getThreadDumpReport() {
		return threadDumpReport;
	}
	/**
	 * Later addReport calls append to the list passed in here, so it must be mutable.
	 */
	public void setThreadDumpReport(List<ThreadDumpReport> threadDumpReports) {
		this.threadDumpReport = threadDumpReports;
	}
	public List<Problem> getProblem() {
		return problem;
	}
	public void setProblem(List<Problem> problems) {
		this.problem = problems;
	}
	/**
	 * A null argument is ignored, but an empty list still creates the problem list, so getProblem
	 * then returns an empty list instead of null. The problems are appended to any list installed
	 * by setProblem, so that list must be mutable.
	 */
	public void addProblems(List<Problem> targetProblems) {
		if (targetProblems == null) {
			return;
		}
		if (this.problem == null) {
			this.problem = new ArrayList<Problem>();
		}
		this.problem.addAll(targetProblems);
	}
	public Runtime getRuntime() {
		return runtime;
	}
	public void setRuntime(Runtime runtime) {
		this.runtime = runtime;
	}
}
