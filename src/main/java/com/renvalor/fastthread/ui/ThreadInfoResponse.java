/*
 * Holds a list of threads with labels for display. One constructor sets heading, method and thread
 * state, the other only a title, so whatever the chosen constructor skips stays null until a
 * setter fills it.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.FThread;

import java.util.List;

public class ThreadInfoResponse {

	private List<FThread> threads;
	private String        heading;
	private String        method;
	private String        title;
    private String        threadState;

	/**
	 * The list reference is stored as given, so later changes to that list show through
	 * getThreads.
	 */
	public ThreadInfoResponse(List<FThread> threads, String heading, String method, String threadState) {
		this.threads = threads;
		this.heading = heading;
		this.method  = method;
        this.threadState = threadState;
	}

	/**
	 * Leaves heading, method and threadState null.
	 */
	public ThreadInfoResponse(List<FThread> threads, String title) {
		this.threads = threads;
		this.title = title;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public void setThreads(List<FThread> threads) {
		this.threads = threads;
	}

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThreadState() {
		return threadState;
	}

	public void setThreadState(String threadState) {
		this.threadState = threadState;
	}

}
