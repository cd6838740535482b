/*
 * Provides helpers for the comparative report over several thread dumps. getProblemDetected
 * decides from the problem printer and the request whether problems or warnings were found.
 * getMultiFileName labels the report with every dump's file name. The two script constants wrap a
 * CanvasJS thread-count chart: START leaves the chart's data array open, and the caller appends
 * series objects between START and END.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadComparativeHTMLReporter extends BaseFastThreadComparativeReporter {
    private static final Logger s_logger = LogManager.getLogger(FastThreadComparativeHTMLReporter.class);

    /**
     * Ends inside "data: [" so the series text supplied by the caller becomes the array's
     * elements; emitting it without END leaves the script unterminated.
     */
    public static final String THREAD_COMPARISON_GRAPH_START = "\t<script type=\"text/javascript\"> \n" + "\twindow.onload = function () { \n" + "\t\tvar chart = new CanvasJS.Chart(\"threadCountComparisonChartContainer\", \n" + "\t\t{ \n" + "\t\t\ttheme: \"theme3\", \n" + "                        animationEnabled: true, \n" + "\t\t\ttitle:{ \n" + "\t\t\t\ttext: \"Thread Count Comparison\", \n" + "\t\t\t\tfontSize: 30 \n" + "\t\t\t}, \n" + "\t\t\ttoolTip: { \n" + "\t\t\t\tshared: true \n" + "\t\t\t}, \n" + "\t\t\taxisX:{ \n" + "\t\t\t\ttitle: \"Thread States\" \n" + "\t\t\t}, \n" + " \n" + "\t\t\taxisY: { \n" + "\t\t\t\ttitle: \"Thread Count\" \n" + "\t\t\t}, \n" + "\t\t\taxisY2: { \n" + "\t\t\t\ttitle: \"million barrels/day\" \n" + "\t\t\t}, \n" + " \n" + "\t\t\tlegend:{ \n" + "\t\t\t\tverticalAlign: \"top\", \n" + "\t\t\t\thorizontalAlign: \"center\" \n" + "\t\t\t}, \n" + "\t\t\tdata: [  \n";

    /**
     * Closes the data array and adds a legend click handler that hides a series whose visible flag
     * is undefined or true, shows it otherwise and re-renders. It then renders on load, loads the
     * chart library and emits the 300px container div the chart targets.
     */
    public static final String THREAD_COMPARISON_GRAPH_END = "\t\t\t \n" + "\t\t\t], \n" + "          legend:{ \n" + "            cursor:\"pointer\", \n" + "            itemclick: function(e){ \n" + "              if (typeof(e.dataSeries.visible) === \"undefined\" || e.dataSeries.visible) { \n" + "              \te.dataSeries.visible = false; \n" + "              } \n" + "              else { \n" + "                e.dataSeries.visible = true; \n" + "              } \n" + "            \tchart.render(); \n" + "            } \n" + "          }, \n" + "        }); \n" + " \n" + "chart.render(); \n" + "} \n" + "</script> \n" + "<script type=\"text/javascript\" src=\"C:/eclipse-workspace/renvalor/webroot/assets/canvasjs-1.6.0/canvasjs.min.js\"></script> \n" + "\t<div id=\"threadCountComparisonChartContainer\" style=\"height: 300px; width: 100%;\"> \n" + "\t</div> \n";

    /**
     * Always false on a dashboard instance. Otherwise true only when showSubscribeButton(request)
     * holds and the printer has at least one problem or warning entry. Any exception, such as a
     * null htmlContent or pc, is logged and gives false.
     */
    public static boolean getProblemDetected(PatternsComparativeHTMLBuilder htmlContent, HttpServletRequest request) {
        try {
            if (CloudUtil.isDashboardInstance()) {
                return Boolean.FALSE;
            }
            if (AppOffering.showSubscribeButton(request) && (htmlContent.pc.getProblemCountMap().size() > 0 || htmlContent.pc.getWarningCountMap().size() > 0)) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to get problem " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Joins the original file names in result order, with " | " between them: files a, b and c
     * give "a | b | c", and an empty list gives "".
     */
    public String getMultiFileName(MultiDumpAnalysisResult multiDumpAnalysisresult) {
        StringBuilder sb = new StringBuilder();
        List<AnalysisResult> results = multiDumpAnalysisresult.getAnalysisResults();
        for (int i = 0; i < results.size(); i++) {
            sb.append(results.get(i).getOriginalFileName());
            if (i < results.size() - 1) {
                sb.append(" | ");
            }
        }
        return sb.toString();
    }

}
