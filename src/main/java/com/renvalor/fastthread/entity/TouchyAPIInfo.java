/*
 * Pairs the matched call name with the thread found in it; both are fixed at construction and only
 * read afterward.
 */
package com.renvalor.fastthread.entity;

/**
 * A thread whose current method is a call known to take long to return (network, disk, database
 * or remote calls).
 */
public class TouchyAPIInfo {

	private String api;
	private FThread thread;

	public TouchyAPIInfo(String api, FThread thread) {
		this.api = api;
		this.thread = thread;
	}

	public String getApi() {
		return api;
	}

	public FThread getThread() {
		return thread;
	}
}
