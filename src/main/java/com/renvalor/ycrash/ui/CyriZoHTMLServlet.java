/*
 * Answers a paged log-view request with one JSON object: it loads the parsed log for the named
 * file, runs the search text over it, renders the header and one page of rows as HTML in table or
 * list layout, and adds top-error JSON and a chart date format. doGet and doPost both hand off to
 * the static doProcess, which keeps no state between calls. Each stage's time is logged by
 * resetting a single startTime variable after it.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.search.CyriZoSearchEngine;
import io.cyrizo.ui.CyriZoHTMLBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CyriZoHTMLServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(CyriZoHTMLServlet.class);
    /**
     * Request parameters are read and result fields are written under these names, so both sides
     * of the exchange must use the same strings.
     */
    public static final String LOG_TABLE_ROWS = "logTableRows";
    public static final String LOG_TABLE = "logTable";
    public static final String APP_JSON = "application/json";
    public static final String SEARCH_STRING = "searchText";
    public static final String ERROR_JSON = "errorJSON";
    public static final String TOP_ERROR_JSON = "topErrorJSON";
    public static final String STATEMENT_JSON = "statementJSON";
    public static final String PAGINATION = "pagination";
    public static final String DURATION = "duration";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String VIEW_TYPE = "viewType";
    public static final String FILE_NAME = "fileName";
    public static final String SHOW_ERRORS = "showErrors";
    public static final String SHOW_TABLE_VIEW = "showTableView";
    public static final String DATE_FORMAT = "dateFormat";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Any exception is caught and only logged, so the body is left empty. This includes a missing
     * or non-numeric page or limit parameter, which makes Integer.parseInt throw.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws
            IOException, ServletException {

        long startTime = System.currentTimeMillis();
        try {
            String orderType = request.getParameter("orderType");
            int pageNo = Integer.parseInt(request.getParameter("page"));
            int limit = Integer.parseInt(request.getParameter("limit"));
            String searchString = request.getParameter(SEARCH_STRING);
            String fileName = request.getParameter(FILE_NAME);
            String viewType = request.getParameter(VIEW_TYPE); // table or list view
            String showErrors = request.getParameter(SHOW_ERRORS);

            // orderType serves only as a gate: when it is absent or not valid, the method returns
            // with no body and no content type set.
            if (!StringUtil.isValid(orderType)) {
                return;
            }
            CyriZo cyriZo = ReportBuilder.fetchCyriZo(request, fileName);
            CyriZoView cyriZoView =  cyriZo.getCyriZoView();

            s_logger.info("App log analysis took (ms): "  + (System.currentTimeMillis() - startTime));
            // Reset so that each logged time covers only the next stage, not the total since the
            // request began.
            startTime = System.currentTimeMillis();

            AtomicInteger rowsCount = new AtomicInteger();
            // The search result replaces cyriZo. cyriZoView still holds the view read before
            // the search.
            cyriZo = CyriZoSearchEngine.search(cyriZo, searchString, null, null, cyriZoView);

            s_logger.info("App log search took (ms): "  + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();

            // The same cyriZoView decides both the header and the rows, so the table header
            // always comes with table rows.
            String logTable = (cyriZoView == CyriZoView.TABLE_VIEW)
                    ? CyriZoHTMLBuilder.buildTableViewHeader(cyriZo) : CyriZoHTMLBuilder.buildListViewTable();

            s_logger.info("App log building header took (ms): "  + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();

            // Each branch passes the view constant that matches its own builder. rowsCount starts
            // at zero and is read only after the builder returns, so whatever count it holds then
            // goes into the result.
            String logViewrows = (cyriZoView == CyriZoView.TABLE_VIEW)
                    ? CyriZoHTMLBuilder.buildTableViewRows(cyriZo, pageNo, limit, searchString, CyriZoView.TABLE_VIEW, rowsCount, showErrors)
                    : CyriZoHTMLBuilder.buildListView(cyriZo, pageNo, limit, searchString, CyriZoView.LIST_VIEW, rowsCount, showErrors);


            s_logger.info("App log building rows took (ms): "  + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();

            // Takes the same pre-search view as the header and rows, so the error summary follows
            // the same layout choice.
            JSONArray topErrorJSON = CyriZoHTMLBuilder.buildTopErrorJSON(cyriZo, cyriZoView);

            s_logger.info("App log building JSON took (ms): "  + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();

            // The result is assembled only after every stage has succeeded, and the content type
            // and body are written together at the end, so a failure in any stage sends nothing.
            JSONObject result = new JSONObject();
            result.put(LOG_TABLE, logTable);
            result.put(LOG_TABLE_ROWS, logViewrows);
            result.put("rowsCount", rowsCount);
            result.put("isTableDataAvailable", CyriZoOrchestrator.isTableDataAvailable(cyriZo));
            result.put("cyriZoView", cyriZoView);
            result.put(TOP_ERROR_JSON, topErrorJSON);
            result.put(START_TIME, cyriZo.getTableViewLogAnalytics().getTotalStatements());
            result.put(END_TIME, cyriZo.getTableViewLogAnalytics().getTopErrorAnalytics().size());
            // The chart label format follows the length of the analysed time span; see
            // getDateFormat.
            result.put(DATE_FORMAT, getDateFormat(cyriZo.getTableViewLogAnalytics()
                    .getDurationInMillis()));

            response.setContentType(APP_JSON);
            response.getWriter().write(result.toString());

        } catch (Exception e) {
            s_logger.error("Failed to process logs: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Converts the span to whole hours, truncating, and passes that number as a string to the
     * landing-page builder: 5,400,000 ms is 1.5 hours and becomes "1". If that call throws, the
     * error is logged and "HH:mm" is returned instead; otherwise the builder's own value is
     * returned.
     */
    public static String getDateFormat(long durationInMillis) {
        try {
            return M3LandingPageHTMLBuilder.getDateFormat(String.valueOf(Duration.ofMillis(durationInMillis).toHours()));
        } catch (Exception e) {
            s_logger.error("Failed to get date format for X-axis labels: " +
                    ExceptionUtil.getDetails(e));
        }
        return "HH:mm";
    }

}
