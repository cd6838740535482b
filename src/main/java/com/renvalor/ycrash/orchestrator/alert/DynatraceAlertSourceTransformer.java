/*
 * Splits one Dynatrace problem notification into one alert per impacted entity, each a full copy
 * of the payload with a host field added, then leaves the shared JSON path to skip resolved ones
 * and read host and texts.
 */
package com.renvalor.ycrash.orchestrator.alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Dynatrace problem notification (custom webhook): {"State":"OPEN|RESOLVED", "ProblemTitle",
 * "ProblemDetailsText", "ImpactedEntities":[{"type":"HOST", "name":"host"}]}. Each impacted
 * entity is one alert.
 */
public class DynatraceAlertSourceTransformer extends JSONAlertSourceTransformer {

	@Override
	protected List<JSONObject> alerts(JSONObject payload) {
		List<JSONObject> alerts = new ArrayList<>();
		for (JSONObject entity : objects(payload.optJSONArray("ImpactedEntities"))) {
			// Copying through toString gives each alert its own host; putting the host into
			// payload itself would make every alert carry the last entity's name.
			JSONObject alert = new JSONObject(payload.toString());
			alert.put("host", entity.optString("name", ""));
			alerts.add(alert);
		}
		if (alerts.isEmpty()) {
			alerts.add(payload);
		}
		return alerts;
	}

	@Override
	protected boolean isResolved(JSONObject alert) {
		return text(alert, "State", "state").equalsIgnoreCase("RESOLVED");
	}

	@Override
	protected String host(JSONObject alert) {
		return text(alert, "host", "ImpactedEntity");
	}

	@Override
	protected List<String> texts(JSONObject alert) {
		return texts(alert, "ProblemTitle", "ProblemDetailsText", "ProblemImpact");
	}
}
