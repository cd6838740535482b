/*
 * Builds the inefficient primitive arrays section of a heap report for both the web page and the
 * JSON API, mirroring the object-array builder but reading from the bad primitive array stats.
 * build checks detection and fills the web flags, counts and reference histogram. It then sets the
 * summary totals and turns each top bad container into an HTML table row, plus an API entity for
 * the first five. A single InefficientSummary is created at the start, filled along the way and
 * attached to apiResponse by setAPIResponse on each exit path. Any exception is logged and
 * swallowed, leaving the responses with whatever had been set before it.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.InefficientEntity;
import com.renvalor.heaphero.api.pojo.InefficientSummary;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class IPrimitiveArrayHTMLBuilder extends BaseHTMLBuilder{

    public IPrimitiveArrayHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }
    /**
     * rcaReport is unused. The order of calls matters: the totals are written into the summary
     * before the loop, so every return path hands back a summary with counts.
     */
    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
                      ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            InefficientSummary inefficientPrimitiveArraySummary = new InefficientSummary();
            boolean isDetected = heapHtmlBuilder.statsHB.isIneffficientPrimitiveArraysDetected();
            // When detection is negative, the empty summary is attached and
            // webResponse.iPrimitiveArrays is left as it was.
            if (!isDetected) {
                apiResponse.setInefficientPrimitiveArraysSummary(inefficientPrimitiveArraySummary);
                return;
            }
            long startTime = System.currentTimeMillis();
            s_logger.info("IPrimitiveArrays isDetected: " + (System.currentTimeMillis() - startTime));
            StringBuilder builder = new StringBuilder();
            List<InefficientEntity> inefficientEntities = new ArrayList<>();
            String totalCount = heapHtmlBuilder.statsHB.totalPrimitiveArraysCount();
            String inefficientCount = heapHtmlBuilder.statsHB.ineffficientPrimitiveArraysCount();
            // The wasted-memory size and percentage both derive from the overall overhead of the
            // bad primitive array stats. The size is a byte string and the percentage is text from
            // the generator's formatter.
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badPrimitiveArrays().ovhd);
            String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badPrimitiveArrays().ovhd);
            buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount, inefficientCount);
            buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
            s_logger.info("IPrimitiveArrays reference histogram built: " + (System.currentTimeMillis() - startTime));
            buildApiTopSection(apiResponse, inefficientPrimitiveArraySummary, totalCount,
                inefficientCount, wastedMemorySize, wastedMemoryPercentage);
            // Per-container records come from the constructor's hs and generator rather than from
            // heapHtmlBuilder, so both must refer to the same heap. generator.minReportedSize is
            // the threshold passed to topBadContainers.
            BadContainerStats.BadContainerRec[] topBCs =
                    hs.badPrimitiveArrays().topBadContainers(generator.minReportedSize);
            // With no qualifying containers, the summary keeps its totals with an empty entity
            // list, and the web histogram is not set.
            if (topBCs.length <= 0) {
                setAPIResponse(apiResponse, inefficientPrimitiveArraySummary,inefficientEntities);
                return;
            }
            int counter = 0;
            for (BadContainerStats.BadContainerRec bcr : topBCs) {
                String size = BytesFormatter.toStringInputInBytes(bcr.ovhd);
                double percentage = generator.f.percentDouble(bcr.ovhd);
                String percentageText = generator.f.percentText(bcr.ovhd);
                String humanFriendlyName = bcr.clazz.humanFriendlyName;
                String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(bcr.kind);
                String unitPercentage = generator.getPercent(bcr);
                // A unit percentage of exactly "0%" becomes "< 0.1%". Other text, such as "7%", is
                // kept as is.
                unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
                // problem repeats the row description as plain text without HTML escaping, for
                // example "7% of Bar[] " followed by the summary string.
                String problem = unitPercentage + " of " + humanFriendlyName + " " + histogramSummaryString;
                // This class's buildWebResponse takes the class name before the summary string and
                // the numeric percentage before its text. That order is the reverse of the
                // object-array builder's, so the arguments must follow this signature.
                buildWebResponse(builder, unitPercentage, humanFriendlyName,
                        histogramSummaryString, percentage, percentageText, size);
                // Size comes before problem in this signature, and buildApiResponse reorders them
                // when it constructs the entity.
                buildApiResponse(apiResponse, inefficientEntities, size, problem,
                        percentageText, counter);
                counter++;
            }
            // The histogram is written only after the loop completes, so a failure part way
            // through leaves it unset.
            webResponse.iPrimitiveArrays.histogram = builder.toString();
            s_logger.info("IPrimitiveArrays histogram: " + (System.currentTimeMillis() - startTime));
            setAPIResponse(apiResponse, inefficientPrimitiveArraySummary, inefficientEntities);
            s_logger.info("IPrimitiveArrays Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            s_logger.error("Failed to build inefficient primitive arrays: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Appends one row made of a description cell, a progress-bar cell and a size cell. The bar's
     * width and title are percentageText, and aria-valuenow is the numeric percentage. Only the
     * class name is escaped; the summary string, percentages and size go in unchanged.
     */
    public void buildWebResponse(StringBuilder builder, String unitPercentage, String humanFriendlyName,
                                 String histogramSummaryString, double percentage,
                                 String percentageText, String size) {
        builder.append("<tr class=\"item\">")
                .append("<td>")
                .append(unitPercentage)
                .append(" of " + escapeHtml(humanFriendlyName) + " " + histogramSummaryString)
                .append("</td>")
                .append("<td style=\"padding:2px;margin:0px;\">" +
                        "<div class=\"progress\">" +
                        "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" " +
                        "aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" +
                        percentageText  +
                        "</div>" +
                        "</div>" +
                        "</td>")
                .append("<td>")
                .append(size)
                .append("</td>")
                .append("</tr>");
    }
    /**
     * Entities are kept only while counter is below 5, so with eight rows the API gets rows 0 to 4
     * while the HTML lists all eight. A null apiResponse adds nothing.
     */
    public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<InefficientEntity> inefficientEntities,
                                 String size, String problem,
                                 String percentageText, int counter) {
        if (apiResponse == null) {
            return;
        }
        if (counter < 5) {
            inefficientEntities.add(
                    new InefficientEntity(problem, size, percentageText));
        }
    }

    /**
     * Fills the iPrimitiveArrays web fields one at a time. It logs the milliseconds elapsed since
     * entry after each assignment, so the timings are cumulative rather than per step.
     */
    public void buildWebTopSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected,
                                   String totalCount, String inefficientCount) {

        long startTime = System.currentTimeMillis();
        webResponse.iPrimitiveArrays.isDetected = isDetected;
        // Decided by the same helper as the object-array builder, but fed the bad primitive array
        // stats; see isInefficientPrimitiveArraysHistogram.
        webResponse.iPrimitiveArrays.isHistogram = isInefficientPrimitiveArraysHistogram(heapHtmlBuilder);
        s_logger.info("IPrimitiveArrays isHistogram: " + (System.currentTimeMillis() - startTime));
        webResponse.iPrimitiveArrays.isReferencesHistogram =
                heapHtmlBuilder.refChainHB.isInefficientPrimitiveArraysReferencesHistogram();
        s_logger.info("IPrimitiveArrays isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
        webResponse.iPrimitiveArrays.totalCount = totalCount;
        s_logger.info("IPrimitiveArrays totalCount: " + (System.currentTimeMillis() - startTime));
        webResponse.iPrimitiveArrays.inefficientCount = inefficientCount;
        s_logger.info("IPrimitiveArrays inefficientCount: " + (System.currentTimeMillis() - startTime));
        webResponse.iPrimitiveArrays.overhead = heapHtmlBuilder.statsHB.ineffficientPrimitiveArraysOverhead();
        s_logger.info("IPrimitiveArrays overhead: " + (System.currentTimeMillis() - startTime));
    }

    public void buildWebRefHistogramSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilders,
                                             HttpServletRequest request) {

        // Passes the fixed argument 11 and the request through to the reference-chain builder.
        webResponse.iPrimitiveArrays.referencesHistogram = heapHtmlBuilders.refChainHB.
                buildInefficientPrimitiveArraysReferencesHistogram(11, request);
    }

    /**
     * Writes the four figures into the given summary only when apiResponse is non-null. Attaching
     * the summary is left to setAPIResponse.
     */
    public void buildApiTopSection(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientPrimitiveArraySummary,
                                   String totalCount, String inefficientCount,
                                   String wastedMemorySize, String wastedMemoryPercentage) {
        if (apiResponse != null) {
            inefficientPrimitiveArraySummary.setTotal(totalCount);
            inefficientPrimitiveArraySummary.setInefficientCount(inefficientCount);
            inefficientPrimitiveArraySummary.setWastedMemorySize(wastedMemorySize);
            inefficientPrimitiveArraySummary.setWastedMemoryPercentage(wastedMemoryPercentage);
        }
    }

    /**
     * Attaches the possibly empty entity list to the summary and the summary to apiResponse. It
     * does nothing when apiResponse is null.
     */
    private void setAPIResponse(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientPrimitiveArraySummary,
                                List<InefficientEntity> inefficientEntities) {
        if (apiResponse != null) {
            inefficientPrimitiveArraySummary.setInefficientEntities(inefficientEntities);
            apiResponse.setInefficientPrimitiveArraysSummary(inefficientPrimitiveArraySummary);
        }
    }
    /**
     * Maps &, <, >, double quote and single quote to entities and copies every other character.
     * For example, "a<b" becomes "a&lt;b". A null input returns null.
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
     * Forwards the bad primitive array stats and the constructor's generator to
     * TimedWebResponseBuilder.isHistogram.
     */
    public boolean isInefficientPrimitiveArraysHistogram(HeapHTMLBuilders heapHTMLBuilders) {
        return TimedWebResponseBuilder.isHistogram(heapHTMLBuilders.hs.badPrimitiveArrays(), generator);
    }
}
