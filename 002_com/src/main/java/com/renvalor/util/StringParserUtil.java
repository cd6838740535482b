package com.renvalor.util;

/**
 * Cuts values out of text lines ("ploughing"): the text after a start marker, up to an end marker.
 * A missing start marker throws IllegalArgumentException (callers catch it); a missing end marker
 * takes the rest of the line, except in ploughStrict, which then gives null.
 */
public class StringParserUtil {

	private static int start(String line, int index, String startText) {
		if (index < 0) {
			throw new IllegalArgumentException("'" + startText + "' not found in: " + line);
		}
		return index;
	}

	private static String till(String line, int from, String endText) {
		int end = line.indexOf(endText, from);
		return end < 0 ? line.substring(from) : line.substring(from, end);
	}

	public static String plough(String line, String startText, int startTextLength, String endText) {
		return till(line, start(line, line.indexOf(startText), startText) + startTextLength, endText);
	}

	public static String plough(String line, int fromIndex, String startText, int startTextLength, String endText) {
		return till(line, start(line, line.indexOf(startText, fromIndex), startText) + startTextLength, endText);
	}

	public static String plough(String line, String startText, int startTextLength) {
		return line.substring(start(line, line.indexOf(startText), startText) + startTextLength);
	}

	public static String plough(String line, String startText) {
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
		return end < 0 ? null : line.substring(from, end);
	}

	/** The text before the first end marker; the whole line when there is none. */
	public static String ploughFromStart(String line, String endText) {
		return till(line, 0, endText);
	}

	/** The text after the last start marker, up to the next end marker. */
	public static String ploughFromLast(String line, String startText, int startTextLength, String endText) {
		return till(line, start(line, line.lastIndexOf(startText), startText) + startTextLength, endText);
	}

	/** The text after the last start marker. */
	public static String ploughFromLast(String line, String startText, int startTextLength) {
		return line.substring(start(line, line.lastIndexOf(startText), startText) + startTextLength);
	}

	/** The text before the last marker, e.g. "a.b.json" with ".json" gives "a.b". */
	public static String ploughBeforeLastIndex(String line, String startText, int startTextLength) {
		return line.substring(0, start(line, line.lastIndexOf(startText), startText));
	}

	/** The text up to and including the last marker, e.g. "a/b/c.txt" with "/" gives "a/b/". */
	public static String ploughTillLastIndex(String line, String startText, int startTextLength) {
		return line.substring(0, start(line, line.lastIndexOf(startText), startText) + startTextLength);
	}
}
