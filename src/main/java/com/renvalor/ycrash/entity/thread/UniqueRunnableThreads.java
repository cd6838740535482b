/*
 * Aggregates, per method, a runnable-thread count across thread dumps, keeping the highest count
 * seen and the URL of the dump where it occurred. The id and URL lists are created at declaration,
 * so the no-argument constructor yields empty lists, a zero count and a null problem-level list.
 * The other two constructors replace those lists. merge folds in another instance for the same
 * method, taking its count and URL only when strictly higher and always appending its ids and
 * URLs.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.framework.api.pojo.ProblemLevel;

import java.util.ArrayList;
import java.util.List;

public class UniqueRunnableThreads {

  private String methodName;
  private int highRunnableThreadCount;
  /**
   * These initial lists survive only in the no-argument constructor; both other constructors
   * assign new or supplied lists.
   */
  private List<Integer> threadDumpIds = new ArrayList<>();
  private List<String> threadDumpURLs = new ArrayList<>();
  private List<ProblemLevel> problemLevels;
  private String highestCountThreadDumpURL;

  /**
   * Leaves methodName, problemLevels and the peak URL null, so reading them returns null until
   * their setters are called.
   */
  public UniqueRunnableThreads() { }
  
  public UniqueRunnableThreads(String methodName, int highRunnableThreadCount , Integer threadDumpId, String threadDumpURL,
		  ProblemLevel problemLevel, String highestThreadDumpURL) {
	  
	  this.methodName = methodName;
	  this.highRunnableThreadCount = highRunnableThreadCount;
	  this.threadDumpIds = new ArrayList<Integer>(1);
	  this.threadDumpIds.add(threadDumpId);
	  this.threadDumpURLs = new ArrayList<String>(1);
	  this.threadDumpURLs.add(threadDumpURL);
	  this.problemLevels = new ArrayList<ProblemLevel>(1);
	  this.problemLevels.add(problemLevel);
	  this.highestCountThreadDumpURL = highestThreadDumpURL;
	}
	
  /**
   * Uses the supplied lists by reference, so merge appends into the caller's lists.
   */
  public UniqueRunnableThreads(String methodName, int highRunnableThreadCount , List<Integer> threadDumpIds, List<String> threadDumpURLs, List<ProblemLevel>  problemLevels, String highestThreadDumpURL) {
	  
	  this.methodName = methodName;
	  this.highRunnableThreadCount = highRunnableThreadCount;
	  this.threadDumpIds = threadDumpIds;
	  this.threadDumpURLs = threadDumpURLs;
	  this.problemLevels = problemLevels;
	  this.highestCountThreadDumpURL = highestThreadDumpURL;

	}  
  /**
   * With count 2 at URL A merged with 7 at URL B, the result is 7 and B. A zero count from a
   * no-argument instance never replaces a peak, and its empty lists append nothing.
   */
  public void merge(UniqueRunnableThreads uniqueRunnableThread) {
	  if (this.highRunnableThreadCount < uniqueRunnableThread.getHighRunnableThreadCount()) {
		  this.highRunnableThreadCount = uniqueRunnableThread.getHighRunnableThreadCount();
		  this.highestCountThreadDumpURL = uniqueRunnableThread.getHighestCountThreadDumpURL();
	  }
	  
	  // Appends in order and keeps duplicates, with this object's entries first.
	  this.threadDumpIds.addAll(uniqueRunnableThread.getThreadDumpIds());
	  this.threadDumpURLs.addAll(uniqueRunnableThread.getThreadDumpURLs());
  }
  
  
  public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	
	public int getHighRunnableThreadCount() {
		return highRunnableThreadCount;
	}
	
	public void setHighRunnableThreadCount(int highRunnableThreadCount) {
		this.highRunnableThreadCount = highRunnableThreadCount;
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
