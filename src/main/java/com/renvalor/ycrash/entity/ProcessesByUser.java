/*
 * Pairs a user name with a process count and orders such pairs by count.
 */
package com.renvalor.ycrash.entity;

/**
 * Number of processes a user runs. Sorted by process count, highest first.
 */
public class ProcessesByUser implements Comparable<ProcessesByUser> {

	private String userName;
	private int processCount;

	public ProcessesByUser(String userName, int processCount) {
		this.userName = userName;
		this.processCount = processCount;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getProcessCount() {
		return processCount;
	}

	public void setProcessCount(int processCount) {
		this.processCount = processCount;
	}

	@Override
	public int compareTo(ProcessesByUser other) {
		// The arguments are swapped to get descending order: with counts 5 and 3, compare(3, 5) is
		// negative, so the entry with 5 sorts first.
		return Integer.compare(other.processCount, this.processCount);
	}
}
