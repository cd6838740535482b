/*
 * Reads GlassFish thread reports. isGlassFishThreadDump sniffs the start of the input for the two
 * keys, and isFirstLine spots each header. parseFirstLine takes the name, id, state and the lock
 * the thread waits on, all from that one line.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

/**
 * Parses GlassFish thread reports (asadmin generate-jvm-report --type=thread):
 * Thread "http-listener-1(3)" thread-id: 95 thread-state: WAITING Waiting on lock: java.lang.Object@4a5b
 *          at: java.lang.Object.wait(Native Method)
 */
public class ThreadLineParser12GlassFish extends BaseFastThreadParser {

	public static final String THREAD_ID = "thread-id: ";
	public static final String THREAD_STATE = "thread-state: ";
	public static final int LINES_TO_CHECK = 600;

	public static boolean isGlassFishThreadDump(List<String> lines) {
		// Only the first LINES_TO_CHECK lines are scanned, or all of them when the input is
		// shorter; a single line holding both keys is enough.
		int linesToCheck = Math.min(LINES_TO_CHECK, lines.size());
		for (String line : lines.subList(0, linesToCheck)) {
			if (line != null && line.contains(THREAD_ID) && line.contains(THREAD_STATE)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isFirstLine(String currentLine) {
		return currentLine != null && currentLine.trim().startsWith("Thread \"") && currentLine.contains(THREAD_STATE);
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		thread.setName(ParserUtil.parseThreadName(currentLine));
		thread.setThreadId(word(currentLine, THREAD_ID));
		thread.setState(ThreadState.fromString(word(currentLine, THREAD_STATE)));
		ParserUtil.parseWaitingLock(currentLine, thread);
		return thread;
	}

	private static String word(String line, String key) {
		// The value runs from the key to the next space, or to the end of the line; the sample
		// header yields '95' and 'WAITING'.
		int start = line.indexOf(key) + key.length();
		int end = line.indexOf(' ', start);
		return end == -1 ? line.substring(start) : line.substring(start, end);
	}
}
