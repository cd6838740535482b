/*
 * Renders a GC log's tenuring summary for the report: an HTML table of cumulative per-age survival
 * data, the desired survivor size as a value with its unit, the y-axis unit for tenuring charts,
 * and two chart series as comma-separated point fragments. Every method reads only the passed
 * GCLog and keeps no state between calls. The size-returning methods take a BytesFormatter.Format
 * and convert each point's kilobyte figure into it.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.CumulativeAgeData;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TenuringData;
import com.renvalor.diamondgc.util.JustMaskDataFormatter;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.ExceptionUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TenuringSummaryHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(TenuringSummaryHTMLBuilder.class);
    /**
     * Appended right after every y value in both JSON series builders.
     */
    public static final String MARKER ="";

    /**
     * Returns "" when the summary, its age map, or the map's entries are absent, and also when any
     * step throws. Otherwise it returns one header row plus one row per age key, in the map's own
     * key iteration order, since nothing here sorts it.
     */
    public static String toAgeData(GCLog gcLog, ContentProvider cp)
    {
        try {
            if (gcLog.getTenuringSummaryData() == null ||
                    gcLog.getTenuringSummaryData().getCumulativeAgeDatas() == null ||
                    gcLog.getTenuringSummaryData().getCumulativeAgeDatas().size() == 0) {
                return "";
            }

            StringBuilder builder = new StringBuilder();
            builder.append("<table id=\"customers\" class=\"table table-bordered table-striped\">")
                    .append("<tr>")
                    .append("<th><b>").append(cp.getContent("Age")).append("</b></th>")
                    .append("<th><b>").append(cp.getContent("Survival Count")).append("</b></th>")
                    .append("<th><b>").append(cp.getContent("Average size (kb)")).append("</b></th>")
                    .append("<th><b>").append(cp.getContent("Average Total 'To' size (kb)")).append("</b></th>")
                    .append("</tr>");
            Map<Integer, CumulativeAgeData> ageDatas = gcLog.getTenuringSummaryData().getCumulativeAgeDatas();
            for (Integer ageInt : ageDatas.keySet()) {
                CumulativeAgeData ageData = ageDatas.get(ageInt);
                    // Each row shows the localized "age " prefix before the key, then the
                    // collection count, average size and average cumulative 'To' size as stored,
                    // without unit conversion.
                    builder.append("<tr>")
                            .append("<td> ").append(cp.getContent("age ")).append(ageInt + " </td>")
                            .append("<td> " + ageData.getCollectionCount() + " </td>")
                            .append("<td> " + ageData.getAvgSizeInKb() + " </td>")
                            .append("<td> " + ageData.getAvgCumulativeToSizeInKb() + " </td>")
                            .append("</tr>");

            }
            builder.append("</table>");
            return builder.toString();
        }
        catch(Exception e) {
            // The failure is only logged, and control falls through to the empty-string return
            // below.
            s_logger.error("toAgeData computation failed: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Picks the unit from the survivor size itself via preferedFormat and converts the size into
     * that unit. It then formats the number and appends the unit's name in bold, so the figure and
     * its label always agree.
     */
    public static String toDesiredSurvivorSize(GCLog gcLog)
    {
        try {
            if (gcLog.getTenuringSummaryData() == null) {
                return "";
            }
            Float survivorSize = gcLog.getTenuringSummaryData().getSurvivorSize();
            if (survivorSize == null) {
                return "";
            }
            BytesFormatter.Format preferredFormat =
                    BytesFormatter.preferedFormat(survivorSize.floatValue());
            return String.valueOf(DataFormatter.decimalFormat(BytesFormatter.convertTo(survivorSize.floatValue(), preferredFormat))) +
                    " <b>" + preferredFormat + "</b>";
        } catch (Exception e) {
            s_logger.error("toDesiredSurvivorSize computation failed: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Falls back to kb when there is no summary. A null survivor size also falls back to kb,
     * because unboxing it throws a NullPointerException that is caught and logged.
     */
    public static BytesFormatter.Format toTenuringSummaryYAxisScale(GCLog gcLog ) {
        try {
            if (gcLog.getTenuringSummaryData() == null) {
                return BytesFormatter.Format.kb;
            }
            return BytesFormatter.preferedFormat(gcLog.getTenuringSummaryData().getSurvivorSize().floatValue());
        } catch (Exception e) {
            s_logger.error("Failed to get toHeapSizeYAxisScale: , because: " + ExceptionUtil.getDetails(e));
        }
        return BytesFormatter.Format.kb;
    }

    /**
     * Emits one "{ x: n, y: v }," fragment per usable entry, with a comma after every point
     * including the last. x is a running count of emitted points, not a timestamp.
     */
    public static String desiredSurvivorJSON(GCLog gcLog, BytesFormatter.Format yAxisScale) {
        if (gcLog.getTenuringDatas() == null || gcLog.getTenuringDatas().size() == 0) {
            return "";
        }

        JustMaskDataFormatter dataTrimmer = new JustMaskDataFormatter();
        // The trimmer is sized to the full entry count, but maskEvent is reached only for entries
        // that passed the null checks, because the || short-circuits first.
        dataTrimmer.init(gcLog.getTenuringDatas().size(), WebJSONBuilder.NON_CRITICAL_GRAPHS_EVENTS, null);

        StringBuilder json = new StringBuilder();
        int counter = 0;
        for (TenuringData tenuringData : gcLog.getTenuringDatas()) {
            try {
                if (tenuringData == null ||
                        tenuringData.getDesiredSurvivorSizeInKb() == null ||
                        dataTrimmer.maskEvent(null)) {
                    continue;
                }

                String yValue = String.valueOf(BytesFormatter.convertTo(tenuringData.getDesiredSurvivorSizeInKb().floatValue(), yAxisScale));
                // The counter advances only after the conversion succeeds, so skipped, masked or
                // failing entries leave no gap. With three entries where the second lacks a size
                // and none is masked, the points get x values 1 and 2.
                counter++;
                String dateString = String.valueOf(counter);
                json.append("{ x: ").append(dateString)
                        .append(", y: ").append(yValue).append(MARKER)
                        .append(" },");
            } catch (Exception e) {
                //ignore
            }
        }
        return json.toString();
    }

    /**
     * Same shape as desiredSurvivorJSON but plots the max total size. It uses its own trimmer and
     * counter, so its x numbering is independent of the other series.
     */
    public static String maxAgeObjectsSizeJSON(GCLog gcLog, BytesFormatter.Format yAxisScale) {
        if (gcLog.getTenuringDatas() == null || gcLog.getTenuringDatas().size() == 0) {
            return "";
        }

        JustMaskDataFormatter dataTrimmer = new JustMaskDataFormatter();
        dataTrimmer.init(gcLog.getTenuringDatas().size(), WebJSONBuilder.NON_CRITICAL_GRAPHS_EVENTS, null);

        StringBuilder json = new StringBuilder();
        int counter = 0;
        for (TenuringData tenuringData : gcLog.getTenuringDatas()) {
            try {
                if (tenuringData == null ||
                        tenuringData.getMaxTotalSizeInKb() == null ||
                        dataTrimmer.maskEvent(null)) {
                    continue;
                }

                String yValue = String.valueOf(BytesFormatter.convertTo(tenuringData.getMaxTotalSizeInKb().floatValue(), yAxisScale));
                counter++;
                String dateString =  String.valueOf(counter);
                json.append("{ x: ").append(dateString)
                        .append(", y: ").append(yValue).append(MARKER)
                        .append(" },");
            } catch (Exception e) {
                //ignore
            }
        }
        return json.toString();
    }
}
