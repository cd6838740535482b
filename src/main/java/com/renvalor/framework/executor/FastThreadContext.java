/*
 * Per-thread key-value store: a put on one thread is seen only by get on that thread, and a
 * missing key reads null.
 */
package com.renvalor.framework.executor;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept for the current thread while it serves a request or runs a job. Filters and jobs
 * clear it when done, since pool threads are reused.
 */
public class FastThreadContext {

	/**
	 * withInitial builds a new HashMap per thread on first access, so no locking is needed, and
	 * clear lets the next call start empty.
	 */
	private static final ThreadLocal<Map<String, Object>> s_context = ThreadLocal.withInitial(HashMap::new);

	public static Object get(String key) {
		return s_context.get().get(key);
	}

	public static void put(String key, Object value) {
		s_context.get().put(key, value);
	}

	public static void clear() {
		s_context.remove();
	}
}
