/*
 * Maps each problem to a label and a rank, and converts lists of problems to and from comma-joined
 * label text; for known labels parseText reverses generateText and keeps list order.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Problems a GC analysis can detect. They are stored with a report as their display texts joined
 * by commas; a lower priority number is the more serious problem.
 */
public enum GCProblemType {
	MEMORY_LEAK("Memory Leak", 0),
	ACUTE_MEMORY_LEAK("Acute Memory Leak", 1),
	CONS_FULL_GC("Consecutive Full GC", 2),
	LONG_PAUSE("Long GC Pause", 3),
	THROUGHPUT_SUFFERING("Poor Throughput", 4),
	ALLOCATION_STALL("Allocation Stall", 5),
	METASPACE_MEMORY_LEAK("Metaspace Memory Leak", 6),
	EVACUATION_FAILURE("Evacuation Failure", 7),
	SAFE_POINT_FAILURE("Safepoint Duration", 8),
	APP_WAITING_RESOURCES("Application Waiting for Resources", 9),
	SYS_MORE_USER_TIME("Sys Time Greater Than User Time", 10),
	OVER_ALLOCATED_MEMORY("Over Allocated Memory", 11);

	public static final String SEPARATOR = ",";

	private final String displayText;
	private final int priority;

	GCProblemType(String displayText, int priority) {
		this.displayText = displayText;
		this.priority = priority;
	}

	public String getDisplayText() {
		return displayText;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Compares the trimmed text ignoring case, so " long gc pause " gives LONG_PAUSE; null or an
	 * unknown label gives null.
	 */
	public static GCProblemType fromDisplayText(String text) {
		if (text == null) {
			return null;
		}
		for (GCProblemType type : values()) {
			if (type.displayText.equalsIgnoreCase(text.trim())) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The stored text back to the problems; unknown texts are skipped.
	 */
	public static List<GCProblemType> parseText(String text) {
		List<GCProblemType> problems = new ArrayList<>();
		if (text == null || text.trim().isEmpty()) {
			return problems;
		}
		// "Memory Leak, Long GC Pause" splits into two tokens, each trimmed by fromDisplayText,
		// giving [MEMORY_LEAK, LONG_PAUSE]; duplicates are kept.
		for (String token : text.split(SEPARATOR)) {
			GCProblemType type = fromDisplayText(token);
			if (type != null) {
				problems.add(type);
			}
		}
		return problems;
	}

	/**
	 * Joins labels in list order with no spaces, e.g. [LONG_PAUSE, MEMORY_LEAK] gives "Long GC
	 * Pause,Memory Leak"; a null or empty list gives null rather than an empty string, and
	 * parseText reads null back as no problems.
	 */
	public static String generateText(List<GCProblemType> problems) {
		if (problems == null || problems.isEmpty()) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (GCProblemType problem : problems) {
			if (builder.length() > 0) {
				builder.append(SEPARATOR);
			}
			builder.append(problem.displayText);
		}
		return builder.toString();
	}
}
