/*
 * Names the monitoring tools an alert can come from.
 */
package com.renvalor.ycrash.entity.alert;

/**
 * Monitoring tools whose alerts the alert receiver takes (its "source" parameter).
 */
public enum AlertSource {
	APPD, DATADOG, PROMETHEUS, GRAFANA, NEW_RELIC, ELK, DYNATRACE, INSTANA, ZABBIX;

	/** Case-insensitive; null when the name is none of the sources. */
	public static AlertSource fromName(String name) {
		if (name == null) {
			return null;
		}
		for (AlertSource source : values()) {
			// The input is trimmed and matched to the constant name, so "new_relic" works but
			// "newrelic" returns null.
			if (source.name().equalsIgnoreCase(name.trim())) {
				return source;
			}
		}
		return null;
	}
}
