/*
 * The three request kinds are parsed by getlineantValueOf, which scans values() one by one. It
 * returns null instead of throwing for unknown or null text, so callers must check the result.
 */
package com.renvalor.heaphero.entity.eat;

/**
 * What a path-to-GC-roots request asks for: the paths of one object, the merged paths of a class, or the children of a merged path node.
 */
public enum PathToGCRoot {

	PATH_TO_GC_ROOT, MERGE_PATH_TO_GC_ROOT, CHILDREN_MERGE_PATH_TO_GC_ROOT;

	/**
	 * The constant whose name matches the type, ignoring case, or null for any other text.
	 */
	public static PathToGCRoot getlineantValueOf(String type) {
		for (PathToGCRoot value : values()) {
			if (value.name().equalsIgnoreCase(type)) {
				return value;
			}
		}
		return null;
	}
}
