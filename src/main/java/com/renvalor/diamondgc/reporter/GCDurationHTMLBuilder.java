package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.LongPauseAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCDurationHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(GCDurationHTMLBuilder.class);

    /**
     * Stays empty until process() finds at least one duration group, which is what
     * isGCDurationSummaryPresent() tests.
     */
    private String summaryContent = "";
    private String longPauseContent = "None.";
    /**
     * The bare notice text, with no widget and no closing tags; longPauseContent adds both once
     * long pauses are found.
     */
    private String textLongPauseContent = "None.";
    private String longPauseIcon = "";
    int gcsMoreThanThreshold;

    public boolean isGCDurationSummaryPresent() {
        return StringUtil.isValid(summaryContent);
    }
    
    /**
     * Used in the count column header, so ZGC and Shenandoah logs read "No. of GCs phases". Any
     * exception, such as a null result or log, falls through to "".
     */
    public static String gcPhasesSuffix(GCAnalysisResult result) {

        try { 
            if(result.getGcLog().isZGCLog() || result.getGcLog().isShenandoahGCLog()) {
                return " phases";
            }
        } catch (Exception e) { }
        return "";
    }

    /**
     * Returns 0 for a null list, an empty list, or any failure while reading the stats; failures
     * are also logged.
     */
    public static int GCDurationGroupCount(JVMHeapStats heapStats) {
        try {
            List<GCDurationGroup> gcDurationGroups = heapStats.getGCStats().getGcDurationGroups();
            if(gcDurationGroups == null || gcDurationGroups.size() == 0) {
                return 0;
            }
            return gcDurationGroups.size();
        } catch (Exception e) {
            s_logger.error("toGCDurationGroupCount computation failed: " + ExceptionUtil.getDetails(e));
        }
        return 0;
    }
    
    /**
     * Always asks for the JSON form; any exception, for example from a null heapStats, yields "".
     */
    public static String toGCDurationSummaryJSON(JVMHeapStats heapStats, TimeUnitType tu) {
        try {
            return toGCDurationSummaryJSON(heapStats.getGCStats().getGcDurationGroups(), tu, true);
        } catch (Exception e) {}
        return "";
    }
    
    /**
     * Works in two passes: the first sums every group's count, the second emits one point per
     * group as its share of that sum. Each point, in either form, ends with a trailing comma, and
     * callers supply any enclosing brackets. A null or empty list and any exception all give "".
     */
    public static String toGCDurationSummaryJSON(List<GCDurationGroup> gcDurationGroups, TimeUnitType tu, boolean isJson) {
        try {
            if(gcDurationGroups == null || gcDurationGroups.size() == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            
            
            long total = 0;
            Iterator<GCDurationGroup> iterator = gcDurationGroups.iterator();
            while (iterator.hasNext()) {
                GCDurationGroup gcDurationGroup = iterator.next();
                total += gcDurationGroup.getCount();
            }
            
            iterator = gcDurationGroups.iterator();
            while (iterator.hasNext()) {
                GCDurationGroup gcDurationGroup = iterator.next();
                // Share of the grand total, e.g. counts 3 and 1 give a total of 4, so the first
                // group is 300 / 4 = 75.0 before DataFormatter.decimalFormat is applied.
                float percentage = DataFormatter.decimalFormat((gcDurationGroup.getCount() * 100.0F)/total);
                
                float startTime = TimeUnitType.normalize(gcDurationGroup.getStart(), tu);
                float endTime = TimeUnitType.normalize(gcDurationGroup.getEnd(), tu);
                // The unit's string form follows the end value with no space, unlike the
                // long-pause buckets, which put a space before it.
                String label = DataFormatter.decimalFormatAsString(startTime) + " - " + DataFormatter.decimalFormatAsString(endTime) + tu; 
                if(isJson) {
                    builder.append("{")
                        .append("y: "+ percentage + ", ")
                        .append("indexLabel: \""+ percentage + "%\",")
                        .append("label: \""+ label + "\"")
                        .append("},");
                } else {
                    // Commas are stripped from the label because a comma separates the fields; the
                    // output alternates percentage and label, each followed by a comma.
                    builder.append(percentage + "," + label.replace(",", "") + ",");
                }
            }
            return builder.toString();
        } catch (Exception e) {}
        return "";
    }

    /**
     * A null list returns "", but an empty list throws from get(0) because nothing here catches
     * it; process() returns before calling this when there are no groups.
     */
    public static String buildGCDurationSummary(GCAnalysisResult result, List<GCDurationGroup> gcDurationGroups, TimeUnitType tu) {

        if(gcDurationGroups == null) {
            return "";
        }

        GCDurationGroup group = gcDurationGroups.get(0);
        // The first group's width (end minus start, e.g. 0 to 100 gives 100) is normalized to tu
        // and shown as the duration input's placeholder.
        float interval = group.getEnd() - group.getStart();
        String intervalAsString = DataFormatter.decimalFormatAsString(TimeUnitType.normalize(interval, tu));

        // The header row carries the controls that call page-side numberValidation and
        // getGCTimeDuration; the select preselects the option matching tu, and the hidden
        // "rolling" row is a loading spinner.
        StringBuilder builder = new StringBuilder()
               .append("<div class='table-responsive'><table class='table' id='customers'>")
               .append("<tr>")
               .append("<th style='text-align: center'><b>Duration (").append(tu).append(")</b>")
               .append("<div class='gc_compute'>")
               .append("<input class='form-control' type='number' style='text-align: center' name='duration' onKeyPress=\"return numberValidation(event, this.value);\" id='duration' placeholder='"+ intervalAsString + "'>")
               .append("<select class='form-control' name='timeUnit' id='timeUnits'>")
                    .append("<option "+ (tu == TimeUnitType.MILLISECOND ? "selected" : "") +">ms</option>")
                    .append("<option "+ (tu == TimeUnitType.SECOND ? "selected" : "")  +">sec</option>")
               .append("</select>")
               .append("<button type='button' id='loads' class='btn btn-danger' onclick='getGCTimeDuration();' style='padding: 0px 3px;'>Change</button>")
               .append("</div>")
               .append("</th>")
               .append("<th><b>No. of GCs "+ gcPhasesSuffix(result) +"</b></th>")
               .append("<th><b>Percentage</b></th>")
               .append("</tr>")
               .append("<tr id=\"rolling\" style=\"display: none; background-color: #FAFAFA\">")
               .append("<td colspan=\"3\" align=\"center\"><i class=\"fa fa-spinner fa-pulse fa-3x fa-fw\" style=\"color: #3bc3ff;\"></i></br><span style=\"color:#1a1a1a;\">Loading...</span></td>")
               .append("</tr>");

        Iterator<?> iterator = gcDurationGroups.iterator();
        // Counts are summed first so that each row's percentage is taken over the grand total.
        int totalGCCount = 0;
        while (iterator.hasNext()) {
            GCDurationGroup gcDurationGroup = (GCDurationGroup) iterator.next();
            totalGCCount += gcDurationGroup.getCount();
        }

        iterator = gcDurationGroups.iterator();
        while (iterator.hasNext()) {
            GCDurationGroup gcDurationGroup = (GCDurationGroup) iterator.next();
            float startTime = TimeUnitType.normalize(gcDurationGroup.getStart(), tu);
            float endTime = TimeUnitType.normalize(gcDurationGroup.getEnd(), tu);
            builder.append("<tr>")
                   .append("<td align=\"center\">" + DataFormatter.decimalFormatAsString(startTime) + " - " +
                           DataFormatter.decimalFormatAsString(endTime) +"</td>")
                   .append("<td align=\"center\">" + gcDurationGroup.getCount() + "</td>")
                   .append("<td align=\"center\">" + DataFormatter.decimalFormat((float) gcDurationGroup.getCount() / totalGCCount * 100.0F, 2) + "% </td>")
                   .append("</tr>");
        }
        builder.append("</table></div>");
        return builder.toString();
    }

    /**
     * Opens the div and the iconText span that LONG_PAUSE_DIV_END closes; textContent emits only
     * this start, and process() appends the widget and the end.
     */
    public static String LONG_PAUSE_DIV_START = "<div id=\"long-pause-gc\"><span class='iconImage'><img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\"  style=\"height:40px; display:inline;\"></span>"+
            "<span class='iconText'>";

    public static String LONG_PAUSE_DIV_END = "</span></div>";
    public static String LONG_PAUSE_SINGLE_MSG_START = "Our analysis indicates that your application is experiencing a long GC pause lasting between ";
    public static String LONG_PAUSE_MULTIPLE_MSG_START = "Our analysis indicates that your application is experiencing long GC pauses:<br/>";
    public static String LONG_PAUSE_MSG_END = "Long-running GC pauses will degrade your application's performance." ;


    public static final String LONG_PAUSE_MSG_1 = "Our analysis tells that your application is suffering from long running GC events. <b>";

    /**
     * Gets the pause limit from LongPauseAnalyzer and keeps only the ranges that reach it. Exactly
     * one range gives a single sentence without a count. Any other number, including zero, gives a
     * bulleted list, which is empty when no range qualifies.
     */
    public static String textContent(GCLog gcLog, List<GCDurationGroup> gcDurationGroups, GCThreshold threshold, String appName, HttpServletRequest request, TimeUnitType tu) {

        float pauseTimeLimit = LongPauseAnalyzer.getPauseTimeLimit(gcLog, threshold, appName, request);
        Map<String, Integer> pauseTimeMap = getPauseTimeDistribution(gcDurationGroups, tu, pauseTimeLimit);

        StringBuilder pauseDetails = new StringBuilder();
        int pauseCount = pauseTimeMap.size();

        if(pauseCount == 1) {
            Map.Entry<String, Integer> entry = pauseTimeMap.entrySet().iterator().next();
            // Completes LONG_PAUSE_SINGLE_MSG_START, e.g. "...lasting between 1.5 - 2 sec." when
            // the key has that form.
            pauseDetails.append(entry.getKey()).append(".");
        }
        else {
            for(Map.Entry<String, Integer> entry : pauseTimeMap.entrySet()) {
                // A count of 1 reads "1 GC event took", and 2 or more reads "N GC events took".
                String content = entry.getValue() > 1 ? " GC events took " : " GC event took ";
                pauseDetails.append("<li>").append(entry.getValue()).append(content).append(entry.getKey()).append("</li>");
            }
        }

        StringBuilder result = new StringBuilder().append(LONG_PAUSE_DIV_START);
        if(pauseCount == 1) {
            result.append(LONG_PAUSE_SINGLE_MSG_START).append(pauseDetails).append(" ");
        }else {
            result.append(LONG_PAUSE_MULTIPLE_MSG_START).
                   append("<ul style='list-style-type:disc; margin-left: 30px;'>").append(pauseDetails).append("</ul>");
        }
        result.append(LONG_PAUSE_MSG_END);

        return result.toString();
    }

    /**
     * Walks the list from last to first, so the insertion-ordered map lists the qualifying ranges
     * in reverse list order. If two groups format to the same key, the one visited later (earlier
     * in the list) overwrites the count.
     */
    private static Map<String, Integer> getPauseTimeDistribution(List<GCDurationGroup> gcDurationGroups, TimeUnitType tu, float pauseTimeLimit) {
        Map<String, Integer> pauseTimeMap = new LinkedHashMap<>();
        for(int i=gcDurationGroups.size()-1; i>=0; i--) {
            GCDurationGroup gcDurationGroup = gcDurationGroups.get(i);
            float startTime = TimeUnitType.normalize(gcDurationGroup.getStart(), tu);
            float endTime = TimeUnitType.normalize(gcDurationGroup.getEnd(), tu);
            // A range qualifies if either end reaches the limit, e.g. with a limit of 500 the
            // range 400 - 600 is kept because 600 >= 500. The limit is compared directly with
            // values already normalized to tu.
            if (startTime >= pauseTimeLimit || endTime >= pauseTimeLimit) {
                String bucket = DataFormatter.decimalFormatAsString(startTime) + " - " + DataFormatter.decimalFormatAsString(endTime) + " "+ tu;
                pauseTimeMap.put(bucket, gcDurationGroup.getCount());
            }
        }
        return pauseTimeMap;
    }

    /**
     * The runtime profile changes no figure of this section, so this is the plain process.
     */
    public void process(GCAnalysisResult result, GCThreshold threshold, TimeUnitType tu, HttpServletRequest request, GCRuntimeProfile profile) {
        process(result, threshold, tu, request);
    }

    /**
     * Any exception, including one from a null stats object or a null group list, is logged and
     * leaves the fields as they were at that point.
     */
    public void process(GCAnalysisResult result, GCThreshold threshold, TimeUnitType tu, HttpServletRequest request) {
        try {
            GCLog gcLog = result.getGcLog();
            JVMHeapStats heapStats = result.getJVMHeapStats();
            // Required because buildGCDurationSummary reads get(0) and would throw on an empty
            // list.
            if(heapStats.getGCStats().getGcDurationGroups().size() == 0) {
                return;
            }
            // The summary is stored before the long-pause step, so it survives even if that step
            // throws.
            summaryContent = buildGCDurationSummary(result, heapStats.getGCStats().getGcDurationGroups(), tu);

            List<Float> longPauseEvents = heapStats.getGCStats().getLongPauses();
            // Only the presence of long pauses is used here; the listed ranges come from the
            // duration groups compared against the pause limit.
            if (longPauseEvents != null && longPauseEvents.size() > 0) {
                s_logger.info(BusinessOppurtunity.LONG_PAUSE.logMessage());
                // The icon is set before the text, so if textContent throws, the danger icon
                // remains while both content fields keep "None.".
                longPauseIcon = HTMLGCReporter.danger();
                textLongPauseContent = textContent(gcLog, heapStats.getGCStats().getGcDurationGroups(), threshold, YCUtil.appName(request), request, tu);
                // Appends the widget and then closes the div and span opened by
                // LONG_PAUSE_DIV_START inside the text.
                longPauseContent = "" + textLongPauseContent + "" + 
                BusinessOppurtunity.LONG_PAUSE.widget(request)  + LONG_PAUSE_DIV_END ;
            }
        } catch (Exception e) {
            s_logger.error("toGCDurationSummary computation failed: " + ExceptionUtil.getDetails(e));
        }
    }

    public String toGCDurationSummary() {
        return summaryContent;
    }

    public String toLongPauseIcon() {
        return longPauseIcon;
    }

    public String toLongPauseContent() {
        return longPauseContent;
    }

    public String getTextLongPauseContent() {
        return textLongPauseContent;
    }
    
}
