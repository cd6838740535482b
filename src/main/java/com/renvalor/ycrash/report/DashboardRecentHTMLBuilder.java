/*
 * Renders HTML for the dashboard's recent-incident panels and builds comma-separated count
 * strings. buildRecentIncidentPanels concatenates one box per incident from buildIncident. Each
 * box combines the error total from getErrorCount, escaped host and app names, a date from
 * getMonthName and buildAbsoluteTime, tag markup from TagServlet, and a report link.
 * buildStatsJSArray flattens count maps into key,value text, optionally sorted by sortByDesc with
 * the entries after the top five folded into Others. The panel and time builders log failures and
 * return empty output rather than propagating them.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.ui.TagServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardRecentHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(DashboardRecentHTMLBuilder.class);

    /**
     * Returns fixed markup of two animated circles and takes no incident data.
     */
    public static String buildErrorIndicator() {
        return "\t<div class=\"errorCircle\">\n" +
                " \t\t<div class=\"circle\" style=\"animation-delay: -1s\"></div>\n" +
                "\t\t<div class=\"circle\" style=\"animation-delay: 0s\"></div>\n" +
                "\t</div>\n";
    }

    /**
     * Sums the non-null per-source error counters of the notes, but only when isAppError is set;
     * otherwise the result is 0. For example, gc 2, td null and heap 1 give 3. The notes must be
     * non-null, which buildIncident checks before calling.
     */
    public static int getErrorCount(Incident incident) {
        int errorCount = 0;
        if (incident.getNotes().isAppError()) {
            if (incident.getNotes().getGcError() != null) {
                errorCount += incident.getNotes().getGcError().intValue();
            }
            if (incident.getNotes().getTdError() != null) {
                errorCount += incident.getNotes().getTdError().intValue();
            }
            if (incident.getNotes().getHeapError() != null) {
                errorCount += incident.getNotes().getHeapError().intValue();
            }
            if (incident.getNotes().getApplogError() != null) {
                errorCount += incident.getNotes().getApplogError().intValue();
            }
            if (incident.getNotes().getDfError() != null) {
                errorCount += incident.getNotes().getDfError().intValue();
            }
            if (incident.getNotes().getPingError() != null) {
                errorCount += incident.getNotes().getPingError().intValue();
            }
            if (incident.getNotes().getTopError() != null) {
                errorCount += incident.getNotes().getTopError().intValue();
            }
            if (incident.getNotes().getDmsegError() != null) {
                errorCount += incident.getNotes().getDmsegError().intValue();
            }
        }
        return errorCount;
    }

    public static StringBuilder buildIncident(Incident incident) {
        try {
            String indicator = "";
            int errorCount = 0;
            // Without notes the box gets no alert class and shows 0 errors.
            if (incident.getNotes() != null) {
                indicator = (incident.getNotes().isAppError() ? "has-alert" : "");
                errorCount = getErrorCount(incident);
            }
            // Any exception while building, for example from a null www, skips this return and
            // yields an empty builder instead of a partial panel. String.valueOf turns a null host
            // or app name into the text "null", because escapeHtml cannot take null.
            return new StringBuilder().append("<div class=\"box box-report " + indicator + "\">\n")
                    .append("\t<div class=\"util-monitor-container\">")
                    .append("\t\t<div class=\"util-monitor-trigger\" data-util=\"" + errorCount + "\" data-util-max=\"100\" data-text=\"ERRORS\"></div>\n")
                    .append("\t</div>")
                    .append("\t<div class=\"info-content\">\n")
                    .append("\t\t<p class=\"host tooltip-trigger\">\n")
                    .append("\t\t\t<span class=\"icon-container\"></span>\n")
                    .append(escapeHtml(String.valueOf(incident.hostName())))
                    .append("\t\t</p>\n")
                    .append("\t\t<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Device IP address</span>\n")
                    .append("\t\t<p class=\"app tooltip-trigger\">\n")
                    .append("\t\t\t<span class=\"icon-container\"></span>\n")
                    .append(escapeHtml(String.valueOf(incident.appName())))
                    .append("\t\t</p>\n")
                    .append("\t\t<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Application name</span>\n")
                    .append("\t\t<p class=\"time\">" + incident.www.dd + " " + getMonthName(incident.www.mm) + " " + incident.www.yy + ", " + buildAbsoluteTime(incident) + "</p>\n")
                    .append("\t</div>")
                    .append("\t<ul class=\"tags-container\">")
                    .append(TagServlet.buildHTMLTags(incident.getNotes() != null ? incident.getNotes().getTags() : "", false))
                    .append("\t</ul>")
                    .append("\t<a class=\"btn-app btn-fill-primary btn-full-width btn-report\" href='" + incident.getIncidentURL() +  "' target='_blank'>See Report</a>")
                    .append("</div>");

        }
        catch (Exception e) {
            s_logger.error("Failed to build Recent Incident: " + ExceptionUtil.getDetails(e));
        }

        // This line is reached only after an exception, so a failed incident contributes nothing
        // to the page.
        return new StringBuilder();
    }

    /**
     * Escapes the five HTML-special characters, e.g. "a<b" becomes "a&lt;b". The text must be
     * non-null.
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

    public static String buildRecentIncidentPanels(List<Incident> incidents) {
        StringBuilder sb = new StringBuilder();
        // An empty list yields the literal marker "noData" instead of markup. The list must be
        // non-null, because isEmpty runs outside the try.
        if (incidents.isEmpty()) {
            sb.append("noData");
        }

        try {
            for (int i = 0; i < incidents.size(); i++) {
                sb.append(DashboardRecentHTMLBuilder.buildIncident(incidents.get(i)));
            }
        }
        catch (Exception e) {
            s_logger.error("Failed to build incidents: " + ExceptionUtil.getDetails(e));
        }
        return sb.toString();
    }

    /**
     * Builds the "HH:mm" time of the incident from the metadata timestamp,
     * falling back to the incident's own time.
     */
    public static String buildAbsoluteTime(Incident incident) {
        try {
            StringBuilder absoluteTime = new StringBuilder();
            String timeStamp = null;
            if (incident.getMetaData() != null) {
                timeStamp = incident.getMetaData().getTimeStamp();
                // Keeps the part after the first "T", expected to be dash-separated, so
                // "xT9-05-00" gives "9-05-00". A timestamp without a "T" throws here and the
                // method returns "".
                timeStamp = timeStamp !=null ? timeStamp.split("T")[1] : null;
            }
            if (timeStamp == null) {
                // If there is no metadata or no metadata timestamp, the incident's own ts is used,
                // in the same dash format.
                timeStamp = incident.www.ts;
            }
            String time [] = timeStamp.split("-") ;
            int hours = Integer.valueOf(time[0]);
            // Only the hours are zero-padded; minutes are copied as they stand. Continuing the
            // example, "9-05-00" splits into [9, 05, 00], and the method returns "09:05".
            String hoursString = (hours<10) ? "0"+hours : String.valueOf(hours);
            absoluteTime.append(hoursString).append(":").append(time[1]);
            return absoluteTime.toString();
        }
        catch (Exception e) {
            s_logger.error("Failed to buildAbsoluteTime: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Index 0 is a blank placeholder, so the month number indexes the array directly; for example,
     * "03" parses to 3 and gives "Mar". Non-numeric or out-of-range input throws, and
     * buildIncident then returns an empty panel.
     */
    public static String getMonthName (String month) {
        String months[] = {"", "Jan", "Feb", "Mar","Apr", "May", "Jun","Jul", "Aug", "Sep","Oct", "Nov", "Dec"};
        return months[Integer.valueOf(month)];
    }

    /**
     * When isStat is true, the map is sorted in descending order, the first five entries are
     * written as key,value, pairs, and the rest are summed into a trailing Others pair. For
     * example, values 9,8,7,6,5,2,1 give five pairs and then Others,3. When isStat is false, every
     * pair is written in map order. A trailing comma remains unless Others is appended. isStat
     * must be non-null because it is unboxed.
     */
    public static String buildStatsJSArray(Map<String, Integer> countStats, Boolean isStat){
        StringBuilder sb = new StringBuilder();
        int count = 0;
        int otherstatCount = 0;
        if (isStat){
            countStats = sortByDesc(countStats);
            for (Map.Entry<String, Integer> stats : countStats.entrySet() ){
                // count is incremented before the comparison, so entries one through five are
                // written and the sixth onward are summed.
                if (++count > 5){
                    otherstatCount += stats.getValue();
                    continue;
                }
                sb.append(stats.getKey() + ","+ stats.getValue()+",");
            }
            if(otherstatCount > 0){
                sb.append("Others"+ ","+ otherstatCount);
            }
        } else {
            for (Map.Entry<String, Integer> stats : countStats.entrySet() ){
                sb.append(stats.getKey() + ","+ stats.getValue()+",");
            }
        }
        return sb.toString();
    }

    /**
     * Copies entries into a LinkedHashMap in descending value order, so iteration follows the
     * sort. A null value makes the comparator throw.
     */
    public static LinkedHashMap<String, Integer> sortByDesc(Map<String, Integer> countStats){
        LinkedHashMap<String, Integer> reverseSortedMap = new LinkedHashMap<>();
        countStats.entrySet()
                .stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEachOrdered(x -> {
                    Integer integer = reverseSortedMap.put(x.getKey(), x.getValue());
                });
        return reverseSortedMap;
    }
}
