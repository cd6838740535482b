/*
 * An immutable value set through the constructor. stackLength is a label string for the range.
 * threadCount is stored as given, without a check against the size of threads.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/**
 * Threads whose stack traces fall in one length range (API). Gson writes the field names as JSON keys.
 */
public class ThreadsLength {

	private int threadCount;
	private List<String> threads;
	private String stackLength;

	public ThreadsLength(int threadCount, List<String> threads, String stackLength) {
		this.threadCount = threadCount;
		this.threads = threads;
		this.stackLength = stackLength;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public String getStackLength() {
		return stackLength;
	}

}
