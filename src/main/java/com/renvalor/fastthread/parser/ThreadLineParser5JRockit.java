/*
 * Reads JRockit headers. isFirstLine keys on the id= and idx= fields, and parseFirstLine maps them
 * and passes the words after the priority to toThreadState. decorateThread then corrects the state
 * from the stack.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Parses Oracle JRockit thread dumps:
 * "Main Thread" id=1 idx=0x4 tid=3212 prio=5 alive, in native
 *     at java/io/FileInputStream.readBytes([BII)I(Native Method)
 *     -- Blocked trying to get lock: java/lang/Object@0x01c5d7e0[thin lock]
 *     ^-- Holding lock: java/lang/Object@0x01c5d7f0[biased lock]
 */
public class ThreadLineParser5JRockit extends BaseFastThreadParser {

	@Override
	public boolean isFirstLine(String currentLine) {
		if (currentLine == null) {
			return false;
		}
		String trimmedLine = currentLine.trim();
		return trimmedLine.startsWith("\"") && trimmedLine.contains(" id=") && trimmedLine.contains(" idx=");
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		thread.setName(ParserUtil.parseThreadName(currentLine));
		// Here id becomes the thread id and tid becomes the native id.
		thread.setThreadId(ParserUtil.readValue(currentLine, "id"));
		thread.setNativeId(ParserUtil.readValue(currentLine, "tid"));
		String priority = ParserUtil.readValue(currentLine, "prio");
		thread.setPriority(priority);
		thread.setDaemon(currentLine.contains(" daemon"));
		// the state words follow the priority, e.g. "alive, waiting" or "alive, in native"
		String stateText = currentLine.substring(currentLine.indexOf(" prio=" + priority) + 6 + priority.length());
		thread.setState(toThreadState(stateText));
		return thread;
	}

	static ThreadState toThreadState(String stateText) {
		// Order decides mixed texts: 'alive, waiting, native_blocked' is WAITING because waiting
		// is tested first, and 'alive, native_blocked' falls through to the alive test.
		if (stateText.contains("terminated")) {
			return ThreadState.TERMINATED;
		} else if (stateText.contains("sleeping")) {
			return ThreadState.TIMED_WAITING;
		} else if (stateText.contains("waiting") || stateText.contains("parked")) {
			return ThreadState.WAITING;
		} else if (stateText.contains("blocked") && !stateText.contains("native_blocked")) {
			return ThreadState.BLOCKED;
		} else if (stateText.contains("alive")) {
			return ThreadState.RUNNABLE;
		}
		return ThreadState.UNABLE_DETERMINE;
	}

	/**
	 * JRockit reports a thread waiting for a monitor as "waiting"; the "Blocked trying to get
	 * lock" line tells it is blocked.
	 */
	@Override
	protected void decorateThread(FThread fThread, ThreadDump threadDump) {
		// The stack trace's toString is searched, so the phrase matches on any stack line.
		if (fThread.getStackTrace() != null && fThread.getStackTrace().toString().contains("Blocked trying to get lock")) {
			fThread.setState(ThreadState.BLOCKED);
		}
	}
}
