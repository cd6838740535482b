/*
 * Builds the HTML table rows, inline JavaScript and chart data for the thread-pool section of a
 * thread dump report, for a single dump and for a comparison across several dumps. In single-dump
 * mode, toThreadGroupContent walks the analysis result's groups, adds a states chart per row
 * through buildThreadStatesGraph, and may add a warning from findBreaches. In multi-dump mode,
 * buildThreadGroups takes group names from the first dump and looks each one up in every later
 * dump, and the table, doughnut and column-chart builders all read that map or the same first-dump
 * order. Every chart script pushes into a page-level threadPoolsStatesChartsData array, so the
 * script that declares that array must be written before any row. Most methods catch their own
 * exceptions, log them and return an empty result, so a report still renders when one section
 * fails.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadGroupSummary;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static, so the class holds no per-report state, and concurrent requests share
 * only the constant tables below.
 */
public class ThreadGroupHTMLBuilder {

    /**
     * Sent as the state parameter of the same-state-threads link, so that page treats the row
     * counter as a thread group index.
     */
    public static final String THREAD_GROUP="threadGroup";
    private static final Logger s_logger = LogManager.getLogger(ThreadGroupHTMLBuilder.class);

    /**
     * The four state names are compared with equalsIgnoreCase in findBreaches, so a state type of
     * "Waiting" or "RUNNABLE" matches as well.
     */
    private static final String WAITING = "WAITING";
    private static final String TIMED_WAITING = "TIMED_WAITING";
    private static final String RUNNABLE = "Runnable";
    private static final String BLOCKED = "Blocked";
    public static final String PLATFORM = "PLATFORM";
    public static final String VIRTUAL = "VIRTUAL";
    /**
     * Row cap checked before a row is written with counter > MAX_ROWS, so up to eleven rows
     * (counters 0 to 10) are rendered.
     */
    public static final int MAX_ROWS = 10;
    /**
     * Same strict comparison as MAX_ROWS, so the graph and legend builders emit up to seven
     * entries (counters 0 to 6).
     */
    public static final int MAX_GRAPH_ROWS = 6;
    public static final String MAIN_COLOR="--color-secondary-600";

    /**
     * Returns false when there are fewer than two groups, or when the first group's share of the
     * helper's total thread count rounds to exactly 0.0; any exception is logged and also yields
     * false.
     */
    public static boolean threadGroupExist(final AnalysisResult aResult) {
        try {
            if (aResult == null) {
                return Boolean.FALSE;
            }
            List<SameTypeThreads> threadGroups = aResult.getThreadGroups();
            // The helper returns TRUE when the section should be hidden, that is for a null list,
            // an empty list or a single group.
            Boolean threadPoolsCountLessThanTwo = canThreadGroupPoolDisplay(threadGroups);
            if (threadPoolsCountLessThanTwo) {
                return Boolean.FALSE;
            }
            int total = FastThreadHTMLReporter.getTotalThreadsCount(threadGroups);
            // Only the first group is checked, so a list that opens with an empty group hides the
            // section even when later groups hold threads.
            float percentage = FastThreadHTMLReporter.getPercentageFloat(threadGroups.get(0).getThreads().size(), total);
            if (percentage == 0.0f) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute threadGrupExist:" + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * TRUE means fewer than two groups (null and empty included), and FALSE means two or more;
     * callers return early on TRUE.
     */
    private static Boolean canThreadGroupPoolDisplay(List<SameTypeThreads> threadGroups) {
        try {
            if (threadGroups == null || threadGroups.size() == 0) {
                return Boolean.TRUE;
            } else if (threadGroups.size() < 2) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isThreadPoolsCountLessThanTwo " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Renders one table row per thread group with two or more threads, each with a colour dot, a
     * link to the group's threads, a thread count and a states chart, plus a breach warning when
     * one applies. Returns an empty builder for a null result, for fewer than two groups, or when
     * anything outside the per-row try fails.
     */
    public static StringBuilder toThreadGroupContent(final AnalysisResult aResult, final Integer dumpId, ProblemPrinter pc, HttpServletRequest request) {
        try {
            if (aResult == null) {
                return new StringBuilder();
            }
            final List<SameTypeThreads> threadGroups = aResult.getThreadGroups();
            Boolean threadPoolsCountLessThanTwo = canThreadGroupPoolDisplay(threadGroups);
            if (threadPoolsCountLessThanTwo) {
                return new StringBuilder();
            }
            final Iterator<SameTypeThreads> iterator = threadGroups.iterator();
            int counter = 0;
            // The denominator is every thread in the dump, not the sum over groups, so
            // percentageOfThreadPool is the pool's share of the whole dump: 60 pool threads in a
            // 400-thread dump give 15.0.
            double totalThreadCount = (double) aResult.getThreadDump().getThreads().size();
            final StringBuilder builder = new StringBuilder();
            // Declares the array that each row's load handler pushes into. It has to come before
            // the rows, because those handlers run later at window load and need the variable to
            // exist.
            builder
                    .append("<script>")
                    .append("var threadPoolsStatesChartsData = [];")
                    .append("</script>");
            while (iterator.hasNext()) {
                try {
                    final SameTypeThreads threadGroup = iterator.next();
                    double totalThreadPoolCount=(double)threadGroup.getThreads().size();
                    double percentageOfThreadPool = (totalThreadPoolCount / totalThreadCount)*100.0;
                    // The continue also skips the ++counter at the bottom, so counter counts
                    // rendered rows only, and single-thread groups take no colour or link index.
                    if (threadGroup.getThreads().size() <= 1) {
                        continue;
                    } else if (counter > MAX_ROWS) {
                        break;
                    }
                    // The link carries the row counter as threadGroup, together with the dump id
                    // and the report parameters returned by ReportURL.ycParam.
                    String anchorTag=("<a href=\"same-state-threads.jsp?state=" + THREAD_GROUP + "&threadGroup=" + counter + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">");
                    // JSON-escaped first and HTML-escaped afterwards; names longer than 50
                    // characters are cut to 48 plus "..", 50 characters in total, before the HTML
                    // escaping can lengthen them.
                    String threadGroupName=TextUtil.escapeJSON(threadGroup.getType());
                    if(threadGroupName.length() > 50) {
                        threadGroupName=threadGroupName.substring(0, 48) + "..";
                    }
                    threadGroupName=escapeHtml(threadGroupName);
                    // Forced thread dumps skip the breach check and get no warning; for other
                    // dumps findBreaches returns the first matching description or an empty
                    // string.
                    String warning=aResult.getThreadDump().isForcedThreadDump() ? "" : findBreaches(totalThreadCount, threadGroup, totalThreadPoolCount, percentageOfThreadPool, pc, threadGroupName, anchorTag);
                    String warningTooltip = warning;
                    if(warningTooltip!=null && !warningTooltip.trim().isEmpty()){
                        // The non-greedy DOTALL pattern takes the text of the first <p> element,
                        // even across line breaks, and wraps it in the tooltip markup; warnings
                        // without a <p> element give an empty tooltip.
                        Pattern pPattern = Pattern.compile("<p>(.*?)</p>", Pattern.DOTALL);
                        Matcher matcher = pPattern.matcher(warningTooltip);
                        if (matcher.find()) {
                            String pContent = matcher.group(1);
                            warningTooltip = "<span class=\"info-tooltip\"><span class=\"tooltip-marker warning tooltip-trigger\" aria-describedby=\"tooltip\"></span><span class=\"tooltip\" role=\"tooltip\">"+pContent+"</span></span>";
                        }
                        else{
                            warningTooltip = "";
                        }
                    }
                    else{
                        warningTooltip = "";
                    }
                    builder
                            .append("<tr class=\"item\">")
                            .append("<td>").append("<p class=\"cell-heading\"><span class=\"status-circle\"></span></p>").append("<div class=\"cell-content\">").append("<span class=\"status-circle\" style=\"background-color: var(" + THREAD_GROUP_COLORS[counter] + ")\"></span>").append("</div>").append("</td>")
                            .append("<td class=\"ta-left\">").append("<p class=\"cell-heading\">Thread Pool</p>").append("<div class=\"cell-content\">").append(anchorTag).append(threadGroupName).append("</a>").append("</div>").append("</td>")
                            .append("<td>")
                            .append("<p class=\"cell-heading\">Count</p>")
                            .append("<div class=\"cell-content\">").append("<span><b>"+threadGroup.getThreads().size()+"</b> threads</span>").append("</div>")
                            .append("</td>")
                            .append("<td>")
                            .append("<p class=\"cell-heading\">States</p>")
                            .append("<div class=\"cell-content\">")
                            .append("<div class=\"flex flex-d-col gap-8 width-100\">")
                            .append(buildThreadStatesGraph(dumpId, counter, threadGroup))
                            .append(warning)
                            .append("</div>")
                            .append("</div>")
                            .append("</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    // A failure in one row is logged and the loop moves on; the counter still
                    // advances, so the next row does not reuse that row's colour or link index.
                    s_logger.error("Failed in toThreadGroupContent in loop:" + ExceptionUtil.getBriefDetails(e));
                }
                ++counter;
            }
            return builder;
        } catch (Exception e) {
            s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
            return new StringBuilder();
        }
    }

    /**
     * Checks each state bucket of one pool in order and returns the first problem description that
     * pc.addProblemCount produces, or an empty string when no rule fires or an exception is
     * swallowed.
     */
    private static String findBreaches(double totolThreadCount, SameTypeThreads sameTypeThreads
        , double totalThreadPoolCount, double percentageOfThreadPool, ProblemPrinter pc, String threadGroupName, String anchor) {

        try {
            Iterator<SameTypeThreads> thItrator = sameTypeThreads.getThreadStates().iterator();
            while (thItrator.hasNext()) {
                SameTypeThreads th = thItrator.next();
                // Waiting rule: the dump must have more than 300 threads, the pool must hold more
                // than 30% of them, and more than 90% of the pool must be in this state. For
                // example, 150 pool threads in a 400-thread dump (37.5%) with 140 waiting (93.3%)
                // is flagged.
                if (th.getType().equalsIgnoreCase(WAITING) || th.getType().equalsIgnoreCase(TIMED_WAITING)) {
                    double waitingThreadsPercentage = (((double) th.getThreads().size() / totalThreadPoolCount) * 100.0);
                    if (totolThreadCount > 300 && percentageOfThreadPool > 30 && waitingThreadsPercentage > 90) {
                        // If a sampled thread is waiting on a backend, this bucket is passed over
                        // and the loop goes on to the remaining states rather than returning.
                        if(isAnyThreadWaitingForBackend(th)){
                            continue;
                        }
                        return pc.addProblemCount(PCDescriptionFactory.buildThreadPoolDesc(pc, sameTypeThreads.getType(), waitingThreadsPercentage, totalThreadPoolCount));
                    }
                }
                // Blocked rule: the pool must have more than 25 threads or more than 10% of the
                // dump, and more than 90% of it must be blocked; 30 threads with 28 blocked
                // (93.3%) is flagged.
                if (th.getType().equalsIgnoreCase(BLOCKED)) {
                    double blockedThreadPoolPercentage = (((double) th.getThreads().size() / totalThreadPoolCount) * 100.0);
                    if ((totalThreadPoolCount > 25 || percentageOfThreadPool > 10) && blockedThreadPoolPercentage > 90) {
                        return pc.addProblemCount(PCDescriptionFactory.buildThreadPoolSpecificStateDesc(pc, threadGroupName, anchor, blockedThreadPoolPercentage, totalThreadPoolCount, ThreadState.BLOCKED));
                    }
                }
                // Only the first thread is tested, and a JVM thread there skips the whole runnable
                // bucket whatever the other threads are.
                if (th.getType().equalsIgnoreCase(RUNNABLE)) {
                     if(ThreadUtil.isJVMThread(th.getThreads().get(0))){
                         continue;
                     }
                    double runnableThreadPoolPercentage = (((double) th.getThreads().size() / totalThreadPoolCount) * 100.0);
                    if ((totalThreadPoolCount > 25 || percentageOfThreadPool > 10) && runnableThreadPoolPercentage > 90) {
                        // The runnable rule uses the blocked thresholds, but is dropped when any
                        // sampled thread is classed as misleadingly runnable.
                        if(isAnyThreadFakeRunnable(th)){
                            continue;
                        }
                        return pc.addProblemCount(PCDescriptionFactory.buildThreadPoolSpecificStateDesc(pc, threadGroupName, anchor, runnableThreadPoolPercentage, totalThreadPoolCount, ThreadState.RUNNABLE));
                    }
                }
            }
        } catch (Exception e) {
            //ignore should not break main flow.
        }
        return "";
    }

    /**
     * Samples the first max(1, n/10) threads of the bucket, so 95 threads give 9 checks and 5
     * threads give 1. Returns true on the first backend-waiting thread, and false for a null or
     * empty bucket or when an exception is logged.
     */
    private static boolean isAnyThreadWaitingForBackend(SameTypeThreads sameTypeThreads) {
        try {
            if (sameTypeThreads == null || sameTypeThreads.getThreads() == null || sameTypeThreads.getThreads().isEmpty()) {
                return Boolean.FALSE;
            }
            int totalThreads = sameTypeThreads.getThreads().size();
            int limit = Math.max(1, totalThreads / 10);
            for (int i = 0; i < limit; i++) {
                FThread thread = sameTypeThreads.getThreads().get(i);
                if (ThreadUtil.isBackendWaitingThread(thread)) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isAnyThreadWaitingForBackend(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Uses the same first-tenth sample as the backend check, with at least one thread tested, and
     * asks ThreadUtil whether each thread only looks runnable. Null, empty or failing input gives
     * false.
     */
    private static boolean isAnyThreadFakeRunnable(SameTypeThreads sameTypeThreads) {
        try {
            if (sameTypeThreads == null || sameTypeThreads.getThreads() == null || sameTypeThreads.getThreads().isEmpty()) {
                return Boolean.FALSE;
            }
            int totalThreads = sameTypeThreads.getThreads().size();
            int limit = Math.max(1, totalThreads / 10);
            for (int i = 0; i < limit; i++) {
                FThread thread = sameTypeThreads.getThreads().get(i);
                if (ThreadUtil.isMisleadingRunnableThread(thread)) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isAnyThreadWaitingForBackend(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }


    /**
     * Produces "<br/>" followed by "STATE:count" pairs separated by ", " with no comma after the
     * last pair, for example "<br/>RUNNABLE:3, WAITING:2". Returns an empty builder when the group
     * or its state list is null or empty.
     */
    public static StringBuilder buildThreadStates(final SameTypeThreads threadGroup) {
        try {
            if (threadGroup == null) {
                return new StringBuilder();
            }
            final List<SameTypeThreads> sameStateThreads = threadGroup.getThreadStates();
            if (sameStateThreads == null || sameStateThreads.size() == 0) {
                return new StringBuilder();
            }
            final StringBuilder builder = new StringBuilder("<br/>");
            int counter = 0;
            boolean isLast = Boolean.FALSE;
            for (Iterator<SameTypeThreads> iterator = sameStateThreads.iterator(); iterator.hasNext();) {
                // The counter is raised before the check, so isLast turns true exactly on the
                // final element of the list.
                counter++;
                if (counter == sameStateThreads.size()) {
                    isLast = Boolean.TRUE;
                }
                final SameTypeThreads sameTypeThreads = iterator.next();
                builder
                        .append(sameTypeThreads.getType())
                        .append(":")
                        .append(sameTypeThreads.getThreads().size())
                        .append((isLast == Boolean.FALSE) ? ", " : "");
            }
            return builder;
        } catch (Exception e) {
            s_logger.error("Failed to build buildThreadStates(): " + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder();
    }

    /**
     * Builds comma-terminated array literals such as ['pool-name',42.5], with the trailing comma
     * left for the page to handle. Each value is the group's percentage of the helper's total, and
     * at most seven groups with two or more threads are included.
     */
    public static String threadGroupJSON(final List<SameTypeThreads> threadGroupss) {
        final StringBuilder builder = new StringBuilder();
        try {
            if (threadGroupss == null || threadGroupss.size() == 0) {
                return builder.toString();
            }
            final int total = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
            final Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
            int counter = 0;
            while (iterator.hasNext()) {
                final SameTypeThreads threadGroup = iterator.next();
                final List<FThread> groupThreads = threadGroup.getThreads();
                if (threadGroup.getThreads().size() <= 1) {
                    continue;
                } else if (counter > MAX_GRAPH_ROWS) {
                    break;
                }
                
                String threadGroupName = TextUtil.escapeJSON(threadGroup.getType());
                // Names longer than 20 characters keep 17 characters plus "..", 19 in total; the
                // text is JSON-escaped but not HTML-escaped, because it goes inside a
                // single-quoted script string.
                if(threadGroupName.length() > 20) {
                	threadGroupName = threadGroupName.substring(0, 17) + "..";
                }
                boolean isLargestGroup = (counter == 0);
                builder.append("[")
                        .append("'")
                        .append(threadGroupName)
                        .append("'")
                        .append(",")
                        .append(FastThreadHTMLReporter.getPercentageFloat(groupThreads.size(), total))
                        .append("],");
                ++counter;
            }
            return builder.toString();
        } catch (Exception ex) {
            s_logger.error("Failed to build daemon JSON: " + ExceptionUtil.getDetails(ex));
        }
        return new String();
    }

    /**
     * Indexed by row counter in the single-dump rows and 3D data, and by dump number in the
     * doughnut and column charts. Each entry is a CSS custom property name that the page resolves
     * through var() or getCSSValue.
     */
    public static final String THREAD_GROUP_COLORS[]={
            "--color-primary-400",
            "--color-report-red-400",
            "--color-report-blue-600",
            "--color-report-blue-400",
            "--color-report-green-400",
            "--color-report-green-200",
            "--color-gray-300",
            "--color-primary-300",
            "--color-report-blue-300",
            "--color-report-blue-800",
            "--color-report-blue-500",
            "--color-report-green-700",
            "--color-report-green-600",
            "--color-report-red-200",
            "--color-report-red-500",
            "--color-secondary-600",
            "--color-primary-600",
            "--color-report-red-800",
            "--color-report-red-600",
            "--color-report-green-800",
            "--color-report-green-300",
            "--color-report-red-700",
            "--color-report-blue-700",
            "--color-gray-200",
            "--color-gray-600",
            "--color-report-blue-900",
            "--color-report-green-900",
            "--color-report-red-900"
    };

    /**
     * Used only for the legend circles; entry 0 is the MAIN_COLOR custom property name and the
     * rest are hex values. The trailing comma adds no element, so there are 27 entries.
     */
    public static final String COLORS[]={
            MAIN_COLOR,
            "#1AA89C",
            "#3366CC",
            "#109618",
            "#DC3912",
            "#01ACB2",
            "#41545E",
            "#8FAABB",
            "#B08BEB",
            "#3EA0DD",
            "#990099",
            "#23BFAA",
            "#FAA586",
            "#EB8CC6",
            "#F5A52A",
            "#FF9900",
            "#FF01D2",
            "#ea1515",
            "#009956",
            "#1BCDD1",
            "#F01409",
            "#00BFFF",
            "#C9C0BB",
            "#657383",
            "#728FCE",
            "#0000A0",
            "#368BC1",
            
    };

    /**
     * Prefix for chart container ids; buildThreadStatesGraph appends the dumpId_groupId suffix,
     * which also becomes the chartId.
     */
    public static final String CONTAINER_NAME = "chart-thread-group-states";
    /**
     * Returns a bracketed list of point objects, each with a colour looked up by getCSSValue, a
     * percentage y and a truncated name. Entries share the graph cap and the single-thread filter
     * with threadGroupJSON, so point k and legend entry k describe the same group.
     */
    public static String threadGroup3DJSON(final List<SameTypeThreads> threadGroupss) {
        final StringBuilder builder = new StringBuilder();
        try {
            s_logger.info("Starting to compute thread groups 3d json!");
            if (threadGroupss == null || threadGroupss.size() == 0) {
                s_logger.info("Thread Groups are empty!");
                // A null or empty list returns an empty string instead of "[]", so the caller must
                // handle a blank value.
                return builder.toString();
            }
            final int total = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
            final Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
            int counter = 0;
            builder.append("[");
            while (iterator.hasNext()) {
                final SameTypeThreads threadGroup = iterator.next();
                final List<FThread> groupThreads = threadGroup.getThreads();
                if (threadGroup.getThreads().size() <= 1) {
                    continue;
                } else if (counter > MAX_GRAPH_ROWS) {
                    break;
                }
                
                String threadGroupName = TextUtil.escapeJSON(threadGroup.getType());
                if(threadGroupName.length() > 20) {
                    threadGroupName = threadGroupName.substring(0, 17) + "..";
                }
                
                builder
                        .append("{")
                        .append(" color: getCSSValue('" + THREAD_GROUP_COLORS[counter] + "'),")
                        .append(" y: ")
                        .append(FastThreadHTMLReporter.getPercentageFloat(groupThreads.size(), total))
                        .append(", ")
                        .append("name: ")
                        .append("'")
                        .append(threadGroupName)
                        .append("'},");
                ++counter;
            }
            builder.append("]");
            return builder.toString();
        } catch (Exception ex) {
            s_logger.error("Failed to build daemon JSON: " + ExceptionUtil.getDetails(ex));
        }
        return new String();
    }

    /**
     * Lays the legend out three cells to a row: <tr> opens when the counter is a multiple of three
     * before a cell is written, and </tr> closes after the increment brings it back to a multiple
     * of three. Seven groups therefore give two full rows and a third row with one cell.
     */
    public static String threadGroup3DLegends(final List<SameTypeThreads> threadGroupss) {
        final StringBuilder builder = new StringBuilder();
        try {
            if (threadGroupss == null || threadGroupss.size() == 0) {
                return builder.toString();
            }
            final int total = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
            final Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
            int counter = 0;
            while (iterator.hasNext()) {
                final SameTypeThreads threadGroup = iterator.next();
                final List<FThread> groupThreads = threadGroup.getThreads();
                if (threadGroup.getThreads().size() <= 1) {
                    continue;
                } else if (counter > MAX_GRAPH_ROWS) {
                    break;
                }
                
                String threadGroupName = TextUtil.escapeJSON(threadGroup.getType());
                // Legend names are cut more tightly than chart names, over 17 characters to 15
                // plus "..", then HTML-escaped because they are placed into a table cell.
                if(threadGroupName.length() > 17) {
                	threadGroupName = threadGroupName.substring(0, 15) + "..";
                }
                threadGroupName = escapeHtml(threadGroupName);
                
                if (counter % 3 == 0) {
                    builder.append("<tr>");
                }
                builder.append("<td style=\"border: 1px solid white;\">")
                        .append("<svg height=\"20\" width=\"20\"><circle cx=\"10\" cy=\"10\" r=\"8\" fill=")
                        .append("\"")
                        .append(COLORS[counter])
                        .append("\"")
                        .append(" />").append("</svg>")
                        .append("</td>")
                        .append("<td style=\"border: 1px solid white;\" class=\"content\">")
                        .append(threadGroupName)
                        .append("</td>");
                ++counter;
                if (counter % 3 == 0) {
                    builder.append("</tr>");
                }
            }
            return builder.toString();
        } catch (Exception ex) {
            s_logger.error("Failed to build daemon JSON: " + ExceptionUtil.getDetails(ex));
        }
        return new String();
    }

    /**
     * Emits a script that pushes this group's chart configuration into threadPoolsStatesChartsData
     * at window load, followed by the container div that configuration points to. A null group
     * makes getType throw, which is logged and gives an empty builder, so dumps missing a group
     * get an empty cell.
     */
    public static StringBuilder buildThreadStatesGraph(final Integer dumpId, final int groupId, final SameTypeThreads threadGroup) {
        try {
            // The name is trimmed here but never appended to the output.
            String threadGroupName = TextUtil.escapeJSON(threadGroup.getType());
            if (threadGroupName.length() > 50) {
                threadGroupName = threadGroupName.substring(0, 48) + "..";
            }

            // The id pairs dump and group indices, for example "3_2", and is used in the chartId
            // and in the container id "chart-thread-group-states_3_2", keeping charts distinct
            // across rows and dumps.
            final String id = dumpId + "_" + groupId;
            StringBuilder jsBuilder = new StringBuilder()
                    .append("<script>")
                    .append("window.addEventListener(\"load\", function (){").append("threadPoolsStatesChartsData.push(").append(buildJavaScript(id, FastThreadHTMLReporter.threadStatesJSON(threadGroup.getThreadStates(), Boolean.TRUE.booleanValue()), threadGroup.getThreadStates())).append(");});")
                    .append("</script>");

            jsBuilder
                    .append("<div class=\"chart-container\">\n")
                    .append("<div class=\"chart-wrapper\" id=\"" + CONTAINER_NAME + "_" + id + "\"></div>\n")
                    .append("</div>\n");
            return jsBuilder;
        } catch (Exception e) {
            s_logger.error("Failed to buildThreadStatesGraph for " + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder();
    }

    /**
     * Returns an object literal with chartId, the colour set derived from the states, and
     * chartData wrapping the states JSON in brackets. The json argument must therefore be a list
     * of elements without its own outer brackets.
     */
    public static StringBuilder buildJavaScript(final String id, final String json, final List<SameTypeThreads> threadStates) {
        return new StringBuilder()
                .append("{")
                .append("chartId : \"" + id + "\",")
                .append("chartColors : " + FastThreadHTMLReporter.threadStatesColorset(threadStates) + ",")
                .append("chartData : [" + json + "]")
                .append("}");
    }

    /**
     * Builds the multi-dump comparison table: a header cell per dump, linked to that dump's
     * report, then one row per group name from buildThreadGroups with a count and states chart for
     * each dump. A null result or any exception gives an empty string.
     */
    public static String toThreadGroupContentModel(final MultiDumpAnalysisResult multiDumpAnalysiResult, final HttpServletRequest request) {
        try {
            if (multiDumpAnalysiResult == null) {
                return "";
            }
            Map<String, List<ThreadGroupSummary>> threadGroupsMap = buildThreadGroups(multiDumpAnalysiResult);
            final StringBuilder builder = new StringBuilder();

            builder
                    .append("<script>")
                    .append("var threadPoolsStatesChartsData = [];")
                    .append("</script>");

            builder
                    .append("<table id=\"table-thread-group-states\" class=\"table header-dark\">");

            builder
                    .append("<thead>")
                    .append("<tr>")
                    .append("<th class=\"heading\">Threads</th>");

            List<String> headerAnchors=new ArrayList<>();
            int counter = 1;
            // yCrash reports forward the full report parameters; other reports forward only the ts
            // request parameter after HTML escaping.
            String ycParams= AppOffering.isYCrashReport(request) ? ("&" + ReportURL.getReportParameters(request)) : ("&ts=" + escapeHtml(request.getParameter("ts")));
            for (AnalysisResult aResult : multiDumpAnalysiResult.getAnalysisResults()) {
                // Stops at the first short-circuiting result; buildThreadGroups applies the same
                // stop, so headerAnchors and each row's summary list have the same length and
                // index i refers to the same dump.
                if (aResult.isShortCircuitingResult()) {
                    break;
                }
                // Dump numbers in links start at 1, while buildThreadStatesGraph ids from
                // buildThreadGroups start at 0.
                String anchor=("<a href=\"ft-thread-report.jsp?dumpId=" + counter + ycParams + "\" class=\"font-underline\">" + FastThreadHTMLReporter.tdName(aResult, counter) + "</a>");
                builder
                        .append("<th class=\"heading\">").append(anchor).append("</th>");
                headerAnchors.add(anchor);
                ++counter;
            }
            builder
                    .append("</tr>")
                    .append("</thead>");

            builder
                    .append("<tbody>");

            Iterator<String> iterator = threadGroupsMap.keySet().iterator();

            while (iterator.hasNext()) {
                String threadGroup = iterator.next();
                List<ThreadGroupSummary> threadGroups = threadGroupsMap.get(threadGroup);
                builder
                        .append("<tr class=\"item\">")
                        .append("<td class=\"ta-left\">")
                        .append("<p class=\"cell-heading\">Threads</p>")
                        .append("<div class=\"cell-content\">")
                        .append("<p class=\"has-overflow-tooltip t-of-ellipsis width-100\">").append(escapeHtml(threadGroup)).append("</p>")
                        .append("<span class=\"tooltip\">").append(escapeHtml(threadGroup)).append("</span>")
                        .append("</div>")
                        .append("</td>");

                // headerAnchors.get(i) is repeated inside each cell as its heading, which shows
                // the dump name next to each value when the table is laid out as cards.
                for (int i=0; i<threadGroups.size(); i++) {
                    ThreadGroupSummary threadGroupSummary = threadGroups.get(i);
                    builder
                            .append("<td>")
                            .append("<p class=\"cell-heading\">").append(headerAnchors.get(i)).append("</p>")
                            .append("<div class=\"cell-content\">")
                            .append(threadGroupSummary != null ? ("<p class=\"thread-count-text\">Thread Count: " + threadGroupSummary.getThreadGroupCount() + "</p>") : (" "))
                            .append(threadGroupSummary.getThreadStatesJS())
                            .append("</div>")
                            .append("</td>");
                }
                builder
                        .append("</tr>");
            }
            builder
                    .append("</tbody>")
                    .append("</table>");
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Maps each group name taken from the first dump to a list holding one summary per dump, in
     * dump order, until the first short-circuiting result. LinkedHashMap keeps the first dump's
     * group order; a repeated name replaces the earlier list but keeps its position.
     */
    public static Map<String, List<ThreadGroupSummary>> buildThreadGroups(MultiDumpAnalysisResult multiDumpAnalysiResult) {
        Map<String, List<ThreadGroupSummary>> threadGroupsMap = new LinkedHashMap<String, List<ThreadGroupSummary>>();
        try {
            List<String> threadGroupNames = getTop5ThreadGroupNames(multiDumpAnalysiResult);
            int groupCount = 0;
            for (String threadGroupName : threadGroupNames) {
                List<ThreadGroupSummary> threadGroupSummaryList = new ArrayList<>();
                int dumpCount = 0;
                for (AnalysisResult aResult : multiDumpAnalysiResult.getAnalysisResults()) {
                    if (aResult.isShortCircuitingResult()) {
                        break;
                    }
                    SameTypeThreads threadGroup = getThreadGroupFromDump(aResult, threadGroupName);
                    // A dump without the group records a count of 0, and its chart builder
                    // receives null and returns an empty string.
                    int threadGroupCount = (threadGroup != null) ? threadGroup.getThreads().size() : 0;
                    // dumpCount++ is passed after its current value is read, so the first dump
                    // gets chart id "0_groupCount".
                    ThreadGroupSummary threadGroupSummary = new ThreadGroupSummary(threadGroupCount, buildThreadStatesGraph(dumpCount++, groupCount, threadGroup));
                    threadGroupSummaryList.add(threadGroupSummary);
                }
                threadGroupsMap.put(threadGroupName, threadGroupSummaryList);
                ++groupCount;
            }
        } catch (Exception e) {
            s_logger.error("Failed to build thread groups:" + ExceptionUtil.getDetails(e));
        }
        return threadGroupsMap;
    }

    /**
     * Reads only the first dump. The check after each add compares the old count with 5, so names
     * 0 to 5 are added and up to six are returned. An empty result list throws from get(0), which
     * this method does not catch.
     */
    public static List<String> getTop5ThreadGroupNames(MultiDumpAnalysisResult mResult) {
        AnalysisResult aResult = mResult.getAnalysisResults().get(0);
        Iterator<SameTypeThreads> iterator = aResult.getThreadGroups().iterator();
        int groupCount = 0;
        List<String> theadGroupNames = new ArrayList<>();
        while (iterator.hasNext()) {
            SameTypeThreads threadGroup = iterator.next();
            String threadGroupName = threadGroup.getType();
            theadGroupNames.add(threadGroupName);
            if (groupCount++ == 5) {
                break;
            }
        }
        return theadGroupNames;
    }

    /**
     * Returns the first group whose type matches the name exactly, case included; it returns null
     * when none matches or when an exception is logged.
     */
    public static SameTypeThreads getThreadGroupFromDump(AnalysisResult aResult, String threadName) {
        try {
            List<SameTypeThreads> threadGroups = aResult.getThreadGroups();
            Iterator itr = threadGroups.iterator();
            while (itr.hasNext()) {
                SameTypeThreads threadGroup = (SameTypeThreads) itr.next();
                if (threadGroup.getType().equals(threadName)) {
                    return threadGroup;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build getThreadGroupCount():" + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Lays out one doughnut chart per group name in a 12-column grid, with a col-xs-1 spacer, a
     * col-xs-2 cell per chart, and a closing spacer. Each cell holds a container whose id matches
     * the function that threadGroupJS generates.
     */
    public static String threadGroupGraphs(MultiDumpAnalysisResult mutiDumpResult) {
        StringBuilder threadGroupJSONBuilder = new StringBuilder();
        try {
            if (mutiDumpResult == null) {
                return "";
            }
            int counter = 0;
            int dumpCount = 1;
            threadGroupJSONBuilder.append("\n <div class = \"row\"> \n");
            threadGroupJSONBuilder.append("<div class = \"col-xs-1\"></div> \n");
            Map<String, List<ThreadGroupSummary>> threadGroupsMap = buildThreadGroups(mutiDumpResult);
            Iterator<String> iterator = threadGroupsMap.keySet().iterator();
            while (iterator.hasNext()) {
                final String threadGroupName = iterator.next();
                // The title keeps 20 characters plus "...", then is JSON-escaped because it is
                // placed inside a double-quoted script string.
                String title = TextUtil.escapeJSON(threadGroupName.length() > 20 ? threadGroupName.substring(0, 20) + "..." : threadGroupName);
                List<ThreadGroupSummary> threadGroupsCounts = threadGroupsMap.get(threadGroupName);
                threadGroupJSONBuilder.append("<div class = \"col-xs-2\"> \n").append("<div id=\"chart-thread-group-states_" + counter + "\" style=\"height: 200px; width: 100%;\"></div>").append(threadGroupJS(counter, dumpCount, title, threadGroupsCounts)).append("</div>");
                counter++;
                // Reset so that each group's doughnut numbers its dumps from 1 and starts again at
                // the first colour.
                dumpCount = 1;
            }

            threadGroupJSONBuilder.append("<div class = \"col-xs-1\"></div> \n");
            threadGroupJSONBuilder.append("</div>");
        } catch (Exception e) {
            s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
            return "";
        }
        return threadGroupJSONBuilder.toString();
    }

    /**
     * Generates a named function that draws a CanvasJS doughnut into the matching container and
     * registers it for window load. The counter ties the function name to the container id, so it
     * must equal the counter used for the div.
     */
    public static StringBuilder threadGroupJS(int counter, int dumpCount, String title, List<ThreadGroupSummary> threadGroupsCounts) {
        StringBuilder threadGroupScript = new StringBuilder();
        threadGroupScript
                .append("<script type=\"text/javascript\">\n")
                .append("function threadGroupStatesChart_" + counter + "() {\n").append("\n").append("\n")
                .append("\tvar chart = new CanvasJS.Chart(\"chart-thread-group-states_" +  counter + "\",\n")
                .append("\t{ \n ")
                .append("\t\ttitle:{text: \"" + title + "\",  verticalAlign: \"bottom\",}, \n")
                .append("\t\tcolorSet:  \"colorset-threadGroup\",\n")
                .append("\t\tbackgroundColor:  \"transparent\",\n")
                .append("\t\ttheme: \"theme1\",\n")
                .append("\t\tdata: [ \n")
                .append("\t\t{\n")
                .append("\t\t\ttype: \"doughnut\",\n")
                .append("\t\t\tindexLabel: \"{label}:{y}\",")
                .append("\t\t\tindexLabelFontSize: 10,")
                .append("\t\t\tstartAngle: 180,")
                .append("\t\t\ttoolTipContent: \"<b>{label} : </b> {y}\",")
                .append("\t\t\tdataPoints: [\n");
        for (ThreadGroupSummary threadGroupsCount : threadGroupsCounts) {
            // Each dump becomes one slice labelled " DumpN", coloured by THREAD_GROUP_COLORS[N-1].
            // The y value is whatever string the summary object's toString produces.
            threadGroupScript.append("{ y: " + threadGroupsCount  + ", label: \" Dump" + dumpCount + "\", color: \""+THREAD_GROUP_COLORS[dumpCount-1]+"\", exploded: true},");
            dumpCount++;
        }
        threadGroupScript
                .append("\t]\n")
                .append("\t\t}\n")
                .append("\t\t]\n")
                .append("\t});\n")
                .append("\tchart.render(); \n").append("}\n").append("\n")
                .append("window.addEventListener(\"load\", threadGroupStatesChart_" + counter + ", false);\n")
                .append("</script>\n");
        return threadGroupScript;
    }

    /**
     * Builds one column-chart series for a single dump, holding a point for each of the first five
     * groups of the first dump that also exist in this dump. The series ends with "]}," so several
     * series can be placed back to back in an array.
     */
    public static String threadGroupAsJSON(MultiDumpAnalysisResult mutiDumpResult, final AnalysisResult aResult, final int counter, final int colorCounter) {
        final StringBuilder threadGroupJson = new StringBuilder();
        try {
            int groupscount = 0;
            // For colorCounter values up to the table length it uses index colorCounter - 1 (3
            // gives index 2); larger values wrap by subtracting the length once. The caller keeps
            // colorCounter between 1 and 27.
            final String color = THREAD_GROUP_COLORS.length < colorCounter ? THREAD_GROUP_COLORS[(colorCounter - THREAD_GROUP_COLORS.length)] : THREAD_GROUP_COLORS[colorCounter - 1];
            threadGroupJson.append("\n")
                    .append("{")
                    .append("type: \"column\", ")
                    .append("name: \"Thread Dump-" + counter + "\", ")
                    .append("legendText: \"Thread Dump-" + counter + "\", ")
                    .append("showInLegend: true, ")
                    .append("legendMarkerType: \"square\", ")
                    .append("color: getCSSValue(\"" + color + "\"),")
                    .append("toolTipContent: \"<span class='tooltip-line'><span style='\\\"'color: {color};'\\\"'>{name}</span>: {y}</span>\",")
                    .append("dataPoints:[ ");
            // Categories always come from the first dump, so every series lists groups in the same
            // order; groups found only in later dumps never appear.
            AnalysisResult firstResult = mutiDumpResult.getAnalysisResults().get(0);
            List<SameTypeThreads> threadGroups = firstResult.getThreadGroups();
            Iterator<SameTypeThreads> iterator = threadGroups.iterator();
            while (iterator.hasNext()) {
                SameTypeThreads allThreadGroups = iterator.next();
                SameTypeThreads threadGroup = getThreadGroups(aResult, allThreadGroups);
                int threadGroupCount = 0;
                if (threadGroup != null && threadGroup.getThreads() != null) {
                    threadGroupCount = threadGroup.getThreads().size();
                    threadGroupJson
                            .append("{ y: ")
                            .append(threadGroupCount)
                            .append(", ")
                            .append("label: ")
                            .append("\"")
                            .append((threadGroup.getType().length() > 25) ? threadGroup.getType().replaceAll("\"", "\\\\\"").substring(0, 25) + "..." : threadGroup.getType().replaceAll("\"", "\\\\\""))
                            .append("\"")
                            .append("},");
                }
                // Counted whether or not the dump has the group, so the loop always stops after
                // the first five first-dump groups even if some produced no point.
                ++groupscount;
                if (groupscount == 5) {
                    break;
                }
            }
            threadGroupJson.append("]},");
            groupscount = 0;
        } catch (Exception e) {
            s_logger.error("Failed to build thread group bar graph JSON:" + ExceptionUtil.getDetails(e));
        }
        return threadGroupJson.toString();
    }

    /**
     * Replaces the five HTML-significant characters with entities and leaves all other characters
     * as they are; null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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

    /**
     * Matches on exact type text, so the lookup is case-sensitive and whitespace counts; it
     * returns null when this dump has no group of that name.
     */
    private static SameTypeThreads getThreadGroups(AnalysisResult aResult, SameTypeThreads firstResultThreadGroup) {
        List<SameTypeThreads> threadGroups = aResult.getThreadGroups();
        for (SameTypeThreads sameTypeThreads : threadGroups) {
            if (sameTypeThreads.getType().equals(firstResultThreadGroup.getType())) {
                return sameTypeThreads;
            }
        }
        return null;
    }

    /**
     * Concatenates one column series per dump, numbered from 1, and stops at the first
     * short-circuiting result. Colours cycle because colorCounter drops back to 1 when it reaches
     * the table length.
     */
    public static String threadGroupJSON(MultiDumpAnalysisResult mutiDumpResult) {
        StringBuilder threadGroupJSON = new StringBuilder();
        int colorCounter = 1;
        try {
            int counter = 1;
            for (AnalysisResult aResult : mutiDumpResult.getAnalysisResults()) {
                if (aResult.isShortCircuitingResult()) {
                    break;
                }
                if (colorCounter == THREAD_GROUP_COLORS.length) {
                    colorCounter = 1;
                }
                threadGroupJSON.append(threadGroupAsJSON(mutiDumpResult, aResult, counter++, colorCounter++));
            }
        } catch (Exception e) {
            s_logger.error("Failed to build threadCountJSON: " + ExceptionUtil.getDetails(e));
        }
        return threadGroupJSON.toString();
    }
    
}
