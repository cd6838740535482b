/*
 * Formats text for the statistics output as a quoted literal with escaped specials.
 */
package com.renvalor.heaphero.superpower.util;

/**
 * Text helpers of the statistics engine.
 */
public class MiscUtils {

	/**
	 * The text in double quotes with quotes, backslashes and control characters escaped, cut to
	 * maxLen characters of content (then ending in "...").
	 */
	public static String escapeSpecialsAndAddQuotes(String text, int maxLen) {
		if (text == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder("\"");
		// maxLen counts source characters before escaping, so the result can be longer. With
		// "ab\ncd" and maxLen 3, the loop takes "ab" and the newline, writes it as a backslash and
		// n, then appends "...".
		int n = Math.min(text.length(), maxLen);
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		if (text.length() > maxLen) {
			b.append("...");
		}
		return b.append('"').toString();
	}
}
