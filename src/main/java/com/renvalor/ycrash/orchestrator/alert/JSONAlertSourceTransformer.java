/*
 * Shared path for tools that post one JSON document: the lines are joined and parsed, each
 * subclass splits the result into alerts, and every alert that is still open and names a host
 * becomes one capture request. Subclasses supply only the four abstract reads; the static helpers
 * give them lookups that return empty values instead of throwing.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common path of the tools that post one JSON document: every open (not resolved) alert in it
 * gives a "capture PROBLEM" request to the agent on the alert's host, the problem being read
 * from the alert's texts as PrometheusAlertSourceTransformer does.
 */
public abstract class JSONAlertSourceTransformer implements AlertSourceTransformer {

	private static final Logger s_logger = LogManager.getLogger(JSONAlertSourceTransformer.class);

	/** The alerts the document holds (one for most tools). */
	protected abstract List<JSONObject> alerts(JSONObject payload);

	protected abstract boolean isResolved(JSONObject alert);

	/** Host name or IP of the monitored machine, optionally with protocol and port. */
	protected abstract String host(JSONObject alert);

	/** Title, summary, description...: searched for "cpu" and "memory". */
	protected abstract List<String> texts(JSONObject alert);

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		List<ActionRequest> aRequests = new ArrayList<>(0);
		try {
			if (payload == null || payload.isEmpty()) {
				return aRequests;
			}
			// Joining with newlines lets a document split over several lines parse as one; text
			// that is not a JSON object throws here.
			JSONObject payloadJSON = new JSONObject(String.join("\n", payload));
			for (JSONObject alert : alerts(payloadJSON)) {
				if (isResolved(alert)) {
					continue;
				}
				String host = host(alert);
				if (!StringUtil.isValid(host)) {
					continue;
				}
				ActionRequest aRequest = new ActionRequest();
				// For agent port 8080 the endpoint is the host's prefix followed by :8080/action.
				aRequest.setEndpoint(PrometheusAlertSourceTransformer.getEndPointPrefix(host) + ":"
						+ MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort() + "/action");
				aRequest.setKey(PrometheusAlertSourceTransformer.getKey(request));
				List<String> tokens = new ArrayList<>(1);
				List<String> texts = texts(alert);
				// All texts are lowercased and passed together, so each alert gets exactly one
				// action, capture followed by a single token.
				tokens.add("capture " + PrometheusAlertSourceTransformer.getUniqueToken(
						texts.stream().map(String::toLowerCase).toArray(String[]::new)));
				aRequest.setActions(tokens);
				aRequest.setWaitFor(Boolean.FALSE);
				aRequests.add(aRequest);
			}
		} catch (Exception e) {
			// Any exception stops the loop; requests built before it are still returned.
			s_logger.error("Failed to build the action api request for " + getClass().getSimpleName() + " - "
					+ ExceptionUtil.getDetails(e));
		}
		return aRequests;
	}

	/** The first of the given keys the object has, as text; dotted keys step into objects. */
	protected static String text(JSONObject object, String... keys) {
		if (object == null) {
			return "";
		}
		for (String key : keys) {
			Object value = object;
			// Each dotted part steps one level down: "rule.name" on {"rule":{"name":"High CPU"}}
			// gives High CPU, while on {"rule":"x"} it gives null and the next key is tried.
			for (String part : key.split("\\.")) {
				value = (value instanceof JSONObject && ((JSONObject) value).has(part)) ? ((JSONObject) value).get(part) : null;
			}
			// Objects, arrays and JSON null are passed over, so only scalars come back, numbers in
			// their string form.
			if (value != null && value != JSONObject.NULL && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
				return String.valueOf(value);
			}
		}
		return "";
	}

	/**
	 * One entry per key in key order, empty for keys not found.
	 */
	protected static List<String> texts(JSONObject object, String... keys) {
		List<String> texts = new ArrayList<>(keys.length);
		for (String key : keys) {
			texts.add(text(object, key));
		}
		return texts;
	}

	protected static List<JSONObject> objects(JSONArray array) {
		List<JSONObject> objects = new ArrayList<>();
		if (array != null) {
			for (int counter = 0; counter < array.length(); counter++) {
				JSONObject object = array.optJSONObject(counter);
				if (object != null) {
					objects.add(object);
				}
			}
		}
		return objects;
	}
}
