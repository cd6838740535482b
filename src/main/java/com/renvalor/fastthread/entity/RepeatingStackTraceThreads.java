/*
 * Holds one group of threads that share a stack, with an id that EliminateConquerPanel uses to
 * find the group's row. Groups order by size, largest first.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

/**
 * Threads whose stack traces are identical. Sorted by thread count, largest group first.
 */
public class RepeatingStackTraceThreads implements Comparable<RepeatingStackTraceThreads> {

	private int id;
	private List<FThread> threads;

	public RepeatingStackTraceThreads(int id, List<FThread> threads) {
		this.id = id;
		this.threads = threads;
	}

	public int getId() {
		return id;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public StackTrace getStackTrace() {
		// The first thread stands for the whole group, so an empty list throws
		// IndexOutOfBoundsException.
		return threads.get(0).getStackTrace();
	}

	@Override
	public int compareTo(RepeatingStackTraceThreads other) {
		return Integer.compare(other.threads.size(), threads.size());
	}
}
