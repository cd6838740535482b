/*
 * Collects the thread dumps in which one named thread showed up, keeping dump ids, dump URLs and
 * problem levels in parallel lists. A single sighting is built with the four-value constructor,
 * and further sightings are folded in with merge.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.framework.api.pojo.ProblemLevel;

import java.util.ArrayList;
import java.util.List;

public class UniqueRecrusiveThread 
{
	private String threadName;
	private List<Integer> threadDumpIds;
	private List<String> threadDumpURLs;
	private List<ProblemLevel> problemLevels;
	
	public UniqueRecrusiveThread(String threadName, Integer threadDumpId, String threadDumpURL, ProblemLevel problemLevel) 
	{
		this.threadName = threadName;
		// Fresh ArrayLists sized for one entry, which can still grow so merge can append later.
		this.threadDumpIds = new ArrayList<Integer>(1);
		this.threadDumpIds.add(threadDumpId);
		
		this.threadDumpURLs = new ArrayList<String>(1);
		this.threadDumpURLs.add(threadDumpURL);
		
		this.problemLevels = new ArrayList<ProblemLevel>(1);
		this.problemLevels.add(problemLevel);
		
	}
	/**
	 * Stores the given lists themselves, not copies, so they must accept additions for merge to
	 * work, and outside edits to them show up here.
	 */
	public UniqueRecrusiveThread(String threadName, List<Integer> threadDumpIds, List<String> threadDumpURLs, List<ProblemLevel> problemLevels) 
	{
		this.threadName = threadName;
		this.threadDumpIds = threadDumpIds;
		this.threadDumpURLs = threadDumpURLs;
		this.problemLevels = problemLevels;
		
	}
	/**
	 * Appends the other object's ids and URLs to this object's lists; the thread names are not
	 * compared.
	 */
	public void merge(UniqueRecrusiveThread blockedThread)
	{
		this.threadDumpIds.addAll(blockedThread.getThreadDumpIds());
		this.threadDumpURLs.addAll(blockedThread.getThreadDumpURLs());
	}
	public String getThreadName() {
		return this.threadName;
	}
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	public List<Integer> getThreadDumpIds() {
		return this.threadDumpIds;
	}
	public void setThreadDumpIds(List<Integer> threadDumpIds) {
		this.threadDumpIds = threadDumpIds;
	}
	public List<String> getThreadDumpURLs() {
		return this.threadDumpURLs;
	}
	public void setThreadDumpURLs(List<String> threadDumpURLs) {
		this.threadDumpURLs = threadDumpURLs;
	}
	public List<ProblemLevel> getProblemLevels() {
		return this.problemLevels;
	}
	public void setProblemLevels(List<ProblemLevel> problemLevels) {
		this.problemLevels = problemLevels;
	}

}
