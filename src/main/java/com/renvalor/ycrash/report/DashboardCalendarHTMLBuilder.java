/*
 * Picks display names for dashboard calendar entries. Each name falls back in turn: the app name,
 * then the host name, then Incident.HOST_NAME_NA, so an entry never gets an empty label.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;

/**
 * Names an incident shows under on the dashboard calendar.
 */
public class DashboardCalendarHTMLBuilder {

	/** The incident's host name, or "host name n/a" when it has none. */
	public static String computeDeviceName(Incident incident) {
		String hostName = incident.hostName();
		return StringUtil.isValid(hostName) ? hostName : Incident.HOST_NAME_NA;
	}

	/** The app name, or the device name when the incident has no app name. */
	public static StringBuilder computeReportName(Incident incident) {
		String appName = incident.appName();
		// Wrapped in a StringBuilder so callers can append more text to the label.
		return new StringBuilder(StringUtil.isValid(appName) ? appName : computeDeviceName(incident));
	}
}
