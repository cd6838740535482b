/*
 * Pairs a stack line with a counter. The counter starts at zero under the one-argument constructor
 * and goes up by one for each stack that passes through the node.
 */
package com.renvalor.fastthread.entity;

/**
 * One node of a call tree: a stack line and the number of stacks passing through it.
 */
public class CallTreeLine {

	private String stackLine;
	private int count;

	public CallTreeLine(String stackLine) {
		this.stackLine = stackLine;
	}

	public CallTreeLine(String stackLine, int count) {
		this.stackLine = stackLine;
		this.count = count;
	}

	public String getStackLine() {
		return stackLine;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void incrementCount() {
		count++;
	}

	@Override
	public String toString() {
		// Renders as the line followed by the count in parentheses, e.g. "run() (3)".
		return stackLine + " (" + count + ")";
	}
}
