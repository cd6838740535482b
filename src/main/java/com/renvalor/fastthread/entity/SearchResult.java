/*
 * Accumulates a search's hits and three tallies through separate calls, and nothing here derives
 * one from another. The caller must make every add and increment for the counts to agree, and
 * resultCount is likewise set directly rather than computed.
 */
package com.renvalor.fastthread.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads a search matched, by dump id (1-based), with counts by state, stack size and dump.
 */
public class SearchResult {

	/**
	 * The TreeMap keeps dump ids ascending, so iteration lists dump 1 before dump 2 whatever the
	 * insertion order.
	 */
	private Map<Integer, List<FThread>> matchingThreads = new TreeMap<>();
	/**
	 * The EnumMap iterates in the enum's declaration order, and only states that were incremented
	 * have entries.
	 */
	private Map<ThreadState, AtomicInteger> stateStats = new EnumMap<>(ThreadState.class);
	private Map<StackSize, AtomicInteger> stackSizeStats = new EnumMap<>(StackSize.class);
	private Map<Integer, AtomicInteger> dumpStats = new TreeMap<>();
	private int resultCount;

	public void addThreads(int threadDumpId, FThread thread) {
		// Creates the list on a dump's first hit; a thread added twice appears twice.
		matchingThreads.computeIfAbsent(threadDumpId, key -> new ArrayList<>()).add(thread);
	}

	public void incrementStateStats(ThreadState state) {
		// An absent key means zero, and the first increment stores a counter already at 1.
		stateStats.computeIfAbsent(state, key -> new AtomicInteger()).incrementAndGet();
	}

	public void incrementStackSizeStats(StackSize stackSize) {
		stackSizeStats.computeIfAbsent(stackSize, key -> new AtomicInteger()).incrementAndGet();
	}

	public void incrementDumpStats(int threadDumpId) {
		dumpStats.computeIfAbsent(threadDumpId, key -> new AtomicInteger()).incrementAndGet();
	}

	public Map<Integer, List<FThread>> getMatchingThreads() {
		return matchingThreads;
	}

	public Map<ThreadState, AtomicInteger> getStateStats() {
		return stateStats;
	}

	public Map<StackSize, AtomicInteger> getStackSizeStats() {
		return stackSizeStats;
	}

	public Map<Integer, AtomicInteger> getDumpStats() {
		return dumpStats;
	}

	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}
}
