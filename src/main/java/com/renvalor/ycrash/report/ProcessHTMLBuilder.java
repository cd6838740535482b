/*
 * Renders the process section of a report as HTML and CanvasJS script fragments from a
 * YCrashResult's top data. buildTOPTableRows sorts the task rows, cuts out one page and passes
 * each row to buildTopTableRow. That method lays out cells differently for LINUX/MAC and for the
 * Windows types, embeds per-process chart scripts from buildStatsJS and attaches matching alerts
 * through buildAlerts. The other builders emit comma-terminated data-point literals meant to sit
 * inside a JavaScript array, plus alert paragraphs and list items looked up through
 * ProblemPrinter. Every method is static and keeps no state apart from the logger; most failures
 * are logged and turned into an empty result, a placeholder row or null.
 */
package com.renvalor.ycrash.report;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.parser.TopUnixParser;
import com.renvalor.ycrash.ui.helptext.HelpTextReportProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessHTMLBuilder {

    private final static Logger s_logger = LogManager.getLogger(ProcessHTMLBuilder.class);
    /**
     * A single placeholder row spanning six columns, returned when there is no result, no rows, or
     * row building throws.
     */
    public static final String NO_DATA_FOUND_ROW = "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
    public static final String NO_DATA = "";
    /**
     * Opens the outer progress wrapper; each div opened with it is later closed by one DIV_END
     * appended by the same builder.
     */
    public static final String UTIL_PROGRESS = "<div class=\"progress\">";
    public static final String DIV_END = "</div>";
    public static final String P_START = "<p class=\"@class\">";
    public static final String P_END = "</p>";
    public static final String THREADS_SUBTITLE = "(List of threads running on the device.)";
    public static final String PROCESS_SUBTITLE = "Resources consumed by processes running on the device.";

    /**
     * Returns true if valid TOP table is present in ycrash result
     * @param ycResult
     * @return
     */
    public static boolean isTopTablePresent( YCrashResult ycResult ) {
        // Any exception, such as a NullPointerException from a null ycResult, is swallowed, so the
        // check then reports false; true needs a non-null, non-empty table.
        try {
            if ( ycResult.getTopResult() != null &&
                    ycResult.getTopResult().getTable() != null &&
                    ! ycResult.getTopResult().getTable().isEmpty() ) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
        }
        return Boolean.FALSE;
    }

    /**
     * Returns true if valid windows TOP table is present
     * @param ycResult
     * @return
     */
    public static boolean isWinTopTablePresent( YCrashResult ycResult ) {
        // Same guard as isTopTablePresent, but over getTopWinTasks instead of getTable; any
        // exception again yields false.
        try {
            if ( ycResult.getTopResult() != null &&
                    ycResult.getTopResult().getTopWinTasks() != null &&
                    ! ycResult.getTopResult().getTopWinTasks().isEmpty() ) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
        }
        return Boolean.FALSE;
    }


    /**
     * Returns TOP table rows in HTML
     * @param ycResult
     * @param orderType
     * @param pageNo
     * @param limit
     * @return
     */
    public static String buildTOPTableRows(final YCrashResult ycResult, final TopTableSorter.Order orderType,
                                           final int pageNo, final int limit, final StringBuilder pids) {

        // Only a null result is guarded here; a null top result or table throws out of this
        // method, because the copy below sits outside the try block.
        if (ycResult == null) {
            return NO_DATA_FOUND_ROW;
        }

        // The table values are copied into a new list, so the sort works on a list of its own
        // rather than on the map's values view.
        List<TaskTableRow> topTableData = new ArrayList<>(ycResult.getTopResult().getTable().values());

        if (topTableData == null || topTableData.isEmpty()) {
            return NO_DATA_FOUND_ROW;
        }

        // The sorted list replaces the copy, and paging below is applied after sorting, so each
        // page is a slice of the sorted order.
        topTableData = TopTableSorter.sort(orderType, topTableData);

        // Paging information
        int start = pageNo == 1 ? 0 : (pageNo * limit) - limit;
        // start equals (pageNo - 1) * limit for every pageNo: pageNo 3 with limit 10 over 25 rows
        // gives start 20 and end 25, so five rows. A page past the end makes start >= end and
        // returns an empty string, not the no-data row. pageNo 0 makes start negative, so get
        // throws and the catch returns NO_DATA_FOUND_ROW.
        int end = Math.min(start + limit, topTableData.size());

        StringBuilder topTableRows = new StringBuilder();

        try {

            TaskTableRow tableData;

            // start walks the sorted list while i restarts at 0 on every page, so the modal ids
            // built from i (modal0, modal1, ...) are unique only within one page.
            for (int i = 0; start < end; start ++,i++) {

                tableData = topTableData.get(start);

                StringBuilder tableRow = buildTopTableRow(ycResult, tableData, i);
                // The pid is appended with a trailing comma before the row result is checked, so a
                // row that failed and came back null still contributes its pid; pids 12 and 34 add
                // "12,34," to the caller's builder.
                pids.append(tableData.getProcessId() + ",");
                if (tableRow != null) {
                    topTableRows.append(tableRow);
                }
            }

        } catch (Exception e) {
            // Any failure discards the rows already built for this page and yields the single
            // placeholder row.
            s_logger.error("Failed to build Process table rows: " + ExceptionUtil.getDetails(e));
            return NO_DATA_FOUND_ROW;
        }

        return  topTableRows.toString();
    }

    /**
     * Builds Stats data
     * @param id
     * @param stats
     * @return
     */
    public static StringBuilder buildStatsJS(final String id, final List<DataPoint<Float>> stats) {

        StringBuilder builder = new StringBuilder();

        // Null or empty stats yield a bare "-" instead of a script, matching the dash placeholder
        // that buildTopTableRow shows when it has no stats.
        if(stats == null || stats.isEmpty()) {
            return builder.append("-");
        }

        // id serves as the target element id, the name of the render function and the prefix of
        // its chart variable, so it must be a valid JavaScript identifier, which is why
        // buildTopTableRow rewrites hyphens in pids. The options refer to page-level globals such
        // as defaultTooltipOptions, chart_global_font_family, showHoverColor and
        // chartAccentColorDark, which must exist when the load event fires.
        builder.append("<script type=\"text/javascript\">")
                .append("function "+ id + "() {\n")
                .append("var " + id + "Chart = new CanvasJS.Chart(\"" + id + "\",\n")
                .append(" {animationEnabled: true,\n")
                .append("dataPointWidth: 24,\n")
                .append("toolTip: {...defaultTooltipOptions, content: \"{label} : {y}%\"},\n")
                .append("axisX:{labelFontWeight: \"bold\",\n")
                .append("valueFormatString: \"hh:mm:ss\", \n")
                .append("lineThickness : 0.23,\n")
                .append("lineColor : \"#BABFCE\",\n")
                .append("labelFontFamily: chart_global_font_family,\n")
                .append("labelFontColor: chart_label_font_color,\n")
                .append("tickLength: 11,\n")
                .append("tickColor: \"rgba(0, 0, 0, 0)\",\n")
                .append("labelFontSize: 10,\n")
                .append("labelFontWeight: \"bold\"},\n")
                .append("axisY: {gridThickness: 0.23,\n")
                .append("gridColor : \"#BABFCE\",\n")
                .append("tickLength: 6,\n")
                .append("tickColor: \"rgba(0, 0, 0, 0)\",\n")
                .append("lineThickness : 0,\n")
                .append("labelFontFamily: chart_global_font_family,\n")
                .append("labelFontColor: chart_label_font_color,\n")
                .append("labelFontSize: 10,\n")
                .append("labelFontWeight: \"bold\"},\n")
                .append("data: [")
                .append("{type: \"column\",\n")
                .append("highlightEnabled: \"false\",\n")
                .append("mouseover: showHoverColor,\n")
                .append("mouseout: hideHoverColor,\n")
                .append("color: chartAccentColorDark,\n")
                .append("dataPoints: [");

        for(DataPoint<Float> stat : stats) {
            // Each sample becomes one column. Its time string is used both as the x label and in
            // the per-point tooltip, and the comma after the last point is accepted inside a
            // JavaScript array literal.
            builder.append("{y: " + stat.getData() + ", label: '" + stat.getTime() + "', toolTipContent: '" + stat.getTime() + " : {y}%'},");
        }

        // Closes the data array, the options object and the function, then defers rendering to the
        // window load event, by which time the target div written before this script exists.
        builder.append("]}]\n")
                .append("});\n")
                .append(id + "Chart.render();\n")
                .append("}\n")
                .append("window.addEventListener(\"load\", " + id + ", false);\n");

        builder.append("</script>");

        return builder;
    }

    /**
     * Return all pid in comma separated value
     * @param topTableData
     * @return
     */
    public static StringBuilder getAllPids(List<TaskTableRow> topTableData){
        StringBuilder pids= new StringBuilder();
        try {
            // Produces the same comma-terminated format as buildTOPTableRows, but over every row
            // given; a null list or a failing row is swallowed, and whatever was appended so far
            // is returned.
            for (TaskTableRow tableRow:topTableData){
                pids.append(tableRow.getProcessId()+",");
            }
        }catch (Exception e){

        }

        return pids;

    }

    /**
     * Returns each row as HTML in TOP table
     * @param ycResult
     * @param tableData
     * @param i
     * @return
     */
    public static StringBuilder buildTopTableRow(final YCrashResult ycResult, final TaskTableRow tableData, int i) {
        try {

            StringBuilder tableRow = new StringBuilder();

            // The copy used for the data-report-id attribute has double quotes removed before
            // escaping, so sh -c "x" becomes sh -c x there, while the visible link text keeps the
            // quotes as &quot;. A null command throws here, so the whole row comes back null.
            String escapedCommand=escapeHtml(tableData.getCommand().replaceAll("\"", ""));

            tableRow.append("<tr>");

            // The OS type picks the layout: LINUX and MAC merge pid, command, CPU time and user
            // into one cell, while every other type gets separate Process Id, User and Command
            // cells.
            final OSType osType = ycResult.getTopResult().getTopDataType();

            if (osType.equals(OSType.LINUX) || osType.equals(OSType.MAC)) {
                // PROCESS COLUMN
                tableRow.append("<td>");
                tableRow.append("<p class=\"cell-heading\">Process</p>").append("<div class=\"cell-content\">");
                String pidStatus;
                // A missing status becomes an empty string so the class and tooltip code below
                // still works. The status text doubles as a CSS class, with spaces turned into
                // hyphens, and as a tooltip with its first letter upper-cased.
                if (tableData.getProcessStatus() != null)
                    pidStatus = tableData.getProcessStatus().text();
                else
                    pidStatus = "";
                tableRow.append("<div class=\"cell-info-line\">")
                        .append("<p class=\"cell-info-heading\">").append("Process Id")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.PROCESS_ID.getHelpText() + "</span>")
                        .append("</span>")
                        .append("</p>")
                        .append("<p class=\"cell-info\">")
                        .append("<span class=\"icon-container icon-pid-status " + pidStatus.replace(" ", "-") + " tooltip-trigger\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + (pidStatus.isEmpty() ? "" : pidStatus.substring(0, 1).toUpperCase() + pidStatus.substring(1)) + "</span>")
                        .append("<span class=\"cell-text has-overflow-tooltip\">").append(tableData.getProcessId());
                tableRow.append("</span>")
                        .append("<span class=\"tooltip\">" + tableData.getProcessId() + "</span>")
                        .append("</p></div>");
                // setCommand is passed the id of this very link, modal<i>, and the link carries
                // the command in its data-report-id attribute.
                tableRow.append("<div class=\"cell-info-line\">")
                        .append("<p class=\"cell-info-heading\">").append("Command")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.COMMAND.getHelpText() + "</span>")
                        .append("</span>").append("</p>")
                        .append("<p class=\"cell-info\">")
                        .append("<a href=\"#command\" class=\"cell-text font-underline\" id=\"modal" + i
                                + "\" data-report-id=\""+escapedCommand+"\" rel=\"modal:open\" onclick=\"setCommand('modal" + i + "')\" >").append(escapeHtml(tableData.getCommand()));
                tableRow.append("</a>")
                        .append("</p></div>");
                // CPU time and user fall back to DashboardCompareReportHTMLBuilder.NO_DATA_CELL
                // when StringUtil.isValid rejects the value; the same value is written twice, once
                // as visible text and once as its overflow tooltip.
                tableRow.append("<div class=\"cell-info-line\">")
                        .append("<p class=\"cell-info-heading\">").append("CPU Time")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.CPU_TIME.getHelpText() + "</span>")
                        .append("</span>").append("</p>")
                        .append("<p class=\"cell-info\">")
                        .append("<span class=\"cell-text has-overflow-tooltip\">")
                        .append(StringUtil.isValid(tableData.getDuration()) ? tableData.getDuration() : DashboardCompareReportHTMLBuilder.NO_DATA_CELL);
                tableRow.append("</span>")
                        .append("<span class=\"tooltip\">" + (StringUtil.isValid(tableData.getDuration()) ? tableData.getDuration() : DashboardCompareReportHTMLBuilder.NO_DATA_CELL) + "</span>")
                        .append("</p></div>");
                tableRow.append("<div class=\"cell-info-line\">")
                        .append("<p class=\"cell-info-heading\">").append("User")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.USER.getHelpText() + "</span>")
                        .append("</span>").append("</p>")
                        .append("<p class=\"cell-info\">")
                        .append("<span class=\"cell-text has-overflow-tooltip\">")
                        .append(StringUtil.isValid(tableData.getUser()) ? escapeHtml(tableData.getUser()) : DashboardCompareReportHTMLBuilder.NO_DATA_CELL);
                tableRow.append("</span>")
                        .append("<span class=\"tooltip\">" + (StringUtil.isValid(tableData.getUser()) ? escapeHtml(tableData.getUser()) : DashboardCompareReportHTMLBuilder.NO_DATA_CELL) + "</span>")
                        .append("</p></div>");
                tableRow.append("</div>").append("</td>");
            } else {
                // Process ID
                tableRow.append("<td>");
                // In this layout the pid is written raw, while user and command are escaped, as in
                // the LINUX/MAC branch.
                tableRow.append("<p class=\"cell-heading\">Process Id")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.PROCESS_ID.getHelpText() + "</span>")
                        .append("</span></p>").append("<div class=\"cell-content\">" + tableData.getProcessId() + "</div>")
                        .append("</td>");

                // User
                tableRow.append("<td>");
                tableRow.append("<p class=\"cell-heading\">User")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.USER.getHelpText() + "</span>")
                        .append("</span></p>").append("<div class=\"cell-content\">" + (StringUtil.isValid(tableData.getUser()) ? escapeHtml(tableData.getUser()) : DashboardCompareReportHTMLBuilder.NO_DATA_CELL) + "</div>")
                        .append("</td>");

                // Command
                tableRow.append("<td>");
                tableRow.append("<p class=\"cell-heading\">Command")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.COMMAND.getHelpText() + "</span>")
                        .append("</span></p>").append("<div class=\"cell-content\">")
                        .append("<a class=\"is-command font-underline\" href=\"#command\" id=\"modal" + i
                                + "\" rel=\"modal:open\" data-report-id=\""+escapedCommand+"\" onclick=\"setCommand('modal" + i
                                + "')\">").append(escapeHtml(tableData.getCommand())).append("</a>")
                        .append("</div>")
                        .append("</td>");
            }

            // CPU
            tableRow.append("<td>");
            tableRow.append("<p class=\"cell-heading\">CPU Utilization")
                    .append("<span class=\"info-tooltip\">")
                    .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                    .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.CPU_UTILIZATION.getHelpText() + "</span>")
                    .append("</span></p>")
                    .append("<div class=\"cell-content\">");
            // Both Windows types show CPU as a bar; LINUX, MAC and any other type show an average
            // plus a per-process chart.
            if (osType.equals(OSType.WINDOWS) || osType.equals(OSType.NEW_WINDOWS)) {
                // The bar width is capped at 100 percent while the printed value is not, so a CPU
                // figure of 250 draws a full bar labelled with 250, formatted by
                // DataFormatter.decimalFormat.
                tableRow.append(UTIL_PROGRESS)
                        .append("<div class=\"progress-bar-container\">")
                        .append("<div class=\"progress-bar tall\">")
                        .append("<div class=\"progress-info\" style=\"width: " + (tableData.getCpu() > 100 ? 100 : tableData.getCpu()) + "%\">")
                        .append("<span class=\"progress-made\"></span>\n")
                        .append(DIV_END).append(DIV_END)
                        .append("<p class=\"progress-value\">" + DataFormatter.decimalFormat(tableData.getCpu()) + "%</p>")
                        .append(DIV_END).append(DIV_END);

                // Alerts are filtered by the word CPU in their description, so only CPU-related
                // items from this row's RCA list appear under this column.
                if ( tableData.getRCAReportItems() != null ) {
                    buildAlerts(tableRow, ycResult.getRcaReport(), tableData.getRCAReportItems(), "CPU");
                }

            } else {
                tableRow.append("<div class=\"text\">").append("<p> Average: " + DataFormatter.decimalFormat(tableData.getCpu()) + "%</p>");
                if ( tableData.getRCAReportItems() != null ) {
                    buildAlerts(tableRow, ycResult.getRcaReport(), tableData.getRCAReportItems(), "CPU");
                }
                tableRow.append(DIV_END);

                if(tableData.getCpuStats() != null && !tableData.getCpuStats().isEmpty()) {
                    // The pid gives each chart a distinct element id and function name; a hyphen
                    // is not allowed in a JavaScript identifier, so pid -1 becomes CPU_minus_1.
                    String cpuId = String.valueOf(tableData.getProcessId());
                    cpuId = cpuId.replace("-", "_minus_");
                    String cpuDivId = "CPU" + cpuId;
                    tableRow.append("<div class=\"chart-container\">"
                            + "<div class=\"chart-wrapper\" id=\"" + cpuDivId + "\"></div><div>")
                            .append(ProcessHTMLBuilder.buildStatsJS(cpuDivId, tableData.getCpuStats()));
                } else {
                    // Without samples, a dash placeholder is padded down to sit where the chart
                    // would be.
                    tableRow.append("<div class=\"chart-container\">"
                            + "<div class=\"chart-wrapper\" style=\"padding-top:65px;\">-</div><div>");
                }

            }
            tableRow.append(DIV_END)
                    .append("</td>");

            // MEMORY
            tableRow.append("<td>");
            tableRow.append("<p class=\"cell-heading\">Memory Utilization")
                    .append("<span class=\"info-tooltip\">")
                    .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                    .append("<span class=\"tooltip\" role=\"tooltip\">" + HelpTextReportProcess.MEMORY_UTILIZATION.getHelpText() + "</span>")
                    .append("</span></p>")
                    .append("<div class=\"cell-content\">");

            // Memory has three layouts. NEW_WINDOWS gets a bar with percent and byte size plus
            // alerts; WINDOWS and MAC show only the byte size; everything else, LINUX included,
            // shows an average plus a chart. MAC therefore differs between the CPU and memory
            // columns.
            if (osType.equals(OSType.NEW_WINDOWS)) {
                // As for CPU, the bar is capped at 100 percent; the byte size is getMemorySize
                // cast to long before BytesFormatter formats it.
                tableRow.append(UTIL_PROGRESS)
                        .append("<div class=\"progress-bar-container\">")
                        .append("<div class=\"progress-bar tall\">")
                        .append("<div class=\"progress-info\" style=\"width: " + (tableData.getMemory() > 100 ? 100 : tableData.getMemory()) + "%\">")
                        .append("<span class=\"progress-made\"></span>\n")
                        .append(DIV_END).append(DIV_END)
                        .append("<p class=\"progress-value wide\">" + DataFormatter.decimalFormat(tableData.getMemory()) + "% | " + BytesFormatter.toStringInputInBytes((long) tableData.getMemorySize()) + "</p>")
                        .append(DIV_END)
                        .append(DIV_END);
                if ( tableData.getRCAReportItems() != null ) {
                    buildAlerts(tableRow, ycResult.getRcaReport(), tableData.getRCAReportItems(), "Memory");
                }
            } else if (osType.equals(OSType.WINDOWS) || osType.equals(OSType.MAC)) {
                // buildAlerts is not called on this path, so these two types show no memory
                // alerts.
                tableRow.append("<p>" + BytesFormatter.toStringInputInBytes((long) tableData.getMemorySize()) + P_END);
            } else {
                tableRow.append("<div class=\"text\">").append("<p>Average: " + DataFormatter.decimalFormat(tableData.getMemory()) + "%</p>");
                if ( tableData.getRCAReportItems() != null ) {
                    buildAlerts(tableRow, ycResult.getRcaReport(), tableData.getRCAReportItems(), "Memory");
                }
                tableRow.append(DIV_END);

                if(tableData.getMemoryStats() != null && !tableData.getMemoryStats().isEmpty()) {
                    String memId = String.valueOf(tableData.getProcessId());
                    memId = memId.replace("-", "_minus_");
                    // Same hyphen rewrite as for CPU but with the prefix Mem, so the two charts of
                    // one row get distinct ids, such as Mem42 next to CPU42.
                    String memDivId = "Mem" + memId;
                    tableRow.append("<div class=\"chart-container\">"
                            + "<div class=\"chart-wrapper\" id=\"" + memDivId + "\"></div><div>")
                            .append(ProcessHTMLBuilder.buildStatsJS(memDivId, tableData.getMemoryStats()));
                } else {
                    tableRow.append("<div class=\"chart-container\">"
                            + "<div class=\"chart-wrapper\" style=\"padding-top:65px;\">-</div><div>");
                }
            }
            tableRow.append(DIV_END).append("</td>").append("</tr>");

            return tableRow;
        } catch (Exception e) {
            s_logger.error("Failed to build Process table rows: " + ExceptionUtil.getDetails(e));
            // Null tells buildTOPTableRows to skip the row; every failure inside, including a null
            // command or OS type, ends here.
            return null;
        }
    }

    /**
     * Builds the tool tip content
     * @param command
     * @param id
     * @param isCommandColumn
     * @return
     */
    public static String buildToolTipContent(final String command, final int id, final boolean isCommandColumn) {

        // Commands of 17 characters or fewer are returned just escaped; longer ones get a wrapper
        // div plus a tooltip, and in the command column the text also becomes a modal link with id
        // modal<id>.
        if (command.length() > 17) {
            StringBuilder cmdModal = new StringBuilder();
            cmdModal.append("<div class=\"location\">");
            if (isCommandColumn) {
                cmdModal.append("<a href=\"#command\" id=\"modal" + id + "\" rel=\"modal:open\" data-report-id=\"" + escapeHtml(command) + "\" onclick=\"setCommand('modal" + id + "')\">").append(escapeHtml(command)).append("</a>");
            } else {
                cmdModal.append(escapeHtml(command));
            }

            // The tooltip shortens commands longer than 150 characters to their first 140 plus an
            // ellipsis, so a 200-character command shows 143 characters there, while the visible
            // text keeps all of it.
            cmdModal.append("</div>").append("<span class=\"tooltip\">").
                    append(escapeHtml(command.length() > 150 ? command.substring(0, 140) + "..." : command)).
                    append("</span>");

            return cmdModal.toString();
        } else {
            return escapeHtml(command);
        }
    }

    /**
     * Replaces the five characters that are special in HTML text and quoted attributes, so a<b & c
     * becomes a&lt;b &amp; c; all other characters pass through unchanged, and null returns null.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            final char c = text.charAt(k);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJs(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            final char c = text.charAt(k);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds the Alerts into HTML
     * @param builder
     * @param rcaReport
     * @param rcaReportItems
     * @param usageType
     */
    public static void buildAlerts(StringBuilder builder, ProblemPrinter rcaReport, List<Integer> rcaReportItems, String usageType) {
        if (rcaReportItems == null || rcaReportItems.size() == 0) {
            return;
        }
        try {

            // Each item is an index into rcaReport. Only descriptions containing usageType,
            // matched case-sensitively, are written: DANGER as an error paragraph, WARNING as a
            // warning paragraph, other severities dropped. The paragraph id carries the item's
            // process error counter.
            for (Integer problemCounter : rcaReportItems) {
                ProblemCountDescription rcaReportItem = rcaReport.getProblemDescription(problemCounter);

                if (rcaReportItem.getDescription().contains(usageType)) {
                    if (rcaReportItem.getSeverity().equals(Severity.DANGER)) {
                        builder.append("<p class=\"notification-message-inline error\" id='" + rcaReportItem.getProcessErrorCounter() + "'>" + rcaReportItem.getDescription() + "</p>");
                    }
                    if (rcaReportItem.getSeverity().equals(Severity.WARNING)) {
                        builder.append("<p class=\"notification-message-inline warning\" id='" + rcaReportItem.getProcessErrorCounter() + "'>" + rcaReportItem.getDescription() + "</p>");
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way leaves the paragraphs already appended in the caller's builder,
            // and the row carries on without the rest.
            s_logger.error("Failed to build Alerts: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds the JSON for TaskTypeCount used in Chart
     * @param taskTypeCount
     * @return
     */
    public static String buildTaskTypeCountJSON(List<TaskTypeCount> taskTypeCount) {
        try {

            if (taskTypeCount == null || taskTypeCount.isEmpty()) {
                return "";
            }

            // Sorts the caller's list in place by TaskTypeCount's natural ordering, so the caller
            // also sees the new order afterwards.
            Collections.sort(taskTypeCount);

            StringBuilder JSONBuilder = new StringBuilder();

            Iterator<TaskTypeCount> taskTypeItr = taskTypeCount.iterator();

            while (taskTypeItr.hasNext()) {
                TaskTypeCount taskType = taskTypeItr.next();

                // Types with a zero count are left out, so the chart gets no zero-valued points.
                if (taskType.getCount() == 0) {
                    continue;
                }

                // Each entry ends with a comma and newline, so the result has to be placed inside
                // an array literal; a type named X with count 3 gives {y: 3, name: 'X',
                // toolTipContent: 'X : 3'}, followed by a comma.
                JSONBuilder
                        .append("{y: ").append(taskType.getCount())
                        .append(", name: '").append(taskType.getTaskType())
                        .append("', toolTipContent: '" + taskType.getTaskType() + " : " + taskType.getCount() + "'}, \n");
            }

            return JSONBuilder.toString();
        } catch (Exception e) {
            // A failure here throws away the entries already built and returns an empty string,
            // unlike buildCPUStatsJSON.
            s_logger.error("Failed to buildTaskTypeCountJSON(): " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Builds the JSON for CPU Stats used in Chart
     * @param CPUTypes
     * @param isCompareReport
     * @return
     */
    public static String buildCPUStatsJSON(List<CPUTypeUsage> CPUTypes, final boolean isCompareReport) {

        StringBuilder JSONBuilder = new StringBuilder();

        try {
            // A null list or a failing entry is logged, and the entries built so far are still
            // returned, since the return sits after the catch.
            for (CPUTypeUsage CPUType : CPUTypes) {
                // Compare reports label columns with the enum constant itself and other reports
                // with the long name; the tooltip always uses the long name, so us gives the label
                // User(us) and the tooltip User(us) : {y}%.
                JSONBuilder
                        .append("{y: " + CPUType.getUsage() + ", label: '" + (isCompareReport ? CPUType.getCpuType() : getCPUTypeName(CPUType.getCpuType())) + "', toolTipContent: '"+ getCPUTypeName(CPUType.getCpuType()) + " : {y}%'},");

            }
        } catch (Exception e) {
            s_logger.error("Failed to buildCPUStatsJSON(): " + ExceptionUtil.getDetails(e));
        }

        return JSONBuilder.toString();
    }

    /**
     * Returns the Name of the CPU Type
     * @param cpuType
     * @return
     */
    private static String getCPUTypeName(CPUType cpuType) {

        // A null cpuType throws from the switch; any constant not listed maps to an empty string.
        switch (cpuType) {
            case us:
                return "User(us)";
            case sy:
                return "System(sys)";
            case ni:
                return "Nice(ni)";
            case id:
                return "Idle(id)";
            case wa:
                return "Waiting(wa)";
            case hi:
                return "Hardware Interrupt(hi)";
            case si:
                return "Software Interrupt(si)";
            case st:
                return "Stolen(st)";
        }

        return "";
    }

    /**
     * Builds the JSON for User Task Count used in Chart
     * @param userTaskCount
     * @return
     */

    public static String buildUserTaskCountJSON(List<ProcessesByUser> userTaskCount) {

        try {
            StringBuilder JSONBuilder = new StringBuilder();

            int counter = 0;

            // Only the first 15 users in list order are emitted; the counter rises after each
            // append, so exactly 15 entries appear when more are given. Names go through escapeJs
            // because they sit in single quotes, and a null list is logged and yields an empty
            // string.
            for (ProcessesByUser processesByUser : userTaskCount) {
                JSONBuilder
                        .append("{y: ").append(processesByUser.getProcessCount())
                        .append(", label: '").append(escapeJs(processesByUser.getUserName())).append("' }, \n");

                if (++counter == 15) {
                    break;
                }
            }

            return JSONBuilder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to buildUserTaskCountJSON(): " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Builds the problem statement from rcaReport
     * @param ycResult
     * @param lineType
     * @return
     */
    public static String buildProblemsStatements(final YCrashResult ycResult, TopUnixParser.LineType lineType) {

        StringBuilder problemBuilder = new StringBuilder();

        try {
            // MEM_STATS selects the memory and swap items; any other line type, null included,
            // selects the CPU items.
            final List<Integer> rcaReportItems =
                    lineType == TopUnixParser.LineType.MEM_STATS ?
                            ycResult.getTopResult().getRcaReportMemSwapItems() :
                            ycResult.getTopResult().getRcaReportCPUItems();

            // Unlike buildAlerts, no description filter applies here: every DANGER or WARNING item
            // becomes a paragraph and other severities are skipped. A null list or a failed lookup
            // is logged, and the paragraphs built so far are returned.
            for (Integer problemCounter : rcaReportItems) {
                ProblemCountDescription rcaReportItem = ycResult.getRcaReport().getProblemDescription(problemCounter);

                if (rcaReportItem.getSeverity().equals(Severity.DANGER)) {
                    problemBuilder.append("<p class=\"notification-message-inline error\" id='" + rcaReportItem.getProcessErrorCounter() + "' >" + rcaReportItem.getDescription() + "</p>");
                }

                if (rcaReportItem.getSeverity().equals(Severity.WARNING)) {
                    problemBuilder.append("<p class=\"notification-message-inline warning\" id='" + rcaReportItem.getProcessErrorCounter() + "'> " + rcaReportItem.getDescription() + "</p>");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildProblemsStatements(): " + ExceptionUtil.getDetails(e));
        }
        return problemBuilder.toString();
    }

    /**
     * Builds all the alerts from engine to form a formatted string
     * @param problems The aggregated problem list which is the result of the engine
     * @return The HTML list items of the errors and warnings
     */
    public static String buildAllAlerts(final ProblemPrinter problems) {
        final StringBuilder alerts = new StringBuilder();
        try {
            // Problems are listed before warnings, each group in its map's iteration order, and
            // every detailed description becomes one list item.
            final Map<Pattern.Effect, List<ProblemCountDescription>> problem = problems.getDeviceProblemCountMap();
            for (final Pattern.Effect effect: problem.keySet()) {
                for (final ProblemCountDescription desc: problem.get(effect))
                    alerts.append("<li class=\"issue-error\"><p>").append(desc.getDetailedDescription()).append("</p></li>");
            }
            final Map<Pattern.Effect, List<ProblemCountDescription>> warning = problems.getDeviceWarningCountMap();
            for (final Pattern.Effect effect: warning.keySet()) {
                for (final ProblemCountDescription desc: warning.get(effect))
                    alerts.append("<li class=\"issue-warning\"><p>").append(desc.getDetailedDescription()).append("</p></li>");
            }
        } catch (final Exception e) {
            s_logger.error("Failed to buildAllAlerts(): " + ExceptionUtil.getDetails(e));
        }
        // The list items add no <hr/> of their own, so any such tag comes from the detailed
        // descriptions; the text goes to TextUtil.replaceLastStringOccurance with an empty
        // replacement.
        return TextUtil.replaceLastStringOccurance(alerts.toString(), "<hr/>", "");
    }

    /**
     * Builds the Load averages in Chart JSON format
     * @param loadAverages
     * @return
     */
    public static String buildLoadAveragesJSON(List<Float> loadAverages) {
        try {
            StringBuilder JSONBuilder = new StringBuilder();
            int min=0;
            // Values are labelled by position as 1, 5 and 15 minutes, so [0.5, 0.7, 0.9] gives 1
            // Min, 5 Min and 15 Min. A fourth value overruns mins, and the catch then returns an
            // empty string rather than the first three entries.
            int[] mins={1,5,15};

            for (Float loadAverage : loadAverages) {
                JSONBuilder
                        .append("{y: ").append(loadAverage)
                        .append(", label: '").append(mins[min++]).append(" Min").append("' }, \n");
            }

            return JSONBuilder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to buildLoadAveragesJSON(): " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Gets the sub title based on thread report or process report
     * @param ycResult
     * @return
     */
    public static String getSubTitle(YCrashResult ycResult) {
        // There is no null guard: a result without a top result throws to the caller.
        if (ycResult.getTopResult().isThreads()) {
            return THREADS_SUBTITLE;
        } else {
            return PROCESS_SUBTITLE;
        }
    }
}
