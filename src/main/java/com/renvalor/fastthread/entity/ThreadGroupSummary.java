/*
 * Set once in the constructor. The getter hands back the same StringBuilder, so appending to it
 * changes the stored script.
 */
package com.renvalor.fastthread.entity;

/**
 * A thread group's size in one dump and the script drawing its state graph.
 */
public class ThreadGroupSummary {

	private int threadGroupCount;
	private StringBuilder threadStatesJS;

	public ThreadGroupSummary(int threadGroupCount, StringBuilder threadStatesJS) {
		this.threadGroupCount = threadGroupCount;
		this.threadStatesJS = threadStatesJS;
	}

	public int getThreadGroupCount() {
		return threadGroupCount;
	}

	public StringBuilder getThreadStatesJS() {
		return threadStatesJS;
	}
}
