/*
 * An immutable value set through the constructor. threadCount is taken as given and is not checked
 * against threads, whose list reference is stored as passed.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/**
 * Threads executing one method (API). Gson writes the field names as JSON keys.
 */
public class ThreadsMethod {

	private int threadCount;
	private List<String> threads;
	private String method;

	public ThreadsMethod(int threadCount, List<String> threads, String method) {
		this.threadCount = threadCount;
		this.threads = threads;
		this.method = method;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public List<String> getThreads() {
		return threads;
	}

	public String getMethod() {
		return method;
	}

}
