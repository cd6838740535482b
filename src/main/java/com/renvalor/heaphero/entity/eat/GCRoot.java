package com.renvalor.heaphero.entity.eat;

/**
 * Level of the GC roots table a request asks for: the root kinds, the classes of a kind, or the objects of a class.
 */
public enum GCRoot {

	/**
	 * Declared from root kinds down to objects. lineantValue returns null where the built-in
	 * valueOf would throw, so callers must check for it.
	 */
	ROOT, CLASS, OBJECT;

	/**
	 * The constant whose name matches the type, ignoring case, or null for any other text.
	 */
	public static GCRoot lineantValue(String type) {
		for (GCRoot value : values()) {
			if (value.name().equalsIgnoreCase(type)) {
				return value;
			}
		}
		return null;
	}
}
