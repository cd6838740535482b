/*
 * Returns, as JSON, the column header names for a parsed log held in the user's session. doProcess
 * checks fileName, loads the CyriZo stored under the key built from fileName and ts, and fills a
 * map that the finally block always serialises. Views other than TABLE_VIEW get status true with
 * an empty header list; table views get the values of LSLogTableServlet.buildHeaderIndexMap as
 * headers. Each early return or failure puts an error key in the map instead of status.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LSLogTableHeaderServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(LSLogTableServlet.class);

    /**
     * JSON key for the header name list.
     */
    public static final String TABLE_HEADERS = "tableHeaders";
    /**
     * JSON key for the view, so the client can tell a table view from others.
     */
    public static final String LOG_SENSE_VIEW = "cyriZoView";
    public static final String FAILED_TO_BUILD_TABLE_HEADER = "Failed to build table header JSON";
    public static final String MISSING_FILE_NAME = "File name is not present";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Content type and encoding are set before getWriter so the writer uses UTF-8.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                .create();

        // A HashMap gives no fixed key order in the JSON output.
        Map<String, Object> responseJson = new HashMap<>();
        try {
            String fileName = request.getParameter("fileName");
            String timestamp = request.getParameter("ts");

            // Only fileName is checked here; ts goes to buildSessionKey unchecked.
            if (!StringUtil.isValid(fileName)) {
                responseJson.put("error", MISSING_FILE_NAME);
                return;
            }

            String sessionKey = ReportBuilder.buildSessionKey(timestamp, fileName);
            HttpSession session = request.getSession();
            CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);

            if (cyriZo == null) {
                // Shares the text used by LSErrorGraphServlet, so both endpoints report an expired
                // session alike.
                responseJson.put("error", LSErrorGraphServlet.ERROR_SESSION_EXPIRED_OR_NO_LOG_DATA);
                return;
            }
            // Non-table views have no columns, yet still get status true and their view value so
            // the client can switch display.
            if (cyriZo.getCyriZoView() != CyriZoView.TABLE_VIEW) {
                // SAFE default response for non-table views
                responseJson.put("status", true);
                responseJson.put(TABLE_HEADERS, new ArrayList<String>());
                responseJson.put(LOG_SENSE_VIEW, cyriZo.getCyriZoView());
                return;
            }

            // Only the map's values are kept, in its iteration order, and copied into a list so
            // they serialise as a JSON array; the index keys are dropped.
            List<String> headerNames = new ArrayList<>(LSLogTableServlet.buildHeaderIndexMap(cyriZo.getTableHeaderElements(), cyriZo.getColumnNames()).values());
            responseJson.put("status", true);
            responseJson.put(TABLE_HEADERS, headerNames);
            responseJson.put(LOG_SENSE_VIEW, cyriZo.getCyriZoView());
        } catch (Exception e) {
            // Log full technical details internally
            s_logger.error(FAILED_TO_BUILD_TABLE_HEADER + ": " + ExceptionUtil.getDetails(e));
            // Return safe, customer-facing message
            responseJson.put("error", FAILED_TO_BUILD_TABLE_HEADER);
        } finally {
            // A plain Gson writes the map; the CyriZoView enum comes out as its constant name.
            out.print(new Gson().toJson(responseJson));
            out.flush();
        }
    }
}
