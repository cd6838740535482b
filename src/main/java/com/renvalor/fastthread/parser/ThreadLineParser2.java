/*
 * Turns thread header lines that carry an " Id=" or " id=" token into FThread objects held by a
 * ThreadDump. parse accepts a line only when isFirstLine does, and builds the thread from it with
 * parserFirstLine. It then hands the iterator to ParserUtil.parseStacktrace to read the stack
 * lines that follow. The thread is kept only when ThreadUtil.isThreadValid accepts it.
 * parserFirstLine finds the id, and parseFirstLineState reads the state from the token after it.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser2 implements FastThreadParser {
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser2.class);
	
	public static final String STACK_BRACE = "stack(";
	public static final String ID = "Id=";
	public static final String LOWER_CASE_ID = "id=";
	
	public boolean isFirstLineLogicImplemented() {
		return Boolean.TRUE;
	}
	
	/**
	  '0x00000004662f9800' Id=18 in RUNNABLE Group=main 
	  "Worker Thread 2" Id=10 Group=GroupTAC-187064934 WAITING (on object monitor)
	  "ClusterMaster" Id=33 TIMED_WAITING on lock=java.util.concurrent.CountDownLatch$Sync@10f12ef1
	 */
	public boolean isFirstLine(String currentLine) {
		// The id marker must follow a space. Lines containing "idx" or "stack(", lines whose
		// trimmed text starts with "- ", and lines starting with "owned by" are rejected even when
		// they carry an id token.
		if((currentLine.contains(" " + ID) || currentLine.contains(" " + LOWER_CASE_ID)) 
				&& !(currentLine.contains("idx") || currentLine.contains(STACK_BRACE) 
						|| currentLine.trim().startsWith("- ")
						|| currentLine.startsWith("owned by"))) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Returns true only when a thread was built and added. Any exception, including one from stack
	 * parsing, is logged with the line and gives false, just as a non-header line does.
	 */
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		try {
			if(!isFirstLine(currentLine)) {
				return Boolean.FALSE;
			}
			
			FThread thread = parserFirstLine(currentLine);
			
			ParserUtil.parseStacktrace(iterator, thread, this, threadDump.getCommonPrefix());

			if(ThreadUtil.isThreadValid(thread)) {
				threadDump.addThread(thread);
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch(Exception e) {
			s_logger.error("Failed to parse thread: " + currentLine 
					+ ", because: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	  '0x00000004662f9800' Id=18 in RUNNABLE Group=main 
	  "Worker Thread 2" Id=10 Group=GroupTAC-187064934 WAITING (on object monitor)
	  "ClusterMaster" Id=33 TIMED_WAITING on lock=java.util.concurrent.CountDownLatch$Sync@10f12ef1
	 */
	public static final int ID_LENGTH = ID.length();
	public static final String SPACE_IN_SPACE = " in ";
	protected FThread parserFirstLine(String currentLine) {
		FThread thread = new FThread();
		
		try {
			thread.setName(ParserUtil.parseThreadName(currentLine));
			
			String threadId;
			int idStartIndex = currentLine.indexOf(ID);
			if(idStartIndex == -1) {
				idStartIndex = currentLine.indexOf(LOWER_CASE_ID);
				if(idStartIndex == -1) {
					return thread;
				}
			}
			int threadIdEndIndex = currentLine.indexOf(" ", idStartIndex);
			// The id runs from just past the marker to the next space, and ID_LENGTH fits both
			// markers because each has three characters. For "Worker Thread 2" Id=10 Group=...,
			// this gives "10". With no space after the id, substring throws, and the catch returns
			// the thread with only its name set.
			threadId = currentLine.substring(idStartIndex + ID_LENGTH, threadIdEndIndex);

			thread.setThreadId(threadId);
			
			ThreadState state = parseFirstLineState(currentLine, threadIdEndIndex);
			thread.setState(state);
						
			thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));

			ParserUtil.parseWaitingLock(currentLine, thread);
		} catch(Exception e) {
			s_logger.error("Failed to parserFirstLine: " + currentLine 
					+ ", because: " + ExceptionUtil.getDetails(e));
		}
		
		return thread;
	}

	/**
	  '0x00000004662f9800' Id=18 in RUNNABLE Group=main
	  Marker3 on lock=java.lang.Object@56b852f7 in wait() [0x00007fb4191c0000]
	 */
	public static final int SPACE_IN_SPACE_LEN = SPACE_IN_SPACE.length();
	public static final String SPACE_ON_SPACE = " on ";
	/**
	 * Reads the token after the id. A Group= token means the next token is the state, so Id=10
	 * Group=GroupTAC-187064934 WAITING gives "WAITING". A token containing "in", as in Id=18 in
	 * RUNNABLE, is resolved through ParserUtil.plough using the " in " and " on " markers.
	 */
	protected ThreadState parseFirstLineState(String currentLine, int threadIdEndIndex) {
		int stateStartIndex = threadIdEndIndex + 1;
		int stateEndIndex = currentLine.indexOf(" ", stateStartIndex);
		if(stateEndIndex == -1) { // e.g. '0x00007fe6951b0c00' Id=9 BLOCKED on lock=0x00000000efe99fd8 owned by
			stateEndIndex = currentLine.length();
		}
		String state = currentLine.substring(stateStartIndex, stateEndIndex);
		
		if(state.indexOf("Group=") != -1) {
			stateStartIndex = stateEndIndex + 1;
			stateEndIndex = currentLine.indexOf(" ", stateStartIndex);
			if(stateEndIndex == -1) {
				stateEndIndex = currentLine.length();
			}
			state = currentLine.substring(stateStartIndex, stateEndIndex);
		} else if(state.contains("in")) {
			state = ParserUtil.plough(currentLine, SPACE_IN_SPACE, SPACE_IN_SPACE_LEN, SPACE_ON_SPACE);
		}
		
		// If the isolated token maps to null or UNABLE_DETERMINE, ThreadState.fromString is
		// retried on the whole line.
		ThreadState threadState = ThreadState.fromString(state);
		// state could be like this: in RUNNABLE (Suspended) - in Thread-73 daemon prio=1 
		if(threadState == null || threadState == ThreadState.UNABLE_DETERMINE) {
			threadState = ThreadState.fromString(currentLine);
		}
		
		return threadState;
	}

	/**
	 * This parser never asks for the thread's processing to stop early.
	 */
	public boolean abortProcessingThread(String currentLine) {
		return Boolean.FALSE;
	}
	
	@Override
	public List<TopData> getTopDatas() {
		return null;
	}

}
