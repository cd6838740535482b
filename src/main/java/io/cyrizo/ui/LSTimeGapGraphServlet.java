/*
 * Builds JSON for a time-gap chart from the analysis held in the HTTP session under the key made
 * from "ts" and "fileName". On each request doProcess runs TimeGapAnalyzer.findGaps with 1L and
 * StatementsByTimeAnalyzer.computeStatementCountByTime with 10 on the session object. It then
 * picks table-view or text-view analytics by the object's view and hands them to
 * processTimeGapAnalysis. That method adds one observation with a link for the largest gap and one
 * chart point per gap, whose label holds both surrounding log lines HTML-escaped. The Response is
 * printed as JSON in the finally block on every path past getWriter.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.ReportURL;

import io.cyrizo.analyzer.StatementsByTimeAnalyzer;
import io.cyrizo.analyzer.TimeGapAnalyzer;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogLine;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.TimeGapLogLine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.List;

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
 * Returns one chart point per time gap between log lines, plus an observation for the largest gap,
 * for the CyriZo stored in the session under the "ts"/"fileName" key.
 */
public class LSTimeGapGraphServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSTimeGapGraphServlet.class);
    public static final String FILE_NAME = "fileName";
    /**
     * Cut-off for truncateLogText: longer text keeps its first 100 characters followed by "...".
     */
    private static final int MAX_LOG_LENGTH = 100;


    public LSTimeGapGraphServlet() {

    }

    /**
     * Placed in the Response's message when an exception is caught.
     */
    public static final String ERROR_TIME_GAP_GRAPH = "Sorry! Failed to load the timegap graph!";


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
            // Must equal the key under which the analysis was stored, or the lookup below returns
            // null.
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
            // Both analyzers run before the view's analytics are chosen; processTimeGapAnalysis
            // then reads only getTimeGapLog from the chosen analytics.
            TimeGapAnalyzer.findGaps(cyriZo, 1L);
            StatementsByTimeAnalyzer.computeStatementCountByTime(cyriZo, 10);
            LogAnalytics logAnalytics;
            // Any view other than TABLE_VIEW selects the text-view analytics.
            if (cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW) {
                logAnalytics = cyriZo.getTableViewLogAnalytics();
            } else {
                logAnalytics = cyriZo.getTextViewLogAnalytics();
            }

            JSONArray graphDataArray = new JSONArray();
            JSONArray observationsArray = new JSONArray();
            processTimeGapAnalysis(logAnalytics, fileName, request, graphDataArray, observationsArray);
            JSONObject analysisResult = new JSONObject();
            analysisResult.put("graphData", graphDataArray);
            analysisResult.put("observations", observationsArray);
            res.setStatus(Boolean.TRUE);
            res.setResults(analysisResult.toString());
        } catch (Exception e) {
            s_logger.error("Error to get time gap graph data: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage(ERROR_TIME_GAP_GRAPH);

        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
    private static void processTimeGapAnalysis(LogAnalytics logAnalytics, String fileName,
                                               HttpServletRequest request, JSONArray graphDataArray,
                                               JSONArray observationsArray) {
        // A null or empty gap list leaves both arrays empty, and the reply still has status true.
        if (logAnalytics.getTimeGapLog() == null || logAnalytics.getTimeGapLog().isEmpty()) {
            return;
        }

        List<TimeGapLogLine> timeGapLogLines = logAnalytics.getTimeGapLog();
        // Picks the entry with the largest getGapTimeInSeconds; for example, gaps of 4, 90 and 12
        // seconds select the 90-second entry.
        TimeGapLogLine topGap = timeGapLogLines.stream()
                .max(Comparator.comparingLong(TimeGapLogLine::getGapTimeInSeconds))
                .orElse(null);

        if (topGap != null) {
            // Observations
            JSONObject obs = new JSONObject();
            obs.put("type", "info");
            // The sentence ends open; the link field's "click here." completes it.
            obs.put("message", "There is a " + topGap.getGapTimeInSeconds() + " seconds time gap between two log lines. To see such a time gap ");
            // fileName is URL-encoded so that spaces or '&' in the name cannot break the query
            // string.
            String link = "<a href='yc-report-applog-timegap.jsp?" + ReportURL.getReportParameters(request) + "&fileName=" + encodeParam(fileName) + "' class='hyperlink font-underline font-semibold' target=\"_blank\">click here</a>.";
            obs.put("link", link);
            observationsArray.put(obs);
        }

        // Data accumulated for graph containing multiple time gaps
        for (TimeGapLogLine logLine : timeGapLogLines) {
            JSONObject graphDataPoint = new JSONObject();

            // A null previous or current line becomes "N/A", so the helpers below never receive
            // null.
            String prevLineFull = extractLogText(logLine.getPrevLine());
            String currentLineFull = extractLogText(logLine.getCurrentLine());

            String prevLineShort = truncateLogText(prevLineFull);
            String currentLineShort = truncateLogText(currentLineFull);

            // The label is built with <br/> markup, so the log text is escaped to keep characters
            // such as '<' or '&' in a log line from being read as markup; for example, "a<b"
            // becomes "a&lt;b".
            String tooltipMessage = logLine.getGapTimeInSeconds() + " seconds time gap between two log lines:<br/><br/>" +
                    escapeHtml(prevLineFull) + "<br/><br/>" + escapeHtml(currentLineFull);

            graphDataPoint.put("label", tooltipMessage);
            // y is the raw gap in seconds, the same number shown at the start of the label.
            graphDataPoint.put("y", logLine.getGapTimeInSeconds());

            graphDataArray.put(graphDataPoint);
        }
    }

    /**
     * Relies on LogLine.toString for the displayed text.
     */
    public static String extractLogText(LogLine logLine) {
        return (logLine != null) ? logLine.toString() : "N/A";
    }

    /**
     * Throws NullPointerException on null input; a 130-character text becomes its first 100
     * characters plus "...", 103 characters in all.
     */
    public static String truncateLogText(String logText) {
        return (logText.length() > MAX_LOG_LENGTH) ? logText.substring(0, MAX_LOG_LENGTH) + "..." : logText;
    }

    /**
     * String.valueOf turns a null value into the text "null"; Java must support UTF-8, so the
     * IllegalStateException wrapper is not expected to fire.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the five characters significant in HTML text and quoted attributes with entities
     * and passes every other character through, newlines included; for example, Tom's <b> becomes
     * Tom&#39;s &lt;b&gt;.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
