/*
 * Holds what a parser collected: raw argument strings in the order added, misc key/value
 * properties in insertion order, and configured sizes as Longs that stay null when not found. The
 * static helpers search only the raw strings. extractFlag finds the first whitespace-separated
 * token containing the flag text, contains tests whether there is one, and extractFlagValue takes
 * the text after the first "=". The getters return the list and map themselves, so callers that
 * modify them change this object.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JVM arguments found in a log: the raw argument texts, the heap sizes they configure (KB) and
 * other key/value properties.
 */
public class CommandLineFlags {
	private List<String> rawStrings = new ArrayList<>();
	private Map<String, String> miscProperties = new LinkedHashMap<>();
	private Long configuredInitialHeapSize;
	private Long configuredOverallSize;
	private Long configuredPermGenSize;
	private Long configuredYoungGenSize;
	private Long configuredOldGenSize;

	/**
	 * True when any raw argument text contains the flag name.
	 */
	public static boolean contains(CommandLineFlags flags, String flag) {
		return extractFlag(flags, flag) != null;
	}

	/**
	 * The whitespace-separated argument that contains the flag, e.g. "-XX:ParallelGCThreads=4" for
	 * "ParallelGCThreads", or null.
	 */
	public static String extractFlag(CommandLineFlags flags, String flag) {
		if (flags == null || flag == null) {
			return null;
		}
		for (String raw : flags.getRawStrings()) {
			if (raw == null) {
				continue;
			}
			for (String token : raw.trim().split("\\s+")) {
				// This is a substring match, not an exact one: "G1GC" also matches "-XX:+UseG1GC".
				// The first match wins, scanning raw strings in order and tokens left to right.
				if (token.contains(flag)) {
					return token;
				}
			}
		}
		return null;
	}

	/**
	 * The text after "=" in an argument, e.g. "4" for "-XX:ParallelGCThreads=4".
	 */
	public static String extractFlagValue(String property) {
		// Only the first "=" splits the text, so "-Dx=a=b" gives "a=b", and an argument without
		// "=" gives null. The property must not be null.
		int index = property.indexOf('=');
		return index == -1 ? null : property.substring(index + 1).trim();
	}

	public void addRawString(String rawString) {
		rawStrings.add(rawString);
	}

	public List<String> getRawStrings() {
		return rawStrings;
	}

	/**
	 * All raw argument texts joined by a space.
	 */
	public String getRawString() {
		return String.join(" ", rawStrings);
	}

	public void addMiscProperty(String key, String value) {
		// Putting an existing key replaces its value but keeps its original position in the
		// LinkedHashMap.
		miscProperties.put(key, value);
	}

	public Map<String, String> getMiscProperties() {
		return miscProperties;
	}

	public Long getConfiguredInitialHeapSize() {
		return configuredInitialHeapSize;
	}

	public void setConfiguredInitialHeapSize(Long configuredInitialHeapSize) {
		this.configuredInitialHeapSize = configuredInitialHeapSize;
	}

	public Long getConfiguredOverallSize() {
		return configuredOverallSize;
	}

	public void setConfiguredOverallSize(Long configuredOverallSize) {
		this.configuredOverallSize = configuredOverallSize;
	}

	public Long getConfiguredPermGenSize() {
		return configuredPermGenSize;
	}

	public void setConfiguredPermGenSize(Long configuredPermGenSize) {
		this.configuredPermGenSize = configuredPermGenSize;
	}

	public Long getConfiguredYoungGenSize() {
		return configuredYoungGenSize;
	}

	public void setConfiguredYoungGenSize(Long configuredYoungGenSize) {
		this.configuredYoungGenSize = configuredYoungGenSize;
	}

	public Long getConfiguredOldGenSize() {
		return configuredOldGenSize;
	}

	public void setConfiguredOldGenSize(Long configuredOldGenSize) {
		this.configuredOldGenSize = configuredOldGenSize;
	}
}
