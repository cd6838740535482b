/*
 * Stand-in for the heap engine class com.eat.util.HeapSnapshotCache (not served anywhere): the cache of opened snapshots, keyed by heap dump path.
 */
package com.eat.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.eclipse.mat.snapshot.ISnapshot;

public class HeapSnapshotCache {

	private static final Cache<String, ISnapshot> CACHE = CacheBuilder.newBuilder().maximumSize(5).recordStats().build();

	public static ISnapshot getSnapshot(String key) {
		return CACHE.getIfPresent(key);
	}

	public static void putSnapshot(String key, ISnapshot snapshot) {
		CACHE.put(key, snapshot);
	}

	public static void removeSnapshot(String key) {
		CACHE.invalidate(key);
	}

	public static Cache<String, ISnapshot> getHeapSnapshotCache() {
		return CACHE;
	}
}

