/*
 * Holds the two restriction sets and answers whether either one restricts anything, treating a
 * null set like an empty one.
 */
package com.renvalor.fastthread.entity;

import java.util.Set;

/**
 * The dumps (1-based ids) and thread states a search is restricted to; an empty set restricts
 * nothing.
 */
public class SearchFilter {

	private Set<Integer> threadDumpIds;
	private Set<ThreadState> threadStates;

	public SearchFilter(Set<Integer> threadDumpIds, Set<ThreadState> threadStates) {
		this.threadDumpIds = threadDumpIds;
		this.threadStates = threadStates;
	}

	public Set<Integer> getThreadDumpIds() {
		return threadDumpIds;
	}

	public Set<ThreadState> getThreadStates() {
		return threadStates;
	}

	public boolean isEmpty() {
		// Defined as the negation of isContentFiltered, so a filter whose sets are both null or
		// empty counts as empty.
		return !isContentFiltered();
	}

	/**
	 * True when dumps or states are restricted.
	 */
	public boolean isContentFiltered() {
		// Either set alone is enough: dump ids {2} with no states counts as filtered.
		return (threadDumpIds != null && !threadDumpIds.isEmpty()) || (threadStates != null && !threadStates.isEmpty());
	}
}
