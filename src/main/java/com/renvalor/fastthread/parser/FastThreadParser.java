/*
 * Contract each dump format reader fulfils; all readers share one PeekingIterator, so lines a
 * reader consumes are not seen by the others, while lines it only peeks at remain.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

/**
 * Reads one thread dump format. parse is offered a line and may read on from the shared
 * iterator; it returns true when the line started a thread it added to the dump.
 */
public interface FastThreadParser {

	boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump);

	/**
	 * Tells whether this line alone is a thread header of this format; readers that cannot tell
	 * always return false.
	 */
	boolean isFirstLine(String currentLine);

	/**
	 * False for formats whose thread start cannot be told from a single line, so a blank line
	 * ends a stack trace.
	 */
	boolean isFirstLineLogicImplemented();

	boolean abortProcessingThread(String currentLine);

	/**
	 * Top output carried inside the dump, or null.
	 */
	List<TopData> getTopDatas();
}
