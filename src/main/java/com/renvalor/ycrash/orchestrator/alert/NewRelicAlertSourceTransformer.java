/*
 * Reads a New Relic webhook, classic or workflow shaped, as one alert; state, host and texts each
 * try the classic field first and fall back to the workflow one.
 */
package com.renvalor.ycrash.orchestrator.alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New Relic webhook: {"current_state":"open|closed", "condition_name", "details",
 * "targets":[{"name":"host"}]} or, from workflows, {"state":"ACTIVATED|CLOSED", "title",
 * "entitiesData":{"names":["host"]}}.
 */
public class NewRelicAlertSourceTransformer extends JSONAlertSourceTransformer {

	@Override
	protected List<JSONObject> alerts(JSONObject payload) {
		List<JSONObject> alerts = new ArrayList<>(1);
		alerts.add(payload);
		return alerts;
	}

	@Override
	protected boolean isResolved(JSONObject alert) {
		String state = text(alert, "current_state", "state");
		return state.equalsIgnoreCase("closed") || state.equalsIgnoreCase(PrometheusAlertSourceTransformer.STATUS_RESOLVED);
	}

	@Override
	protected String host(JSONObject alert) {
		JSONArray targets = alert.optJSONArray("targets");
		// Only the first target is used, so a payload naming several hosts yields one request, for
		// the first.
		if (targets != null && targets.optJSONObject(0) != null) {
			return text(targets.getJSONObject(0), "name");
		}
		JSONObject entities = alert.optJSONObject("entitiesData");
		if (entities != null && entities.optJSONArray("names") != null) {
			// Likewise only the first name in entitiesData is taken; when neither form names a
			// host, plain hostname or host fields are tried.
			return entities.getJSONArray("names").optString(0, "");
		}
		return text(alert, "hostname", "host");
	}

	@Override
	protected List<String> texts(JSONObject alert) {
		return texts(alert, "condition_name", "title", "details", "policy_name");
	}
}
