/*
 * Renders per-cause garbage-collection statistics from a GCAnalysisResult as HTML tables and as a
 * chart data string. toFailureStats and toGCCauseTimeJSON first ask GCCauseStatsAnalyzer whether
 * the log has failures and timings. The table path then picks the timed or count-only builder,
 * which writes headers, translated through the optional ContentProvider, and one row per cause.
 * Sorting wraps each entry in an AComparableObject keyed by total time or count. Cause names pass
 * through escapeHtml or escapeJs before output, and the entry points return an empty string when
 * there is no data or an error.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.GCCauseStatsAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.framework.entity.AComparableObject;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCCauseHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(GCCauseHTMLBuilder.class);

    /**
     * Opens an icon element whose title attribute receives the tooltip text; QUESTION_ICON_END
     * closes both the attribute and the element, so the two must be appended as a pair around the
     * text.
     */
    public static final String QUESTION_ICON = "<i class=\"fa fa-question-circle\" style=\"color:#739e73;font-size: 1.0em;\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"";
    public static final String QUESTION_ICON_END = "\"></i>";

    public static final String OTHER = "Others";
    /**
     * Cause name of the summary row; toGCCauseTimeJSON leaves any entry with exactly this type out
     * of the chart data.
     */
    public static final String TOTAL = "Total";

    /**
     * Returns an empty string when the analyzer reports no failures, or when any step throws,
     * which is logged rather than propagated. Otherwise, whether timings are present in the log
     * decides between the five-column and the two-column table.
     */
    public String toFailureStats(GCAnalysisResult gcResult, ContentProvider cp) {
        try {
            GCLog gcLog = gcResult.getGcLog();
            if (GCCauseStatsAnalyzer.noFailures(gcLog)) {
                return "";
            }
            if (GCCauseStatsAnalyzer.isTimePresent(gcLog)) {
                return GCCausesStatsWithTime(gcResult.getGcCauseStats(), cp);
            }
            return GCCausesStatsWithOutTime(gcResult.getGcCauseStats(), cp);
        } catch (Exception e) {
            s_logger.error("toFailureStats computation failed: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }


    /**
     * Builds one five-column row: the escaped cause name with an optional tooltip icon, then
     * count, average, maximum and total time exactly as the display data formats them.
     */
    public static StringBuilder buildRowData(GCCauseDisplayData displayData) {
        StringBuilder builder = new StringBuilder();
        builder.append("<tr>")
                .append("<td>" + escapeHtml(displayData.getGcCauseType()) + " ");

       if (StringUtil.isValid(displayData.getDescription())) {
           builder.append(QUESTION_ICON)
                .append(displayData.getDescription())
                .append(QUESTION_ICON_END);
       }
       // A count of zero or less is shown as n/a; for example count 0 renders "<td>n/a</td>" while
       // count 3 renders "<td>3</td>".
       String count = displayData.getCount() > 0 ? String.valueOf(displayData.getCount()) : "n/a";
        builder.append("</td>")
                .append("<td>" + count + "</td>")
                .append("<td>" + displayData.getAvgTime() + "</td>")
                .append("<td>" + displayData.getMaxTime() + "</td>")
                .append("<td>" + displayData.getTotalTime() + "</td>")
                .append("</tr>");
        return builder;
    }

    /**
     * Two-column variant of buildRowData for logs without timings; the count is printed as is, so
     * a zero count shows as 0 rather than n/a.
     */
    public static StringBuilder buildRowDataNoTime(GCCauseDisplayData displayData) {
        StringBuilder builder = new StringBuilder();
        builder.append("<tr>")
                .append("<td>" + escapeHtml(displayData.getGcCauseType()) + " ");

        if (StringUtil.isValid(displayData.getDescription())) {
            builder.append(QUESTION_ICON)
                    .append(displayData.getDescription())
                    .append(QUESTION_ICON_END);
        }
        builder

                .append("</td>")
                .append("<td>" + displayData.getCount() + "</td>")
                .append("</tr>");
        return builder;
    }


    /**
     * Null or empty input yields an empty string, so no header-only table is emitted. Each header
     * label is looked up through cp when one is given and falls back to the English text when cp
     * is null.
     */
    public String GCCausesStatsWithTime(List<GCCauseDisplayData> gcCauseDisplayDatas, ContentProvider cp) {
        if (gcCauseDisplayDatas == null || gcCauseDisplayDatas.size() == 0) {
            return "";
        }
        String causeLabel = cp!= null ? cp.getContent("Cause"): "Cause";
        String countLabel = cp!= null ? cp.getContent("Count"): "Count";
        String avgTimeLabel = cp!= null ? cp.getContent("Avg Time"): "Avg Time";
        String maxTimeLabel = cp!= null ? cp.getContent("Max Time"): "Max Time";
        String totalTimeLabel = cp!= null ? cp.getContent("Total Time"): "Total Time";

        StringBuilder builder = new StringBuilder();
        builder.append("<table id='customers' class='table table-bordered table-striped'>");
        builder.append("<tr><th><b>" + causeLabel +"</b></th><th><b>" + countLabel + "</b></th><th><b>"
                + avgTimeLabel +"</b></th><th><b>" +maxTimeLabel +"</b></th><th><b>" + totalTimeLabel +"</b></th></tr>");

        // Rows are ordered by raw total time through sort; if sorting throws, sort logs the error
        // and hands back the input order.
        gcCauseDisplayDatas = sort(gcCauseDisplayDatas);
        Iterator<GCCauseDisplayData> iterator = gcCauseDisplayDatas.iterator();

        while (iterator.hasNext()) {
            GCCauseDisplayData gcCauseDisplayData = iterator.next();
            builder.append(buildRowData(gcCauseDisplayData));
        }
        builder.append("</table>");
        return builder.toString();
    }

    /**
     * Same contract as GCCausesStatsWithTime but with only the cause and count columns; rows keep
     * the order of the input list because no sort is applied here.
     */
    public String GCCausesStatsWithOutTime(List<GCCauseDisplayData> gcCauseDisplayDatas, ContentProvider cp) {
        if (gcCauseDisplayDatas == null || gcCauseDisplayDatas.size() == 0) {
            return "";
        }
       String causeLabel = cp!= null ? cp.getContent("Cause"): "Cause";
       String countLabel = cp!= null ? cp.getContent("Count"): "Count";

        StringBuilder builder = new StringBuilder();
        builder.append("<table id=\"customers\" class=\"table table-bordered table-striped\">");
        builder.append("<tr><th><b>" + causeLabel +"</b></th><th><b>" + countLabel + "</b></th></tr>");

        Iterator<GCCauseDisplayData> iterator = gcCauseDisplayDatas.iterator();

        while (iterator.hasNext()) {
            GCCauseDisplayData gcCauseDisplayData = iterator.next();
            builder.append(buildRowDataNoTime(gcCauseDisplayData));
        }
        builder.append("</table>");
        return builder.toString();
    }

    /**
     * Produces chart data points, one object literal per cause, with y set to the raw total time,
     * the formatted total as indexLabel and the escaped cause name as legendText. Every object is
     * followed by a comma, including the last, so the caller receives a list body rather than a
     * complete array. An empty string comes back when there are no failures, no timings, or an
     * exception.
     */
    public String toGCCauseTimeJSON(GCAnalysisResult result) {
       try {
           GCLog gcLog = result.getGcLog();
           if (GCCauseStatsAnalyzer.noFailures(gcLog)) {
               return "";
           }
           if (!GCCauseStatsAnalyzer.isTimePresent(gcLog)) {
               return "";
           }
           List<GCCauseDisplayData> sortedDatas = sort(result.getGcCauseStats());
           Iterator<GCCauseDisplayData> iterator = sortedDatas.iterator();

           StringBuilder builder = new StringBuilder();
           while (iterator.hasNext()) {
               GCCauseDisplayData data = iterator.next();
               // Skipping the Total row keeps the summary out of the data points, so only
               // individual causes are plotted.
               if (TOTAL.equals(data.getGcCauseType())) {
                   continue;
               }
               builder.append("{y: ").append(data.getRawTotalTime())
                       .append(", indexLabel: \" ").append(data.getTotalTime())
                       .append("\", legendText: \"").append(escapeJs(data.getGcCauseType()))
                       .append("\" },");
           }
           return builder.toString();
       } catch (Exception e) {
           s_logger.error("Failed to compute JSON String: " + ExceptionUtil.getDetails(e));
           return "";
       }

    }

    /**
     * Orders entries by count, converted to float as the comparison key, using the ordering
     * AComparableObject defines. The result is a new list; null input returns null, and on any
     * exception the original list is returned unsorted.
     */
    public static List<GCCauseDisplayData> sortNoTime(List<GCCauseDisplayData> displayDatas) {
       try {
           if (displayDatas == null) {
               return null;
           }
           List<AComparableObject> comparableObjects = new ArrayList<>();
           for (GCCauseDisplayData displayData : displayDatas) {
               AComparableObject aComparableObject =
                       new AComparableObject<GCCauseDisplayData>(displayData, (float) displayData.getCount());
               comparableObjects.add(aComparableObject);
           }
           Collections.sort(comparableObjects);

           List<GCCauseDisplayData> sortedDisplayDatas = new ArrayList<>();

           for (AComparableObject<GCCauseDisplayData> sortedComparableObject : comparableObjects) {
               sortedDisplayDatas.add(sortedComparableObject.getObject());
           }
           return sortedDisplayDatas;
       } catch (Exception e) {
           s_logger.error("Failed to sort: " +ExceptionUtil.getDetails(e));
       }
       return displayDatas;
    }

    /**
     * Same scheme as sortNoTime but keyed on getRawTotalTime; a successful sort never reorders the
     * caller's list because the result is collected into a fresh one.
     */
    public static List<GCCauseDisplayData> sort(List<GCCauseDisplayData> displayDatas) {
        try {
            if (displayDatas == null) {
                return null;
            }
            List<AComparableObject> comparableObjects = new ArrayList<>();
            for (GCCauseDisplayData displayData : displayDatas) {
                AComparableObject aComparableObject = new AComparableObject<GCCauseDisplayData>(
                        displayData, displayData.getRawTotalTime());
                comparableObjects.add(aComparableObject);
            }
            Collections.sort(comparableObjects);

            List<GCCauseDisplayData> sortedDisplayDatas = new ArrayList<>();

            for (AComparableObject<GCCauseDisplayData> sortedComparableObject : comparableObjects) {
                sortedDisplayDatas.add(sortedComparableObject.getObject());
            }
            return sortedDisplayDatas;
        } catch (Exception e) {
            s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
        }
        return displayDatas;
    }

    /**
     * Returns the reverse of sort's order; for three entries that sort returns as A, B, C the
     * result is C, B, A.
     */
    public static List<GCCauseDisplayData> ascendingSort(List<GCCauseDisplayData> displayDatas) {
        try {
            if (displayDatas == null) {
                return null;
            }
            List<GCCauseDisplayData> sortedDisplayDatas = sort(displayDatas);
            Collections.reverse(sortedDisplayDatas);
            return sortedDisplayDatas;
        } catch (Exception e) {
            s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
        }
        return displayDatas;
    }

    /**
     * Escapes the five HTML-significant characters; for example "a<b" becomes "a&lt;b". A null
     * value becomes the text "null".
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJs(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }


}
