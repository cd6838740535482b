/*
 * Recognises and parses the thread header of classic VM dumps into an FThread. The name and
 * priority come from ParserUtil, and the id, native id and state come from the local value helper.
 * value cuts a field from the text after its key up to the next comma or closing parenthesis. Only
 * the header line is read; the iterator is left untouched.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Parses classic VM (JDK 1.3 and older IBM) thread headers:
 * "main" (TID:0x8e2b8, sys_thread_t:0x84f30, state:CW, native ID:0x1) prio=5
 * States are codes: R runnable, CW condition wait, MW monitor wait (blocked), S suspended, Z dead.
 */
public class ThreadLineParser9 extends BaseFastThreadParser {

	public static final String TID = "(TID:";
	public static final String STATE = "state:";
	public static final String NATIVE_ID = "native ID:";

	@Override
	public boolean isFirstLine(String currentLine) {
		if (currentLine == null) {
			return false;
		}
		String trimmedLine = currentLine.trim();
		// A header needs the quoted name first and both the TID and state fields. Lines without
		// these are not thread headers.
		return trimmedLine.startsWith("\"") && trimmedLine.contains(TID) && trimmedLine.contains(STATE);
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		thread.setName(ParserUtil.parseThreadName(currentLine));
		// From the example header this yields "0x8e2b8". The text ends at the comma that follows.
		thread.setThreadId(value(currentLine, TID));
		// The native ID field is optional, so the FThread's native id is left unset when it is
		// missing.
		String nativeId = value(currentLine, NATIVE_ID);
		if (nativeId != null) {
			thread.setNativeId(nativeId);
		}
		thread.setPriority(ParserUtil.readValue(currentLine, "prio"));
		String state = value(currentLine, STATE);
		// The MW code is mapped here to BLOCKED. Every other code, or null when there is no state
		// field, goes to ThreadState.fromString.
		thread.setState("MW".equals(state) ? ThreadState.BLOCKED : ThreadState.fromString(state));
		return thread;
	}

	/**
	 * The text after key up to the next comma or closing parenthesis.
	 */
	private static String value(String line, String key) {
		// Only the first occurrence of key counts. If the key is missing, the result is null
		// rather than an empty string.
		int start = line.indexOf(key);
		if (start == -1) {
			return null;
		}
		start += key.length();
		int end = start;
		// The scan stops at ',', at ')' or at the end of the line. For "state:CW, native ID:0x1)",
		// the key "state:" gives "CW" and "native ID:" gives "0x1".
		while (end < line.length() && line.charAt(end) != ',' && line.charAt(end) != ')') {
			end++;
		}
		return line.substring(start, end).trim();
	}
}
