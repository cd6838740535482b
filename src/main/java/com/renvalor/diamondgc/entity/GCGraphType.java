/*
 * Names the graphs that can be rendered, each with a title, and recovers the type from a file path
 * by matching lower-cased constant names.
 */
package com.renvalor.diamondgc.entity;

/**
 * Graphs the API renders as images. The lower-case name starts the image file name.
 */
public enum GCGraphType {
	HEAP_USAGE_AFTER_GC("Heap usage after GC"),
	HEAP_USAGE_BEFORE_GC("Heap usage before GC"),
	GC_DURATION("GC Duration"),
	GC_PAUSE_DURATION("GC Pause Duration");

	private final String title;

	GCGraphType(String title) {
		this.title = title;
	}

	public String title() {
		return title;
	}

	/**
	 * The type whose lower-case name occurs in a graph file path, or null.
	 */
	public static GCGraphType fromString(String path) {
		if (path == null) {
			return null;
		}
		// Lower-casing the path makes the match case-insensitive; any other text around the name
		// is ignored.
		String lower = path.toLowerCase();
		// GC_PAUSE_DURATION before GC_DURATION: "gc_pause_duration" does not contain
		// "gc_duration", but the longer names are tried first anyway.
		GCGraphType[] ordered = {HEAP_USAGE_AFTER_GC, HEAP_USAGE_BEFORE_GC, GC_PAUSE_DURATION, GC_DURATION};
		for (GCGraphType type : ordered) {
			if (lower.contains(type.name().toLowerCase())) {
				return type;
			}
		}
		// Null when the path names no known graph.
		return null;
	}
}
