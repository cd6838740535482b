/*
 * Recognises the header line of a thread in a JBoss jmx-console dump and turns it into an FThread.
 * isFirstLine decides whether a line opens a thread. parseFirstLine is meant only for lines that
 * isFirstLine accepted. It takes the name from between the fixed prefix and " : priority:", then
 * reads the comma-separated key:value attributes. It reads only the current line and never
 * advances the iterator.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Parses JBoss jmx-console thread dumps (ServerInfo listThreadDump):
 * Thread: http-0.0.0.0-8080-1 : priority:5, demon:true, threadId:87, threadState:RUNNABLE
 *     java.net.SocketInputStream.socketRead0(Native Method)
 */
public class ThreadLineParser8 extends BaseFastThreadParser {

	public static final String THREAD = "Thread: ";
	public static final String PRIORITY = " : priority:";

	@Override
	public boolean isFirstLine(String currentLine) {
		if (currentLine == null) {
			return false;
		}
		String trimmedLine = currentLine.trim();
		// All three markers must be present. Leading indentation is allowed because the line is
		// trimmed first.
		return trimmedLine.startsWith(THREAD) && trimmedLine.contains(PRIORITY) && trimmedLine.contains("threadState:");
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		String trimmedLine = currentLine.trim();
		// Precondition: the line passed isFirstLine. Without " : priority:", indexOf gives -1 and
		// the substrings below throw.
		int priorityIndex = trimmedLine.indexOf(PRIORITY);
		FThread thread = new FThread(trimmedLine.substring(THREAD.length(), priorityIndex));
		// Adding 3 skips only " : ", so the attribute text starts at "priority:". For example,
		// "priority:5, demon:true, threadId:87, threadState:RUNNABLE" splits into four attributes.
		String attributes = trimmedLine.substring(priorityIndex + 3);
		for (String attribute : attributes.split(",")) {
			// A limit of 2 splits at the first colon only, so a value that contains colons stays
			// whole.
			String[] keyValue = attribute.trim().split(":", 2);
			// A piece with no colon, such as text after a stray comma, is ignored.
			if (keyValue.length < 2) {
				continue;
			}
			String value = keyValue[1].trim();
			// Keys must match exactly, including "demon" as the dump spells it. Any other key is
			// ignored.
			switch (keyValue[0]) {
			case "priority":
				thread.setPriority(value);
				break;
			case "demon":
				// Boolean.valueOf yields true only for "true" in any case; every other value
				// yields false.
				thread.setDaemon(Boolean.valueOf(value));
				break;
			case "threadId":
				thread.setThreadId(value);
				break;
			case "threadState":
				thread.setState(ThreadState.fromString(value));
				break;
			default:
			}
		}
		return thread;
	}
}
