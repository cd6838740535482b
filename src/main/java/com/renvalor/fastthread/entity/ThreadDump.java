package com.renvalor.fastthread.entity;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One captured dump: its threads, the lock maps and flags found while parsing.
 */
public class ThreadDump {
	
	/**
	 * Name of the file this thread dump came from.
	 */
	private String fileName; 

	/**
	 * The time at which the thread dump was captured.
	 */
	private Calendar timestamp;

	/**
	 * E.g. Java HotSpot(tm) 64-Bit Server VM (14.0.2+12-46 mixed mode, sharing)
	 */
	private String JVMType;

	/**
	 * Flag to representing whether thread dump contains deadlock threads or not.
	 */
	private boolean isDeadlock;

	/**
	 * List of threads in single thread dump which were captured at same time.
	 * 
	 * e.g; "main" #5 prio=0 os_prio=0 cpu=1128.51ms elapsed=830.00s tid=0x00007f535c038800 nid=1 waiting
	 */
	private List<FThread> threads;

	/**
	 * Threads keyed by native id in decimal (or thread id when there is no
	 * native id). Built lazily for fast lookup of a thread by its native id.
	 */
	private Map<String, FThread> threadsByDecimalNativeId;

	/**
	 * Flag to representing whether this thread dump is a forced thread dump.
	 */
	private boolean isForcedThreadDump;
	
	/**
	 * Heap statistics of the JVM.
	 */
	private JVMHeapStats heapStats;
	
	/***
	 * Flag to representing whether top stats is present or not
	 */
	private boolean isTopStatsPresent;
	
	/**
	 * Flag to representing whether lock details should be found for this thread dump
	 */
	private boolean findLockDetails;
	
	/**
	 * Common prefix of the thread dump lines.
	 */
	private String commonPrefix;
	
	/**
	 * Threads waiting on each lock.
	 */
	private Map<Lock, List<FThread>> waitingLockMap;

	/**
	 * Threads holding each lock exclusively.
	 */
	private Map<Lock, List<FThread>> heldLockMap;
	
	
	/**
	 * The lookup map is built on the first call and never rebuilt. Call this only after all
	 * threads are added, or later threads won't be found.
	 */
	public FThread selectByNativeIdDecimal(long nativeId) {

		if (threadsByDecimalNativeId == null) {
			buildThreadsByDecimalNativeIdMap();
		}

		// The key is the decimal text of the id, e.g. 4660 becomes "4660".
		return threadsByDecimalNativeId.get(""+nativeId);
	}

	private void buildThreadsByDecimalNativeIdMap() {

		threadsByDecimalNativeId = new HashMap<String, FThread>();

		// With no thread list the map stays empty, and every lookup returns null.
		if (threads == null) return;

		for (FThread fThread : threads) {

			// Falls back to getTId() when there is no native id. A later thread with the same key
			// replaces the earlier one.
			String threadId = fThread.getNativeIdDecimal() != null ? fThread.getNativeIdDecimal()
					: fThread.getTId();
			threadsByDecimalNativeId.put(threadId, fThread);
		}
	}

	/**
	 * True as soon as any add method has run, even one that added nothing, because those methods
	 * create the list first.
	 */
	public boolean hasAnyContent() {

		if (threads != null) return TRUE;
		return FALSE;
	}

	@Override
	public String toString() {
		// The result starts with "; " when a date or JVM type is present, and is empty when
		// neither is.
		StringBuilder builder = new StringBuilder();
		String dateString = getTimestampPrettyString();
		if (StringUtil.isValid(dateString)) builder.append("; ").append(dateString);
		if (StringUtil.isValid(JVMType)) builder.append("; ").append(JVMType);

		return builder.toString();
	}

	public void addThread(FThread thread) {

		if (threads == null) {
			threads = new ArrayList<FThread>();
		}

		// The list is created before this check, so adding null still makes hasAnyContent() true.
		if (thread == null) return;

		threads.add(thread);
	}

	public void addThreads(FThread... newThreads) {

		if (threads == null) {
			threads = new ArrayList<FThread>();
		}
		if (newThreads == null || newThreads.length == 0) return;

		// Elements are added as given, so null entries inside the array are kept.
		for (FThread newThread : newThreads) {
			threads.add(newThread);
		}
	}

	public void addThreads(List<FThread> newThreads) {

		if (threads == null) {
			threads = new ArrayList<FThread>();
		}
		if (newThreads == null || newThreads.size() == 0) return;

		threads.addAll(newThreads);
	}

	public String getTimestampPrettyString() {
		if (timestamp == null) return null;

		// A new formatter per call, because SimpleDateFormat is not thread-safe. It formats in the
		// JVM default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String prettyDateStr = dateFormat.format(timestamp.getTime());

		return prettyDateStr;
	}

	public String getTimestampShortString() {

		try {
			if (timestamp == null) return null;

			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			String prettyDateStr = dateFormat.format(timestamp.getTime());

			return prettyDateStr;
		} catch (Exception e) {
			return null;
		}
	}

	
	public Calendar getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getJVMType() {
		return JVMType;
	}
	
	public void setJVMType(String jVMType) {
		JVMType = jVMType;
	}
	
	public boolean isDeadlock() {
		return isDeadlock;
	}
	
	public void setDeadlock(boolean isDeadlock) {
		this.isDeadlock = isDeadlock;
	}
	
	public List<FThread> getThreads() {
		return threads;
	}
	
	public void setThreads(List<FThread> threads) {
		this.threads = threads;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public boolean isForcedThreadDump() {
		return isForcedThreadDump;
	}
	
	public void setForcedThreadDump(boolean isForcedThreadDump) {
		this.isForcedThreadDump = isForcedThreadDump;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public boolean isTopStatsPresent() {
		return isTopStatsPresent;
	}

	public void setTopStatsPresent(boolean isTopStatsPresent) {
		this.isTopStatsPresent = isTopStatsPresent;
	}

	public boolean isFindLockDetails() {
		return findLockDetails;
	}

	public void setFindLockDetails(boolean findLockDetails) {
		this.findLockDetails = findLockDetails;
	}

	public String getCommonPrefix() {
		return commonPrefix;
	}

	public void setCommonPrefix(String commonPrefix) {
		this.commonPrefix = commonPrefix;
	}

	public Map<Lock, List<FThread>> getWaitingLockMap() {
		return waitingLockMap;
	}

	public void setWaitingLockMap(Map<Lock, List<FThread>> waitingLockMap) {
		this.waitingLockMap = waitingLockMap;
	}

	/**
	 * Returns the stored map itself, not a copy made here.
	 */
	public Map<Lock, List<FThread>> getExclusiveHeldLockMap() {
		return heldLockMap;
	}

	public void setExclusiveHeldLockMap(Map<Lock, List<FThread>> lockMap) {
		this.heldLockMap = lockMap;
	}


	
}
