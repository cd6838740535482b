/*
 * Holds one method's time figure and a flag, with reversed ordering so that sorting puts the
 * longest time first.
 */
package com.renvalor.fastthread.entity;

/**
 * A method's estimated running time (ms) across dumps; isMore tells the time was capped at the
 * capture span. Sorted longest first.
 */
public class MethodExecutionTime implements Comparable<MethodExecutionTime> {

	private String method;
	private float executionTime;
	private boolean isMore;

	public MethodExecutionTime(String method, float executionTime, boolean isMore) {
		this.method = method;
		this.executionTime = executionTime;
		this.isMore = isMore;
	}

	public String getMethod() {
		return method;
	}

	public float getExecutionTime() {
		return executionTime;
	}

	public boolean isMore() {
		return isMore;
	}

	@Override
	public int compareTo(MethodExecutionTime other) {
		// The arguments are swapped for descending order: comparing an entry of 120.5 to one of 30
		// gives a negative number, so 120.5 sorts first.
		return Float.compare(other.executionTime, executionTime);
	}
}
