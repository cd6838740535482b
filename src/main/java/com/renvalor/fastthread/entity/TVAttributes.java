/*
 * A mutable pair of name and state with a default constructor; both fields stay null until their
 * setters run.
 */
package com.renvalor.fastthread.entity;

/**
 * A thread's name and state in one dump, as shown in the table view.
 */
public class TVAttributes {

	/**
	 * Each dump slot of a table row holds its own instance, so one thread can show a different
	 * name in each slot.
	 */
	private String threadName;
	private ThreadState threadState;

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public ThreadState getThreadState() {
		return threadState;
	}

	public void setThreadState(ThreadState threadState) {
		this.threadState = threadState;
	}
}
