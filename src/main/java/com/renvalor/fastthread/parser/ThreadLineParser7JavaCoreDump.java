/*
 * Reads javacore thread blocks one tag at a time. parse checks the 3XMTHREADINFO header, takes the
 * name, J9VMThread address, priority and state from it, and adds the thread to the dump at once.
 * It then consumes tagged lines until isEnd, filling the daemon flag, native id, blocking lock,
 * frames and held locks. value extracts each field, and toJavaName turns slash-separated class
 * names into dotted ones.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the THREADS section of an IBM/OpenJ9 javacore. Each thread is a block of tagged lines:
 * 3XMTHREADINFO      "main" J9VMThread:0x00021F00, omrthread_t:0x7F3E, java/lang/Thread:0xE0C0, state:CW, prio=5
 * 3XMJAVALTHREAD            (java/lang/Thread getId:0x1, isDaemon:false)
 * 3XMTHREADINFO1            (native thread ID:0x2A03, native priority:0x5, native policy:UNKNOWN, vmstate:CW, ...)
 * 3XMTHREADBLOCK     Blocked on: java/lang/Object@0x00000000E0C0F3C8 Owned by: "worker" (J9VMThread:0x...)
 * 4XESTACKTRACE                at java/lang/Object.wait(Native Method)
 * 5XESTACKTRACE                   (entered lock: java/lang/Object@0x00000000E0C0F3D8, entry count: 1)
 */
public class ThreadLineParser7JavaCoreDump implements FastThreadParser {
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser7JavaCoreDump.class);

	/**
	 * The trailing space keeps the header apart from 3XMTHREADINFO1 and similar tags.
	 */
	public static final String THREAD_INFO = "3XMTHREADINFO ";
	public static final String JAVA_THREAD = "3XMJAVALTHREAD";
	public static final String NATIVE_INFO = "3XMTHREADINFO1";
	public static final String THREAD_BLOCK = "3XMTHREADBLOCK";
	public static final String STACK = "4XESTACKTRACE";
	public static final String LOCK = "5XESTACKTRACE";

	@Override
	public boolean isFirstLine(String currentLine) {
		return currentLine != null && currentLine.startsWith(THREAD_INFO) && currentLine.contains("\"");
	}

	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		// Non-header lines are declined with false, and nothing is consumed.
		if (!isFirstLine(currentLine)) {
			return false;
		}
		try {
			// The name is everything between the first and last quote on the line, e.g. main.
			FThread thread = new FThread(currentLine.substring(currentLine.indexOf('"') + 1, currentLine.lastIndexOf('"')));
			thread.setThreadId(value(currentLine, "J9VMThread:"));
			thread.setPriority(value(currentLine, "prio="));
			thread.setState(ThreadState.fromString(value(currentLine, "state:")));
			// The thread is added before its body is read, so if a later line fails, it stays in
			// the dump with whatever was filled so far, while parse returns false.
			threadDump.addThread(thread);
			// Peeking leaves the line that ends the block, such as the next header, unread for the
			// caller.
			while (iterator.hasNext() && !isEnd(iterator.peek())) {
				String line = iterator.next();
				if (line.startsWith(JAVA_THREAD)) {
					// Boolean.valueOf gives false for anything but 'true', including a missing
					// value.
					thread.setDaemon(Boolean.valueOf(value(line, "isDaemon:")));
				} else if (line.startsWith(NATIVE_INFO)) {
					thread.setNativeId(value(line, "native thread ID:"));
				} else if (line.startsWith(THREAD_BLOCK)) {
					ParserUtil.parseWaitingLock(line.substring(THREAD_BLOCK.length()).trim(), thread);
				} else if (line.startsWith(STACK)) {
					thread.addStackTraceLine(toJavaName(line.substring(STACK.length()).trim()));
				} else if (line.startsWith(LOCK)) {
					String lockLine = line.substring(LOCK.length()).trim();
					// The entered-lock line is kept as a stack line and is also recorded as a held
					// lock.
					thread.addStackTraceLine(lockLine);
					ParserUtil.parseHeldLock(lockLine, thread);
				}
			}
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to parse javacore thread: " + currentLine + ", because: " + ExceptionUtil.getBriefDetails(e));
		}
		return false;
	}

	/**
	 * A thread block ends at the next thread, or at any line that is not a 3X/4X/5X tag.
	 */
	private boolean isEnd(String line) {
		// Blank lines and the tags of other sections end the block.
		return isFirstLine(line) || !(line.startsWith("3X") || line.startsWith("4X") || line.startsWith("5X"));
	}

	/**
	 * "at java/lang/Object.wait(Native Method)" becomes "at java.lang.Object.wait(Native Method)".
	 */
	private static String toJavaName(String frame) {
		int bracket = frame.indexOf('(');
		if (bracket == -1) {
			return frame.replace('/', '.');
		}
		// Only the part before the first '(' is converted, so file names inside the brackets keep
		// their text; a frame without '(' is converted whole.
		return frame.substring(0, bracket).replace('/', '.') + frame.substring(bracket);
	}

	/**
	 * The text after key up to the next comma, closing parenthesis or end of line.
	 */
	private static String value(String line, String key) {
		int start = line.indexOf(key);
		if (start == -1) {
			return null;
		}
		start += key.length();
		int end = start;
		// For 'state:CW, prio=5', the key state: gives 'CW' and prio= gives '5'; a missing key
		// gives null.
		while (end < line.length() && line.charAt(end) != ',' && line.charAt(end) != ')') {
			end++;
		}
		return line.substring(start, end).trim();
	}

	@Override
	public boolean isFirstLineLogicImplemented() {
		return true;
	}

	@Override
	public boolean abortProcessingThread(String currentLine) {
		return false;
	}

	@Override
	public List<TopData> getTopDatas() {
		return null;
	}
}
