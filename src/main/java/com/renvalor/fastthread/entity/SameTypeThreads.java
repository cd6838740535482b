/*
 * Groups threads under a type label with an id, can carry a nested breakdown of the same kind, and
 * sorts largest group first.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

/**
 * Threads sharing one attribute value (state, priority, group, method...), named by type. Sorted
 * by thread count, largest group first.
 */
public class SameTypeThreads implements Comparable<SameTypeThreads> {

	private String type;
	private List<FThread> threads;
	private int id;
	/**
	 * Holds further SameTypeThreads and is null until setThreadStates is called.
	 */
	private List<SameTypeThreads> threadStates;

	public SameTypeThreads(String type, List<FThread> threads, int id) {
		this.type = type;
		this.threads = threads;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public int getId() {
		return id;
	}

	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	public int size() {
		// A null thread list counts as size zero, so compareTo never fails on one.
		return threads != null ? threads.size() : 0;
	}

	@Override
	public int compareTo(SameTypeThreads other) {
		// The reversed arguments put larger groups first: sizes 5 and 2 compare as
		// Integer.compare(2, 5), which is negative, so the 5-thread group sorts ahead.
		return Integer.compare(other.size(), size());
	}
}
