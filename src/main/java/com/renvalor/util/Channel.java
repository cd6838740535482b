/*
 * buildChannelAttribute reads the request's "channel" parameter trimmed and ignoring case, e.g.
 * "api" gives "channel=API", while a missing or unknown value such as "mobile" gives
 * "channel=WEB"; CHANNEL_API is the fixed text for API.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * How a report was reached: through the REST API or the web pages. Report links carry it as the
 * "channel" parameter.
 */
public enum Channel {
	API, WEB;

	public static final String CHANNEL = "channel";
	public static final String CHANNEL_API = CHANNEL + "=" + API.name();

	/** "channel=<channel of the request>"; WEB when the request names none. */
	public static String buildChannelAttribute(HttpServletRequest request) {
		String value = request != null ? request.getParameter(CHANNEL) : null;
		Channel channel = WEB;
		if (StringUtil.isValid(value)) {
			for (Channel c : values()) {
				if (c.name().equalsIgnoreCase(value.trim())) {
					channel = c;
				}
			}
		}
		return CHANNEL + "=" + channel.name();
	}
}
