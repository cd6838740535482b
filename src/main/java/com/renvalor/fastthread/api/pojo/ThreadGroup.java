/*
 * A mutable bean built with the default constructor and filled through setters. group stays null
 * and threadCount stays zero until they are set.
 */
package com.renvalor.fastthread.api.pojo;

/**
 * A thread group and its size in a dump (API). Gson writes the field names as JSON keys.
 */
public class ThreadGroup {

	private String group;
	private int threadCount;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

}
