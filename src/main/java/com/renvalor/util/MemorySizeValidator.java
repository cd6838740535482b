/*
 * Checks whether this JVM has enough memory for a heap dump and builds the messages and -Xmx hints
 * around that check. Free memory is the maximum heap minus what is in use. A dump is accepted when
 * free memory is at least the xmxThreshold property times its size. The other helpers format
 * numbers and messages and pick the launch script extension.
 */
package com.renvalor.util;

import java.util.Map;

/**
 * Checks that this JVM has memory enough to analyse a heap dump of a given size. A dump needs an
 * -Xmx of -DxmxThreshold (default 2) times its size, and as much free memory.
 */
public class MemorySizeValidator {

	public static final String XMX_THRESHOLD = "xmxThreshold";
	public static final double DEFAULT_XMX_THRESHOLD = 2;
	private static final long MB = 1024 * 1024;

	public static final String INSUFFICIENT_FREE_MEMORY = "Insufficient Memory_@_Your file size is @size@, whereas this tool has only @free@ of free memory now. Please try again once the analyses in progress are over, or restart the tool with a larger -Xmx.";

	/** Replaces each placeholder key of the map by its value. */
	public static String appendValue(String message, Map<String, String> placeHolders) {
		String result = message;
		for (Map.Entry<String, String> entry : placeHolders.entrySet()) {
			// Keys are replaced literally in the map's iteration order, so text brought in by one
			// value can be replaced by a later key.
			result = result.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		}
		return result;
	}

	/** The number without a zero fraction: 2.0 gives "2", 2.5 gives "2.5". */
	public static String removeDecimal(double value) {
		// rint equals the value only for whole numbers, and the long cast then drops the ".0".
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	/** Drops zero fractions in a text: "5.00 GB" gives "5 GB", "1.50 GB" stays. */
	public static String removeDecimal(String value) {
		// Only all-zero fractions not followed by a further digit go, e.g. "2.00" becomes "2"
		// while "2.05" stays.
		return value == null ? null : value.replaceAll("(\\d+)\\.0+(?!\\d)", "$1");
	}

	/** The extension of the launch script on this OS: "bat" on Windows, else "sh". */
	public static String findLaunchScriptExtensionByOS() {
		return System.getProperty("os.name", "").toLowerCase().contains("win") ? "bat" : "sh";
	}

	/** -Xmx in bytes. */
	public static long getMaxMemorySize() {
		return Runtime.getRuntime().maxMemory();
	}

	public static double getXmxThreshold() {
		try {
			String value = System.getProperty(XMX_THRESHOLD);
			// A value StringUtil.isValid rejects, or one that isn't a number, falls back to 2.
			return StringUtil.isValid(value) ? Double.parseDouble(value.trim()) : DEFAULT_XMX_THRESHOLD;
		} catch (NumberFormatException e) {
			return DEFAULT_XMX_THRESHOLD;
		}
	}

	public static long getUsedMememorySize() {
		Runtime runtime = Runtime.getRuntime();
		// The heap reserved so far minus its free part, which can be far below the maximum.
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/** Memory the JVM can still take: -Xmx less what is used. */
	public static long getTotalFreeMemory() {
		return getMaxMemorySize() - getUsedMememorySize();
	}

	/** A message when the free memory is below threshold times the file size; null when there is enough. */
	public static String validateFreeMemory(long fileSize, App app) {
		long free = getTotalFreeMemory();
		// E.g. a 1000 MB file with threshold 2 needs 2000 MB free; the product is a double, so
		// large sizes don't overflow a long.
		if (free >= fileSize * getXmxThreshold()) {
			return null;
		}
		return INSUFFICIENT_FREE_MEMORY.replace("@size@", fileSize / MB + " MB").replace("@free@", free / MB + " MB");
	}

	/** The -Xmx setting a file of this size needs, e.g. "-Xmx2048m". */
	public static String getExpectedXmx(long fileSize, double xmxThreshold) {
		// E.g. 1024 MB at threshold 2 gives "-Xmx2048m"; a fractional megabyte rounds up.
		return "-Xmx" + (long) Math.ceil(fileSize * xmxThreshold / MB) + "m";
	}
}
