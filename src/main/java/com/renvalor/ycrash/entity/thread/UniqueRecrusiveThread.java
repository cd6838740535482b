/*
 * Aggregates one thread's appearances across several thread dumps by collecting the ids and URLs
 * of every dump it was found in. It keeps no count, so merge has no peak to compare. An instance
 * starts either from one dump, wrapped in new one-element lists, or from lists the caller
 * supplies. merge appends the other instance's ids and URLs, and this object's highest dump URL
 * stays as it was.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.framework.api.pojo.ProblemLevel;

import java.util.ArrayList;
import java.util.List;

public class UniqueRecrusiveThread {

	private String threadName;
	private List<Integer> threadDumpIds;
	private List<String> threadDumpURLs;
	private List<ProblemLevel> problemLevels;
	private String highestThreadDumpURL;
	
	public UniqueRecrusiveThread(String threadName, Integer threadDumpId, String threadDumpURL, ProblemLevel problemLevel, String highestThreadDumpURL) {

		this.threadName = threadName;
		this.threadDumpIds = new ArrayList<Integer>(1);
		this.threadDumpIds.add(threadDumpId);
		this.threadDumpURLs = new ArrayList<String>(1);
		this.threadDumpURLs.add(threadDumpURL);
		this.problemLevels = new ArrayList<ProblemLevel>(1);
		this.problemLevels.add(problemLevel);
		this.setHighestThreadDumpURL(highestThreadDumpURL);
	}
	
	/**
	 * Keeps the caller's lists by reference, so merge later appends into them.
	 */
	public UniqueRecrusiveThread(String threadName, List<Integer> threadDumpIds, List<String> threadDumpURLs, List<ProblemLevel> problemLevels, String highestThreadDumpURL) {

		this.threadName = threadName;
		this.threadDumpIds = threadDumpIds;
		this.threadDumpURLs = threadDumpURLs;
		this.problemLevels = problemLevels;
		this.highestThreadDumpURL = highestThreadDumpURL;
	}

	/**
	 * The highest URL is kept from this instance whatever the other holds. Ids and URLs are
	 * appended in order with duplicates kept: for example, ids [1] merged with [2, 3] give [1, 2,
	 * 3].
	 */
	public void merge(UniqueRecrusiveThread blockedThread) {
		this.highestThreadDumpURL = this.getHighestThreadDumpURL();

		this.threadDumpIds.addAll(blockedThread.getThreadDumpIds());
		this.threadDumpURLs.addAll(blockedThread.getThreadDumpURLs());
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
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

	public String getHighestThreadDumpURL() {
		return highestThreadDumpURL;
	}

	public void setHighestThreadDumpURL(String highestThreadDumpURL) {
		this.highestThreadDumpURL = highestThreadDumpURL;
	}
}
