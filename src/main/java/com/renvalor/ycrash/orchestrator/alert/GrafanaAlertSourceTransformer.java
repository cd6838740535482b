/*
 * Reads both Grafana alert shapes: the unified form already carries an alerts array, while the
 * legacy form is expanded into one copy of the payload per evaluation match, with that match's
 * tags set as its labels so the host lookup works the same way for both.
 */
package com.renvalor.ycrash.orchestrator.alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Grafana alerting webhook: {"status", "alerts":[{"status":"firing|resolved", "labels":{"alertname",
 * "instance"}, "annotations":{"summary", "description"}}]}. Legacy Grafana alerts post
 * {"state":"alerting|ok", "ruleName", "message", "evalMatches":[{"tags":{"instance"}}]}.
 */
public class GrafanaAlertSourceTransformer extends JSONAlertSourceTransformer {

	@Override
	protected List<JSONObject> alerts(JSONObject payload) {
		if (payload.has("alerts")) {
			return objects(payload.getJSONArray("alerts"));
		}
		List<JSONObject> alerts = new ArrayList<>();
		for (JSONObject match : objects(payload.optJSONArray("evalMatches"))) {
			JSONObject alert = new JSONObject(payload.toString());
			// A match without tags gets empty labels, so host returns an empty string and the
			// shared path skips that alert.
			alert.put("labels", match.optJSONObject("tags") != null ? match.getJSONObject("tags") : new JSONObject());
			alerts.add(alert);
		}
		// A legacy payload with no evalMatches yields no alert and hence no request.
		return alerts;
	}

	@Override
	protected boolean isResolved(JSONObject alert) {
		String status = text(alert, "status", "state");
		return status.equalsIgnoreCase(PrometheusAlertSourceTransformer.STATUS_RESOLVED) || status.equalsIgnoreCase("ok");
	}

	@Override
	protected String host(JSONObject alert) {
		JSONObject labels = alert.optJSONObject("labels");
		return labels == null ? "" : PrometheusAlertSourceTransformer.getIP(labels);
	}

	@Override
	protected List<String> texts(JSONObject alert) {
		return texts(alert, "labels.alertname", "annotations.title", "annotations.summary", "annotations.description",
				"ruleName", "title", "message");
	}
}
