/*
 * Aggregates findings for one method across thread dumps, keeping the highest highBlockedNumber
 * seen and the URL of the dump where it occurred. An instance starts either from one dump, whose
 * id, URL and problem level are wrapped in new one-element lists, or from caller-supplied lists
 * kept by reference. merge folds in another instance, taking its count and URL only when strictly
 * higher and always appending its ids and URLs.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.framework.api.pojo.ProblemLevel;

import java.util.ArrayList;
import java.util.List;

public class UniqueWatingThreads {

	private String methodName;
	private int highBlockedNumber;
	private List<Integer> threadDumpIds;
	private List<String> threadDumpURLs;
    private List<ProblemLevel> problemLevels;
    private String highestThreadDumpURL; 
	
	public UniqueWatingThreads(String methodName, int highBlockedNumber, Integer threadDumpId, String threadDumpURL, ProblemLevel problemLevel, String hisgestThreadDumpUrl) {

		this.methodName = methodName;
		this.highBlockedNumber = highBlockedNumber;
		this.threadDumpIds = new ArrayList<Integer>(1);
		threadDumpIds.add(threadDumpId);
		this.threadDumpURLs = new ArrayList<String>(1);
		threadDumpURLs.add(threadDumpURL);
        this.problemLevels = new ArrayList<ProblemLevel>(1);
        this.problemLevels.add(problemLevel);
        this.highestThreadDumpURL = hisgestThreadDumpUrl;
	}
	
	public UniqueWatingThreads(String methodName, int highBlockedNumber, List<Integer> threadDumpIds, List<String> threadDumpURLs, List<ProblemLevel> problemLevels, String hisgestThreadDumpUrl) {

		this.methodName = methodName;
		this.highBlockedNumber = highBlockedNumber;
		this.threadDumpIds = threadDumpIds;
		this.threadDumpURLs = threadDumpURLs;
        this.problemLevels = problemLevels;
        this.highestThreadDumpURL = hisgestThreadDumpUrl;
	}

	/**
	 * For example, 6 at URL A merged with 3 at URL B keeps 6 and A, but the ids and URLs of both
	 * dumps are still appended, this object's first. Equal counts keep the current URL.
	 */
	public void merge(UniqueWatingThreads waitingThread) {
		if (this.highBlockedNumber < waitingThread.getHighBlockedNumber()) {
			this.highBlockedNumber = waitingThread.getHighBlockedNumber();
			this.highestThreadDumpURL = waitingThread.getHighestThreadDumpURL();
		}
		

		this.threadDumpIds.addAll(waitingThread.getThreadDumpIds());
		this.threadDumpURLs.addAll(waitingThread.getThreadDumpURLs());
	}

	public String getHighestThreadDumpURL() {
		return highestThreadDumpURL;
	}

	public void setHighestThreadDumpURL(String highestThreadDumpURL) {
		this.highestThreadDumpURL = highestThreadDumpURL;
	}

	/**
	 * Returns methodName; the getter and setter here read and write the method name, as there is
	 * no separate thread name field.
	 */
	public String getThreadName() {
		return methodName;
	}

	public void setThreadName(String threadName) {
		this.methodName = threadName;
	}

	public int getHighBlockedNumber() {
		return highBlockedNumber;
	}

	/**
	 * Writes highBlockedNumber directly, leaving highestThreadDumpURL unchanged and bypassing
	 * merge's comparison.
	 */
	public void setMaxCPUPercentage(int maxCPUPercentage) {
		this.highBlockedNumber = maxCPUPercentage;
	}

	public List<Integer> getThreadDumpIds() {
		return threadDumpIds;
	}

	public void setThreadDumpIds(List<Integer> threadDumpIds) {
		this.threadDumpIds = threadDumpIds;
	}

	public List<String> getThreadDumpURLs() {
		return threadDumpURLs;
	}

	public void setThreadDumpURLs(List<String> threadDumpURLs) {
		this.threadDumpURLs = threadDumpURLs;
	}

	public List<ProblemLevel> getProblemLevels() {
		return problemLevels;
	}

	public void setProblemLevels(List<ProblemLevel> problemLevels) {
		this.problemLevels = problemLevels;
	}

}
