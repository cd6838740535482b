/*
 * Reports per-month analysis usage as JSON. The code reads a month count, walks each month from a
 * start month up to the current one, and loads an IncidentTracker for each month. It then sorts
 * the trackers newest first and renders them as HTML table rows. It adds a progress bar and an
 * alert chosen by the current month's share of the purchased count. buildTableRows fills the
 * shared AtomicInteger with the purchased count, so it must run before doProcess reads that
 * counter for totalIC, the percentage and the progress bar. A purchased count of -1 is shown as
 * unlimited.
 */
package com.renvalor.ycrash.api;

import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LLCFilter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.orchestrator.delete.DeleteIncidentMan;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.DashboardCalendarServlet;
import com.renvalor.ycrash.util.IncidentTracker;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Has no instance fields, so one servlet instance can serve concurrent requests; all per-request
 * state lives in locals of doProcess.
 */
public class YCAnalysisCountServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(YCAnalysisCountServlet.class);
    public static final String DURATION = "duration";
    public static final String YC_INCIDENT_TRACKER_PAGE = "To learn your usage, <a class=\"hyperlink underline\" href=\"yc-incident-tracker.jsp\" target='_blank'> " +
            "click here</a>.";
    /**
     * Literal placeholder that the alert builders swap for the current month's name via
     * String.replace.
     */
    public static final String MONTH = "<MonthName>";
    /**
     * Literal placeholder swapped for the following month's name; it is taken from MONTHS[month],
     * which has no entry after December.
     */
    public static final String NEXT_MONTH = "<NextMonthName>";
    public static final String FULLY_UTILIZED_MESSAGE_DASHBOARD = "Your analysis count exceeded the <MonthName> month limit. You may resume analysing from <NextMonthName> 1st or to increase your limit," +
            " Please contact <a class=\"hyperlink underline\" href=\"mailto:support@vendor.example\">support@vendor.example</a> .To learn your usage, <a class=\"hyperlink underline\" href=\"yc-incident-tracker.jsp\" target='_blank'> " +
            "click here</a>.";
    public static final String EIGHTY_PERCENT_UTILIZED_MESSAGE_DASHBOARD = "80% of the analysis consumed. To learn your usage, <a class=\"hyperlink underline\" href=\"yc-incident-tracker.jsp\" target='_blank'> " +
            "click here</a>. To renew please contact <a class=\"hyperlink underline\" href=\"mailto:support@vendor.example\">support@vendor.example</a>.";
    /**
     * December gets its own fixed text because MONTHS[12] would be out of range for the next-month
     * lookup.
     */
    public static final String DECEMBER_MONTH_MESSAGE_DASHBOARD = "Your analysis count exceeded the December month limit. You may resume analysing from January 1st or to increase your limit," +
            " Please contact <a class=\"hyperlink underline\" href=\"mailto:support@vendor.example\">support@vendor.example</a>.To learn your usage, <a class=\"hyperlink underline\" href=\"yc-incident-tracker.jsp\" target='_blank'> " +
            "click here</a>.";
    public static final String EIGHTY_PERCENT_UTILIZED_MESSAGE_YC_INCIDENT_TRACKER_PAGE = "80% of the analysis consumed. To renew please contact <a class=\"hyperlink underline\" href=\"mailto:support@vendor.example\">support@vendor.example</a>.";
    public static final String FULLY_UTILIZED_MESSAGE_YC_INCIDENT_TRACKER_PAGE = "Your analysis count exceeded the <MonthName> month limit. You may resume analysing from <NextMonthName> 1st or to " +
            "increase the limit, Please contact <a class=\"hyperlink underline\" href=\"mailto:support@vendor.example\">support@vendor.example</a>. " +
            "To learn your usage, <a class=\"hyperlink underline\" href=\"yc-incident-tracker.jsp\" target='_blank'> click here</a>.";
    public static final String DECEMBER_MONTH_MESSAGE_YC_INCIDENT_TRACKER_PAGE = "Your analysis count exceeded the December month limit. You may resume analysing from January 1st " +
            "or to increase the limit, Please contact <a class=\"hyperlink underline\" href=\"mailto:support@vendor.example\">support@vendor.example</a>." +
            " To learn your usage, <a class=\"hyperlink underline\" href=\"yc-incident-tracker.jsp\" target='_blank'> click here</a>.";
    /**
     * Indexed by month-1 for the current month and by month for the next month, so valid input
     * months are 1 to 11 on that path.
     */
    public static final String[] MONTHS = {
                "January",
                "February",
                "March",
                "April",
                "May",
                "June",
                "July",
                "August",
                "September",
                "October",
                "November",
                "December"
    };
    /**
     * GET and POST are handled identically.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            // collect the data for the requested duration in months
            int duration = Integer.parseInt(request.getParameter(DURATION));
            // Stays -1 until buildTableRows passes it to LLCFilter.findICAndAC, which fills in the
            // purchased count.
            AtomicInteger IC = new AtomicInteger(-1); // stores the total incidents purchased.
            /*To generate the report for a few months from current month to previous months*/
            LocalDate endDate = LocalDate.now(); // current date to find the end month; so that we can calculate the report for a few months from current month
            StoreMan storeMan = StoreMan.getInstance(request);
            LocalDate appStartDate= DeleteIncidentMan.startLocalDate(CloudUtil.getOrg(request), storeMan, storeMan.rootDir(), 3, Boolean.TRUE);
            Period period=Period.between( appStartDate, endDate);
            // Whole months of history, e.g. start 2023-01-15 to today 2024-03-10 is 1 year 1 month
            // 24 days, giving 13.
            int monthDifference =  period.getYears()*12 + period.getMonths();
            // A duration of 0, or one longer than the available history, falls back to the app
            // start date. Otherwise it goes back that many months, e.g. duration 3 on 2024-03-10
            // gives 2023-12-10.
            LocalDate startDate=( (duration !=0 && (monthDifference >= duration)) ? endDate.minusMonths(duration) : DeleteIncidentMan.startLocalDate(CloudUtil.getOrg(request), storeMan, storeMan.rootDir(), 3, Boolean.TRUE));
            // Both ends are moved to the 1st so partial months count. For example, 2023-12-10 to
            // 2024-03-10 gives 3, and the loop below then runs 4 times for Dec, Jan, Feb and Mar.
            Period actualPeriod=Period.between( startDate.withDayOfMonth(1), endDate.withDayOfMonth(1));
            int monthsDifference =  actualPeriod.getYears()*12 + actualPeriod.getMonths();
            // HashMap keeps no order, which is why the entries are re-sorted before rendering.
            Map<LocalDate, IncidentTracker> analysisCount = new HashMap<>();
            for ( int interval=0; interval<= monthsDifference; interval++) {
                // Keys keep startDate's day of month, and plusMonths clamps it in short months,
                // e.g. Jan 31 becomes Feb 29 in 2024. The tracker path uses only year and month.
                analysisCount.put(startDate, IncidentTracker.getIC(request,
                        DashboardCalendarServlet.buildITPath(StoreMan.getInstance(request), new YearMonth(startDate.getYear(), startDate.getMonthValue()), request)));
                startDate = startDate.plusMonths(1);
            }
            /*sort by month, latest first*/
            Map<LocalDate, IncidentTracker> sortedMap = analysisCount.entrySet().stream()
                    .sorted(Collections.reverseOrder(Map.Entry.comparingByKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
            /*To get the total incident size*/
            Map<String, List<Incident>> map = DashboardCalendarBuilder.process(CloudUtil.getOrg(request), null, new YearMonth(endDate.getYear(), endDate.getMonthValue()), "", "calendar");
            // the tracker of the current month, whatever day of the month its key has
            IncidentTracker it = sortedMap.entrySet().stream()
                    .filter(entry -> entry.getKey().getYear() == endDate.getYear() && entry.getKey().getMonthValue() == endDate.getMonthValue())
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            List<Incident> allIncidents = DashboardCalendarServlet.getAllIncidents(map);
            JSONObject json = new JSONObject();
            json.put("status", true);
            // Must come before any IC.get() below, since this call is what replaces the -1 with
            // the purchased count.
            json.put("tableRows", buildTableRows(request, sortedMap, IC));
            json.put("jvmCount", it.getJC());
            json.put("sysCount", it.getDC());
            json.put("IC", it.getIC());
            json.put("totalIC", IC.get());
            json.put("totalIncidents", allIncidents.size());
            // Current month's usage against the purchased count, e.g. 40 of 50 gives 80.0, which
            // raises the flash flag and the 80% message. With an unlimited -1 it goes negative,
            // e.g. -4000, so no alert appears and the bar is forced to full width.
            double usagePercentage = (double) it.getIC() / (double) IC.get() * 100;
            json.put("progressBar", buildProgressBar(it.getIC(), IC.get(), usagePercentage));
            json.put("showFlashMsg", usagePercentage >= 80);
            // Uses the tracker-page wording with the current month value 1 to 12.
            json.put("alertMessage", buildAlertMessageYcIncidentTracker(usagePercentage, endDate.getMonthValue()));

            response.setContentType("application/json");
            response.getWriter().write(json.toString());
        } catch (Exception e) {
            // Any failure, including parameter parsing, ends here with only a log entry and no
            // response body.
            s_logger.error("Failed to get the analysis count: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Dashboard wording. At 100% or more it gives the over-limit text, from 80% it gives the 80%
     * text, and below that an empty string. For example, 105% in month 3 names March and April.
     */
    public static String buildAlertMessage(double usagePercentage, int month) {
        StringBuilder builder = new StringBuilder();
        if (usagePercentage >= 100) {
            if (month == 12) {
                builder.append(DECEMBER_MONTH_MESSAGE_DASHBOARD);
            } else {
                builder.append(FULLY_UTILIZED_MESSAGE_DASHBOARD.replace(MONTH, MONTHS[month - 1]).replace(NEXT_MONTH, MONTHS[month]));
            }
        } else if (usagePercentage >= 80) {
            builder.append(EIGHTY_PERCENT_UTILIZED_MESSAGE_DASHBOARD);
        }
        return builder.toString();
    }

    /**
     * Same thresholds and month handling as buildAlertMessage, but with the tracker-page texts.
     */
    public static String buildAlertMessageYcIncidentTracker(double usagePercentage, int month) {
        StringBuilder builder = new StringBuilder();
        if (usagePercentage >= 100) {
            if (month == 12) {
                builder.append(DECEMBER_MONTH_MESSAGE_YC_INCIDENT_TRACKER_PAGE);
            } else {
                builder.append(FULLY_UTILIZED_MESSAGE_YC_INCIDENT_TRACKER_PAGE.replace(MONTH, MONTHS[month - 1]).replace(NEXT_MONTH, MONTHS[month]));
            }
        } else if (usagePercentage >= 80) {
            builder.append(EIGHTY_PERCENT_UTILIZED_MESSAGE_YC_INCIDENT_TRACKER_PAGE);
        }
        return builder.toString();
    }

    public String buildProgressBar(int ic, int purchasedIC, double usagePercentage) {
        StringBuilder builder = new StringBuilder();
        // Width is capped at 100 when usage exceeds 100% or the count is unlimited, e.g. 125.0
        // renders as 100%. Otherwise the raw double is printed, such as 80.0.
        builder.append("<div class=\"team1\" style=\"width: " + ((usagePercentage > 100) || purchasedIC < 0 ? 100 : usagePercentage) + "%\">")
                .append("<span class=\"tooltip_new\">")
                .append("<p>&nbsp;</p>")
                .append("<span class=\"tooltiptext\">")
                .append(purchasedIC < 0 ? "Unlimited analysis available" : ic)
                .append("</span>")
                .append("</span>")
                .append("</div>");
        return builder.toString();

    }
    /**
     * Emits one table row per entry in the map's iteration order, so the caller's sorting decides
     * the row order. An empty map yields a single 7-column row with a notice instead.
     */
    public String buildTableRows(HttpServletRequest request, Map<LocalDate, IncidentTracker> analysisCount, AtomicInteger IC) {
        StringBuilder tableRows = new StringBuilder();
        if (analysisCount.isEmpty() == false) {
            AtomicInteger AC = new AtomicInteger(-1);
            // Writes the purchased count into the caller's IC, which doProcess reads afterwards.
            LLCFilter.findICAndAC(request, IC, AC);
            for (Map.Entry<LocalDate, IncidentTracker> ac : analysisCount.entrySet()) {
                IncidentTracker incTracker = ac.getValue();
                String progressColor = "";
                float progressValue = 0f;
                if (IC.get() == -1) {
                    progressColor = "#306c1c";
                } else {
                    // Integer arithmetic runs before the float conversion, e.g. 45*100/60 = 75.
                    // Below 60 is green, 60 to 80 yellow, and anything above 80 red.
                    progressValue = ((incTracker.getIC() * 100) / IC.get());
                    progressColor = (progressValue < 60) ? "#306c1c" : (progressValue >= 60 && progressValue <= 80) ? "#FFC700" : (progressValue > 80 && progressValue <= 100) ? "#D51F1F" : "#D51F1F";
                }
                tableRows.append("<tr>")
                        .append("<td><div class='cell-heading'>Month").append("</div><div class='cell-content'>").append(buildYearMonth(ac.getKey())).append("</div></td>")
                        .append("<td><div class='cell-heading'>GC Log").append("</div><div class='cell-content'>").append(incTracker.getGC()).append("</div></td>")
                        .append("<td><div class='cell-heading'>Thread Dump").append("</div><div class='cell-content'>").append(incTracker.getTD()).append("</div></td>")
                        .append("<td><div class='cell-heading'>Heap Dump").append("</div><div class='cell-content'>").append(incTracker.getHD()).append("</div></td>")
                        .append("<td><div class='cell-heading'>App Log").append("</div><div class='cell-content'>").append(incTracker.getAL()).append("</div></td>")
                        .append("<td><div class='cell-heading'>Total JVM Dumps").append("</div><div class='cell-content'>").append(incTracker.getJC()).append("</div></td>")
                        .append("<td><div class='cell-heading'>Usage").append("</div><div class='cell-content'>")
                        .append("<div class='util'><div class='progress'><div class='progress-bar'><div class='progress-info' style='width:" + (IC.get() == -1 ? 100 : (incTracker.getIC() * 100 / IC.get())) + "%'><span class='progress-made' style='background-color:" + progressColor + "'></span></div></div>    <div class='text'>")
                        .append("<p class='used'>Used: " + incTracker.getIC() + "</p> ").append("<p class='available'>Total: " + ((IC.get() == -1) ? ("Unlimited") : IC.get())).append("</p></div></div> </div></div></div></td></tr>");
            }
        } else {
            tableRows.append("<tr>")
                    .append("<td colspan='7'>").append("No analysis are taken place during the selected duration")
                    .append("</td>").append("</tr>");
        }
        return tableRows.toString();
    }

    /**
     * Formats a date as a short month and year, e.g. 2024-03-10 becomes "Mar 2024". The day is
     * ignored.
     */
    public static String buildYearMonth(LocalDate yearMonth) {
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        StringBuilder builder = new StringBuilder();
        builder.append(months[yearMonth.getMonthValue() - 1])
                .append(" ")
                .append(yearMonth.getYear());
        return builder.toString();
    }

    /**
     * Builds a year and zero-based month key, e.g. 2024-03-10 gives "2024-2".
     */
    public static String getKey(LocalDate date) {
        StringBuilder builder = new StringBuilder();
        // A null date throws before anything is appended, and the empty catch turns that into an
        // empty result.
        try {
            builder.append(date.getYear())
                    .append("-")
                    .append(date.getMonthValue() - 1);
        } catch (Exception e) {

        }
        return builder.toString();
    }

    /**
     * Computes counts for a single year and month taken from request parameters. Missing or
     * invalid values default to 0. The month is read from a parameter literally named
     * "<MonthName>".
     */
    public static void oldCode(HttpServletRequest request) {
        int year = StringUtil.isValid(request.getParameter("year")) ? Integer.parseInt(request.getParameter("year")) : 0;
        int month = StringUtil.isValid(request.getParameter("<MonthName>")) ? Integer.parseInt(request.getParameter("<MonthName>")) : 0;
        YearMonth ym = new YearMonth(year, month);
        Org org = CloudUtil.getOrg(request);
        Map<String, List<Incident>> map = DashboardCalendarBuilder.process(org, null, ym, "", "calendar");
        List<Incident> allIncidents = DashboardCalendarServlet.getAllIncidents(map);
        IncidentTracker incTracker = IncidentTracker.getIC(request,
                DashboardCalendarServlet.buildITPath(StoreMan.getInstance(request), ym, request));
        JSONObject json = new JSONObject();
        // A month with no incidents gets status false and a message instead of counts.
        if (allIncidents.size() == 0) {
            json.put("status", false);
            json.put("message", "No analysis are taken place during the selected year and month");

        } else {
            json.put("status", true);
            json.put("totalIncidents", allIncidents.size());
            json.put("JAC", incTracker.getJC());
            json.put("GC", incTracker.getGC());
            json.put("TD", incTracker.getTD());
            json.put("HD", incTracker.getHD());
            json.put("AL", incTracker.getAL());
            // The count of the current month's IC that is not JC, e.g. IC 30 and JC 12 give 18.
            json.put("SAC", incTracker.getIC() - incTracker.getJC());
        }
    }

}
