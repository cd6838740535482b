/*
 * Aggregates one blocked thread's findings across several thread dumps. It keeps the highest
 * blocked count seen and the URL of the dump where that count occurred. An instance starts in one
 * of two ways: from a single dump, whose id, URL and problem level the constructor wraps in new
 * one-element lists, or from lists the caller supplies. Later dumps for the same thread are folded
 * in with merge, which moves the peak only when the other count is strictly higher and always
 * appends the other's ids and URLs.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.framework.api.pojo.ProblemLevel;

import java.util.ArrayList;
import java.util.List;

public class UniqueBlockedThread {

	private String threadName;
	private int highBlockedNumber;
	private List<Integer> threadDumpIds;
	private List<String> threadDumpURLs;
	private List<ProblemLevel> problemLevels;
	/**
	 * URL of the dump that holds highBlockedNumber; merge changes the two together.
	 */
	private String highestCountThreadDumpURL;
	
	public UniqueBlockedThread(String threadName, int highBlockedNumber, Integer threadDumpId, String threadDumpURL,
			ProblemLevel problemLevel, String highestThreadDumpURL) {

		this.threadName = threadName;
		this.highBlockedNumber = highBlockedNumber;
		this.threadDumpIds = new ArrayList<Integer>(1);
		threadDumpIds.add(threadDumpId);
		this.threadDumpURLs = new ArrayList<String>(1);
		threadDumpURLs.add(threadDumpURL);
		problemLevels = new ArrayList<ProblemLevel>(1);
		problemLevels.add(problemLevel);
		this.highestCountThreadDumpURL = highestThreadDumpURL;
	}
	
	/**
	 * Stores the given lists by reference. Later merges therefore append into the caller's lists,
	 * and changes the caller makes to those lists show up here.
	 */
	public UniqueBlockedThread(String threadName, int highBlockedNumber, List<Integer> threadDumpIds,
			List<String> threadDumpURLs, List<ProblemLevel> problemLevels, String highestThreadDumpURL) {

		this.threadName = threadName;
		this.highBlockedNumber = highBlockedNumber;
		this.threadDumpIds = threadDumpIds;
		this.threadDumpURLs = threadDumpURLs;
		this.problemLevels = problemLevels;
		this.highestCountThreadDumpURL = highestThreadDumpURL;
	}

	/**
	 * The peak changes only on a strictly larger count. With 3 at URL A merged with 5 at URL B,
	 * the result is 5 and B; with 5 against 5, A stays. A null argument throws
	 * NullPointerException at the first getter call.
	 */
	public void merge(UniqueBlockedThread blockedThread) {
		if (this.highBlockedNumber < blockedThread.getHighBlockedNumber()) {
			this.highBlockedNumber = blockedThread.getHighBlockedNumber();
			this.highestCountThreadDumpURL = blockedThread.getHighestCountThreadDumpURL();
		}
		

		// Appends without removing duplicates, with this object's entries first, so merging the
		// same dump twice lists it twice.
		this.threadDumpIds.addAll(blockedThread.getThreadDumpIds());
		this.threadDumpURLs.addAll(blockedThread.getThreadDumpURLs());
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public int getHighBlockedNumber() {
		return highBlockedNumber;
	}

	/**
	 * Overwrites the blocked count directly, skipping merge's keep-the-larger rule and leaving the
	 * peak URL unchanged.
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

	public String getHighestCountThreadDumpURL() {
		return highestCountThreadDumpURL;
	}

	public void setHighestCountThreadDumpURL(String highestCountThreadDumpURL) {
		this.highestCountThreadDumpURL = highestCountThreadDumpURL;
	}
}
