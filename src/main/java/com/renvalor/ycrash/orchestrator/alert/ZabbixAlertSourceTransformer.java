/*
 * Treats the parameters a Zabbix webhook media type sends as one flat alert, reading host and text
 * from whichever of several field names were configured.
 */
package com.renvalor.ycrash.orchestrator.alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Zabbix webhook media type; its parameters are set in Zabbix, e.g. {"host":"{HOST.IP}",
 * "event_name":"{EVENT.NAME}", "event_value":"{EVENT.VALUE}" (1 problem, 0 recovery),
 * "trigger_description"}.
 */
public class ZabbixAlertSourceTransformer extends JSONAlertSourceTransformer {

	@Override
	protected List<JSONObject> alerts(JSONObject payload) {
		List<JSONObject> alerts = new ArrayList<>(1);
		alerts.add(payload);
		return alerts;
	}

	@Override
	protected boolean isResolved(JSONObject alert) {
		String value = text(alert, "event_value", "status");
		// event_value is tried before status, so a payload with event_value 1 and status OK counts
		// as open; the value 0 means recovery.
		return value.equals("0") || value.equalsIgnoreCase(PrometheusAlertSourceTransformer.STATUS_RESOLVED)
				|| value.equalsIgnoreCase("OK");
	}

	@Override
	protected String host(JSONObject alert) {
		return text(alert, "host_ip", "host", "hostname", "host_name");
	}

	@Override
	protected List<String> texts(JSONObject alert) {
		return texts(alert, "event_name", "trigger_name", "subject", "trigger_description", "message");
	}
}
