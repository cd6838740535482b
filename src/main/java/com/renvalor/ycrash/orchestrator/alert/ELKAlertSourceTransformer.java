/*
 * Treats a Kibana or Elasticsearch webhook body as a single alert whose fields are read by dotted
 * paths, so nested and flat connector bodies both work.
 */
package com.renvalor.ycrash.orchestrator.alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Kibana/Elasticsearch alert webhook; the body is set in the connector, e.g. {"host":
 * "{{context.hits.host.name}}", "rule":{"name"}, "message", "status":"active|recovered"}.
 */
public class ELKAlertSourceTransformer extends JSONAlertSourceTransformer {

	@Override
	protected List<JSONObject> alerts(JSONObject payload) {
		List<JSONObject> alerts = new ArrayList<>(1);
		alerts.add(payload);
		return alerts;
	}

	@Override
	protected boolean isResolved(JSONObject alert) {
		String status = text(alert, "status", "alert.status", "state");
		// Both recovered and the STATUS_RESOLVED value count as closed; any other status, or none,
		// leaves the alert open.
		return status.equalsIgnoreCase("recovered") || status.equalsIgnoreCase(PrometheusAlertSourceTransformer.STATUS_RESOLVED);
	}

	@Override
	protected String host(JSONObject alert) {
		return text(alert, "host.ip", "host.name", "host", "hostname", "ip");
	}

	@Override
	protected List<String> texts(JSONObject alert) {
		return texts(alert, "rule.name", "alert.name", "title", "message", "reason");
	}
}
