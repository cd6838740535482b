package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-dump report. Every field stays null until set, and the Integer counts use null for "not
 * set".
 */
public class ThreadDumpReport {

	/**
	 * Thread dump timestamp
	 */
	private String timestamp;

	private String JVMType;

	/**
	 * List of problems faced by the JVM
	 */
	private List<Problem> problem;

	/**
	 * Running, daemon etc thread states
	 */
	private List<ThreadsState> threadState;

	private PlatformVsVirtual platformVsVirtual;

	/**
	 * Methods repeating across threads like common stack trace.
	 */
	private List<ThreadsStackTrace> repeatingStackTrace;

	/**
	 * Methods repeating within threads more specifically. If it comes rarely within threads , then above
	 * tag might show that but not here.
	 */
	private List<ThreadsMethod> mostUsedMethod;

	private List<ThreadsLength> stackLength;

	private Integer threadCount;

	private List<ThreadGroup> threadGroup;

	private Integer gcThreadsCount;

	private List<ThreadResource> threadResources;

	private List<MatchingPattern> myPatterns;

	private List<ThreadStackTrace> cpuConsumingThreads;

	private List<BlockedThreads> blockedBlocker;



	/**
	 * @return the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getJVMType() {
		return JVMType;
	}

	public void setJVMType(String JVMType) {
		this.JVMType = JVMType;
	}

	/**
	 * @return the threadStates
	 */
	public List<ThreadsState> getThreadStates() {
		return threadState;
	}

	/**
	 * @param threadStates the threadStates to set
	 */
	public void setThreadStates(List<ThreadsState> threadStates) {
		this.threadState = threadStates;
	}

	/**
	 * @return the repeatingStackTraces
	 */
	public List<ThreadsStackTrace> getRepeatingStackTraces() {
		return repeatingStackTrace;
	}

	/**
	 * @param repeatingStackTraces the repeatingStackTraces to set
	 */
	public void setRepeatingStackTraces(List<ThreadsStackTrace> repeatingStackTraces) {
		this.repeatingStackTrace = repeatingStackTraces;
	}

	/**
	 * @return the mostUsedMethods
	 */
	public List<ThreadsMethod> getMostUsedMethods() {
		return mostUsedMethod;
	}

	/**
	 * @param mostUsedMethods the mostUsedMethods to set
	 */
	public void setMostUsedMethods(List<ThreadsMethod> mostUsedMethods) {
		this.mostUsedMethod = mostUsedMethods;
	}

	public Integer getGcThreadsCount() {
		return gcThreadsCount;
	}

	public void setGcThreadsCount(Integer gcThreadsCount) {
		this.gcThreadsCount = gcThreadsCount;
	}

	/**
	 * @return the blockedBlocker
	 */
	public List<BlockedThreads> getBlockedBlocker() {
		return blockedBlocker;
	}

	/**
	 * @param blockedBlocker the blockedBlocker to set
	 */
	public void setBlockedBlocker(List<BlockedThreads> blockedBlocker) {
		this.blockedBlocker = blockedBlocker;
	}

	/**
	 * @return the problem
	 */
	public List<Problem> getProblem() {
		return problem;
	}

	/**
	 * @param problems the problem to set
	 */
	public void setProblem(List<Problem> problems) {
		this.problem = problems;
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}

	/**
	 * @return the threadGroup
	 */
	public List<ThreadGroup> getThreadGroups() {
		return threadGroup;
	}

	/**
	 * @param threadGroups the threadGroup to set
	 */
	public void setThreadGroups(List<ThreadGroup> threadGroups) {
		this.threadGroup = threadGroups;
	}

	public List<ThreadsLength> getStackLength() {
		return stackLength;
	}

	public void setStackLength(List<ThreadsLength> stackLength) {
		this.stackLength = stackLength;
	}

	public List<ThreadResource> getThreadResources() {
		return threadResources;
	}

	public void setThreadResources(List<ThreadResource> threadResources) {
		this.threadResources = threadResources;
	}

	public List<MatchingPattern> getMyPatterns() {
		return myPatterns;
	}

	public void setMyPatterns(List<MatchingPattern> myPatterns) {
		this.myPatterns = myPatterns;
	}

	/**
	 * A null argument is ignored. Problems are appended with duplicates kept. A list given to
	 * setProblem is stored as is, so this grows the caller's list, and a list that cannot be
	 * modified throws here.
	 */
	public void addProblems(List<Problem> targetProblems) {
		if(targetProblems==null){
			return;
		}
		if(problem==null){
			problem = new ArrayList<>();
		}
		problem.addAll(targetProblems);
	}

	public List<ThreadStackTrace> getCpuConsumingThreads() {
		return cpuConsumingThreads;
	}

	public void setCpuConsumingThreads(List<ThreadStackTrace> cpuConsumingThreads) {
		this.cpuConsumingThreads = cpuConsumingThreads;
	}

	public PlatformVsVirtual getPlatformVsVirtual() {
		return platformVsVirtual;
	}

	public void setPlatformVsVirtual(PlatformVsVirtual platformVsVirtual) {
		this.platformVsVirtual = platformVsVirtual;
	}

}
