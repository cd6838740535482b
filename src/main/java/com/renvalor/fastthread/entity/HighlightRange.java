/*
 * Holds two stack-line positions set once in the constructor; nothing checks that start is not
 * after end.
 */
package com.renvalor.fastthread.entity;

/**
 * The lines [start, end] of a stack trace matched by a pattern.
 */
public class HighlightRange {

	private int start;
	private int end;

	public HighlightRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
