/*
 * Builds a thread from a HotSpot header. isFirstLine requires a quoted name plus tid and nid, and
 * rejects any line ThreadLineParser4.isTopLine accepts. parseFirstLine reads each field through
 * ParserUtil, and headerState derives a provisional state from the header text.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Parses HotSpot thread headers without cpu= and elapsed= (JDK 8 jstack, kill -3, jcmd
 * Thread.print), for example:
 * "main" #1 prio=5 os_prio=0 tid=0x00007f1c3c00a000 nid=0x2a03 waiting on condition [0x00007f1c43fde000]
 * "GC task thread#0 (ParallelGC)" os_prio=0 tid=0x00007f1c3c01f800 nid=0x2a04 runnable
 */
public class ThreadLineParser1 extends BaseFastThreadParser {

	@Override
	public boolean isFirstLine(String currentLine) {
		if (currentLine == null) {
			return false;
		}
		String trimmedLine = currentLine.trim();
		return trimmedLine.startsWith("\"") && trimmedLine.contains(" tid=") && trimmedLine.contains(" nid=")
				&& !ThreadLineParser4.isTopLine(trimmedLine);
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		thread.setName(ParserUtil.parseThreadName(currentLine));
		thread.setPriority(ParserUtil.readValue(currentLine, "prio"));
		ThreadLineParser4.setOSpriority(thread, currentLine);
		thread.setThreadId(ParserUtil.readValue(currentLine, "tid"));
		thread.setNativeId(ParserUtil.readValue(currentLine, "nid"));
		thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
		thread.setState(headerState(currentLine));
		return thread;
	}

	/**
	 * The text after the nid value, up to the stack address, e.g. "waiting for monitor entry". A
	 * "java.lang.Thread.State:" line in the stack replaces it when present.
	 */
	static ThreadState headerState(String currentLine) {
		int nidIndex = currentLine.indexOf(" nid=");
		// The search starts past the leading space of ' nid=', so it finds the space after the nid
		// value; a header that ends at the nid value has no such space.
		int textStart = currentLine.indexOf(' ', nidIndex + 1);
		if (textStart == -1) {
			return ThreadState.UNABLE_DETERMINE;
		}
		String text = currentLine.substring(textStart).trim();
		// For '... nid=0x2a03 waiting on condition [0x00007f1c43fde000]', the text is cut to
		// 'waiting on condition' before matching.
		int addressIndex = text.indexOf('[');
		if (addressIndex != -1) {
			text = text.substring(0, addressIndex).trim();
		}
		// These two checks run before fromString, which only receives the texts they leave.
		if (text.contains("monitor entry")) {
			return ThreadState.BLOCKED;
		}
		if (text.startsWith("sleeping")) {
			return ThreadState.TIMED_WAITING;
		}
		ThreadState state = ThreadState.fromString(text);
		return state != null ? state : ThreadState.UNABLE_DETERMINE;
	}
}
