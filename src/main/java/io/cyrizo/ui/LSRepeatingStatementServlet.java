/*
 * Builds JSON for a repeated-statements chart from an analysis held in the HTTP session. doProcess
 * rebuilds the session key from the "ts" and "fileName" parameters, fetches the CyriZo and runs
 * LogPatternFinder.findPatterns on it. It then picks the table-view or text-view LogAnalytics
 * according to the object's current view. processRepeatingLogs sorts that analytics'
 * duplicate-pattern map by count and fills the two arrays it is given: one observation with a link
 * for the most frequent statement, and up to 20 chart points. The Response is printed as JSON in
 * the finally block on every path past getWriter.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.ReportURL;

import io.cyrizo.analyzer.LogPatternFinder;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns chart points and one observation for the most repeated statements in the CyriZo stored
 * in the session under a key built from "ts" and "fileName".
 */
public class LSRepeatingStatementServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSRepeatingStatementServlet.class);
    public static final String FILE_NAME = "fileName";
    public LSRepeatingStatementServlet() {

    }

    /**
     * Placed in the Response's results field when an exception is caught.
     */
    public static final String ERROR_LOADING_REPEATING_GRAPH = "We couldn't load the repeating logs chart at the moment. Please try refreshing the page.";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }


    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        try {
            String fileName = request.getParameter(FILE_NAME);
            String timestamp = request.getParameter("ts");
            // Must equal the key under which the analysis was stored; a different ts or fileName
            // misses and gets the session-expired reply below.
            String sessionKey = ReportBuilder.buildSessionKey(timestamp, fileName);

            // getSession() creates a session when none exists, so a missing session reaches the
            // null check instead of throwing.
            HttpSession session = request.getSession();
            CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);
            if (cyriZo == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("Your session has expired or no log data is available. Please try uploading the log file again.");
                // Returning here still runs the finally block, so the failure Response is printed.
                return;
            }
            // Runs on every request, before the view-specific analytics are read below.
            LogPatternFinder.findPatterns(cyriZo);
            LogAnalytics logAnalytics;
            // Any view other than TABLE_VIEW selects the text-view analytics.
            if (cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW) {
                logAnalytics = cyriZo.getTableViewLogAnalytics();
            } else {
                logAnalytics = cyriZo.getTextViewLogAnalytics();
            }
            JSONArray graphDataArray = new JSONArray();
            JSONArray observationsArray = new JSONArray();
            // Fills both arrays in place; they stay empty when there are no duplicates, and the
            // reply still has status true.
            processRepeatingLogs(logAnalytics, fileName, request, graphDataArray, observationsArray);
            JSONObject analysisResult = new JSONObject();
            analysisResult.put("graphData", graphDataArray);
            analysisResult.put("observations", observationsArray);
            res.setStatus(Boolean.TRUE);
            res.setResults(analysisResult.toString());
        } catch (Exception e) {
            s_logger.error("Error while loading repeating logs graph data: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setResults(ERROR_LOADING_REPEATING_GRAPH);
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
    /**
     * Writes into the arrays passed in rather than returning values; a null or empty duplicate map
     * leaves both untouched.
     */
    private static void processRepeatingLogs(LogAnalytics logAnalytics, String fileName, HttpServletRequest request, JSONArray graphDataArray, JSONArray observationsArray) {
        if (logAnalytics.getDuplicatePattern() == null || logAnalytics.getDuplicatePattern().isEmpty()) {
            return;
        }
    
        Map<String, Integer> repeatingLogs = logAnalytics.getDuplicatePattern();
    
        // Convert Map to List and sort by occurrence count in descending order
        List<Map.Entry<String, Integer>> sortedLogs = new ArrayList<>(repeatingLogs.entrySet());
        // List.sort is stable, so equal counts keep the map's iteration order; for example {a=3,
        // b=7, c=3} iterated in that order becomes b, a, c.
        sortedLogs.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
    
        // Observations - Show only the most frequent log statement
        Map.Entry<String, Integer> top = sortedLogs.get(0);
        // The list cannot be empty here because the empty case returned above, so index 0 holds
        // the highest count.
        String topStatement = top.getKey();
        int count = top.getValue();
    
        JSONObject obs = new JSONObject();
        obs.put("type", "info");
        // The sentence ends open; the separate link field's "click here." completes it.
        obs.put("message", "\"" + topStatement + "\" statement has occurred " + count + " times. To see frequently repeating statements ");
        // fileName is URL-encoded so that spaces or '&' in the name cannot break the query string
        // appended after the report parameters.
        String link = "<a href='yc-report-applog-repetition.jsp?" +
                ReportURL.getReportParameters(request) +
                "&fileName=" + encodeParam(fileName) +
                "' class='hyperlink font-underline font-semibold' target=\"_blank\">click here</a>.";
        obs.put("link", link);
        observationsArray.put(obs);
    
        // Data accumulated for graph - Show top 20 repeating logs
        int maxLogsToShow = 20;
        // For example, 35 entries give 20 points and 7 entries give 7.
        int logsToShow = Math.min(sortedLogs.size(), maxLogsToShow);
    
        // Labels are computed for every entry, but only indices below logsToShow reach the graph,
        // and those are the highest counts because the list is sorted.
        for (int i = 0; i < sortedLogs.size(); i++) {
            Map.Entry<String, Integer> entry = sortedLogs.get(i);
            String fullLog = entry.getKey();  // Full log statement
            int occurrence = entry.getValue();   // The number of times it occurred
    
            // Extract first line only
            String firstLine = fullLog.split("\n")[0];
    
            // Generate label (truncated)
            String shortLabel = firstLine.length() > 50 ? firstLine.substring(0, 50) + "..." : firstLine;
    
            // Only add top 20 logs to the graph
            if (i < logsToShow) {
                // The label is the first line cut to 50 characters plus "...", so a 72-character
                // first line shows its first 50 characters; labelFull keeps the whole first line
                // and y holds the count.
                graphDataArray.put(new JSONObject()
                    .put("label", shortLabel)         // Truncated label for display
                    .put("labelFull", firstLine) // Full first line for tooltip
                    .put("y", occurrence));                    // Number of occurrences
            }
        }
    }

    /**
     * String.valueOf turns a null value into the text "null" instead of failing; Java must support
     * UTF-8, so the IllegalStateException wrapper is not expected to fire.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    

}
