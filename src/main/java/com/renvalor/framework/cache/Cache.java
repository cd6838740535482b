/*
 * Stores values with their insertion time in a ConcurrentHashMap. Expiry is checked lazily in
 * read, which removes an expired entry and counts a miss. stats reports the size and the hit and
 * miss counters.
 */
package com.renvalor.framework.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A small in-memory cache. Entries live for the time-to-live given at creation (none: they stay
 * until replaced); an expired entry reads as missing.
 */
public class Cache<K, V> {

	private static final class Entry<V> {
		final V value;
		final long addedAt;

		Entry(V value) {
			this.value = value;
			this.addedAt = System.currentTimeMillis();
		}
	}

	/**
	 * ConcurrentHashMap rejects null keys, so read turns a null key into a miss, while add with a
	 * null key still throws NullPointerException.
	 */
	private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
	private final long ttlInMillis;
	private final AtomicLong hits = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();

	public Cache() {
		// A ttl of 0 keeps entries until they are replaced or removed.
		this(0);
	}

	/** @param ttlInMillis time an entry lives; 0 or less keeps entries until replaced. */
	public Cache(int ttlInMillis) {
		this.ttlInMillis = ttlInMillis;
	}

	/** The value of the key; null when it is missing or expired. */
	public V read(K key) {
		Entry<V> entry = key == null ? null : entries.get(key);
		// The test is strictly greater: with a ttl of 1000 and an entry added at 5000 ms, a read
		// at 6000 still hits and a read at 6001 finds it expired.
		if (entry != null && ttlInMillis > 0 && System.currentTimeMillis() - entry.addedAt > ttlInMillis) {
			// Removes only if the key still maps to this expired entry, so a fresh value put in
			// meanwhile is not lost.
			entries.remove(key, entry);
			entry = null;
		}
		if (entry == null) {
			misses.incrementAndGet();
			return null;
		}
		hits.incrementAndGet();
		return entry.value;
	}

	/** Stores the value (a null value removes the key). */
	public void add(K key, V value) {
		if (value == null) {
			// A null value removes the key, because the map can't store null values.
			entries.remove(key);
		} else {
			entries.put(key, new Entry<>(value));
		}
	}

	public void put(K key, V value) {
		add(key, value);
	}

	public int size() {
		// Expired entries stay counted until a read removes them.
		return entries.size();
	}

	public String stats() {
		return "size=" + size() + ", hits=" + hits.get() + ", misses=" + misses.get() + ", ttlInMillis=" + ttlInMillis;
	}
}
