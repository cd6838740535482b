/*
 * Serves a JSON payload for one JVM's monitoring page, combining that process's problem-action
 * timeline with chart data for the selected window. doProcess parses the JVM, app and time-window
 * parameters and pulls metrics from M3MetricsReader. It also loads actions through getActions1,
 * has buildTimeLineResponse filter them by PID and window into HTML timeline items, then adds
 * script-tag chart snippets. The file-based helpers (getPaths, getActions and the path-list
 * isProblemsDetected) read daily action-history files through StoreMan instead of the DAO.
 * buildReasons, buildDiscardedActionItems and escapeHtml produce the HTML fragments embedded in
 * the JSON.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3ActionsManager;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.dao.m3.M3ActionsDAO;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles GET and POST the same way; every response body is a JSON object whose "status" flag
 * tells the page whether the parameters were usable.
 */
public class M3ActionsServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(M3ActionsServlet.class);
    public static final String JVM = "JVM";
    public static final String TO = "to";
    public static final String MSG = "Sorry! Something went wrong";
    public static final String NO_PROBLEMS_MSG = "No problems detected!";
    public static final String THROUGHPUT_JSON = "throughputJSON";
    public static final String PAUSE_TIME_JSON = "pauseTimeJSON";
    public static final String OCR_JSON = "ocrJSON";
    public static final String OCR_UNITS = "ocrUnits";
    public static final String MEM_UNITS = "memUnits";
    public static final String TD_JSON = "tdJSON";
    public static final String CPU_JSON = "cpuJSON";
    public static final String MEMORY_JSON = "memoryJSON";
    public static final String RT_JSON = "rtJSON";
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String HOST = "host";
    public static final String PROBLEM_DETECTED = "isProblemsDetected";
    public static final String PROCESS_ID_MSG = "Process Id: ";
    public static final String RESULTS = "results";
    public static final String ACTIONS = "actions";
    /**
     * Timestamps arrive as "date T HH-mm-ss", and the code swaps the hyphens in the time part for
     * colons before parsing with this pattern.
     */
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Builds the whole response in one pass, and the order matters: the timeline JSON is created
     * first and the metric and chart keys are added onto it. If any step throws, the error is
     * logged and no JSON is written.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String jvm = request.getParameter(JVM);
            String appName = request.getParameter("app");
            String timeStamp = request.getParameter("ts");
            String noOfHours = request.getParameter("hours");
            StoreMan storeMan = StoreMan.getInstance(request);
            String org = M3FinServlet.getOrg(request, storeMan);
            String timezone = request.getParameter("tz");
            JSONObject JSON = new JSONObject();
            // All three of jvm, ts and app must be present; otherwise a status-false object with
            // the generic message is returned.
            if (StringUtil.isValid(jvm) && StringUtil.isValid(timeStamp) && StringUtil.isValid(appName)) {
                // A JVM id containing a pipe is split on the pipe, otherwise on hyphens, e.g.
                // "myhost-4567" gives host "myhost" and pid "4567".
                String[] hostPID = jvm.contains("|") ? jvm.split("\\|") : jvm.split("-");
                // The window is one string with "to" between start and end; index 0 is the start
                // and index 1 the end.
                String[] startEndTimes = timeStamp.split(TO);
                // Two parameters carry zone information and cross over below. "timezone" drives
                // normalisation and local-time conversion, while "tz" is only shown as text in
                // each timeline item.
                String tz = request.getParameter("timezone");
                s_logger.info("tz in action servlet->" + tz);
                if (StringUtil.isValid(tz)) {
                    startEndTimes[0] = TimeNormalizer.normalizeTimestamp(startEndTimes[0], CodecUtil.base64Encode(tz));
                    startEndTimes[1] = TimeNormalizer.normalizeTimestamp(startEndTimes[1], CodecUtil.base64Encode(tz));
                }
                // In the pipe form the PID is the part after the first hyphen of the second
                // segment, and the host is rebuilt from the id by dropping the trailing "-digits"
                // PID and mapping "pod" to a pipe.
                String host = jvm.contains("|") ? jvm.replaceAll("^(.*?)(\\|.*|-.*?)-\\d+$", "$1$2").replace("pod", "|") : hostPID[0], pid = jvm.contains("|") ? hostPID[1].split("-")[1] : hostPID[1];
                // With "myhost-4567" and app "billing" the filter token is "myhost-billing-4567".
                String filterToken = hostPID[0] + "-" + appName + "-" + hostPID[1];
                Map<String, M3ReportResponse> responses = M3MetricsReader.build1(startEndTimes[0], startEndTimes[1], filterToken, jvm, 1, 1, appName, org, tz, pid, host);
                List<M3ActionsHistory> actionsResponses = getActions1(org, host, appName);
                // Start and end are split on "T" so buildTimeLineResponse receives [date, time]
                // pairs; this call replaces the empty JSON object created above.
                JSON = buildTimeLineResponse(org, actionsResponses, pid, startEndTimes[0].split("T"), startEndTimes[1].split("T"), host, tz, timezone);
                JSON.put("appname", appName);
                JSON.put(STATUS, true);
                JSON.put(HOST, host);
                // Every entry writes the same keys, so when the map holds several reports the last
                // one iterated supplies the chart data.
                for (Map.Entry<String, M3ReportResponse> metrics : responses.entrySet()) {
                    BytesFormatter.Format preferredFormat = null;
                    // Only the first GC metric list decides the unit shown for the object creation
                    // rate chart.
                    for (List<String> values : metrics.getValue().getGcMetrics().values()) {
                        preferredFormat = M3MetricsReader.preferredFormat(values);
                        break;
                    }
                    // Each chart value is a ready-made script tag that declares a JavaScript array
                    // of datapoints for the page to inject.
                    JSON.put(THROUGHPUT_JSON, "<script class=\"external-data-script\">var tpDatapoints=[" + metrics.getValue().getGCThroughputJSON() + "];</script>");
                    JSON.put(PAUSE_TIME_JSON, "<script class=\"external-data-script\">var ptDatapoints=[" + metrics.getValue().getGCPauseTimeJSON() + "];</script>");
                    JSON.put(OCR_JSON, "<script class=\"external-data-script\">var ocrDatapoints=[" + metrics.getValue().getGCCreationRateJSON() + "];</script>");
                    JSON.put(OCR_UNITS, preferredFormat + "/sec");
                    JSON.put("valueFormatString", M3LandingPageHTMLBuilder.getDateFormat(noOfHours));
                    JSON.put(TD_JSON, "<script class=\"external-data-script\">var tdDatapoints=[" + metrics.getValue().getTDJSON() + "];</script>");
                    // The CPU, memory and response-time series may be absent; an empty array is
                    // emitted in that case so the script stays valid.
                    JSON.put(CPU_JSON, "<script class=\"external-data-script\">var cpuDatapoints=[" + (StringUtil.isValid(metrics.getValue().getCPUJSON()) ? metrics.getValue().getCPUJSON() : "") + "];</script>");
                    JSON.put(MEMORY_JSON, "<script class=\"external-data-script\">var memDatapoints=[" + (StringUtil.isValid(metrics.getValue().getMemoryJSON()) ? metrics.getValue().getMemoryJSON() : "") + "];</script>");
                    JSON.put(RT_JSON, "<script class=\"external-data-script\">var rtDatapoints=[" + (StringUtil.isValid(metrics.getValue().getRtJSON()) ? metrics.getValue().getRtJSON() : "") + "];</script>");
                    JSON.put(MEM_UNITS, getMemFormat(metrics.getValue().getTopMetrics()));
                }
            } else {
                JSON.put(STATUS, false);
                JSON.put(MESSAGE, MSG);
                JSON.put("appname", appName);
                JSON.put(HOST, "");
            }
            response.setContentType("application/json");
            response.getWriter().write(JSON.toString());
        } catch (Exception e) {
            s_logger.error("Failed to build M3Actions: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Reads one action history per existing path, silently skipping days whose file is missing, so
     * the result can be shorter than the input list.
     */
    public static List<M3ActionsHistory> getActions(StoreMan storeMan, List<String> storagePaths) {
        List<M3ActionsHistory> actionsResponses = new ArrayList<>();
        for (String dir : storagePaths) {
            if (storeMan.doesFileExist(dir)) {
                actionsResponses.add(M3ActionsManager.readActions(storeMan, dir));
            }
        }
        return actionsResponses;
    }

    /**
     * Loads the org's actions for this host and app from the database and wraps them all in a
     * single history. The returned list holds that one history whenever its action list is
     * non-null, even if no rows came back.
     */
    public static List<M3ActionsHistory> getActions1(String org, String host, String app){
        List<M3ActionsHistory> actionsResponses = new ArrayList<>();
        M3ActionsDAO m3ActionsDao = M3DataDAOFactory.getM3ActionsInstance();
        List<M3Action> actions = m3ActionsDao.selectAllByDurationProcess(org, host, app);
        M3ActionsHistory m3ActionHistory =new M3ActionsHistory();
        for (M3Action m3Actions : actions) {
            m3ActionHistory.addAction(m3Actions);
        }
        if (m3ActionHistory.getActions() != null) {
            actionsResponses.add(m3ActionHistory);
        }
        return actionsResponses;
    }

    /**
     * Reports true as soon as any existing history file yields a non-null read, without looking at
     * the actions inside it.
     */
    public static boolean isProblemsDetected(StoreMan storeMan, List<String> storagePaths) {
        for (String dir : storagePaths) {
            if (storeMan.doesFileExist(dir) && M3ActionsManager.readActions(storeMan, dir) != null) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Database variant: true only when at least one action row exists for the org.
     */
    public static boolean isProblemsDetected(String org) {
        M3ActionsDAO m3ActionsDAo = M3DataDAOFactory.getM3ActionsInstance();
        List<M3Action> actions = m3ActionsDAo.selectAllByDurationProcess(org);
        if (actions == null || actions.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True for any non-empty list, whatever its contents.
     */
    public static boolean isProblemsDetected(List<String> actions) {
        if (actions == null || actions.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Turns action histories into timeline items for one PID inside the inclusive window
     * [startDate, endDate]. Each pair is [date, HH-mm-ss]. The parameter "de" is the host, and in
     * report links it is written with "pod" in place of a pipe. Parse failures are logged and
     * whatever JSON was built so far is returned.
     */
    public static JSONObject buildTimeLineResponse(String org, List<M3ActionsHistory> allActions, String selectedPID, String[] startDate, String[] endDate, String de, String tz, String timezone) {
        JSONObject JSON = new JSONObject();
        // A null or empty history list short-circuits to the no-problems message without touching
        // the dates.
        if (allActions == null || allActions.isEmpty()) {
            JSON.put(MESSAGE, NO_PROBLEMS_MSG);
            JSON.put(PROBLEM_DETECTED, Boolean.FALSE);
            return JSON;
        } else {
            SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
            int problemsCount = 0;
            de=   de.contains("|")?de.replace("|","pod"):de;
            try {
                Date startDateTime = format.parse(startDate[0] + " " + startDate[1].replace("-", ":"));
                Date endDateTime = format.parse(endDate[0] + " " + endDate[1].replace("-", ":"));
                JSONArray array = new JSONArray();
                List<M3Action> discardedActions = new ArrayList<>();
                for (M3ActionsHistory actions : allActions) {
                    for (M3Action action : actions.getActions()) {
                        // The action text's second space-separated token must be the PID; an
                        // action with a single token throws and ends processing via the catch.
                        String pid = action.getAction().split(" ")[1];
                        String[] timeStamps = action.getTimestamp().split("T");
                        Date date = format.parse(timeStamps[0] + " " + timeStamps[1].replace("-", ":"));
                        // Both window ends are inclusive because the test rejects only dates
                        // strictly before the start or strictly after the end.
                        if (pid.equals(selectedPID) && !(date.before(startDateTime) || date.after(endDateTime))) {
                            // Discarded actions are not shown one by one; they are collected and
                            // later folded into one summary item.
                            if (action.isDiscardedAction()) {
                                discardedActions.add(action);
                            } else {
                                // Each visible item holds the local display time, the escaped zone
                                // label and a link to the full report. The link's ts uses hyphens
                                // in place of colons to match the timestamp format the servlet
                                // itself parses.
                                array.put(new JSONObject()
                                                .put("discardRuleMessage", action.getDiscardRuleMatchingString())
                                                .put("discard", "")
                                                .put("date", TimeNormalizer.convertToLocalTime(action.getTimestamp().replace("T", " "), tz))
                                                .put("content", new StringBuilder().append("<p>").append(escapeHtml(timezone)).append("</p>").append("<a class=\"action-report-link btn-text btn-color-primary font-underline\" href=\"yc-report.jsp?ou=").append(escapeHtml(org)).append("&de=").append(escapeHtml(de)).append("&app=yc&ts=").append(action.getTimestamp().replace(":", "-")).append("\">")
                                                .append(PROCESS_ID_MSG).append(pid)
                                                .append("</a>")
                                                .append("<ul class=\"tags-container\">")
                                                .append(buildReasons(action.getReasons()))
                                                .append("</ul>").toString())
                                );
                            }
                            // Discarded actions count toward the total too, so "actions" can
                            // exceed the number of individual items.
                            problemsCount++;
                        }
                    }
                    if (!discardedActions.isEmpty()) {
                        array.put(buildDiscardedActionItems(discardedActions));
                    }
                    // These keys are rewritten after each history, so the last history's state
                    // decides the final flags.
                    if (problemsCount > 0) {
                        JSON.put(RESULTS, array);
                        JSON.put(PROBLEM_DETECTED, Boolean.TRUE);
                        JSON.put(ACTIONS, problemsCount);
                    } else {
                        JSON.put(PROBLEM_DETECTED, Boolean.FALSE);
                        JSON.put(MESSAGE, NO_PROBLEMS_MSG);
                    }
                }
            } catch (Exception e) {
                s_logger.error("Failed to build m3 actions timeline: " + ExceptionUtil.getDetails(e));
            }
            return JSON;
        }
    }

    // Escapes request-derived text before it is embedded in HTML markup; null stays null.
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Collapses discarded actions into one timeline entry whose date shows the span. One action
     * gives its own timestamp, several give "first to last" after sorting by M3Action's natural
     * order. A null or empty list yields an empty object.
     */
    public static JSONObject buildDiscardedActionItems(List<M3Action> discardedActions) {
        JSONObject discardedActionItems = new JSONObject();
        if (discardedActions != null && !discardedActions.isEmpty()) {
            // Sorting mutates the caller's list in place, which fixes which actions supply the
            // first and last timestamps.
            Collections.sort(discardedActions);
            discardedActionItems.put("discardRuleMessage", "")
                    .put("discard", "Discarded")
                    .put("date", discardedActions.get(0).getTimestamp() + (discardedActions.size() > 1 ? (" to " + discardedActions.get(discardedActions.size() - 1).getTimestamp()) : ""));
            discardedActions.stream().forEach(discardedAction -> {
                discardedActionItems.put("content", "<ul class=\"tags-container\">" + buildReasons(discardedAction.getReasons()) + "</ul>");
            });
            return discardedActionItems;
        }
        return discardedActionItems;
    }

    /**
     * Splits a comma-separated reason string into tag items, stripping square brackets. For
     * example "[High CPU,GC]" becomes the tags "High CPU" and "GC". Each tag's text appears twice,
     * as the visible label and as its tooltip. Null or blank input gives an empty string.
     */
    public static String buildReasons(String reasons) {
        StringBuilder builder = new StringBuilder();
        try {
            if (StringUtil.isValid(reasons)) {
                String[] allReasons = reasons.split(",");
                for (String reason : allReasons) {
                    builder.append("<li class=\"tag\">")
                            .append("<p class=\"tag-text has-overflow-tooltip\">")
                            .append(reason.replaceAll("[\\[\\]]", ""))
                            .append("</p>")
                            .append("<span class=\"tooltip\" data-p=\"bottom\" data-o-s=\"0\" data-o-d=\"7\">")
                            .append(reason.replaceAll("[\\[\\]]", ""))
                            .append("</span>")
                            .append("</li>");
                }
            }
        } catch (Exception e) {

        }
        return builder.toString();
    }

    /**
     * Lists one history-file path per day from startDate to endDate inclusive. Each path has the
     * form parent/yyyy/MM/dd/host/m3-action-history.txt, built with the storage handler's
     * separator. Dates must be ISO yyyy-MM-dd, and a start after the end returns an empty list.
     */
    public static List<String> getPaths(StoreMan storeMan, String parentDir, String startDate, String endDate, String hostName) {
        List<String> storagePaths = new ArrayList<>();
        LocalDate start = LocalDate.parse(startDate);
        LocalDate end = LocalDate.parse(endDate);
        while (!start.isAfter(end)) {
            storagePaths.add(new StringBuilder(parentDir)
                    .append(storeMan.getStorageHandler().separator())
                    .append(start.getYear() + storeMan.getStorageHandler().separator())
                    .append(start.getMonthValue() >= 10 ? start.getMonthValue() : "0" + start.getMonthValue())
                    .append(storeMan.getStorageHandler().separator())
                    .append(start.getDayOfMonth() >= 10 ? start.getDayOfMonth() : "0" + start.getDayOfMonth())
                    .append(storeMan.getStorageHandler().separator())
                    .append(hostName)
                    .append(storeMan.getStorageHandler().separator())
                    .append("m3-action-history.txt").toString());
            // Advancing one day per pass ends the loop once start passes end, so equal dates give
            // exactly one path.
            start = start.plusDays(1);
        }
        return storagePaths;
    }

    /**
     * Expects [start, end], each as "date T HH-mm-ss", and renders them as two paragraphs with
     * colon-separated times.
     */
    public static String buildTimeStamp(String[] selectedTime) {
        StringBuilder builder = new StringBuilder();
        String[] startDate = selectedTime[0].split("T");
        String[] endDate = selectedTime[1].split("T");
        builder.append("<p>Start Date: ").append(startDate[0] + " " + startDate[1].replace("-", ":")).append("</p>")
                .append("<p>End Date: ").append(endDate[0] + " " + endDate[1].replace("-", ":")).append("</p>");
        return builder.toString();
    }

    /**
     * Derives the memory unit from the second value of the first metric entry. The value must look
     * like "k=a;name:number", and the number after the colon picks the byte unit, e.g.
     * "mem=x;used:2048" gives the format for 2048. An empty map or any parse failure falls back to
     * "%".
     */
    public static String getMemFormat(Map<String, List<String>> metrics) {
        try {
            Iterator<Map.Entry<String, List<String>>> iterator = metrics.entrySet().iterator();
            if (!iterator.hasNext()) {
                return "%";
            }
            Map.Entry<String, List<String>> metric = iterator.next();
            String[] memValue = metric.getValue().get(1).split("=")[1].split(";")[1].split(":");
            return BytesFormatter.preferedFormat(Float.valueOf(memValue[1])).toString();
        } catch (Exception e) {
            return "%";
        }
    }

    /**
     * Removes empty objects in place. The index only advances past kept items, so runs of adjacent
     * empties are all removed, e.g. [{}, {}, {a:1}] becomes [{a:1}]. Every element must be a
     * JSONObject or getJSONObject throws.
     */
    public static void removeEmptyJSONObjects(JSONArray array) {
        int i = 0;
        while (i < array.length()) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.length() == 0) {
                array.remove(i);
            } else {
                i++;
            }
        }
    }
}
