/*
 * Maps the cycle segment of a GC line to New or Old by a plain, case-sensitive substring search.
 */
package com.renvalor.diamondgc.entity;

/**
 * The generation a Zing GC cycle collected.
 */
public enum GCCycleType {
	NEW("New"), OLD("Old");

	private final String text;

	GCCycleType(String text) {
		this.text = text;
	}

	/**
	 * The type whose text occurs in the cycle segment of a GC line, or null.
	 */
	public static GCCycleType findType(String segment) {
		if (segment == null) {
			return null;
		}
		// Checks NEW before OLD, so a segment holding both texts yields NEW.
		for (GCCycleType type : values()) {
			if (segment.contains(type.text)) {
				return type;
			}
		}
		return null;
	}
}
