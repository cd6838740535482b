/*
 * Each enum constant is named after an Android GC reason text and carries a fixed description.
 * computeDescription matches a logged event type against the constant names by prefix, in
 * declaration order.
 */
package com.renvalor.diamondgc.entity;

/**
 * Kinds of collections Android's runtime logs, each with a description for the report.
 */
public enum AndroidGCEventType {
	Background("Runs in the background when the heap reaches a threshold, without pausing the app for long."),
	Explicit("Requested explicitly, e.g. by a System.gc() call."),
	Alloc("An allocation failed because the heap was full; the allocating thread waits for it."),
	NativeAlloc("Triggered by pressure from native allocations."),
	CollectorTransition("The runtime switched the collector, e.g. when the app moved to the background."),
	HomogeneousSpaceCompact("Compacts the heap when the app is in the background to reduce fragmentation."),
	DisableMovingGc("Runs while moving collection is disabled, e.g. during critical JNI sections."),
	HeapTrim("Trims the heap to give memory back to the system."),
	Concurrent("Runs concurrently with the app's threads.");

	private final String description;

	AndroidGCEventType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The description for an event type text such as "Background" or "Explicit concurrent mark
	 * sweep", or null.
	 */
	public static String computeDescription(String eventType) {
		if (eventType == null) {
			return null;
		}
		for (AndroidGCEventType type : values()) {
			// Case-sensitive prefix match on the exact constant name, where the first declared
			// match wins. "Explicit concurrent mark sweep" matches Explicit, while "background"
			// matches nothing and gives null.
			if (eventType.startsWith(type.name())) {
				return type.description;
			}
		}
		return null;
	}
}
