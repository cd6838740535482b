/*
 * Records the thread-state breakdown of one thread dump for a process. It has the same identity
 * and time fields as the GC record, plus nine integer counts, such as runnable, waiting, blocked,
 * terminated and in-native threads. The single constructor sets all sixteen fields at once, and
 * each field then has a plain getter and setter. No total is kept and no count is checked, so
 * negative or inconsistent figures are stored as passed.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.Date;

public class TDMetrics {

    private String id;
	private String org;
	private String host;
	private long processId;
	private String appname;
	/**
	 * The caller's Date object is stored directly, so mutating it afterwards also shifts this
	 * record's time.
	 */
	private Date timeStamp;
	private String timezoneId;
	private int runnable;
	private int timedWaiting;
	private int waiting;
	private int blocked;
	private int newThreads;
	private int terminated;
	private int inNative;
	/**
	 * Kept apart from blocked; both are stored as given, and neither is computed from the other.
	 */
	private int threadBlocked;
	private int unableDetermine;
	
	
	/**
	 * Nine int parameters run one after another, so two swapped by position still compile and land
	 * in the wrong counts. Every call site must follow exactly this order.
	 */
	public TDMetrics(String id, String org, String host, long processId, String appname, Date timeStamp,
			String timezoneId, int runnable, int timedWaiting, int waiting, int blocked, int newThreads, int terminated,
			int inNative, int threadBlocked, int unableDetermine) {
		super();
        this.id = id;
		this.org = org;
		this.host = host;
		this.processId = processId;
		this.appname = appname;
		this.timeStamp = timeStamp;
		this.timezoneId = timezoneId;
		this.runnable = runnable;
		this.timedWaiting = timedWaiting;
		this.waiting = waiting;
		this.blocked = blocked;
		this.newThreads=newThreads;
		this.terminated=terminated;
		this.inNative=inNative;
		this.threadBlocked=threadBlocked;
		this.unableDetermine=unableDetermine;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrg() {
		return org;
	}


	public void setOrg(String org) {
		this.org = org;
	}


	public String getHost() {
		return host;
	}


	public void setHost(String host) {
		this.host = host;
	}


	public long getProcessId() {
		return processId;
	}


	public void setProcessId(long processId) {
		this.processId = processId;
	}


	public String getAppname() {
		return appname;
	}


	public void setAppname(String appname) {
		this.appname = appname;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}


	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}



	public String getTimezoneId() {
		return timezoneId;
	}



	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}



	public int getRunnable() {
		return runnable;
	}



	public void setRunnable(int runnable) {
		this.runnable = runnable;
	}



	public int getTimedWaiting() {
		return timedWaiting;
	}



	public void setTimedWaiting(int timedWaiting) {
		this.timedWaiting = timedWaiting;
	}



	public int getWaiting() {
		return waiting;
	}



	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}



	public int getBlocked() {
		return blocked;
	}



	public void setBlocked(int blocked) {
		this.blocked = blocked;
	}

	public int getNewThreads() {
		return newThreads;
	}

	public void setNewThreads(int newThreads) {
		this.newThreads = newThreads;
	}

	public int getTerminated() {
		return terminated;
	}

	public void setTerminated(int terminated) {
		this.terminated = terminated;
	}

	public int getInNative() {
		return inNative;
	}

	public void setInNative(int inNative) {
		this.inNative = inNative;
	}

	public int getThreadBlocked() {
		return threadBlocked;
	}

	public void setThreadBlocked(int threadBlocked) {
		this.threadBlocked = threadBlocked;
	}

	public int getUnableDetermine() {
		return unableDetermine;
	}

	/**
	 * Like every setter here, it replaces one count alone, and any sum a caller built from the
	 * earlier values is not refreshed.
	 */
	public void setUnableDetermine(int unableDetermine) {
		this.unableDetermine = unableDetermine;
	}

	
}
