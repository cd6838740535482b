/*
 * An immutable pair set through the constructor. The trace is one string, so line breaks inside it
 * reach the JSON as escaped characters.
 */
package com.renvalor.fastthread.api.pojo;

/**
 * A thread and its short stack trace (API). Gson writes the field names as JSON keys.
 */
public class ThreadStackTrace {

	private String threadName;
	private String stackTrace;

	public ThreadStackTrace(String threadName, String stackTrace) {
		this.threadName = threadName;
		this.stackTrace = stackTrace;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getStackTrace() {
		return stackTrace;
	}

}
