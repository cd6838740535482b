/*
 * Reads a .NET thread dump given as a JSON array and turns it into the generic thread model.
 * isDoNetJsonDump recognises the format by scanning the first input lines. parse then builds one
 * JSON string from the current line and the iterator through
 * ThreadLineParser17VirtualJCmdJson.convertToJsonString, deserializes it with Gson into
 * DotNetThread records, and maps each record to an FThread with its ids, name, stack, locks and
 * state.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvalor.fastthread.entity.DotNetThread;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Will cater to thread dump shared from DotNet Platform in Json format.
 */

public class ThreadLineParser19DotNetJson implements FastThreadParser {

	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser19DotNetJson.class);
	public static final String MANAGED_THREAD_ID = "\"ManagedThreadId\":";
	/**
	 * Upper bound on how many leading lines isDoNetJsonDump scans for the marker.
	 */
	public static final int TOTAL_LINES_TO_PARSE = 200;
					
	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump targetThreadDump) {
		try {
			String json = ThreadLineParser17VirtualJCmdJson.convertToJsonString(currentLine, iterator);
			Type listType = new TypeToken<List<DotNetThread>>() {}.getType();
		    Gson gson = new Gson();
			List<DotNetThread> dotNetThreads = gson.fromJson(json, listType);
			List<FThread> fThreads= map(dotNetThreads);
			// Reached only after mapping finishes, so a failure earlier in parse leaves the dump's
			// threads untouched.
			targetThreadDump.setThreads(fThreads);
		} catch (Exception e) {
			s_logger.error("Failed to parse JSON Thread Dump: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	private  List<FThread> map(List<DotNetThread> jsonThreads) {
		List<FThread> targetThreads = new ArrayList<>();
		for (DotNetThread dotNetThread : jsonThreads) {			
			try {
				FThread targetThread = new FThread();
				// The thread is added before its fields are set, so a record whose mapping throws
				// stays in the list, partly filled, and the loop moves on.
				targetThreads.add(targetThread);
				targetThread.setThreadId(String.valueOf(dotNetThread.getManagedThreadId()));
				targetThread.setNativeId(dotNetThread.getOSThreadId());
				targetThread.setName(dotNetThread.getThreadName());
				
				StackTrace st = dotNetThread.getStackTrace() != null ? new StackTrace(dotNetThread.getStackTrace()) : null;
				
				targetThread.setStackTrace(st);
				
				parseLockInfo (dotNetThread, targetThread);
				
				targetThread.setState(computeThreadState(dotNetThread));
				
			} catch (Exception e) {
				s_logger.error("Failed to map: " + ExceptionUtil.getDetails(e));
			}
		}
		return targetThreads;
	}
	
	private void parseLockInfo (DotNetThread dotNetThread, FThread targetThread) {
		
		/* when a dotNet thread is holding a lock */
		
		if (dotNetThread.getHoldingLocks() != null) {
			for (String holdingLockId : dotNetThread.getHoldingLocks()) {
				// Held locks carry only an id, so the id is passed for both Lock values; a waiting
				// lock passes its object type as the second value.
				targetThread.addheldLock(new Lock(holdingLockId, holdingLockId));
			}
		}
		
		/* When a dotNet thread is waiting on a lock */
		if (dotNetThread.getWaitingOnLock() != null) {
			targetThread.addWaitingLock(new Lock(dotNetThread.getWaitingOnLock(), dotNetThread.getWaitingOnObjectType()));
		}
	}
	
	private ThreadState computeThreadState (DotNetThread dotNetThread) {
		
		if (dotNetThread.isBlocked()) {
			return ThreadState.BLOCKED;		
		}
		
		List<String> stackTrace= dotNetThread.getStackTrace();
		
		
		// A stack with a single entry fails this size check, so its state stays null.
		if (stackTrace != null &&
				stackTrace.size() > 1) {
			String firstStackLine = stackTrace.get(0);
			
			// The first stack entry carries the state text: any text containing "RUNNING" maps to
			// RUNNABLE, and other texts go to ThreadState.fromString.
			if (firstStackLine.contains("RUNNING")) {
				return ThreadState.RUNNABLE; 
			}
			return ThreadState.fromString(firstStackLine);
		}
		
		
		
		/* At this point, the thread is neither blocked nor could its state be identified, return null */
		return null;
	}
	
	public static boolean isDoNetJsonDump (List<String> lines) {
		// For a 50-line input, all 50 lines are scanned; for 500 lines, only the first 200.
		int totalLinesToParse = Math.min(TOTAL_LINES_TO_PARSE, lines.size());
		List<String> minLines = lines.subList(0, totalLinesToParse);
		for ( String line : minLines) {
			if (line.contains(MANAGED_THREAD_ID)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	
	@Override
	public boolean isFirstLine(String currentLine) {
		// Returns false, so this parser never claims a line as the start of a thread.
		return false;
	}

	@Override
	public boolean isFirstLineLogicImplemented() {
		return false;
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
