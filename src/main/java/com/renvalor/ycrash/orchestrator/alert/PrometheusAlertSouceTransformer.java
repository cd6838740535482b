/*
 * Turns a Prometheus alert webhook body into requests that ask each alerting host's /action
 * endpoint to capture diagnostics. Only the first payload string is parsed. Its alerts are grouped
 * by alert name plus host IP into a firing map and a resolved map, and a group yields one request
 * only when its firing alerts outnumber its resolved ones. Each request is built from the group's
 * first firing alert, with the endpoint taken from the host IP and monitoring config, the key from
 * the default OU and API key, and one capture token from keywords in the annotations. Helpers
 * return empty strings or PROCESS_UNKNOWN on failure instead of throwing.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.storage.StoreMan;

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

public class PrometheusAlertSouceTransformer implements AlertSourceTransformer {

    private static final Logger s_logger = LogManager.getLogger(PrometheusAlertSouceTransformer.class);
    public static final String FAILED_MSG = "Sorry! Failed to invoke Action API";

    /**
     * An alert whose status equals this, ignoring case, goes to the resolved map; any other status
     * counts as firing.
     */
    public static final String STATUS_RESOLVED = "resolved";
    public static final String CPU = "cpu";
    public static final String MEMORY = "memory";
    /**
     * Token values returned by getUniqueToken and placed after "capture " in the request's action
     * list.
     */
    public static final String PROCESS_HIGH_CPU = "PROCESS_HIGH_CPU";
    public static final String PROCESS_HIGH_MEMORY = "PROCESS_HIGH_MEMORY";

    /**
     * The request form of the receiver goes to PrometheusAlertSourceTransformer, which takes the
     * key from the request.
     */
    @Override
    public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
        // Delegates with the same arguments to PrometheusAlertSourceTransformer, a separately
        // named class; the servlet request is not used in this class.
        return new PrometheusAlertSourceTransformer().buildActionRequest(request, payload);
    }

    /**
     * Transform the alerts source request and build the action requests
     * @return list of ActionRequest
     */
    @Override
    public List<ActionRequest> buildActionRequest(List<String> payload) {
        List<ActionRequest> aRequests = new ArrayList<>(0);
        try {
            // An empty payload yields an empty list. A null payload throws here and is caught
            // below, which also gives an empty list.
            if(payload.size() == 0) {
                return aRequests;
            }

            // Only the first element is parsed; any further payload strings are ignored.
            JSONObject payloadJSON = new JSONObject(payload.get(0));
            s_logger.info("JSON Payload - "+ payloadJSON);

            JSONArray alerts = payloadJSON.getJSONArray("alerts");
            Map<String, List<JSONObject>> firingAlertsMap = new HashMap<>();
            Map<String, List<JSONObject>> resolvedAlertsMap = new HashMap<>();
            splitAlerts(alerts, firingAlertsMap, resolvedAlertsMap);

            // loop firing alerts
            for (Map.Entry<String, List<JSONObject>> entry : firingAlertsMap.entrySet()) {
                String firingMapKey = entry.getKey();
                List<JSONObject> firingMapValue = entry.getValue();

                // Build the request only if the firing alerts of same instance id and alertname type exceeds the resolved ones
                if (resolvedAlertsMap.containsKey(firingMapKey)) {
                    List<JSONObject> resolvedMapValue = resolvedAlertsMap.get(firingMapKey);
                    // Example: three firing and two resolved alerts under the same key produce a
                    // request, while three and three, or fewer firing than resolved, skip the key.
                    if(resolvedMapValue.size() >= firingMapValue.size()) {
                        continue;
                    }
                }
                // One request per key, built only from its first firing alert; the other alerts in
                // the group only count toward the comparison.
                aRequests.add(buildRequest(firingMapValue.get(0)));
            }

        } catch (Exception e){
            s_logger.error("Failed to build the action api request for source Prometheus - "+ ExceptionUtil.getDetails(e));
        }

        return aRequests;
    }

    /**
     * Split the firing and resolved alerts
     * @param alerts
     */
    private static void splitAlerts(JSONArray alerts, Map<String, List<JSONObject>> firingAlertsMap, Map<String, List<JSONObject>> resolvedAlertsMap) {
        try {
            Iterator<Object> iterator = alerts.iterator();
            while (iterator.hasNext()) {
                // A non-object element throws ClassCastException, and the catch below stops the
                // split there while keeping the alerts already grouped.
                JSONObject alert = (JSONObject)iterator.next();
                JSONObject labels = alert.getJSONObject("labels");
                if(labels == null) {
                    continue;
                }
                String alertName = labels.getString("alertname");
                String ip  = getIP(labels);

                // Generate a unique string using alert name and instance ip
                String uniqueIdentifier = alertName + ip;
                // A missing status throws and, like any error in this loop, ends the split early.
                if(alert.getString("status").equalsIgnoreCase(STATUS_RESOLVED)) {
                    addEntry(resolvedAlertsMap, uniqueIdentifier, alert);
                } else {
                    addEntry(firingAlertsMap, uniqueIdentifier, alert);
                }
            }
        } catch (Exception e){
            s_logger.error("Failed to split firing and resolved alerts - "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Add the alert in map
     * @param map
     * @param key
     * @param alert
     */
    private static void addEntry(Map<String, List<JSONObject>> map, String key, JSONObject alert) {
        List<JSONObject> alertList = new ArrayList<>();
        try {
            // Reuses the existing list so alerts with the same key accumulate in arrival order;
            // the fresh list is only stored for a new key.
            if (map.containsKey(key)) {
                alertList = map.get(key);
            }
            alertList.add(alert);
            map.put(key, alertList);
        } catch (Exception e){
            s_logger.error("Failed to add entry in map - "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Build the action api request
     * @return ActionRequest
     */
    public ActionRequest buildRequest(JSONObject alert) {
        ActionRequest aRequest = new ActionRequest();
        try {
            if(alert == null) { return aRequest; }

            // The helpers return an empty string or the PROCESS_UNKNOWN token on failure, so a
            // request can be built with an empty endpoint or key.
            String endpoint = getEndPoint(alert);
            String key = getKey();
            List<String> tokens = getTokens(alert);

            aRequest.setEndpoint(endpoint);
            aRequest.setKey(key);
            aRequest.setActions(tokens);
            aRequest.setWaitFor(Boolean.FALSE);
            return aRequest;
        } catch (Exception e){
            s_logger.error("Failed to build the action api request - "+ ExceptionUtil.getDetails(e));
            // The exception reaches buildActionRequest's catch, which ends its loop and returns
            // the requests already built.
            throw new IllegalStateException("Failed to handle request");
        }
    }

    /**
     * Return the action api endpoint for the particular alert
     * e.g: <protocol>://<ip>:<port>/action
     * @param alert
     * @return
     */
    private static String getEndPoint(JSONObject alert) {
        try {
            JSONObject labels = alert.getJSONObject("labels");
            if(labels == null) { return ""; }

            String ip = getIP(labels);
            String port = MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort();
            String protocol = MonitoringToolsLoader.getMonitoringConfigData().getProtocol();

            String endpoint = protocol+ ":" + "//" + ip + ":"+ port + "/action";
            return endpoint;
        } catch (Exception e){
            s_logger.error("Failed to build the Action API URL - "+ ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Returns app key as <ou>@<apiKey>
     * @return
     */
    public static String getKey() {
        try {
            String ou = StoreMan.defaultOU();
            String apiKey = EEHomePageBuilder.getApiKey();

            // Example: OU acme and API key k1 give acme@k1. Any exception returns an empty string
            // instead.
            String key = ou + "@" + apiKey;
            return key;
        } catch (Exception e) {
            s_logger.error("Failed to build the Action API key - " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Returns the tokens for the Action API
     * @param alert
     */
    private static List<String> getTokens(JSONObject alert) {
        List<String> tokens = new ArrayList<>();
        try {
            // Every path adds exactly one token, so the action list built here always has one
            // entry.
            if(alert == null) { tokens.add("capture PROCESS_UNKNOWN"); return tokens; }

            // Missing annotations throw here and are caught below as capture PROCESS_UNKNOWN; any
            // absent field stays an empty string.
            JSONObject annotations = alert.getJSONObject("annotations");
            String title = "";
            String description = "";
            String summary = "";

            if(annotations.has("title")) {
                title = annotations.getString("title");
            }
            if(annotations.has("summary")) {
                summary = annotations.getString("summary");
            }
            if(annotations.has("description")) {
                description = annotations.getString("description");
            }
            // Lowercasing makes the keyword match case-insensitive, e.g. "High CPU usage" matches
            // cpu.
            String token = getUniqueToken(title.toLowerCase(), summary.toLowerCase(), description.toLowerCase());
            tokens.add("capture "+ token);
        } catch (Exception e){
            s_logger.error("Failed to build the Action API URL - "+ ExceptionUtil.getDetails(e));
            tokens.add("capture PROCESS_UNKNOWN");
        }
        return tokens;
    }

    /**
     * Returns the instance IP/container IP
     * In case pod_ip exists (in case of k8s/container based architecture) return the pod IP otherwise
     * search for instance ip
     * @param labels
     * @return
     */
    public static String getIP(JSONObject labels) {
        try {
            if(labels.has("pod_ip")) {
                return labels.getString("pod_ip");
            } else {
                return labels.getString("instance").split(":")[0];
            }
        } catch (Exception e) {
            s_logger.error("Failed to get instance/pod ip - " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Map the alert texts to an action token
     * @param title
     * @param summary
     * @param description
     * @return
     */
    public static String getUniqueToken(String title, String summary, String description) {
        try {
            // Match alert type as CPU or memory from title / summary / description
            if (title.contains(CPU) || summary.contains(CPU) || description.contains(CPU)) {
                return PROCESS_HIGH_CPU;
            }
            if (title.contains(MEMORY) || summary.contains(MEMORY) || description.contains(MEMORY)) {
                return PROCESS_HIGH_MEMORY;
            }
        } catch (Exception e){
            s_logger.error("Error while getting unique token - "+ ExceptionUtil.getDetails(e));
        }
        return "PROCESS_UNKNOWN";
    }
}
