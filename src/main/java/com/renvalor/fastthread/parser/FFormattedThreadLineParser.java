/*
 * Turns forced-mode headers into threads. isFirstLine picks out lines shaped 'Thread <id>: (state
 * = <vm state>)', parseFirstLine splits out the id and the VM state word, and toThreadState maps
 * that word onto ThreadState. Because such headers carry no name, each thread is named after its
 * id, and decorateThread flags the whole dump as forced.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Parses dumps taken in forced mode (jstack -F), which carry no names, locks or Java states:
 * Thread 21281: (state = BLOCKED)
 *  - java.lang.Object.wait(long) @bci=0 (Interpreted frame)
 * There "BLOCKED" is the VM state _thread_blocked and "IN_NATIVE" is _thread_in_native.
 */
public class FFormattedThreadLineParser extends BaseFastThreadParser {

	public static final String STATE_START = ": (state = ";

	@Override
	public boolean isFirstLine(String currentLine) {
		if (currentLine == null) {
			return false;
		}
		String trimmedLine = currentLine.trim();
		return trimmedLine.startsWith("Thread ") && trimmedLine.contains(STATE_START) && trimmedLine.endsWith(")");
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		String trimmedLine = currentLine.trim();
		int stateIndex = trimmedLine.indexOf(STATE_START);
		// The id is the text between the 'Thread ' prefix and STATE_START; for 'Thread 21281:
		// (state = BLOCKED)' it is '21281', and the name becomes 'Thread 21281'.
		String id = trimmedLine.substring("Thread ".length(), stateIndex);
		FThread thread = new FThread("Thread " + id);
		thread.setThreadId(id);
		thread.setForcedFormatted(Boolean.TRUE);
		// Dropping the last character removes the closing bracket that isFirstLine required, which
		// leaves 'BLOCKED'.
		String vmState = trimmedLine.substring(stateIndex + STATE_START.length(), trimmedLine.length() - 1).trim();
		thread.setState(toThreadState(vmState));
		return thread;
	}

	/**
	 * The _TRANS variants fold into their base state, and any unknown word gives UNABLE_DETERMINE.
	 */
	static ThreadState toThreadState(String vmState) {
		switch (vmState) {
		case "BLOCKED":
		case "BLOCKED_TRANS":
			return ThreadState.THREAD_BLOCKED;
		case "IN_NATIVE":
		case "IN_NATIVE_TRANS":
			return ThreadState.IN_NATIVE;
		case "IN_JAVA":
		case "IN_VM":
		case "IN_VM_TRANS":
			return ThreadState.RUNNABLE;
		case "NEW":
		case "UNINITIALIZED":
			return ThreadState.NEW;
		default:
			return ThreadState.UNABLE_DETERMINE;
		}
	}

	@Override
	protected void decorateThread(FThread fThread, ThreadDump threadDump) {
		threadDump.setForcedThreadDump(Boolean.TRUE);
	}
}
