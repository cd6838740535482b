/*
 * Builds the HTML pieces of the allocation stall section of a GC report. process reads the stalls
 * from the GCAnalysisResult's log and, only when some exist, fills instance state: a danger icon,
 * an error summary linking to the duration graph and per-thread sections, a statistics table,
 * per-thread rows and a shorter summary. The per-thread rows come from the static
 * buildAffectedThreadsRow, which aggregates stalls by thread and renders them through formatCeil
 * and escapeHtml. The getters return whatever process left. Before process runs, or when there are
 * no stalls, content holds placeholder text, the icon is empty and the other pieces are null.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.AffectedThreads;
import com.renvalor.diamondgc.analyzer.AllocationStallAnalyzer;
import com.renvalor.diamondgc.entity.AllocationStallThread;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AllocationStallHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(SafePointHTMLBuilder.class);

    /**
     * Placeholder kept when process returns early, so callers get this text instead of a table.
     */
    private StringBuilder content = new StringBuilder("Not Reported in the log.");
    private StringBuilder errorContent;
    private StringBuilder trimmedContent;
    private String affectedRows;

    private String fireDrillIcon = "";

    public static final String HELP_TEXT = "If object allocation rate is higher than what GC algorithm can keep up with, then GC will pause the application threads. So that object allocation rate can be slowed down.";

    public static final String NO_PROBLEM = "Allocation Stalling is not reported!";
    public static final String GRAPH_SCROLLING_ID = "graphScrollingId";
    public static final String GRAPH_SCROLLING_SECTION = "graphScrollingSection";
    /**
     * GRAPH_SCROLLING_ID appears literally inside this onclick as a placeholder; process replaces
     * it with the graph function to scroll to.
     */
    public static final String ERROR_CONTENT_PREFIX = "JVM is pausing application threads since GC isn't able to keep up with your application's object creation rate. Refer to the <a onclick='graphScrollingId;scrollToGcPauseDurationGraph(); return false;' style=\"cursor: pointer;\">";
    public static final String ERROR_CONTENT_SUFFIX = "<a onclick='scrollToAffectedThreads(); return false;'  style=\"cursor: pointer;\"><u> <b>Allocation Stall Metrics by Thread</b></u></a> sections below. Real production grade applications shouldn't stall.";
    public static final String LEARN_MORE = " Learn more about allocation stall <a href='https://docs.example/allocation-stall/' style='border-radius: 4px;font-weight:bold' target='_blank'>in this article</a>.";

    public static final String METRICS = "<b>Application Stall metrics</b>";
    public static final String TABLE_START = "<div class=\"row\"><div class=\"col-md-4 col-sm-12\"><table class=\"table\" id=\"customers\">";
    public static final String ALLOCATION_TABLE_START = "<div class='table-responsive'><table class=\"table\" id=\"customers\">"+
            "                            <tbody><tr><th>Thread Name</th>" +
            "<th>Total Stall Time</th><th>Avg Stall Time</th><th>Max Stall Time</th></tr>";
    public static final String TABLE_END = "</table></div></div>";
    public static final String ALLOCATION_TABLE_END = "</table></div>";
    /**
     * Row cap for the per-thread table when problemAllocationPage is true, and the threshold above
     * which the 'more threads' link is produced.
     */
    public static final int ALLOCATION_LIMIT = 15;

    public void process(GCAnalysisResult result, GCStatsHTMLBuilder.MetricType metricType) {
        try {
            // Early returns touch no field, so the defaults described for the getters remain.
            if (result == null || result.getGcLog() == null) {
                return;
            }
            List<SimpleEvent> allocationStalls = result.getGcLog().getAllocationStalls();
            if (allocationStalls == null || allocationStalls.size() == 0) {
                return;
            }

            fireDrillIcon = HTMLGCReporter.danger();
            // The pause-time graph is linked when HTMLGCReporter reports that it is displayed;
            // otherwise the general GC duration graph is linked, and the section label follows the
            // same choice.
            Boolean isGcPauseTimePresent = HTMLGCReporter.displayPauseTimeGraph(result);
            String graphId = (isGcPauseTimePresent) ? "gcPauseTimeGraph()" : "gcTimeGraph()";
            String section = (isGcPauseTimePresent) ? "Pause GC Duration Graph" : "GC Duration Graph";

            // Error summary with links to the graph and thread sections
            errorContent = new StringBuilder(ERROR_CONTENT_PREFIX.replaceAll(GRAPH_SCROLLING_ID, graphId))
                    .append("<u><b>"+section+"</b></u></a> &")
                    .append(ERROR_CONTENT_SUFFIX)
                    .append(LEARN_MORE)
                    .append("<br/>");

            // Allocation stall statistics table
            content = new StringBuilder()
                    .append(TABLE_START)
                    .append(GCStatsHTMLBuilder.buildTimeStatsContent(result.getJVMHeapStats().getAllocationStallStats(), metricType))
                    .append(TABLE_END);

            if (content != null && !content.toString().equals("Not Reported in the log.")) {
                //This is the content of Allocation Stall Metrics by Thread Section
                AffectedThreads affectedThreadsRow = buildAffectedThreadsRow(allocationStalls, true);
                affectedRows = affectedThreadsRow.getAffectedThreads()+affectedThreadsRow.getAffectedThreadsLink();
            }

            // Shortened summary without the learn-more link
            trimmedContent = new StringBuilder(ERROR_CONTENT_PREFIX.replaceAll(GRAPH_SCROLLING_ID, graphId))
                    .append(section+"</a> &")
                    .append(ERROR_CONTENT_SUFFIX.replace("below",""));

        } catch (Exception e) {
            s_logger.error("Failed to process AllocationStallHTMLBuilder: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Aggregates the raw stalls per thread and renders rows sorted by total stall time, longest
     * first. Returns null if anything throws, and an object with empty rows and no link set when
     * aggregation yields nothing.
     */
    public static AffectedThreads buildAffectedThreadsRow(List<SimpleEvent> allocationStalls, Boolean problemAllocationPage) {
        try {
            List<AllocationStallThread> aggregate = AllocationStallAnalyzer.aggregate(allocationStalls);
            if (aggregate == null || aggregate.size() == 0) {
                AffectedThreads affectedThreads = new AffectedThreads();
                affectedThreads.setAffectedThreads("");
                return affectedThreads;
            }
            aggregate.sort(Comparator.comparingDouble(AllocationStallThread::getTotalStallTime).reversed());
            int count = 0;
            StringBuilder stringBuilder = new StringBuilder()
                    .append(ALLOCATION_TABLE_START);
            Set<String> displayedThreads = new HashSet<>();
            for (AllocationStallThread allocationStallThread: aggregate) {
                // Null entries and blank names are skipped. A name already seen after trimming is
                // rendered only once, keeping its first entry, which after the sort is the one
                // with the larger total.
                if (allocationStallThread == null || !StringUtil.isValid(allocationStallThread.getAffectedThread())) {
                    continue;
                }
                String affectedThread = allocationStallThread.getAffectedThread().trim();
                if (displayedThreads.add(affectedThread)) {
                    // count is raised before the check, so the 16th distinct thread triggers the
                    // break and at most 15 rows appear; with problemAllocationPage false every
                    // thread is listed.
                    count++;
                    if ((count > ALLOCATION_LIMIT) && problemAllocationPage) {
                        break;
                    }
                    String totalStallTime = formatCeil(allocationStallThread.getTotalStallTime());
                    String avgStallTime = formatCeil(allocationStallThread.getAvgStallTime());
                    String maxStallTime = formatCeil(allocationStallThread.getMaxStallTime());
                    stringBuilder.append("<tr>")
                            .append("<td>").append(escapeHtml(affectedThread)).append("</td>")
                            .append("<td>").append(totalStallTime).append(" ").append("sec").append("</td>")
                            .append("<td>").append(avgStallTime).append(" ").append("sec").append("</td>")
                            .append("<td>").append(maxStallTime).append(" ").append("sec").append("</td>")
                            .append("</tr>");
                }
            }
            AffectedThreads affectedThreads = new AffectedThreads();
            affectedThreads.setAffectedThreads(stringBuilder
                    .append("</tbody>")
                    .append(ALLOCATION_TABLE_END)
                    .toString());
            // The leftover count uses the aggregate size, not the rows drawn: 20 aggregated
            // entries give '... and 5 more threads' however many were skipped or merged.
            String link = (aggregate.size() > ALLOCATION_LIMIT) ?
                    "<p>... and "+ (aggregate.size() - ALLOCATION_LIMIT) +" more threads. Please <a href='/allocation-threads.jsp' target='_blank'><u>click here</u></a> to view all the threads.</p>" :
                    "";
            affectedThreads.setaffectedThreadsLink(link);
            return affectedThreads;
        } catch (Exception e) {
            s_logger.info("Failed in the simple event buildAffectedThreadsRow()" + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }

    /**
     * Replaces the five HTML-special characters so a thread name is shown as text inside its table
     * cell.
     */
    private static String escapeHtml(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Rounds up to two decimals: 2.001 scales to about 200.1, ceil gives 201, and the result is
     * '2.01'. The %n in the pattern appends the platform line separator to every result. A null
     * argument fails on unboxing, and the catch returns 'null'.
     */
    public static String formatCeil(Float decimal) {
        try {
            double rounded = Math.ceil(decimal * 100.0f) / 100.0;
            return String.format("%.2f%n", rounded);
        } catch (Exception e) {
            s_logger.error("Failed in formatCeil : " + decimal);
            return String.valueOf(decimal);
        }
    }

    /**
     * Empty until process finds stalls, then the danger icon.
     */
    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public StringBuilder toErrorContent() {
        return errorContent;
    }

    public StringBuilder toContent() {
        return content;
    }

    public String toAffectedRows() { return this.affectedRows; }

    public StringBuilder getTrimmedContent() {return this.trimmedContent;}
}
