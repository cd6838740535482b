/*
 * A mutable bean built with the default constructor and filled through setters. threadState is
 * free text, and threadCount is set separately from threads, so nothing ties it to the list's
 * size.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/**
 * Threads of one state in a dump (API). Gson writes the field names as JSON keys.
 */
public class ThreadsState {

	private String threadState;
	private int threadCount;
	private List<String> threads;

	public String getThreadState() {
		return threadState;
	}

	public void setThreadState(String threadState) {
		this.threadState = threadState;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public void setThreads(List<String> threads) {
		this.threads = threads;
	}

}
