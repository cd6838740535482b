/*
 * Each constant pairs a substring to look for in stack lines with the fixed text of its finding.
 * isPresent is a plain contains test, so the marker can match anywhere in the line.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;

/**
 * Errors a thread can be caught in, each recognised by a frame of its stack trace.
 */
public enum ExceptionCode {
	/**
	 * The trailing dot limits the match to frames of Throwable's own methods, such as
	 * java.lang.Throwable.<init>, rather than any mention of the class name.
	 */
	THROWABLE("java.lang.Throwable.", "is creating an exception (java.lang.Throwable) and filling its stack trace."),
	OUT_OF_MEMORY_ERROR("java.lang.OutOfMemoryError", "is throwing java.lang.OutOfMemoryError."),
	STACK_OVERFLOW_ERROR("java.lang.StackOverflowError", "is throwing java.lang.StackOverflowError.");

	private final String frameMarker;
	private final String message;

	private ExceptionCode(String frameMarker, String message) {
		this.frameMarker = frameMarker;
		this.message = message;
	}

	public boolean isPresent(String stackLine) {
		return stackLine.contains(frameMarker);
	}

	/**
	 * The text that follows the thread's name in the finding.
	 */
	public String errorMsg(FThread thread) {
		return message;
	}
}
