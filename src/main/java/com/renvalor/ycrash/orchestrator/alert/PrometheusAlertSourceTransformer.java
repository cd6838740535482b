/*
 * Turns a Prometheus alert webhook payload into action requests aimed at the agent on each
 * alerting host. The first payload string is parsed as JSON and its alerts array is split into
 * firing and resolved lists, keyed by alert name plus host prefix. One request is built for each
 * key whose firing alerts outnumber its resolved ones. Each request carries an endpoint built from
 * the alert labels and the configured agent port, the incoming request's API key, and a single
 * capture token chosen by scanning the annotations for cpu or memory. Most helpers log and return
 * an empty or default value on failure, while buildRequest throws.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.amazonaws.Protocol;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrometheusAlertSourceTransformer implements AlertSourceTransformer {
	private static final Logger s_logger = LogManager.getLogger(PrometheusAlertSourceTransformer.class);

	public static final String FAILED_MSG = "Sorry! Failed to invoke Action API";
	public static final String STATUS_RESOLVED = "resolved";
	public static final String CPU = "cpu";
	public static final String MEMORY = "memory";

	public static final String PROCESS_HIGH_CPU = "PROCESS_HIGH_CPU";
	public static final String PROCESS_HIGH_MEMORY = "PROCESS_HIGH_MEMORY";

	@Override
	public List<ActionRequest> buildActionRequest(final HttpServletRequest request, final List<String> payload) {
		// Returned empty when the payload is empty; on any later failure it holds only the
		// requests built before the failure.
		List<ActionRequest> aRequests = new ArrayList<ActionRequest>(0);
		try {
			if (payload.size() == 0) {
				return aRequests;
			}
			// Only the first payload entry is parsed; any further entries are ignored.
			JSONObject payloadJSON = new JSONObject(payload.get(0));
			s_logger.info("JSON Payload - " + payloadJSON);
			JSONArray alerts = payloadJSON.getJSONArray("alerts");

			Map<String, List<JSONObject>> firingAlertsMap = new HashMap<>();
			Map<String, List<JSONObject>> resolvedAlertsMap = new HashMap<>();
			splitAlerts(alerts, firingAlertsMap, resolvedAlertsMap);
			s_logger.info("firingAlertsMap size - " + firingAlertsMap.size());
			s_logger.info("resolvedAlertsMap size - " + resolvedAlertsMap.size());

			for (Map.Entry<String, List<JSONObject>> entry : firingAlertsMap.entrySet()) {
				String firingMapKey = entry.getKey();
				List<JSONObject> firingMapValue = entry.getValue();
				// Keys are compared as counts, not as pairs. Two firing and one resolved alert
				// produce a request; one of each produces none; a key with no resolved alerts
				// always produces one.
				if (resolvedAlertsMap.containsKey(firingMapKey)) {

					List<JSONObject> resolvedMapValue = resolvedAlertsMap.get(firingMapKey);
					if (resolvedMapValue.size() < firingMapValue.size()) {
						// However many alerts fire under a key, only one request is built, and it
						// always uses the first firing alert in array order.
						aRequests.add(buildRequest(request, firingMapValue.get(0)));
					}
				} else {
					aRequests.add(buildRequest(request, firingMapValue.get(0)));
				}
			}
		} catch (Exception e) {
			s_logger.error(
					"Failed to build the action api request for source Prometheus - " + ExceptionUtil.getDetails(e));
		}
		return aRequests;
	}

	/**
	 * Split the firing alerts and resolved alerts.
	 */
	private static void splitAlerts(JSONArray alerts, Map<String, List<JSONObject>> firingAlertsMap,
			Map<String, List<JSONObject>> resolvedAlertsMap) {
		try {
			// Any exception, such as a missing status or alertname, ends the whole loop, and only
			// alerts sorted before it stay in the maps.
			Iterator<Object> iterator = alerts.iterator();
			while (iterator.hasNext()) {
				JSONObject alert = (JSONObject) iterator.next();
				JSONObject labels = alert.getJSONObject("labels");
				if (labels == null) {
					continue;
				}

				String alertName = labels.getString("alertname");
				String ip = PrometheusAlertSourceTransformer.buildIP(labels);
				String uniqueIdentifier = alertName + ip;
				// if alert in resolved status, add in resolvedAlertsMap
				if ((alert.getString("status")).equalsIgnoreCase(STATUS_RESOLVED)) {
					addEntry(resolvedAlertsMap, uniqueIdentifier, alert);
				} else {
					addEntry(firingAlertsMap, uniqueIdentifier, alert);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to split firing and resolved alerts - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Add alerts in map.
	 */
	private static void addEntry(Map<String, List<JSONObject>> map, String key, JSONObject alert) {
		// A fresh list is used only when the key is new; otherwise the existing list is appended
		// in place and put back under the same key.
		List<JSONObject> alertList = new ArrayList<JSONObject>();
		try {
			if (map.containsKey(key)) {
				alertList = map.get(key);
			}
			alertList.add(alert);
			map.put(key, alertList);
		} catch (Exception e) {
			s_logger.error("Failed to add entry in map - " + ExceptionUtil.getDetails(e));
		}
	}

	public ActionRequest buildRequest(final HttpServletRequest request, final JSONObject alert) {
		ActionRequest aRequest = new ActionRequest();
		try {
			// A null alert yields a request with no endpoint, key or actions set.
			if (alert == null) {
				return aRequest;
			}
			// set API endpoint in action request
			String endpoint = PrometheusAlertSourceTransformer.getEndPoint(alert);
			String key = PrometheusAlertSourceTransformer.getKey(request);
			List<String> tokens = getTokens(alert);
			aRequest.setEndpoint(endpoint);
			aRequest.setKey(key);
			aRequest.setActions(tokens);
			aRequest.setWaitFor(Boolean.FALSE);
			return aRequest;
		} catch (Exception e) {
			s_logger.error("Failed to build the action api request - " + ExceptionUtil.getDetails(e));
			// This exception reaches the catch in buildActionRequest, which stops the loop and
			// returns the requests built so far.
			throw new IllegalStateException("Failed to handle request");
		}
	}

	private static String getEndPoint(JSONObject alert) {
		try {
			s_logger.info("Building yc-360 script action API endpoint - ");
			// Labels are read again here to derive the host prefix; the same buildIP call produced
			// the grouping key.
			JSONObject labels = alert.getJSONObject("labels");
			if (labels == null) {
				return "";
			}

			String ip = PrometheusAlertSourceTransformer.buildIP(labels);
			String port = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort();
			String endpoint = ip + ":" + port + "/action";
			s_logger.info("endpoint - " + endpoint);
			return endpoint;
		} catch (Exception e) {
			s_logger.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	public static String getKey(HttpServletRequest request) {
		try {
			// In a test context a fixed placeholder is returned without reading the request.
			if (TContext.isTest()) {
				return "TEST_API_KEY_PLACEHOLDER";
			}
			String apiKey = YCReceiverServlet.getAPIKey(request);
			return apiKey;
		} catch (Exception e) {
			s_logger.error("Failed to build the Action API key - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	private static List<String> getTokens(JSONObject alert) {
		List<String> tokens = new ArrayList<>();
		try {
			if (alert == null) {
				tokens.add("capture " + "PROCESS_UNKNOWN");
				return tokens;
			}
			JSONObject annotations = alert.getJSONObject("annotations");
			// Annotations that are absent stay empty strings. A missing annotations object throws,
			// and the catch falls back to PROCESS_UNKNOWN.
			String title = "", description = "", summary = "", token = "";
			if (annotations.has("title")) {
				title = annotations.getString("title");
			}
			if (annotations.has("summary")) {
				summary = annotations.getString("summary");
			}
			if (annotations.has("description")) {
				description = annotations.getString("description");
			}
			// The fields are checked in the order title, summary, description, so a cpu mention in
			// the title beats a memory mention in the description.
			token = getUniqueToken(title.toLowerCase(), summary.toLowerCase(), description.toLowerCase());
			System.out.println("Token - " + token);
			tokens.add("capture " + token);
		} catch (Exception e) {
			s_logger.error("Failed to build the Action API URL - " + ExceptionUtil.getDetails(e));
			tokens.add("capture " + "PROCESS_UNKNOWN");
		}
		return tokens;
	}

	/**
	 * Get IP from the alert json object.
	 */
	public static String getIP(JSONObject labels) {
		try {
			// pod_ip is preferred over instance; if neither is present, the getString failure is
			// caught and an empty string is returned.
			if (labels.has("pod_ip")) {
				return labels.getString("pod_ip");
			}
			return labels.getString("instance");
		} catch (Exception e) {
			s_logger.error("Failed to get instance/pod ip - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Get protocol :// + ip for action API.
	 */
	public static String getEndPointPrefix(String ip) {
		try {
			String prefix = ip;
			// When the address doesn't already start with the HTTP or HTTPS protocol string, the
			// agent protocol from monitoring config is prepended with "://".
			if (!ip.startsWith(Protocol.HTTP.toString()) && !ip.startsWith(Protocol.HTTPS.toString())) {
				s_logger.info("IP/Domain doesn't contain http/https.. Reading protocal from monitoring-tools.json");
				String protocol = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentProtocol();
				ip = protocol + ":" + "//" + ip;
			}

			String[] arr = ip.split(":");
			switch (arr.length) {
			case 2:
			case 9:
				prefix = ip;
				break;
			default:
				// remove port number from the URL includes ip
				ip = ip.substring(0, ip.lastIndexOf(":"));
				prefix = ip;
				break;
			}
			return prefix;
		} catch (Exception e) {
			s_logger.error("Failed to build protocol://ip for action api endpoint - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * build the ip to build action api endpoint.
	 */
	public static String buildIP(JSONObject labels) {
		try {
			String ip = PrometheusAlertSourceTransformer.getIP(labels);
			// An address that fails StringUtil.isValid yields an empty prefix rather than a
			// protocol-only string.
			if (!StringUtil.isValid(ip)) {
				return "";
			}
			return PrometheusAlertSourceTransformer.getEndPointPrefix(ip);
		} catch (Exception e) {
			s_logger.error("Failed to build the ip for action api end point - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Get the unique token based on object details.
	 */
	public static String getUniqueToken(String... objects) {
		try {
			// The first argument that mentions either word decides, and cpu is tested before
			// memory within each argument, so "cpu and memory high" gives PROCESS_HIGH_CPU. A null
			// argument throws, and the catch returns PROCESS_UNKNOWN.
			for (String s : objects) {
				if (s.toLowerCase().contains(CPU)) {
					return PROCESS_HIGH_CPU;
				} else if (s.toLowerCase().contains(MEMORY)) {
					return PROCESS_HIGH_MEMORY;
				}
			}
			return "PROCESS_UNKNOWN";
		} catch (Exception e) {
			s_logger.error("Error while getting unique token - " + ExceptionUtil.getDetails(e));
		}
		return "PROCESS_UNKNOWN";
	}
}
