/*
 * Wraps one stack trace group so it can sit in a panel tab, and leaves ordering to the group,
 * which puts larger thread counts first.
 */
package com.renvalor.fastthread.entity;

/**
 * One row of the eliminate-and-conquer panel: a group of threads with the same stack trace.
 * Rows sort like their groups, largest first.
 */
public class ECPanelRow implements Comparable<ECPanelRow> {

	private RepeatingStackTraceThreads threads;

	public ECPanelRow(RepeatingStackTraceThreads threads) {
		this.threads = threads;
	}

	public RepeatingStackTraceThreads getThreads() {
		return threads;
	}

	@Override
	public int compareTo(ECPanelRow other) {
		// Negative when this group has more threads than the other.
		return threads.compareTo(other.threads);
	}
}
