/*
 * Maps each character of the text to exactly one output character, so length and positions are
 * kept.
 */
package com.renvalor.util.log;

/**
 * Cleans text that comes from outside (requests, database) before it is logged, so that it cannot
 * forge log lines: line breaks and other control characters are replaced.
 */
public class LogSanitizer {

	public static String sanitize(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				// For example, "a\r\nb" gives "a__b".
				sb.append('_');
			} else if (Character.isISOControl(c) && c != '\t') {
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
