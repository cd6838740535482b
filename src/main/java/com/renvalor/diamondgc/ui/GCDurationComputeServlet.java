/*
 * Recomputes the GC duration summary for an interval and time unit the user picks, and returns the
 * rebuilt table HTML and graph JSON in one JSON object. doProcess first checks the i and tu
 * parameters with isInputValid. doGCLogAnalysis then reruns the GC report processing so a
 * GCAnalysisResult lands in the session, reads it back and removes it. The interval is converted
 * to seconds for GCDurationAnalyzer, which writes the new groups into the result's GC stats, and
 * both builders read those groups in the user's original unit. Validation messages and failures
 * are written as plain text in place of JSON.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.analyzer.GCDurationAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/*
 * This servlet is responsible for computing GC Duration summary data based on custom duration input
 */
public class GCDurationComputeServlet extends HttpServlet {
    /**
     * Request parameter names: i holds the group interval as a decimal number, and tu holds the
     * TimeUnitType text.
     */
    public static final String INTERVAL = "i";
    public static final String TIME_UNIT = "tu";

    private static final Logger s_logger = LogManager.getLogger(GCDurationComputeServlet.class);

    public static final String INTERVAL_MISSING = "Time interval is missing!";
    public static final String INTERVAL_INVALID = " is invalid time interval!";
    public static final String UNIT_MISSING = "Time unit is missing!";
    public static final String UNIT_INVALID = "Time unit is invalid!";
    public static final String INVALID_INPUT = "Invalid Input!";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess( request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess( request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // When isInputValid returns false, it has already written the reason to the response.
            if (!isInputValid(request, response)) {
                return;
            }
            // Both parses repeat ones isInputValid has already done, so they do not fail here.
            float groupInterval = Float.valueOf(request.getParameter(INTERVAL));
            TimeUnitType inputTimeUnit = TimeUnitType.parse(request.getParameter(TIME_UNIT));

            //Running GC Log analysis
            GCAnalysisResult result = doGCLogAnalysis(request, response);

            //Computing GC Duration data
            GCDurationAnalyzer.computeGCDurationSummary(result.getJVMHeapStats(), result.getGcLog(), TimeUnitType.normalizeSeconds(groupInterval, inputTimeUnit));

            //rebuilding the tabular and graphical data
            List<GCDurationGroup> gcDurationGroups = result.getJVMHeapStats().getGCStats().getGcDurationGroups();
            String tableContent = GCDurationHTMLBuilder.buildGCDurationSummary(result,  gcDurationGroups, inputTimeUnit);
            String graphContent = GCDurationHTMLBuilder.toGCDurationSummaryJSON(gcDurationGroups, inputTimeUnit, false);

            JSONObject results = new JSONObject();
            results.put("tableContents", tableContent);
            results.put("graphContents", graphContent);

            response.setContentType("application/json");
            response.getWriter().write(results.toString());
        }catch (Exception e) {
            s_logger.error("Failed to process GCDurationComputeServlet: " + ExceptionUtil.getDetails(e));
            response.getWriter().write(FAILED_TO_HANDLE);
        }
    }

    /**
     * Built once when the class loads, so it holds whatever EmailConfig.supportEmail() returned at
     * that time.
     */
    public static final String FAILED_TO_HANDLE = "Sorry, failed to handle request. If this is not valid error, please email "+ EmailConfig.supportEmail() + "";
    /**
     * Checks the inputs in order: interval present, interval a float, unit present, and unit
     * recognised by TimeUnitType.parse. On the first failure it writes that check's message and
     * returns false. For example, i=abc writes "abc is invalid time interval!", with the echoed
     * value passed through escapeHtml. Any other exception writes INVALID_INPUT.
     */
    public static boolean isInputValid(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String interval = request.getParameter(INTERVAL);
            if (!StringUtil.isValid(interval)) {
                response.getWriter().write(INTERVAL_MISSING);
                return Boolean.FALSE;
            }
            // Validate for interval value
            try {
                Float.valueOf(interval);
            } catch (Exception e) {
                response.getWriter().write(escapeHtml(interval) + INTERVAL_INVALID);
                return Boolean.FALSE;
            }
            // Validate for time unit presence
            String timeUnit = request.getParameter(TIME_UNIT);
            if (!StringUtil.isValid(timeUnit)) {
                response.getWriter().write(UNIT_MISSING);
                return Boolean.FALSE;
            }
            // Validate for time unit value
            TimeUnitType inputTimeUnit = TimeUnitType.parse(timeUnit);
            if (inputTimeUnit == null) {
                response.getWriter().write(UNIT_INVALID);
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }catch (Exception e) {
            response.getWriter().write(INVALID_INPUT);
        }
        return Boolean.FALSE;
    }

    /**
     * Escapes the five HTML-significant characters. For example, <b> becomes &lt;b&gt;.
     */
    private static String escapeHtml(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Calls MyGCReportServlet.doProcess with a null response and relies only on the result it
     * leaves in the session. Its exceptions are swallowed, so the session check below decides
     * success.
     */
    public static GCAnalysisResult doGCLogAnalysis(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            MyGCReportServlet servlet = new MyGCReportServlet();
            servlet.doProcess(request, null);
        }catch (Exception e) {
            // Ignored; the analysis result is read from the session below.
        }

        HttpSession session = request.getSession(Boolean.TRUE );
        GCAnalysisResult result = SessionReportManager.getGCAnalysisResultFromSession(request);
        // With no stored result, the caller's catch turns this exception into FAILED_TO_HANDLE.
        if(result == null) {
            throw new IllegalStateException("Failed to compute GC Duration");
        }
        // Only the unprefixed key is removed; the caller still uses the returned object.
        session.removeAttribute("diamondGCAnalysisResult");
        return result;
    }
}
