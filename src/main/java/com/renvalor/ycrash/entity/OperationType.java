/*
 * Kinds of change that a request can ask for, parsed from request text.
 */
package com.renvalor.ycrash.entity;

public enum OperationType {
	CREATE, UPDATE, DELETE, STATUS;

	/**
	 * Case-insensitive; null for an unknown or missing operation.
	 */
	public static OperationType getOperationType(String operation) {
		if (operation == null) {
			return null;
		}
		for (OperationType type : values()) {
			// The input is trimmed first, so " delete " yields DELETE.
			if (type.name().equalsIgnoreCase(operation.trim())) {
				return type;
			}
		}
		return null;
	}
}
