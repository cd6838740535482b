/*
 * Handles GET and POST the same way: it reads an optional start date, end date and search value,
 * checks them, searches incidents for the caller's organisational unit, and answers with JSON.
 * Date-only inputs are widened to cover whole days. A per-unit flag in the key-value store decides
 * whether results come from the database path or from the storage-based builder. The incident
 * panel HTML and the incident count are sent on every successful search, while each chart array is
 * added only when its statistics are non-empty.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.dao.KeyValueDAO;
import com.renvalor.ycrash.dao.KeyValueDAOFactory;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Fetch recent incidents
 */
public class RecentIncidentsSearchServlet extends HttpServlet {
    private final static Logger s_logger = LogManager.getLogger(RecentIncidentsSearchServlet.class);
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String APP_NAME = "appName";
    public static final String OU = "ou";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        doProcess(request, response);
    }

    public static void doProcess(HttpServletRequest request, HttpServletResponse response) {
        try {
            String startDate = request.getParameter(START_DATE);
            // A valid date-only value gets a midnight time appended, so the range starts at the
            // beginning of that day; values StringUtil.isValid rejects pass through unchanged.
            startDate = StringUtil.isValid(startDate) ? startDate + "T00:00:00" : startDate;
            String endDate = request.getParameter(END_DATE);
            // The end date is pushed to the last second of its day, so incidents from any time on
            // that day still fall inside the range.
            endDate = StringUtil.isValid(endDate) ? endDate + "T23:59:59" : endDate;
            String appName = request.getParameter(APP_NAME);

            // Usage is logged before validation, so rejected searches are recorded as well.
            UsageStatsLogger.viewedPage("search incidents");
            UsageStatsLogger.printCustomMessage("searched with parameters - startDate - " + startDate
                    + ", endDate - " + endDate + ", app/host/ip/tag - " + appName);
            Org org = CloudUtil.getOrg(request);
            StoreMan storeMan = StoreMan.getInstance(request);
            String ou = M3FinServlet.getOrg(request, storeMan);

            // When this returns false, isSecureParams has already written an error JSON body, so
            // the method just stops.
            if (!isSecureParams(startDate, endDate, appName, response)) return;

            KeyValueDAO dao = KeyValueDAOFactory.getDAOInstance();
            // The flag can be null, for example when the store has no entry for this unit; null is
            // treated like false and the storage-based builder is used.
            Boolean isDBSyncWithFS = dao.selectByOU(ou);
            IncidentsSearchResult searchResult = null;
            if (isDBSyncWithFS != null && isDBSyncWithFS) {
                s_logger.info("Results loading from DB");
                searchResult = DashboardRecentBuilder.processFromDB(ou, storeMan,
                        appName, startDate, endDate);
            } else {
                searchResult = DashboardRecentBuilder.process(storeMan, org, appName,
                        startDate, endDate);
            }

            String incidentPanels = DashboardRecentHTMLBuilder.buildRecentIncidentPanels(searchResult.getIncidents());

            JSONObject result = new JSONObject();
            result.put("incidentPanels", incidentPanels);
            // The count is the size of the returned incident list, so it matches the number of
            // panels built from that same list.
            result.put("totalIncidentsCount", searchResult.getIncidents().size());

            // The appJSArray, hostJSArray and monthJSArray keys are left out entirely when their
            // stats are empty, so the client must handle missing keys.
            if (!searchResult.getStats().getAppCountStats().isEmpty()) {
                result.put("appJSArray", DashboardRecentHTMLBuilder
                        .buildStatsJSArray(searchResult.getStats().getAppCountStats(), Boolean.TRUE));
            }

            if (!searchResult.getStats().getHostCountStats().isEmpty()) {
                result.put("hostJSArray", DashboardRecentHTMLBuilder
                        .buildStatsJSArray(searchResult.getStats().getHostCountStats(), Boolean.TRUE));
            }

            if (!searchResult.getStats().getMonthCountStats().isEmpty()) {
                result.put("monthJSArray", DashboardRecentHTMLBuilder
                        .buildStatsJSArray(searchResult.getStats().getMonthCountStats(), Boolean.FALSE));
            }

            // The JSON content type is set only on this success path; the error body from
            // isSecureParams is written without it.
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        } catch (Exception e) {
            // Failures end in a log entry only, and the response gets no error body from here.
            s_logger.error("Failed to get incidents: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Each non-blank value is checked with SecurityUtil.isSecureInput, and blank ones skip the
     * check. Messages are joined with commas; a bad start date plus a bad search value gives
     * "Start Date is not valid, Search value is not valid". On any failure it writes
     * {"status":"false","error":<red h3 HTML>} and returns false. The status is the string
     * "false", not a boolean.
     */
    public static boolean isSecureParams(String sDate, String eDate, String appName,
                                         HttpServletResponse response) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (StringUtil.isValid(sDate) && !SecurityUtil.isSecureInput(sDate)) {
            builder.append("Start Date is not valid");
        }

        if (StringUtil.isValid(eDate) && !SecurityUtil.isSecureInput(eDate)) {
            // A separator is prepended only when an earlier message is already present, so the
            // list never starts with a comma.
            builder.append(builder.length() == 0 ? "End Date is not valid" : ", End Date is not valid");
        }

        if (StringUtil.isValid(appName) && !SecurityUtil.isSecureInput(appName)) {
            builder.append(builder.length() == 0 ? "Search value is not valid" : ", Search value is not valid");
        }

        if (builder.length() > 0) {
            String err = "<h3 style=\"color: red;padding-top: 30px;\"><i class=\"fa fa-times\" " +
                    "aria-hidden=\"true\"></i> " + builder.toString() + "</h3>";
            JSONObject obj = new JSONObject();
            obj.put("status", "false");
            obj.put("error", err);
            response.getWriter().write(obj.toString());
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
