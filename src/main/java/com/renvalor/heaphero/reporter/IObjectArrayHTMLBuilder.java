/*
 * Builds the inefficient object arrays section of a heap report in two forms at once: fields and
 * an HTML table on the web response, and an InefficientSummary for the JSON API response. build
 * first asks the stats builder whether the problem was detected. It then fills the web top
 * section, the reference histogram and the summary totals. Finally it walks the top bad
 * containers, appending one HTML row for each and an API entity for only the first five. Failures
 * are logged rather than thrown, so either response can be left partly filled.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IObjectArrayHTMLBuilder extends BaseHTMLBuilder{
    protected static final Logger s_logger = LogManager.getLogger(IObjectArrayHTMLBuilder.class);

    public IObjectArrayHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * rcaReport is not read here. The summary object is created up front and is attached to
     * apiResponse on every exit path, so the API section exists even when nothing is detected or
     * no rows qualify.
     */
    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
                      ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            InefficientSummary inefficientSummary = new InefficientSummary();
            boolean isDetected = heapHtmlBuilder.statsHB.isIneffficientObjectArraysDetected();
            // When nothing is detected, only the empty summary is attached.
            // webResponse.iObjectArrays keeps whatever values it already had.
            if (!isDetected) {
                apiResponse.setInefficientObjectArraysSummary(inefficientSummary);
                return;
            }
            long startTime = System.currentTimeMillis();
            s_logger.info("IObjectArray isDetected: " + (System.currentTimeMillis() - startTime));
            StringBuilder builder = new StringBuilder();
            List<InefficientEntity> inefficientEntities = new ArrayList<>();
            String totalCount = heapHtmlBuilder.statsHB.totalObjectArraysCount();
            String inefficientCount = heapHtmlBuilder.statsHB.ineffficientObjectArraysCount();
            // Both wasted-memory figures come from the overall overhead of the bad object array
            // stats. One is formatted as a byte string by BytesFormatter, the other as percentage
            // text by the generator's formatter.
            String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badObjArrays().ovhd);
            String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badObjArrays().ovhd);
            buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount, inefficientCount);
            buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
            s_logger.info("IObjectArray reference histogram built: " + (System.currentTimeMillis() - startTime));
            // The totals are set before the row loop, so an early return for having no top
            // containers still yields a summary with counts but an empty entity list.
            buildApiTopSection(apiResponse, inefficientSummary, totalCount,
               inefficientCount, wastedMemorySize, wastedMemoryPercentage);
            // The rows use the hs and generator given to the constructor, while the totals above
            // came through heapHtmlBuilder. Both must describe the same heap for the rows to agree
            // with the totals. generator.minReportedSize is passed as the size threshold.
            BadContainerStats.BadContainerRec[] topBCs = hs.badObjArrays().topBadContainers(generator.minReportedSize);
            if (topBCs.length <= 0) {
                setAPIResponse(apiResponse, inefficientSummary, inefficientEntities);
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
                // A unit percentage of exactly "0%" is shown as "< 0.1%", so a tiny share does not
                // read as none. Any other text, such as "12%", passes through unchanged.
                unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
                // problem is the plain-text form of the row's first cell. For example it could
                // read "12% of Foo[] " followed by the summary string, and here the class name is
                // not HTML-escaped.
                String problem = unitPercentage + " of " + humanFriendlyName + " " + histogramSummaryString;
                // The argument order matches this class's buildWebResponse, which takes the
                // summary string before the class name.
                buildWebResponse(builder, unitPercentage, histogramSummaryString, humanFriendlyName,
                        percentageText, percentage, size);
                buildAPIResponse(apiResponse, inefficientEntities, problem, size, percentageText, counter);
                counter++;
            }
            // The histogram HTML is assigned only after every row has been appended, so an
            // exception inside the loop leaves it unset.
            webResponse.iObjectArrays.histogram = builder.toString();
            s_logger.info("IObjectArray histogram built: " + (System.currentTimeMillis() - startTime));
            setAPIResponse(apiResponse, inefficientSummary, inefficientEntities);
            s_logger.info("IObjectArray Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            s_logger.error("Failed to build inefficient object arrays: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Appends one table row with three cells. The first is the description. The second is a
     * progress bar whose width and tooltip are percentageText and whose aria-valuenow is the
     * numeric percentage. The third is the size. Only humanFriendlyName goes through escapeHtml;
     * the other values are inserted as given.
     */
    public void buildWebResponse(StringBuilder builder, String unitPercentage,
                                 String histogramSummaryString, String humanFriendlyName,
                                 String percentageText, double percentage, String size) {
        builder.append("<tr class=\"item\">")
                .append("<td>")
                .append(unitPercentage)
                .append(" of " + escapeHtml(humanFriendlyName) + " " + histogramSummaryString)
                .append("</td>")
                .append("<td style=\"padding:2px;margin:0px;\">" +
                        "<div class=\"progress\">" +                                   "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" " +
                        "aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">" +
                        percentageText +
                        "</div>" +
                        "</div>" +
                        "</td>")
                .append("<td>")
                .append(size)
                .append("</td>")
                .append("</tr>");
    }

    /**
     * The caller passes a zero-based counter that rises with each row, so only rows 0 to 4 become
     * entities and later rows appear only in the HTML. Nothing is added when apiResponse is null.
     */
    public void buildAPIResponse(HeapHeroJSONResponse apiResponse, List<InefficientEntity> inefficientEntities,
                             String problem, String size, String percentageText,int counter) {
        if (apiResponse == null) {
            return;
        }
        if (counter < 5) {
             inefficientEntities.add(
                    new InefficientEntity(problem, size, percentageText));
        }
    }

    /**
     * Copies the detection flags, counts and overhead into webResponse.iObjectArrays. After each
     * assignment it logs the milliseconds elapsed since entry.
     */
    public void buildWebTopSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount, String inefficientCount) {
        long startTime = System.currentTimeMillis();
        webResponse.iObjectArrays.isDetected = isDetected;
        webResponse.iObjectArrays.isHistogram = isInefficientObjectArraysHistogram(heapHtmlBuilder);
        s_logger.info("IObjectArray isHistogram: " + (System.currentTimeMillis() - startTime));
        webResponse.iObjectArrays.isReferencesHistogram = heapHtmlBuilder.refChainHB.isInefficientObjectArraysReferencesHistogram();
        s_logger.info("IObjectArray isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
        webResponse.iObjectArrays.totalCount = totalCount;
        s_logger.info("IObjectArray totalCount: " + (System.currentTimeMillis() - startTime));
        webResponse.iObjectArrays.inefficientCount = inefficientCount;
        s_logger.info("IObjectArray inefficientCount: " + (System.currentTimeMillis() - startTime));
        webResponse.iObjectArrays.overhead = heapHtmlBuilder.statsHB.ineffficientObjectArraysOverhead();
        s_logger.info("IObjectArray overhead: " + (System.currentTimeMillis() - startTime));
    }

    public void buildWebRefHistogramSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
        // Delegates to the reference-chain builder, passing the fixed argument 9 and the request
        // through.
        webResponse.iObjectArrays.referencesHistogram = heapHtmlBuilder.refChainHB.buildInefficientObjectArraysReferencesHistogram(9, request);
    }



    /**
     * Fills the caller's summary in place but does not attach it to apiResponse; setAPIResponse
     * does that later.
     */
    public void buildApiTopSection(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientSummary,
                                   String totalCount, String inefficientCount,
                                   String wastedMemorySize, String wastedMemoryPercentage) {
        if (apiResponse != null) {
            inefficientSummary.setTotal(totalCount);
            inefficientSummary.setInefficientCount(inefficientCount);
            inefficientSummary.setWastedMemorySize(wastedMemorySize);
            inefficientSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
        }
    }

    /**
     * This is the last step on every path after detection. It attaches the entity list, which may
     * be empty, to the summary, and the summary to apiResponse.
     */
    private void setAPIResponse(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientSummary,List<InefficientEntity> inefficientEntities) {
        if (apiResponse != null) {
            inefficientSummary.setInefficientEntities(inefficientEntities);
            apiResponse.setInefficienctObjectArraysSummary(inefficientSummary);
        }
    }
    /**
     * Replaces the five HTML-special characters with entities, so "Map<K,V>" becomes
     * "Map&lt;K,V&gt;". A null input returns null, which string concatenation then renders as the
     * text "null".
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
     * Delegates to TimedWebResponseBuilder.isHistogram with the bad object array stats and the
     * generator given to the constructor.
     */
    public boolean isInefficientObjectArraysHistogram(HeapHTMLBuilders heapHtmlBuilders) {
        return  TimedWebResponseBuilder.isHistogram(heapHtmlBuilders.hs.badObjArrays(), generator);
    }
}
