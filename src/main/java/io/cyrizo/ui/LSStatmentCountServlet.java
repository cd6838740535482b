/*
 * Builds JSON for a log-level pie chart from the analysis stored in the HTTP session under the key
 * made from "ts" and "fileName". After fetching the CyriZo, doProcess picks table-view or
 * text-view analytics by the object's view and reads its level-to-count map. From that map it
 * emits per-level counts, chart points with rounded percentages and an access-log flag. A null
 * analytics or an empty map produces a successful, zero-filled payload rather than an error. The
 * Response is printed as JSON in the finally block on every path past getWriter.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;

import java.io.IOException;
import java.io.PrintWriter;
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
 * Returns per-level statement counts and pie-chart data for the CyriZo stored in the session
 * under the "ts"/"fileName" key.
 */
public class LSStatmentCountServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LSStatmentCountServlet.class);
    public static final String FILE_NAME = "fileName";
    /**
     * Same wording the sibling chart servlets use inline when the session lookup misses.
     */
    public static final String ERROR_SESSION_EXPIRED_OR_NO_LOG_DATA = "Your session has expired or no log data is available. Please try uploading the log file again.";
    public static final String ERROR_LOADING_STATEMENT_COUNT_GRAPH = "We couldn't load the statement count graph at the moment. Please try refreshing the page.";

    public LSStatmentCountServlet() {

    }

  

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
            String sessionKey = ReportBuilder.buildSessionKey(timestamp, fileName);
            // getSession() creates a session when none exists, so a missing analysis shows up as a
            // null attribute.
            HttpSession session = request.getSession();
            CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);
            if (cyriZo == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(ERROR_SESSION_EXPIRED_OR_NO_LOG_DATA);
                // The finally block still prints this failure Response.
                return;
            }
            // False unless metadata exists and isAccessLog returns Boolean.TRUE; using
            // Boolean.TRUE.equals also covers a null return without unboxing it.
            boolean isAccessLog = cyriZo.getMetaData() != null && Boolean.TRUE.equals(cyriZo.getMetaData().isAccessLog());
            LogAnalytics analytics = cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW
                    ? cyriZo.getTableViewLogAnalytics()
                    : cyriZo.getTextViewLogAnalytics();
            // A null analytics is folded into the same empty path as a missing or empty map.
            Map<String, Integer> stats = analytics != null ? analytics.getLogLevelStats() : null;
            if (stats == null || stats.isEmpty()) {
                res.setStatus(Boolean.TRUE);
                // Only this empty payload carries a "total" field; the non-empty payload below
                // leaves it out.
                JSONObject empty = new JSONObject()
                        .put("total", 0)
                        .put("counts", new JSONObject())
                        .put("chartData", new JSONArray())
                        .put("isAccessLog", isAccessLog);
                res.setResults(empty.toString());
                return;
            }

            // Sum over all levels, used as the denominator for each percentage.
            int total = stats.values().stream().mapToInt(Integer::intValue).sum();
            JSONArray chart = new JSONArray();
            JSONObject counts = new JSONObject();

            for (Map.Entry<String, Integer> entry : stats.entrySet()) {
                String level = entry.getKey();
                int count = entry.getValue() != null ? entry.getValue() : 0;
                // Zero or negative counts are skipped, so they appear neither as pie slices nor in
                // counts.
                if (count <= 0) continue;
                // Float division then Math.round: 2 of 3 gives 66.67, rounded to 67, while three
                // levels of 1 each give 33 apiece, so rounded slices need not add up to 100.
                int pct = total > 0 ? Math.round((count * 100f) / total) : 0;
                // The legend text reads, for example, "ERROR: 2 (67%)".
                chart.put(new JSONObject()
                        .put("label", level)
                        .put("y", count)
                        .put("percent", pct)
                        .put("legendText", level + ": " + count + " (" + pct + "%)"));
                counts.put(level, count);
            }

            JSONObject payload = new JSONObject()
                    .put("counts", counts)
                    .put("chartData", chart)
                    .put("isAccessLog", isAccessLog);

            res.setStatus(Boolean.TRUE);
            res.setResults(payload.toString());
        } catch (Exception e) {
            s_logger.error("Error while loading statement count graph data: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            // The failure text goes in message, and results stays unset.
            res.setMessage(ERROR_LOADING_STATEMENT_COUNT_GRAPH);
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
