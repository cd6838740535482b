/*
 * Turns the request parameter into a GCEventCalendar marked ABSOLUTE, keeping a trailing numeric
 * zone offset when there is one, and rebuilds the parameter as a query-string piece.
 * TimeFilterInputParser.createCalendar does the actual parsing.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.util.StringUtil;

import java.net.URLEncoder;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the optional "initialTimestamp" parameter: the wall-clock time (format
 * 2017-12-25T10:00:00.000-0700) at which a log with only relative timestamps started.
 */
public class InitialTimeStampInputParser {
	public static final String INITIAL_TIMESTAMP = "initialTimestamp";

	/**
	 * Null when the parameter is absent; IllegalArgumentException when it is not a valid time.
	 */
	public static GCEventCalendar parse(HttpServletRequest request) {
		String text = request.getParameter(INITIAL_TIMESTAMP);
		// Returns null when StringUtil.isValid rejects the raw text.
		if (!StringUtil.isValid(text)) {
			return null;
		}
		Calendar cal = TimeFilterInputParser.createCalendar(text.trim());
		String trimmed = text.trim();
		// The zone is taken only when the last five characters are a sign and four digits, e.g.
		// "-0700" from "...00.000-0700". A text of five characters or fewer, or one ending
		// otherwise, gives null.
		String zone = trimmed.length() > 5 && trimmed.substring(trimmed.length() - 5).matches("[+-]\\d{4}") ? trimmed.substring(trimmed.length() - 5) : null;
		return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, zone);
	}

	/**
	 * "initialTimestamp=<url-encoded value>", or "" when the parameter is absent.
	 */
	public static String buildURLSuffix(HttpServletRequest request) {
		try {
			String text = request == null ? null : request.getParameter(INITIAL_TIMESTAMP);
			return StringUtil.isValid(text) ? INITIAL_TIMESTAMP + "=" + URLEncoder.encode(text, "UTF-8") : "";
		} catch (Exception e) {
			return "";
		}
	}
}
