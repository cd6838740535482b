/*
 * An immutable holder set once through the constructor. Nothing here checks the count or the lock
 * text.
 */
package com.renvalor.fastthread.api.pojo;

/**
 * A thread blocking others: how many threads it blocks and on which lock (API). Gson writes the field names as JSON keys.
 */
public class BlockedThreads {

	private int blockedThreadCount;
	private String lock;

	public BlockedThreads(int blockedThreadCount, String lock) {
		this.blockedThreadCount = blockedThreadCount;
		this.lock = lock;
	}

	public int getBlockedThreadCount() {
		return blockedThreadCount;
	}

	public String getLock() {
		return lock;
	}

}
