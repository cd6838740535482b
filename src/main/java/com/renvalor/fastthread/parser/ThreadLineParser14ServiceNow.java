/*
 * Recognises ServiceNow thread headers with the HEADER pattern and builds a thread holding only
 * the name and the Java state.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the thread list of a ServiceNow node: each thread starts at the left margin with its
 * name (no brackets or colons) and its Java state, the frames follow indented:
 * glide.scheduler.worker.0 TIMED_WAITING
 *     java.lang.Thread.sleep(Native Method)
 */
public class ThreadLineParser14ServiceNow extends BaseFastThreadParser {

	/**
	 * Group 1 is lazy, so 'my worker 1 RUNNABLE' gives the name 'my worker 1' and the state
	 * RUNNABLE.
	 */
	private static final Pattern HEADER = Pattern.compile("^(\\S.*?)\\s+(NEW|RUNNABLE|BLOCKED|WAITING|TIMED_WAITING|TERMINATED)$");

	@Override
	public boolean isFirstLine(String currentLine) {
		// Indented lines, quoted HotSpot headers, 'Thread.State' lines and lines containing ':' or
		// '[' are refused before the pattern is tried.
		if (currentLine == null || currentLine.isEmpty() || Character.isWhitespace(currentLine.charAt(0))
				|| currentLine.startsWith("\"") || currentLine.contains("Thread.State") || currentLine.contains(":")
				|| currentLine.contains("[")) {
			return false;
		}
		return HEADER.matcher(currentLine.trim()).matches();
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		Matcher matcher = HEADER.matcher(currentLine.trim());
		// Assumes isFirstLine accepted the line; otherwise group throws IllegalStateException.
		matcher.matches();
		FThread thread = new FThread(matcher.group(1));
		thread.setState(ThreadState.valueOf(matcher.group(2)));
		return thread;
	}
}
