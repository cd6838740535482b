/*
 * Renders a Throwable as text in one of two sizes: the full printStackTrace output, or a short
 * summary of the top frames plus the deepest cause. Database messages pass through LogSanitizer.
 * Null input returns the text "null" instead of throwing.
 */
package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.renvalor.util.log.LogSanitizer;

/**
 * Turns exceptions into text for the logs.
 */
public class ExceptionUtil {

	/** Number of stack frames getBriefDetails keeps. */
	private static final int BRIEF_FRAMES = 5;

	/** The exception with its full stack trace (causes included). */
	public static String getDetails(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The exception, its message and its first few stack frames, plus the root cause. */
	public static String getBriefDetails(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(t.toString());
		StackTraceElement[] frames = t.getStackTrace();
		for (int i = 0; i < frames.length && i < BRIEF_FRAMES; i++) {
			sb.append("\n\tat ").append(frames[i]);
		}
		Throwable root = t;
		// Walks down to the deepest cause, and the self-check stops on a cause that points to
		// itself. For t caused by A caused by B, only B is printed and A is skipped.
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		if (root != t) {
			sb.append("\nCaused by: ").append(root);
		}
		return sb.toString();
	}

	/** Makes an error text coming from the database safe to write to the log (no forged log lines). */
	public static String dbLogSanitization(String message) {
		return LogSanitizer.sanitize(message);
	}
}
