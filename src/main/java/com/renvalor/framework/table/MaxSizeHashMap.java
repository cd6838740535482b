/*
 * Bounds its size through LinkedHashMap's removal hook, which runs after every insertion.
 */
package com.renvalor.framework.table;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries: adding one more drops the eldest (insertion order).
 */
public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public MaxSizeHashMap(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// With maxSize 2, putting a third key drops the first key put. A maxSize of 0 or less
		// keeps nothing.
		return size() > maxSize;
	}
}
