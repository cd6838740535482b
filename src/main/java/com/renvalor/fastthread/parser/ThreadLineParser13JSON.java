/*
 * Reads a whole JSON dump in one call. parse gets the complete text from the first line and the
 * iterator, then takes the thread array from either a bare array or a 'threads' field. map
 * rebuilds each entry as an FThread whose stack lines imitate the jstack text form, with lock
 * lines placed beside the frames they belong to. isFirstLine is always false, so no single line
 * marks a thread; isJsonDump inspects the first lines as a whole instead.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses JSON dumps of java.lang.management.ThreadInfo objects, as Spring Boot's threaddump
 * endpoint writes them: {"threads":[{"threadName":..,"threadId":..,"threadState":..,
 * "stackTrace":[{"className":..,"methodName":..,"fileName":..,"lineNumber":..}],
 * "lockInfo":{"className":..,"identityHashCode":..},"lockedMonitors":[..]}]}, or a bare array of
 * such threads. It reads all remaining input at once.
 */
public class ThreadLineParser13JSON implements FastThreadParser {
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser13JSON.class);

	public static final String THREAD_NAME = "\"threadName\"";
	public static final String THREAD_STATE = "\"threadState\"";

	public static boolean isJsonDump(List<String> lines) {
		// Both keys may sit on different lines, as in pretty-printed JSON; only the first
		// TOTAL_LINES_TO_PARSE lines, a constant of ThreadLineParser15Jolokia, are looked at.
		int linesToCheck = Math.min(ThreadLineParser15Jolokia.TOTAL_LINES_TO_PARSE, lines.size());
		boolean isName = false;
		boolean isState = false;
		for (String line : lines.subList(0, linesToCheck)) {
			isName |= line.contains(THREAD_NAME);
			isState |= line.contains(THREAD_STATE);
			if (isName && isState) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		try {
			JsonElement root = JsonParser.parseString(ThreadLineParser17VirtualJCmdJson.convertToJsonString(currentLine, iterator));
			JsonArray threads = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("threads");
			for (JsonElement element : threads) {
				threadDump.addThread(map(element.getAsJsonObject()));
			}
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to parse JSON thread dump: " + ExceptionUtil.getBriefDetails(e));
		}
		return false;
	}

	static FThread map(JsonObject json) {
		FThread thread = new FThread(string(json, "threadName"));
		thread.setThreadId(string(json, "threadId"));
		thread.setState(ThreadState.fromString(string(json, "threadState")));
		thread.setPriority(string(json, "priority"));
		// Without a daemon key, the daemon flag is left as FThread sets it.
		if (json.has("daemon")) {
			thread.setDaemon(json.get("daemon").getAsBoolean());
		}
		JsonArray frames = json.has("stackTrace") ? json.getAsJsonArray("stackTrace") : new JsonArray();
		JsonArray monitors = json.has("lockedMonitors") ? json.getAsJsonArray("lockedMonitors") : new JsonArray();
		for (int depth = 0; depth < frames.size(); depth++) {
			thread.addStackTraceLine(frame(frames.get(depth).getAsJsonObject()));
			// The wait lock is written right after the top frame, matching the jstack layout; with
			// an empty stackTrace, no lock line or waiting lock is recorded.
			if (depth == 0 && json.has("lockInfo") && json.get("lockInfo").isJsonObject()) {
				Lock lock = lock(json.getAsJsonObject("lockInfo"));
				// BLOCKED threads get 'waiting to lock' and any other state gets 'waiting on', as
				// in a jstack dump.
				String verb = thread.getState() == ThreadState.BLOCKED ? "- waiting to lock <" : "- waiting on <";
				thread.addStackTraceLine(verb + lock.getLockId() + "> (a " + lock.getLockDetails() + ")");
				thread.addWaitingLock(lock);
			}
			for (JsonElement monitor : monitors) {
				JsonObject monitorJson = monitor.getAsJsonObject();
				// Each monitor is printed under the frame whose depth equals its lockedStackDepth;
				// monitors whose depth matches no frame, such as a negative one, are left out.
				if (monitorJson.has("lockedStackDepth") && monitorJson.get("lockedStackDepth").getAsInt() == depth) {
					Lock lock = lock(monitorJson);
					thread.addStackTraceLine("- locked <" + lock.getLockId() + "> (a " + lock.getLockDetails() + ")");
					thread.addheldLock(lock);
				}
			}
		}
		return thread;
	}

	private static String frame(JsonObject frame) {
		// For className java.lang.Object, methodName wait and nativeMethod true, this gives 'at
		// java.lang.Object.wait(Native Method)'.
		StringBuilder line = new StringBuilder("at ").append(string(frame, "className")).append('.').append(string(frame, "methodName")).append('(');
		if (frame.has("nativeMethod") && frame.get("nativeMethod").getAsBoolean()) {
			line.append("Native Method");
		} else if (frame.has("fileName") && !frame.get("fileName").isJsonNull()) {
			line.append(string(frame, "fileName"));
			// A negative lineNumber leaves just the file name, e.g. '(Foo.java)'.
			if (frame.has("lineNumber") && frame.get("lineNumber").getAsInt() >= 0) {
				line.append(':').append(frame.get("lineNumber").getAsInt());
			}
		} else {
			line.append("Unknown Source");
		}
		return line.append(')').toString();
	}

	/**
	 * The lock id is the identity hash in hex, the form ThreadInfo.toString() uses.
	 */
	private static Lock lock(JsonObject lockJson) {
		// An identityHashCode of 255 becomes '0xff'; a negative hash shows as its eight-digit
		// two's-complement hex.
		return new Lock("0x" + Integer.toHexString(lockJson.get("identityHashCode").getAsInt()), string(lockJson, "className"));
	}

	private static String string(JsonObject json, String key) {
		JsonElement value = json.get(key);
		// Absent keys and JSON nulls both give null.
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	@Override
	public boolean isFirstLine(String currentLine) {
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
