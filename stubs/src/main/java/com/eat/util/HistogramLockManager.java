/*
 * Stand-in for the heap engine class com.eat.util.HistogramLockManager (not served anywhere): one lock object per heap dump path.
 */
package com.eat.util;

import java.util.concurrent.ConcurrentHashMap;

public class HistogramLockManager {

	private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

	public static Object getLock(String key) {
		return LOCKS.computeIfAbsent(key, k -> new Object());
	}
}

