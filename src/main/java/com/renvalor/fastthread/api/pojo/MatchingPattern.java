/*
 * An immutable value set through the constructor. threadCount is stored as passed and is not
 * checked against the size of threads. The list reference is kept, not copied.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/**
 * A user stack pattern and the threads showing it (API). Gson writes the field names as JSON keys.
 */
public class MatchingPattern {

	private String patternName;
	private int threadCount;
	private List<String> threads;

	public MatchingPattern(String patternName, int threadCount, List<String> threads) {
		this.patternName = patternName;
		this.threadCount = threadCount;
		this.threads = threads;
	}

	public String getPatternName() {
		return patternName;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

}
