/*
 * Pairs a state label with per-dump counts and orders entries by the label.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

/**
 * The thread count of one state in each dump, in dump order. Sorted by state name.
 */
public class ThreadsCountByState implements Comparable<ThreadsCountByState> {

	private String state;
	private List<Integer> counts;

	public ThreadsCountByState(String state, List<Integer> counts) {
		this.state = state;
		this.counts = counts;
	}

	public String getState() {
		return state;
	}

	public List<Integer> getCounts() {
		return counts;
	}

	@Override
	public int compareTo(ThreadsCountByState other) {
		// String.valueOf turns a null state into the text "null", so a null label sorts as that
		// word instead of throwing.
		return String.valueOf(state).compareTo(String.valueOf(other.state));
	}
}
