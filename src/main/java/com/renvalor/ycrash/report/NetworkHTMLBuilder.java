/*
 * Turns network diagnostics into HTML fragments and JavaScript object-literal text for a report
 * page: netstat counts, per-host TCP state counts, ping times and problem items. The static
 * methods keep no state of their own, and the logger is the only shared field. Most builders catch
 * any exception, log it and return either a placeholder row, an empty string or whatever text was
 * built before the failure, so the page can still render. Each host-state row embeds its alerts
 * and a chart script, and both are tied to the row by a shared counter. Keys go through escapeHtml
 * for markup and escapeJs for script strings.
 */
package com.renvalor.ycrash.report;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.PingData;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.netstat.NetstatHostStateCountRow;
import com.renvalor.ycrash.entity.netstat.NetstatStateColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkHTMLBuilder {

    /**
     * Every catch block in this class writes its failure here before returning its fallback.
     */
    private static final Logger s_logger = LogManager.getLogger(NetworkHTMLBuilder.class);
    /**
     * buildPingTimeJSON uses this unit suffix in two ways: it splits the numeric part off a ping
     * time, and it checks whether the label already carries the unit.
     */
    public static final String MS = "ms";

    /**
     * Emits one two-cell row per entry, in the map's iteration order: the HTML-escaped key, then
     * its count. Null or empty input gives a single placeholder row that spans six columns.
     */
    public static String buildNetStatTableRows(Map<String, Integer> netStatResult) {
        if (netStatResult == null || netStatResult.isEmpty()) {
            return "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
        }
        StringBuilder netStatTableRows = new StringBuilder();
        try {
            for (Map.Entry<String, Integer> stat : netStatResult.entrySet()) {
                netStatTableRows.append("<tr class=\"item\"> \n")
                        .append("<td class=\"g-bg-grey g-py-20\">").append(escapeHtml(stat.getKey())).append("</td>")
                        .append("<td class=\"g-py-20\">").append(stat.getValue()).append("</td>")
                        .append("</tr>");
            }
        } catch (Exception e) {
            s_logger.error("Failed to build NetStat table rows: " + ExceptionUtil.getDetails(e));
            // On any failure, the rows built so far are dropped and only the placeholder is
            // returned, so the table never receives a half-built row.
            return "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
        }
        return netStatTableRows.toString();
    }

    /**
     * Emits one three-cell row per host: the escaped host name, the count from getCount, and a
     * TCP-state cell that holds the alerts plus a doughnut chart. Null or empty input gives the
     * same placeholder row as buildNetStatTableRows.
     */
    public static String buildNetStatStateTableRows(Map<String, NetstatHostStateCountRow> netStatHostState, ProblemPrinter rcaReport) {
        if (netStatHostState == null || netStatHostState.isEmpty()) {
            return "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
        }
        StringBuilder netStatHostStateTableRows = new StringBuilder();
        try {
            int counter = 0;
            for (Map.Entry<String, NetstatHostStateCountRow> stat : netStatHostState.entrySet()) {
                netStatHostStateTableRows.append("<tr class=\"item\">")
                        .append("<td>")
                            .append("<p class=\"cell-heading\">")
                                .append("Host")
                                .append("<span class=\"info-tooltip\">")
                                    .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                                    .append("<span class=\"tooltip\" role=\"tooltip\">Remote Host to which connection is made.</span>")
                                .append("</span>")
                            .append("</p>")
                            .append("<div class=\"cell-content\">")
                                .append(escapeHtml(stat.getKey()))
                            .append("</div>")
                        .append("</td>")
                        .append("<td>")
                            .append("<p class=\"cell-heading\">")
                                .append("Connections")
                                .append("<span class=\"info-tooltip\">")
                                    .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                                    .append("<span class=\"tooltip\" role=\"tooltip\">Total number of connections made to this host</span>")
                                .append("</span>")
                            .append("</p>")
                            .append("<div class=\"cell-content\">")
                                .append(stat.getValue().getCount())
                            .append("</div>")
                        .append("</td>")
                        .append("<td>")
                            .append("<p class=\"cell-heading\">")
                                .append("TCP/IP states")
                                .append("<span class=\"info-tooltip\">")
                                    .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                                    .append("<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">")
                                        .append("There are <a class=\"hyperlink underline\" href='https://docs.example/tcpip/TCPIP_State_Transition_Diagram.pdf' target='_blank'>multiple TCP/IP states</a>. This graph shows the number of connections by each TCP/IP state to this host.")
                                    .append("</span>")
                                .append("</span>")
                            .append("</p>")
                            .append("<div class=\"cell-content\">")
                                .append(buildAlerts(rcaReport, stat.getValue().getRcaReportItems()))
                                .append("<div class=\"chart-container legend-vertical legend-horizontal-m fixed-height-chart\">")
                                    .append("<div class=\"chart-wrapper tcp-ip-chart\" id=\"TcpIpChart"+counter+"\"></div>")
                                    .append("<div class=\"legend-section\"></div>")
                                .append("</div>")
                                .append(buildTCPStateChartJS(stat.getValue().getStatesCount(), counter))
                            .append("</div>")
                        .append("</td>")
                    .append("</tr>");
                // The increment comes after the row is appended, so the div id and the chart
                // script of one row share an index. The first host gets TcpIpChart0 and
                // tcpIpStateChart0, the second gets 1, and so on.
                counter++;
            }
        } catch (Exception e) {
            s_logger.error("Failed to build Host-States table rows: " + ExceptionUtil.getDetails(e));
            // Any failure discards every row built so far, not just the failing one.
            return "<tr><td class=\"noData\" colspan=\"6\">No Data Found</td></tr>";
        }
        return netStatHostStateTableRows.toString();
    }

    /**
     * Looks up each problem index in rcaReport. A DANGER item becomes an error paragraph, a
     * WARNING item becomes a warning paragraph, and any other severity adds nothing. A null or
     * empty list returns "" without touching rcaReport. On an exception, paragraphs appended
     * before the failure are still returned.
     */
    public static String buildAlerts(ProblemPrinter rcaReport, List<Integer> rcaReportItems) {
        StringBuilder builder = new StringBuilder();
        if (rcaReportItems == null || rcaReportItems.size() == 0) {
            return builder.toString();
        }
        try {
            for (Integer rcaReportItem : rcaReportItems) {
                ProblemCountDescription problem = rcaReport.getProblemDescription(rcaReportItem);
                // The two checks are independent, but a problem carries one severity, so each item
                // yields at most one paragraph.
                if (problem.getSeverity().equals(Severity.DANGER)) {
                    builder.append("<p class=\"notification-message-inline error\">" + problem.getDescription() + "</p>");
                }
                if (problem.getSeverity().equals(Severity.WARNING)) {
                    builder.append("<p class=\"notification-message-inline warning\">" + problem.getDescription() + "</p>");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build Alerts: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Sums the map's values; for example, {ESTABLISHED=3, TIME_WAIT=2} gives 5. On any exception,
     * such as a null map, it logs the error and returns 0.
     */
    private static int getTotalConnections(Map<String, Integer> connections)  {
        try {
            int count = 0;
            for (Map.Entry<String, Integer> stat : connections.entrySet()) {
                count = count += stat.getValue();
            }
            return count;
        } catch (Exception e) {
            s_logger.error("Failed to getTotalConnections: " + ExceptionUtil.getDetails(e));
        }
        return 0;
    }

    /**
     * Builds a script element that defines tcpIpStateChart<counter>() and registers it for window
     * load, so the chart renders into element TcpIpChart<counter> only after the page has loaded.
     * The options refer to page globals: defaultTooltipOptions, hiddenLegendOptions,
     * chartLegendFormat and chartSeparateLegend.
     */
    public static String buildTCPStateChartJS(Map<String, Integer> connections, int counter) {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("<script type=\"text/javascript\">")
                        .append("function tcpIpStateChart" + counter + "() {")
                            .append("var chart" + counter + " = new CanvasJS.Chart(TcpIpChart" + counter + ", {")
                                .append("animationEnabled: true,")
                                .append("toolTip: defaultTooltipOptions,")
                                .append("legend: {")
                                    .append("...hiddenLegendOptions,")
                                    .append("itemTextFormatter: function ( e ) { return chartLegendFormat(e.dataPoint.name, e.dataPoint.y) }")
                                .append("},")
                                .append("data: [{")
                                    .append("type: \"doughnut\",")
                                    .append("showInLegend: true,")
                                    .append("legendMarkerType: \"square\",")
                                    .append("innerRadius: \"73%\",")
                                    .append("radius: 72,")
                                    .append("startAngle: 280,")
                                    .append("dataPoints: [");
                                    // Adds one data point per TCP state. Each name is escaped for
                                    // a double-quoted JS string, and its colour comes from
                                    // NetstatStateColor.fromText for that state. A trailing comma
                                    // after the last point is valid in a JS array literal.
                                    for (Map.Entry<String, Integer> stat : connections.entrySet()) {
                                        builder.append("{y: " + stat.getValue() + ", name: \"" + escapeJs(stat.getKey()) + "\", color: \""+ NetstatStateColor.fromText(stat.getKey()) + "\"}, ");
                                    }
                                    // Closes the dataPoints array, the data series and the options
                                    // object, then renders the chart. After rendering, the legend
                                    // is moved into a separate section with fixed width limits.
                                    builder.append("]}]")
                            .append("});")
                            .append("chart" + counter + ".render();")
                            .append("chartSeparateLegend(chart" + counter + ", false, {'--legend-max-width': '200px','--legend-max-width-m': '155px'});")
                        .append("}")
                        .append("window.addEventListener(\"load\", tcpIpStateChart" + counter + ", false);")
                    .append("</script>");

        } catch (Exception e) {
            s_logger.error("Failed to buildTCPStateChartJS: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Reorders the entries through sortByDesc and keeps the first five in that order as points;
     * every later entry is summed into one Others point. For example, values 9,8,7,6,5,3,2 give
     * five points plus {y: 5, label: 'Others'}. Null or empty input gives "".
     */
    public static String buildNetStatJSON(Map<String, Integer> netStatResult) {

        if (netStatResult == null || netStatResult.isEmpty()) {
            return new String();
        }
        StringBuilder JSONBuilder = new StringBuilder();
        int count = 0;
        int otherstatCount = 0;
        netStatResult = DashboardRecentHTMLBuilder.sortByDesc(netStatResult);
        try {
            for (Map.Entry<String, Integer> stat : netStatResult.entrySet()) {
                // The pre-increment makes count 1 on the first entry, so entries one to five are
                // emitted and the sixth onward go to otherstatCount.
                if (++count > 5) {
                    otherstatCount += stat.getValue();
                }
                else {
                    JSONBuilder.append("{y: " + stat.getValue() + ", label: '" + escapeJs(stat.getKey()) + "'}, \n");
                }
            }
            // Others is added only when the folded sum is positive, so leftover entries whose
            // values are all zero produce no extra point.
            if (otherstatCount > 0) {
                JSONBuilder.append("{y: " + otherstatCount + ", label: 'Others'}, \n");
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildNetStatJSON: " + ExceptionUtil.getDetails(e));
            return "";
        }
        return JSONBuilder.toString();
    }

    /**
     * Same top-N pattern as buildNetStatJSON, but the limit is numberOfBars and the totals come
     * from sortNetStatHosts in descending order. For example, numberOfBars 3 with host totals
     * 10,4,4,1,0 gives three points plus Others with y 1. A limit of zero or less folds every host
     * into Others.
     */
    public static String buildNetStatHostStateJSON(Map<String, NetstatHostStateCountRow> netStatHostState, int numberOfBars) {

        if (netStatHostState == null || netStatHostState.isEmpty()) {
            return new String();
        }
        StringBuilder hostStateJSON = new StringBuilder();
        int count = 0;
        int othersCount = 0;
        try {
            Map<String, Integer>  sortedHosts = sortNetStatHosts(netStatHostState);
            for (Map.Entry<String, Integer> host : sortedHosts.entrySet()) {
                if (++count <= numberOfBars) {
                    int connections = host.getValue();
                    hostStateJSON.append("{y: " + connections + ", label: '" + escapeJs(host.getKey()) + "' }, \n");
                }
                else {
                    othersCount += host.getValue();
                }
            }
            // add label `Others` entry if total host count greater than numberOfBars
            if (count > numberOfBars) {
                hostStateJSON.append("{y: " + othersCount + ", label: 'Others' }, \n");
            }

        } catch (Exception e) {
            s_logger.error("Failed to buildNetStatHostStateJSON: " + ExceptionUtil.getDetails(e));
            return new String();
        }
        return hostStateJSON.toString();
    }

    /**
     * Totals each host by summing its per-state counts (not getCount) and returns them ordered by
     * total, largest first. For example, a host with {ESTABLISHED=2, CLOSE_WAIT=1} gets 3.
     * Collections.sort is stable, so hosts with equal totals keep the HashMap's iteration order,
     * which callers cannot rely on. Unlike the builders, a null map is not guarded here.
     */
    public static Map<String, Integer> sortNetStatHosts(Map<String, NetstatHostStateCountRow> netStatHostState) {
        Map<String, Integer> connectionsByHost = new HashMap<>();
        if (netStatHostState.size() == 0) {
            return connectionsByHost;
        }
        for (Map.Entry<String, NetstatHostStateCountRow> stats : netStatHostState.entrySet()) {
            int count = 0;
            for (Map.Entry<String, Integer> stat : stats.getValue().getStatesCount().entrySet()) {
                count += stat.getValue();
            }
            connectionsByHost.put(stats.getKey(), count);
        }
        // now sort the map based on connections
        List<Map.Entry<String, Integer> > list =
                new ArrayList<>(connectionsByHost.entrySet());

        // Sort the list
        Collections.sort(list, new Comparator<Map.Entry<String, Integer> >() {
            // Compare values in descending order
            @Override
            public int compare(Map.Entry<String, Integer> o1,
                               Map.Entry<String, Integer> o2)
            {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });

        // A LinkedHashMap keeps insertion order, so callers that iterate the result see the
        // descending order the list was sorted into.
        LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<String, Integer>();
        // Copy the elements from 'list' to this map
        for (Map.Entry<String, Integer> entry : list) {
            linkedHashMap.put(entry.getKey(), entry.getValue());
        }
        return linkedHashMap;
    }

    /**
     * Adds up all the values; null or empty input gives 0. If an exception occurs partway, it logs
     * the error and returns the sum reached up to that point.
     */
    public static int getTCPConnectionsCount(Map<String, Integer> netStatResult) {
        int connectionCount = 0;
        try {
            if (netStatResult == null || netStatResult.isEmpty()) {
                return connectionCount;
            }
            for (Map.Entry<String, Integer> stat : netStatResult.entrySet()) {
                connectionCount  = connectionCount + stat.getValue();
            }
        } catch (Exception e) {
            s_logger.error("Failed to getTCPConnectionCount : " + ExceptionUtil.getDetails(e));
        }
        return connectionCount;
    }

    /**
     * Checks "UDP" first, then "udp", and returns the value under the first key that maps to a
     * non-null value. Any other casing, or neither key present, gives 0.
     */
    public static Integer getUDPConnectionsCount(Map<String, Integer> protocols) {
        if (protocols == null || protocols.isEmpty()) {
            return 0;
        } else {
            if (protocols.get("UDP") != null) {
                return protocols.get("UDP");
            }
            else if (protocols.get("udp") != null) {
                return protocols.get("udp");
            } else {
                return 0;
            }
        }
    }

    /**
     * For each ping time, y is the text before "ms" and the label always ends in ms. For example,
     * "12.5ms" gives y 12.5 with label 12.5ms, and "7" gives y 7 with label 7ms. A null time is
     * treated as "0", and a null ping gives "". The y text is written unquoted, so it must read as
     * a JS number.
     */
    public static String buildPingTimeJSON(PingData ping) {
        StringBuilder pingTimeJSON = new StringBuilder();
        try {
            if (ping != null) {
                for (String time : ping.getTimes()) {
                    time = (time != null)? time : "0";
                    pingTimeJSON.append("{y: " + time.split(MS)[0] + ", label: '" + (time.contains(MS) ? time : time + MS ) + "', toolTipContent: '" + (time.contains(MS) ? time : time + MS) + "'}, \n");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build ping time JSON  : " + ExceptionUtil.getDetails(e));
        }
        return pingTimeJSON.toString();
    }
    /**
     * Resolves each ping problem index through the report's RCA data and emits a chart-error div.
     * The div's paragraph id is that problem's process error counter. DANGER and WARNING items
     * produce identical markup, and other severities add nothing. Any exception, such as a missing
     * ping, is logged and whatever was built is returned.
     */
    public static String buildProblemsStatements(YCrashResult ycResult) {
        StringBuilder  problemBuilder = new StringBuilder();
        try {
            List<Integer> rcaReportItems = ycResult.getPing().getRcaReportPingItems();

            for(Integer problemCounter : rcaReportItems) {
                ProblemCountDescription rcaReportItem = ycResult.getRcaReport().getProblemDescription(problemCounter);
                if (rcaReportItem.getSeverity().equals(Severity.DANGER)) {
                    problemBuilder.append("<div class=\"chart-error\"><p class=\"text\" id='"+rcaReportItem.getProcessErrorCounter()+"' > " + rcaReportItem.getDescription() + "</p></div>");
                }
                if (rcaReportItem.getSeverity().equals(Severity.WARNING)) {
                    problemBuilder.append("<div class=\"chart-error\"><p class=\"text\" id='"+rcaReportItem.getProcessErrorCounter()+"'> " + rcaReportItem.getDescription() + "</p></div>");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildPingProblemsStatements(): " + ExceptionUtil.getDetails(e));
        }
        return problemBuilder.toString();
    }

    /**
     * Returns true for any non-null, non-empty list; the elements themselves are not inspected.
     */
    public static Boolean isValidPingData(List pingTimes) {
        if (pingTimes == null || pingTimes.isEmpty())
            return Boolean.FALSE;
        else
            return Boolean.TRUE;
    }

    /**
     * Treats netstat as present when a result exists and at least one of hosts, TCP states or
     * host-state counts is non-null; empty collections still count as present. The argument itself
     * must not be null.
     */
    public static Boolean isNetStatPresent(YCrashResult ycResult) {
        if (ycResult.getNetstatResult() == null)
            return Boolean.FALSE;
        else {
            if  (ycResult.getNetstatResult().getHosts() == null &&
                    ycResult.getNetstatResult().getTcpStates() == null &&
                    ycResult.getNetstatResult().getHostStatescount() == null)
                return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Replaces the five HTML-significant characters with entities, so a key cannot close a cell or
     * an attribute quote. Null is returned as null, and appending a null String to a StringBuilder
     * writes the text "null".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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

    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
