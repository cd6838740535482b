/*
 * Serves a JSON summary of an already uploaded log, for both GET and POST, through the shared
 * doProcess. The request names the file, an analysis type and a timestamp. The orchestrator
 * returns the session's analysis, and its view setting decides whether table or text analytics are
 * read. Type "all" reports only which sections hold data, while "combined" builds chart and table
 * arrays for time gaps and repeated patterns. Every path, early exits and failures included, ends
 * in the finally block, which writes exactly one Response as JSON.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.analyzer.PIIScanner;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.TimeGapLogLine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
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

public class LSSubMenuServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSSubMenuServlet.class);
    /**
     * TIME_GAP, REPEATITION and PII_VALUE also serve as keys of the result object, while ALL and
     * COMBINED are the accepted values of the type parameter.
     */
    public static final String TIME_GAP = "timeGap";
    public static final String ERROR = "error";
    public static final String REPEATING = "repeating";
    public static final String TYPE = "type";
    public static final String ALL = "all";
    public static final String COMBINED = "combined";
    public static final String FILE_NAME_ERROR = "FileName is not valid!";
    public static final String ERRORS = "errors";
    public static final String REPEATITION = "repetition";
    public static final String GAP_TIME = "gapTime";
    public static final String PREV_LINE = "prevLine";
    public static final String CURR_LINE = "currentLine";
    public static final String PATTERNS = "patterns";
    public static final String GRAPH_DATA = "graphData";
    public static final String TABLE_DATA = "tableData";
    public static final String COUNT = "count";
    public static final String LOG_STATEMENT = "logStatement";
    public static final String ERROR_PROCESSING_LOG_FILE = "We were unable to process your log file. Please check the file format and try uploading again.";
    /**
     * Character limit used by truncateLogText before it appends an ellipsis.
     */
    private static final int MAX_LOG_LENGTH = 100;
    public static final String PII = "PII";
    public static final String PII_VALUE = "pii";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Response is only filled in here and printed in finally, so the early returns below still
     * send a body with status false rather than an empty reply.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        long startTime = System.currentTimeMillis();
        try {
            String logFileName = request.getParameter("fileName");
            String analysisType = request.getParameter("type");
            String timestamp = request.getParameter("ts");

            if (logFileName == null || logFileName.isEmpty()) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(FILE_NAME_ERROR);
                return;
            }

            // The timer is reset here so the logged duration covers only the orchestrator call,
            // not parameter reading.
            startTime = System.currentTimeMillis();

            CyriZo cyriZo = CyriZoOrchestrator.analyzeWithSessionManagement(request, logFileName, null, timestamp);
            s_logger.info("Log Render: App log analysis took (ms): " + (System.currentTimeMillis() - startTime));

            JSONObject analysisResult = new JSONObject();
            // Only one analytics set is used per request, chosen by the view; anything other than
            // TABLE_VIEW reads the text-view analytics.
            LogAnalytics logAnalytics = (cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW) ? cyriZo.getTableViewLogAnalytics() : cyriZo.getTextViewLogAnalytics();
            // A null set is reported to the user as an expired session or missing data, not as a
            // processing error.
            if (logAnalytics == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage("Your session has expired or no log data is available. Please try uploading the log file again.");
                return;
            }

            // A missing type parameter makes this switch throw NullPointerException, and an
            // unknown value throws IllegalArgumentException; the catch turns both into the generic
            // processing message.
            switch (analysisType) {
                case ALL:
                    startTime = System.currentTimeMillis();
                    boolean hasTimeGap = logAnalytics.getTimeGapLog() != null && !logAnalytics.getTimeGapLog().isEmpty();
                    boolean hasErrors = logAnalytics.getTopErrorAnalytics() != null && !logAnalytics.getTopErrorAnalytics().isEmpty();
                    boolean hasRepetition = logAnalytics.getDuplicatePattern() != null && !logAnalytics.getDuplicatePattern().isEmpty();
                    // isPIIData returns false on any scanner failure, so a failed scan cannot fail
                    // the whole summary.
                    boolean hasPII = isPIIData(cyriZo);

                    analysisResult.put(TIME_GAP, hasTimeGap);
                    analysisResult.put(ERRORS, hasErrors);
                    analysisResult.put(REPEATITION, hasRepetition);
                    analysisResult.put(PII_VALUE, hasPII);
                    // Patterns are always reported as available, whatever the analytics contain.
                    analysisResult.put(PATTERNS, true);
                    s_logger.info("Log Render: ALL type analysis took (ms): " + (System.currentTimeMillis() - startTime));
                    break;

                case COMBINED:
                    startTime = System.currentTimeMillis();
                    analysisResult.put(TIME_GAP, processTimeGapAnalysis(logAnalytics));
                    analysisResult.put(REPEATITION, processRepeatingLogs(logAnalytics));
                    s_logger.info("Log Render: combined chart generation took (ms): " + (System.currentTimeMillis() - startTime));
                    break;

                default:
                    throw new IllegalArgumentException("Invalid analysis type.");
            }


            res.setStatus(Boolean.TRUE);
            res.setResults(analysisResult.toString());

        } catch (Exception e) {
            // Only the exception message is logged; the client always gets the fixed
            // ERROR_PROCESSING_LOG_FILE text.
            s_logger.error("Error processing log file: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage(ERROR_PROCESSING_LOG_FILE);
        } finally {
            // Runs after every return and catch, so each request produces exactly one JSON body.
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    /**
     * True only when the scanner returns a non-empty result; any exception is logged briefly and
     * reported as false.
     */
    private static boolean isPIIData(CyriZo cyriZo) {
        try {
            return PIIScanner.scan(cyriZo) != null && !PIIScanner.scan(cyriZo).isEmpty();
        }catch(Exception e){
            s_logger.error("Failed in isPIIData:"+ ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Emits one graph point and one table row per TimeGapLogLine, in list order. For a null or
     * empty list it still returns both keys with empty arrays, so the client always sees the same
     * shape.
     */
    private static JSONObject processTimeGapAnalysis(LogAnalytics logAnalytics) {
        if (logAnalytics.getTimeGapLog() == null || logAnalytics.getTimeGapLog().isEmpty()) {
            return new JSONObject().put(GRAPH_DATA, new JSONArray()).put(TABLE_DATA, new JSONArray());
        }

        List<TimeGapLogLine> timeGapLogLines = logAnalytics.getTimeGapLog();
        JSONArray graphDataArray = new JSONArray();
        JSONArray tableDataArray = new JSONArray();

        for (TimeGapLogLine logLine : timeGapLogLines) {
            JSONObject graphDataPoint = new JSONObject();

            String prevLineFull = LSTimeGapGraphServlet.extractLogText(logLine.getPrevLine());
            String currentLineFull = LSTimeGapGraphServlet.extractLogText(logLine.getCurrentLine());

            truncateLogText(prevLineFull);
            truncateLogText(currentLineFull);

            // For a gap of 12 the label begins "12 seconds time gap between two log lines:",
            // followed by the two lines, each preceded by <br/><br/>.
            String tooltipMessage = logLine.getGapTimeInSeconds() + " seconds time gap between two log lines:<br/><br/>" + prevLineFull + "<br/><br/>" + currentLineFull;
            graphDataPoint.put("label", tooltipMessage);
            graphDataPoint.put("y", logLine.getGapTimeInSeconds());
            graphDataArray.put(graphDataPoint);

            JSONObject tableDataPoint = new JSONObject();
            // The table shows the gap as text with its unit, while the graph's y keeps the bare
            // number.
            tableDataPoint.put(GAP_TIME, logLine.getGapTimeInSeconds() + " Seconds");
            tableDataPoint.put(PREV_LINE, prevLineFull);
            tableDataPoint.put(CURR_LINE, currentLineFull);
            tableDataArray.put(tableDataPoint);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(GRAPH_DATA, graphDataArray);
        jsonObject.put(TABLE_DATA, tableDataArray);
        return jsonObject;
    }

    /**
     * A 150-character line comes back as its first 100 characters plus "...", 103 in all; lines of
     * 100 characters or fewer come back unchanged.
     */
    private static String truncateLogText(String logText) {
        return (logText.length() > MAX_LOG_LENGTH) ? logText.substring(0, MAX_LOG_LENGTH) + "..." : logText;
    }

    /**
     * Sorts patterns by occurrence count and builds graph points and table rows from the same
     * order. A null or empty map yields empty arrays under both keys.
     */
    private static JSONObject processRepeatingLogs(LogAnalytics logAnalytics) {
        if (logAnalytics.getDuplicatePattern() == null || logAnalytics.getDuplicatePattern().isEmpty()) {
            return new JSONObject().put(GRAPH_DATA, new JSONArray()).put(TABLE_DATA, new JSONArray());
        }

        Map<String, Integer> repeatingLogs = logAnalytics.getDuplicatePattern();
        List<Map.Entry<String, Integer>> sortedLogs = new ArrayList<>(repeatingLogs.entrySet());
        // Highest count first, so counts {a=5, b=9, c=2} give the order b, a, c.
        sortedLogs.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));

        JSONArray graphDataArray = new JSONArray();
        JSONArray tableDataArray = new JSONArray();

        // The graph is capped at the 20 most frequent patterns, while the loop still adds every
        // pattern to the table.
        int maxLogsToShow = Math.min(sortedLogs.size(), 20);

        for (int i = 0; i < sortedLogs.size(); i++) {
            Map.Entry<String, Integer> entry = sortedLogs.get(i);
            String fullLog = entry.getKey();
            int occurrence = entry.getValue();
            // Only the first line of a multi-line pattern labels the graph; a pattern without a
            // newline is used whole.
            String firstLine = fullLog.split("\n")[0];
            // A 70-character first line becomes its first 50 characters plus "...", and labelFull
            // keeps all 70.
            String shortLabel = firstLine.length() > 50 ? firstLine.substring(0, 50) + "..." : firstLine;

            if (i < maxLogsToShow) {
                graphDataArray.put(new JSONObject()
                        .put("label", shortLabel)
                        .put("labelFull", firstLine) // Untruncated first line for tooltip
                        .put("y", occurrence));
            }

            // Table rows keep the complete pattern text, every line included, alongside its count.
            tableDataArray.put(new JSONObject()
                    .put(COUNT, occurrence)
                    .put(LOG_STATEMENT, fullLog));
        }

        return new JSONObject().put(GRAPH_DATA, graphDataArray).put(TABLE_DATA, tableDataArray);
    }
}
