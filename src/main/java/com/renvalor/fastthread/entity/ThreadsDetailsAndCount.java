/*
 * Carries a String of thread details together with a thread count, so a caller can return both at
 * once; both values can be replaced later through the setters.
 */
package com.renvalor.fastthread.entity;

public class ThreadsDetailsAndCount {
	
	private String threadHtmlBuilder;
	private int threadCount;
	
	public ThreadsDetailsAndCount(String threadHtmlBuilder, int threadCount) {
		this.threadHtmlBuilder = threadHtmlBuilder;
		this.threadCount = threadCount;
	}
	public String getThreadHtmlBuilder() {
		return threadHtmlBuilder;
	}
	public void setThreadHtmlBuilder(String threadHtmlBuilder) {
		this.threadHtmlBuilder = threadHtmlBuilder;
	}
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

}
