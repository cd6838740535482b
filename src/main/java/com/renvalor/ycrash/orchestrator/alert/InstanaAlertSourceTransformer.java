/*
 * Takes the issue object of an Instana webhook as the one alert, falling back to the whole body
 * when there is no issue object, and treats only the CLOSED state as resolved.
 */
package com.renvalor.ycrash.orchestrator.alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Instana alert webhook: {"issue":{"state":"OPEN|CLOSED", "text", "suggestion", "host" or "fqdn" or
 * "entityLabel"}}.
 */
public class InstanaAlertSourceTransformer extends JSONAlertSourceTransformer {

	@Override
	protected List<JSONObject> alerts(JSONObject payload) {
		List<JSONObject> alerts = new ArrayList<>(1);
		alerts.add(payload.optJSONObject("issue") != null ? payload.getJSONObject("issue") : payload);
		return alerts;
	}

	@Override
	protected boolean isResolved(JSONObject alert) {
		// The comparison ignores case; a missing state reads as an empty string and so counts as
		// open.
		return text(alert, "state").equalsIgnoreCase("CLOSED");
	}

	@Override
	protected String host(JSONObject alert) {
		return text(alert, "host", "fqdn", "entityLabel");
	}

	@Override
	protected List<String> texts(JSONObject alert) {
		return texts(alert, "text", "suggestion", "problem");
	}
}
