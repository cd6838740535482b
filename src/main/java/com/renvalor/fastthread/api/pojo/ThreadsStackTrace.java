/*
 * A mutable bean built empty and filled through setters, unlike the constructor-built classes
 * beside it. Unset fields stay null or zero, and threadCount is set independently of the threads
 * list.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/**
 * Threads sharing one stack trace (API). Gson writes the field names as JSON keys.
 */
public class ThreadsStackTrace {

	private String stackTrace;
	private int threadCount;
	private List<String> threads;

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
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
