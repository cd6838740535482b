/*
 * Fallback header reader: isFirstLine accepts any line opening with a quoted name, and
 * parseFirstLine keeps that name and hands the remaining text to ThreadState.fromString.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Last resort for dumps no other parser recognises: any line starting with a quoted name starts
 * a thread, and its state is whatever state word the rest of the line holds. It counts the
 * thread headers it has seen.
 */
public class ThreadLineParser10CatchAll extends BaseFastThreadParser {

	private int numberOfFirstLines;

	@Override
	public boolean isFirstLine(String currentLine) {
		if (currentLine == null) {
			return false;
		}
		String trimmedLine = currentLine.trim();
		// The closing quote must lie beyond index 1, so an empty name such as "" is rejected.
		return trimmedLine.startsWith("\"") && trimmedLine.indexOf('"', 1) > 1;
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		// The count lives on the instance and is never reset here, so it totals every header this
		// object has parsed.
		numberOfFirstLines++;
		String trimmedLine = currentLine.trim();
		int nameEnd = trimmedLine.indexOf('"', 1);
		FThread thread = new FThread(trimmedLine.substring(1, nameEnd));
		ThreadState state = ThreadState.fromString(trimmedLine.substring(nameEnd + 1));
		thread.setState(state != null ? state : ThreadState.UNABLE_DETERMINE);
		thread.setDaemon(ParserUtil.parseIsDaemon(trimmedLine));
		return thread;
	}

	public int getNumberOfFirstLines() {
		return numberOfFirstLines;
	}
}
