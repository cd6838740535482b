/*
 * Turns heap clusters into ReferenceChain records and renders those records as HTML table rows
 * linking to a per-chain reference page. buildReferenceChains walks the first cluster list and
 * calls buildReferenceChain for each cluster. That method prints the cluster's reverse reference
 * chain into a FormattedOutputBuffer and parses the text back with RefChainParser, choosing the
 * parser by problem type. buildReferenceHistogram then emits one row per chain, using the chain's
 * position in the list as the link id. Failures at each level are logged and yield null, an empty
 * string or a skipped entry rather than an exception.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InefficientTypeHelper{
    protected static final Logger s_logger = LogManager.getLogger(InefficientTypeHelper.class);
    /**
     * Query parameter name that carries the problem type code in each row's link.
     */
    public static final String TYPE = "type";


    public static ReferenceChain buildReferenceChain(ReportGenerator generator, HeapStats hs,
                                                     FinalObjCluster cluster, ProblemType pt) {
        long startTime = System.currentTimeMillis();
        String extra ;
        boolean collapseExtraPrint;
        // Clusters with matching clusters get their matching-clusters table as the extra text,
        // printed collapsed. Otherwise the extra is the GC root stack trace button when the
        // generator can produce one, printed expanded.
        if (cluster.matchingClusters != null) {
            extra = generator.getMatchingClustersTablePrintout(cluster);
            collapseExtraPrint = true;
        } else {
            extra = generator.getRootStackTraceButtonIfPossible(cluster.aggrParent.getGCRoot());
            collapseExtraPrint = false;
        }
        FormattedOutputBuffer buffer = new FormattedOutputBuffer();
        buffer.printReverseRefChain(cluster.aggrParent.getReverseChain(hs.heap, generator.f), extra, collapseExtraPrint);
        String formattedOutput = buffer.getOutput();
        s_logger.info("Build Reference Chain SuperPowerk took: " + (System.currentTimeMillis() - startTime));
        // The timer is reset here, so the timing logged in finally covers parsing only, not
        // printing.
        startTime = System.currentTimeMillis();
        try {
            // DUPLICATE_STRINGS is parsed as duplicate summary text, and the six listed types use
            // the general chain parser. Any other problem type falls through and returns null
            // after the finally block runs.
            switch (pt) {
                case DUPLICATE_STRINGS:
                    return RefChainParser.parseDuplicateSummaryText(cluster.summary, formattedOutput, cluster.table);
                case BOXED_NUMBERS:
                case INEFFICIENT_COLLECTIONS:
                case INEFFICIENT_OBJ_ARRAYS:
                case INEFFICIENT_PRIMITIVE_ARRAYS:
                case DUPLICATE_OBJECTS:
                case DUPLICATE_PRIMITIVE_ARRAYS:
                    return RefChainParser.parseRefChain(cluster.summary, formattedOutput, cluster.table);
            }
        } finally {
            long timeTaken = System.currentTimeMillis() - startTime;
            s_logger.info("Build Reference Chain localPower took: " + timeTaken);
            // When parsing takes over 500 ms, the full summary, printed chain and table are
            // logged, so slow inputs can be reproduced.
            if (timeTaken > 500) {
                s_logger.info("This is the payload: " + cluster.summary + "\n" +
                        formattedOutput+ "\n" +cluster.table);
            }
        }
        return null;
    }

    /**
     * Only clusters[0] is read, and an empty list there returns null rather than an empty list. A
     * missing or null first entry throws inside the try, which also gives null. A failure on one
     * cluster is logged and skipped, and null chains are dropped, so the result can be shorter
     * than the input.
     */
    public static List<ReferenceChain> buildReferenceChains(ReportGenerator generator, HeapStats hs,
                                                            List<FinalObjCluster>[] clusters, ProblemType pt) {
        long startTime = System.currentTimeMillis();
        try {
            if (clusters[0].isEmpty()) {
                return null;
            }
            s_logger.info("Cluster 0 size: " + clusters[0].size());
            List<ReferenceChain> referenceChains = new ArrayList<>();
            for (FinalObjCluster cluster : clusters[0]) {
                try {
                    ReferenceChain childReferenceChain = buildReferenceChain(generator, hs, cluster, pt);
                    if (childReferenceChain != null) {
                        referenceChains.add(childReferenceChain);
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to build a summary record: " + ExceptionUtil.getDetails(e));
                }
            }
            return referenceChains;
        } catch (Exception e) {
             s_logger.error("Failed to build buildReferenceSummaries: " + ExceptionUtil.getDetails(e));
            return null;
        } finally {
            s_logger.info("Building Reference Chain took: " + (System.currentTimeMillis() - startTime));
        }
    }

    public static String buildReferenceHistogram( List<ReferenceChain> referenceChains,
                                         ProblemType pt, HttpServletRequest request) {
        try {
            if (referenceChains == null) {
                return "";
            }
            // counter becomes the link id. buildReferenceHistogramRow catches its own exceptions,
            // so counter still advances after a row fails and ids match list positions, such as 0,
            // 1 and 2 for three chains.
            int counter = 0;
            StringBuilder builder = new StringBuilder();
            for (ReferenceChain summary : referenceChains) {
                try {
                    buildReferenceHistogramRow(summary, counter, pt, builder, request);
                    counter++;
                } catch (Exception e) {
                    s_logger.error("Failed to build a buildHistogram record: " + counter + ", "
                            + ExceptionUtil.getDetails(e));
                }
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build buildHistogram: " + ExceptionUtil.getDetails(e));
            return "";
        }

    }

    /**
     * The return value is the whole builder content so far, not just this row;
     * buildReferenceHistogram ignores it. The link is heap-report-type-reference.jsp with id and
     * type set, followed by the text from ReportURL.ycParam(request).
     */
    public static String buildReferenceHistogramRow(ReferenceChain summary, int id, ProblemType problemType,
                                                      StringBuilder builder, HttpServletRequest request) {
        try {
            String displayPercentage = displayWithPercent(summary.percentage);
            float numericPercentage = convertToNumeric(summary.percentage);
            String ycParam = AppOffering.isYCrashReport(request)?"&" + ReportURL.ycParam(request):"";
            builder.append("<tr class=\"item\">")
                    .append("<td>")
                    .append("<a target=\"_blank\" href=\"./heap-report-type-reference.jsp?id=")
                    .append(id)
                    .append("&")
                    .append(TYPE)
                    .append("=")
                    .append(problemType.getCode())
                    .append(ReportURL.ycParam(request))
                    .append("\"><u>")
                    .append(summary.referenceTreeFirstNode)
                    .append(" <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>")
                    .append("</u>")
                    .append("</a>")
                    .append("</td>")
                    .append("<td style=\"padding:2px;margin:0px;\">" +
                            "<div class=\"progress\">" +
                            "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\"" +
                            " aria-valuenow=\"" + numericPercentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + numericPercentage + "\" title=\"" +
                            numericPercentage + "\">" +
                            displayPercentage +
                            "</div>" +
                            "</div>" +
                            "</td>")
                    .append("<td>")
                    .append(summary.size)
                    .append("</td>")
                    .append("</tr>");
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to refine the Summary String: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    /**
     * Drops everything from the first "%" onward and parses the rest, so " 12.5% " gives 12.5.
     * Input that does not parse, such as "< 0.1%", or null input returns 0.
     */
    public static float convertToNumeric(String text) {
        try {
            String trimmedText = text.trim();
            int endIndex = trimmedText.indexOf("%");
            if (endIndex != -1) {
                trimmedText = trimmedText.substring(0, endIndex);
            }
            return Float.valueOf(trimmedText);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Appends "%" only when the text has none, so "12.5" becomes "12.5%" and "12.5%" stays
     * unchanged. A null input raises an exception inside the try, which is caught and returns
     * null.
     */
    public static String displayWithPercent(String text) {
        try {
            return text.contains("%") ? text : text + "%";
        } catch (Exception e) {
            return text;
        }
    }
}
