/*
 * Reads Thread.toString() headers with one pattern. isFirstLine checks the pattern, and
 * parseFirstLine takes the id, name, priority and state word from its groups. decorateThread hands
 * threads left without a usable state to ThreadLineParser17VirtualJCmdJson.mapThreadAttributes.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses dumps an application writes itself from Thread.getAllStackTraces(), where each thread
 * starts with Thread.toString(), optionally followed by its state:
 * Thread[main,5,main]            (JDK 18 and older)
 * Thread[#1,main,5,main] RUNNABLE (JDK 19 and newer)
 * Without a state the state is derived from the top of the stack.
 */
public class ThreadLineParser6 extends BaseFastThreadParser {

	/**
	 * For 'Thread[#1,main,5,main] RUNNABLE', the groups give id 1, name main, priority 5, group
	 * main and state RUNNABLE; group 3 is greedy, so 'Thread[a,b,5,main]' names the thread 'a,b'.
	 */
	private static final Pattern HEADER = Pattern.compile("^Thread\\[(#(\\d+),)?(.*),(\\d+),([^,\\]]*)\\]\\s*(\\w*)$");

	@Override
	public boolean isFirstLine(String currentLine) {
		return currentLine != null && HEADER.matcher(currentLine.trim()).matches();
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		Matcher matcher = HEADER.matcher(currentLine.trim());
		matcher.matches();
		FThread thread = new FThread(matcher.group(3));
		thread.setThreadId(matcher.group(2));
		thread.setPriority(matcher.group(4));
		// Older headers have no state word, so the state is left unset here.
		if (!matcher.group(6).isEmpty()) {
			thread.setState(ThreadState.fromString(matcher.group(6)));
		}
		return thread;
	}

	@Override
	protected void decorateThread(FThread fThread, ThreadDump threadDump) {
		if (fThread.getState() == null || fThread.getState() == ThreadState.UNABLE_DETERMINE) {
			ThreadLineParser17VirtualJCmdJson.mapThreadAttributes(fThread);
		}
	}
}
