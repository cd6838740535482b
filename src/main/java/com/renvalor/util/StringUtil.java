/*
 * Null-tolerant checks and conversions for strings, lists and maps used across the program.
 * isValid is the common blank test, and transformToList and isEmptyLine build on it.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Small string helpers.
 */
public class StringUtil {

	/** true when the text is neither null nor blank. */
	public static boolean isValid(String text) {
		// Whitespace-only text counts as invalid, so "  " gives false.
		return text != null && !text.trim().isEmpty();
	}

	public static boolean isValid(Collection<?> list) {
		return list != null && !list.isEmpty();
	}

	public static boolean isValid(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	/** Null-safe equality. */
	public static boolean isEquals(String a, String b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}

	/** Cuts the text to the given length, adding "..." when something was cut. */
	public static String trim(String text, int length) {
		if (text == null || text.length() <= length) {
			return text;
		}
		// The result can be up to three characters longer than length: "abcdef" cut to 3 gives
		// "abc...".
		return text.substring(0, length) + "...";
	}

	/** Splits multi-line text into its non-blank lines. */
	public static List<String> transformToList(String text) {
		List<String> list = new ArrayList<>();
		if (text == null) {
			return list;
		}
		// Splits on "\n" or "\r\n" and trims each kept line, so "a\r\n\r\n b " gives "a" and "b".
		for (String line : text.split("\\r?\\n")) {
			if (isValid(line)) {
				list.add(line.trim());
			}
		}
		return list;
	}

	public static boolean isEmptyLine(String line) {
		return !isValid(line);
	}
}
