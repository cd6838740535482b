/*
 * Extracts substrings of text lines between markers. Every variant finds the start marker (the
 * first or last occurrence, optionally after an index), skips startTextLength characters and cuts
 * up to the end marker. till holds the shared rule that a negative start means not found.
 * startTextLength is passed separately, so a caller can skip more or fewer characters than the
 * marker itself. The line and markers must not be null.
 */
package com.renvalor.util;

/**
 * Cuts values out of text lines ("ploughing"): the text after a start marker, up to an end marker.
 * A missing start marker gives null (callers test for it); a missing end marker takes the rest of
 * the line, except in ploughStrict, which then gives null.
 */
public class StringParserUtil {

	private static String till(String line, int from, String endText) {
		if (from < 0) {
			return null;
		}
		// The end marker is searched from the start of the value, so an end marker lying inside
		// the start marker is not found.
		int end = line.indexOf(endText, from);
		return end < 0 ? line.substring(from) : line.substring(from, end);
	}

	public static String plough(String line, String startText, int startTextLength, String endText) {
		int from = line.indexOf(startText);
		// For example, "pause=[12ms] x" with "=[", 2 and "]" finds "=[" at 5, starts at 7, ends at
		// 11 and gives "12ms".
		return till(line, from < 0 ? -1 : from + startTextLength, endText);
	}

	public static String plough(String line, int fromIndex, String startText, int startTextLength, String endText) {
		// Only occurrences at or after fromIndex count, which lets a caller step past an earlier
		// match.
		int from = line.indexOf(startText, fromIndex);
		return till(line, from < 0 ? -1 : from + startTextLength, endText);
	}

	public static String plough(String line, String startText, int startTextLength) {
		int from = line.indexOf(startText);
		return from < 0 ? null : line.substring(from + startTextLength);
	}

	public static String plough(String line, String startText) {
		// Skips exactly the marker, so "id: 7" with "id: " gives "7".
		return plough(line, startText, startText.length());
	}

	/** Like plough, but null when the end marker is missing. */
	public static String ploughStrict(String line, String startText, int startTextLength, String endText) {
		int from = line.indexOf(startText);
		if (from < 0) {
			return null;
		}
		from += startTextLength;
		int end = line.indexOf(endText, from);
		// For example, "a=[5" with "=[", 2 and "]" gives null where plough would give "5".
		return end < 0 ? null : line.substring(from, end);
	}

	/** The text before the first end marker; the whole line when there is none. */
	public static String ploughFromStart(String line, String endText) {
		// For example, "key: value" with ":" gives "key".
		return till(line, 0, endText);
	}

	/** The text after the last start marker, up to the next end marker. */
	public static String ploughFromLast(String line, String startText, int startTextLength, String endText) {
		int from = line.lastIndexOf(startText);
		// For example, "x=1; x=2;" with "x=", 2 and ";" gives "2".
		return till(line, from < 0 ? -1 : from + startTextLength, endText);
	}

	/** The text after the last start marker. */
	public static String ploughFromLast(String line, String startText, int startTextLength) {
		int from = line.lastIndexOf(startText);
		return from < 0 ? null : line.substring(from + startTextLength);
	}

	/** The text before the last marker, e.g. "a.b.json" with ".json" gives "a.b". */
	public static String ploughBeforeLastIndex(String line, String startText, int startTextLength) {
		int at = line.lastIndexOf(startText);
		// startTextLength is not used; only the marker's position matters.
		return at < 0 ? null : line.substring(0, at);
	}

	/** The text up to and including the last marker, e.g. "a/b/c.txt" with "/" gives "a/b/". */
	public static String ploughTillLastIndex(String line, String startText, int startTextLength) {
		int at = line.lastIndexOf(startText);
		return at < 0 ? null : line.substring(0, at + startTextLength);
	}
}
