/*
 * Reads a map value as text through String.valueOf, e.g. Integer 5 gives "5"; a null map, an
 * absent key or a null value gives null.
 */
package com.renvalor.util;

import java.util.Map;

/**
 * Typed reads from loosely typed maps.
 */
public class MapUtil {

	/** The value as text; null when the map or the key is missing. */
	public static String getString(Map<String, ?> map, String key) {
		if (map == null) {
			return null;
		}
		Object value = map.get(key);
		return value == null ? null : String.valueOf(value);
	}
}
