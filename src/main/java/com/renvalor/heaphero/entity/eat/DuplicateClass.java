/*
 * Unlike the built-in valueOf, getlineantValueOf never throws for unknown or null text, so its
 * callers must handle a null result.
 */
package com.renvalor.heaphero.entity.eat;

/**
 * Level of the duplicate classes table a request asks for: the classes, or the class loaders of one class.
 */
public enum DuplicateClass {

	CLASS, CLASSLOADER;

	/**
	 * The constant whose name matches the type, ignoring case, or null for any other text.
	 */
	public static DuplicateClass getlineantValueOf(String type) {
		for (DuplicateClass value : values()) {
			if (value.name().equalsIgnoreCase(type)) {
				return value;
			}
		}
		return null;
	}
}
