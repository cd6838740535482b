/*
 * Fills the boxed-number part of a heap report in two forms: HTML fragments and flags on the web
 * ReportResponse, and a BoxedNumbersSummary on the optional JSON API response. build drives the
 * whole flow. It stops early when the stats builder reports no boxed numbers. Otherwise it writes
 * the top section and reference histogram, then fills the API totals. Last, it walks the per-type
 * statistics, emitting one table row per type whose overhead reaches generator.minReportedSize and
 * an API entity for at most the first five such types. Every API step tolerates a null API
 * response; the web response is used without such checks.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.BoxedNumbersSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class BoxedHTMLBuilder extends BaseHTMLBuilder {

	public BoxedHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
			ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			BoxedNumbersSummary boxedNumberSummary = new BoxedNumbersSummary();
			// When nothing is detected the API still receives an empty summary so its field is
			// set, while the web response is left untouched.
			boolean isDetected = heapHtmlBuilder.statsHB.isBoxedStatsDetected();
			if (!isDetected) {
				if (apiResponse != null) {
					apiResponse.setBoxedNumbersSummary(boxedNumberSummary);
				}
				return;
			}

			// startTime is taken just before the first log, so that figure is near zero; later
			// logs report cumulative milliseconds since this point.
			long startTime = System.currentTimeMillis();
			s_logger.info("Boxed Number isDetected: " + (System.currentTimeMillis() - startTime));

			// Locale.US fixes digit grouping, e.g. 1234567 instances format as 1,234,567
			// regardless of the server locale.
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			StringBuilder builder = new StringBuilder();

			List<Entity> entities = new ArrayList<Entity>();
			// These three totals are computed once and shared by the web top section and the API
			// summary.
			String totalCount = heapHtmlBuilder.statsHB.totalBoxedObjects();
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.boxedNumbers().ovhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f
					.percentText(heapHtmlBuilder.hs.boxedNumbers().ovhd);

			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount);
			buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
			s_logger.info("Boxed Number reference histogram built: " + (System.currentTimeMillis() - startTime));

			// Only fills the summary's totals; the summary reaches the API response later through
			// setAPIResponse.
			buildApiTopSection(apiResponse, boxedNumberSummary, totalCount, wastedMemorySize, wastedMemoryPercentage);

			BoxedNumStats boxedNumberStats = hs.boxedNumbers();
			// Below the report threshold the table rows are skipped and
			// webResponse.boxedNumbers.histogram is not assigned, while the API still gets the
			// totals with an empty entity list.
			if (boxedNumberStats.ovhd < generator.minReportedSize) {
				setAPIResponse(apiResponse, boxedNumberSummary, entities);
				return;
			}
			// counter counts only types that pass the threshold, so the API limit of five applies
			// to reported rows, not to positions in boxedNumByType.
			int counter = 0;
			for (ClassStats boxedNum : boxedNumberStats.boxedNumByType) {
				if (boxedNum.ovhd < generator.minReportedSize)
					continue;

				String size = BytesFormatter.toStringInputInBytes(boxedNum.ovhd);
				double percentage = generator.f.percentDouble(boxedNum.ovhd);
				String percentageText = generator.f.percentText(boxedNum.ovhd);
				String humanFriendlyName = boxedNum.clazz.humanFriendlyName;
				String nInstances = nf.format(boxedNum.numInstances);
				buildWebResponse(builder, humanFriendlyName, percentage, percentageText, size, nInstances);

				buildApiResponse(apiResponse, entities, humanFriendlyName, percentageText, size, nInstances, counter);

				counter++;
			}
			// The total can pass the threshold while every single type falls below it; then the
			// builder is empty and one placeholder row spanning the four table columns is stored
			// instead.
			webResponse.boxedNumbers.histogram = builder.length() > 0 ? builder.toString() : builder.append("<tr><td colspan=\"4\" style=\"text-align:center;\">No Data Found</td></tr>").toString();
			
			s_logger.info("Boxed Number histogram built: " + (System.currentTimeMillis() - startTime));

			setAPIResponse(apiResponse, boxedNumberSummary, entities);

			s_logger.info("Boxed Number Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
		} finally {
			s_logger.info("Boxed objects histogram completed");
		}
	}

	/**
	 * Appends one four-cell row: name, a progress bar whose aria-valuenow is the numeric
	 * percentage and whose CSS width and label are the percentage text, then size and instance
	 * count; values are appended as given, without HTML escaping.
	 */
	public void buildWebResponse(StringBuilder builder, String humanFriendlyName, double percentage,
			String percentageText, String size, String nInstances) {
		builder.append("<tr class=\"item\">").append("<td>").append(humanFriendlyName).append("</td>")
				.append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""
						+ percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText
						+ "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
				.append("<td>").append(size).append("</td>").append("<td>").append(nInstances).append("</td>")
				.append("</tr>");
	}

	public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<Entity> entities, String humanFriendlyName,
			String percentageText, String size, String nInstances, int counter) {
		if (apiResponse == null) {
			return;
		}
		// Example: counters 0 to 4 add entities; the sixth reported type and later ones appear
		// only in the web table.
		if (counter < 5) {
			entities.add(new Entity(humanFriendlyName, percentageText, size, nInstances));
		}
	}

	public void buildWebTopSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected,
			String totalCount) {
		long startTime = System.currentTimeMillis();
		webResponse.boxedNumbers.isDetected = isDetected;
		// isBoxedHistogram repeats the total-overhead threshold check on this builder's own hs,
		// separately from the check in build.
		webResponse.boxedNumbers.isHistogram = isBoxedHistogram();
		s_logger.info("Boxed Number isHistogram: " + (System.currentTimeMillis() - startTime));
		webResponse.boxedNumbers.isReferencesHistogram = heapHtmlBuilder.refChainHB.isBoxedReferencesHistogram();
		s_logger.info("Boxed Number isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
		webResponse.boxedNumbers.totalCount = totalCount;
		s_logger.info("Boxed Number totalCount: " + (System.currentTimeMillis() - startTime));
		webResponse.boxedNumbers.overhead = heapHtmlBuilder.statsHB.boxedOverhead();
		s_logger.info("Boxed Number overhead: " + (System.currentTimeMillis() - startTime));
	}

	public void buildWebRefHistogramSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder,
			HttpServletRequest request) {
		webResponse.boxedNumbers.referencesHistogram = heapHtmlBuilder.refChainHB
				.buildBoxedReferencesHistogram(13, request);
	}

	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, BoxedNumbersSummary boxedNumberSummary,
			String totalCount, String wastedMemorySize, String wastedMemoryPercentage) {
		if (apiResponse != null) {
			boxedNumberSummary.setTotalBoxedObjects(totalCount);
			boxedNumberSummary.setWastedMemorySize(wastedMemorySize);
			boxedNumberSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		}
	}

	private void setAPIResponse(HeapHeroJSONResponse apiResponse, BoxedNumbersSummary boxedNumberSummary,
			List<Entity> entities) {
		if (apiResponse != null) {
			// build calls this once the entity list is complete, on each path that gets past the
			// detection check.
			boxedNumberSummary.setBoxedNumbers(entities);
			apiResponse.setBoxedNumbersSummary(boxedNumberSummary);
		}
	}

	/**
	 * Returns true only when total boxed overhead reaches generator.minReportedSize and at least
	 * one per-type entry exists; an exception is logged and yields false.
	 */
	public boolean isBoxedHistogram() {
        try {
            BoxedNumStats boxedNumberStats = hs.boxedNumbers();
            if (boxedNumberStats.ovhd < generator.minReportedSize) {
                return Boolean.FALSE;
            }

            if (boxedNumberStats.boxedNumByType.size() > 0) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
	
}
