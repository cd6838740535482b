/*
 * Reads Android thread headers. isFirstLine singles them out from the HotSpot and JRockit forms.
 * parseFirstLine takes the name, priority, tid and daemon flag and passes the words after the tid
 * to toThreadState, and decorateThread prunes the thread's stack lines.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Parses Android (ART/Dalvik) thread dumps, as in ANR traces:
 * "main" prio=5 tid=1 Sleeping
 *   | group="main" sCount=1 dsCount=0 flags=1 obj=0x72a5c2e0 self=0xb400007
 *   at java.lang.Thread.sleep(Native method)
 *   - sleeping on <0x0d1c0e7a> (a java.lang.Object)
 * The tid is a small decimal number and there is neither nid nor id (JRockit).
 */
public class ThreadLineParser3 extends BaseFastThreadParser {

	@Override
	public boolean isFirstLine(String currentLine) {
		if (currentLine == null) {
			return false;
		}
		String trimmedLine = currentLine.trim();
		// A nid marks HotSpot and an id= marks JRockit, and both of those forms also carry prio
		// and tid.
		if (!trimmedLine.startsWith("\"") || !trimmedLine.contains(" prio=") || trimmedLine.contains(" nid=") || trimmedLine.contains(" id=")) {
			return false;
		}
		String tid = ParserUtil.readValue(trimmedLine, "tid");
		return tid != null && tid.matches("\\d+");
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		thread.setName(ParserUtil.parseThreadName(currentLine));
		thread.setPriority(ParserUtil.readValue(currentLine, "prio"));
		String tid = ParserUtil.readValue(currentLine, "tid");
		thread.setThreadId(tid);
		thread.setDaemon(currentLine.contains(" daemon"));
		// 5 is the length of ' tid='; for '"main" prio=5 tid=1 Sleeping', the state text is
		// 'Sleeping', which gives TIMED_WAITING.
		String stateText = currentLine.substring(currentLine.indexOf(" tid=" + tid) + 5 + tid.length()).trim();
		thread.setState(toThreadState(stateText));
		return thread;
	}

	static ThreadState toThreadState(String stateText) {
		// Only prefixes are compared, so states with trailing text, such as
		// 'WaitingForGcToComplete', map without each being listed; anything else is
		// UNABLE_DETERMINE.
		if (stateText.startsWith("Sleeping") || stateText.startsWith("TimedWaiting")) {
			return ThreadState.TIMED_WAITING;
		} else if (stateText.startsWith("Wait")) {
			return ThreadState.WAITING;
		} else if (stateText.startsWith("Monitor") || stateText.startsWith("Blocked")) {
			return ThreadState.BLOCKED;
		} else if (stateText.startsWith("Runnable") || stateText.startsWith("Native") || stateText.startsWith("Suspended")) {
			return ThreadState.RUNNABLE;
		} else if (stateText.startsWith("Starting") || stateText.startsWith("Initializing")) {
			return ThreadState.NEW;
		} else if (stateText.startsWith("Terminated") || stateText.startsWith("Zombie")) {
			return ThreadState.TERMINATED;
		}
		return ThreadState.UNABLE_DETERMINE;
	}

	/**
	 * Drops the "| key=value" detail lines, which the stack parser keeps as stack lines.
	 */
	@Override
	protected void decorateThread(FThread fThread, ThreadDump threadDump) {
		if (fThread.getStackTrace() != null && fThread.getStackTrace().getStackLines() != null) {
			// Only lines starting with 'at ', '- ' or 'native:' survive, so frames, lock lines and
			// native frames stay while the '| group=...' detail lines go.
			fThread.getStackTrace().getStackLines().removeIf(line -> !(line.startsWith("at ") || line.startsWith("- ") || line.startsWith("native:")));
		}
	}
}
