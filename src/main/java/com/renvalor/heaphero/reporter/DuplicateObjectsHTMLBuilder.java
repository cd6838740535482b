/*
 * Fills the duplicate-objects part of a heap report, writing HTML fragments and flags into
 * ReportResponse.dObjects and, when an API response is given, a DuplicatesSummary. build returns
 * early with an empty summary when no duplicates are detected. Otherwise it writes the top
 * section, the duplicate-type histogram and the reference histogram, then the API totals. Each
 * duplicate chosen by generator.filterTopDupObjects becomes a table row showing the object's value
 * as a string, and the first five also become API entities. Every API step tolerates a null API
 * response.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.DuplicatesSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class DuplicateObjectsHTMLBuilder extends BaseHTMLBuilder {

	public DuplicateObjectsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
			ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			DuplicatesSummary duplicateObjectSummary = new DuplicatesSummary();
			boolean isDetected = heapHtmlBuilder.statsHB.isDuplicateObjectsDetected();
			// The empty summary is still attached when nothing is detected, so API callers see the
			// field set; the web response is left untouched.
			if (!isDetected) {
				if (apiResponse != null) {
					apiResponse.setDuplicateObjectsSummary(duplicateObjectSummary);
				}
				return;
			}

			// Later logs give cumulative milliseconds from this point.
			long startTime = System.currentTimeMillis();
			s_logger.info("DObject isDetected: " + (System.currentTimeMillis() - startTime));

			StringBuilder builder = new StringBuilder();
			List<Entity> duplicates = new ArrayList<Entity>();
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

			// Starts empty and is handed to filterTopDupObjects; the loop renders whatever the
			// list holds afterwards.
			List<DupObject> topDupObjs = new ArrayList<DupObject>();
			// Totals come from hs.dupOtherObjects.dupObjsOvhd via heapHtmlBuilder and are shared
			// by the web top section and the API summary.
			String totalCount = heapHtmlBuilder.statsHB.duplicateObjectsCount();
			String wastedMemorySize = BytesFormatter
					.toStringInputInBytes(heapHtmlBuilder.hs.dupOtherObjects.dupObjsOvhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f
					.percentText(heapHtmlBuilder.hs.dupOtherObjects.dupObjsOvhd);

			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount);
			buildWebDupTypesSection(webResponse);
			s_logger.info("DObject duplicate types built: " + (System.currentTimeMillis() - startTime));
			
			buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
			s_logger.info("DObject reference histogram built: " + (System.currentTimeMillis() - startTime));
			
			buildApiTopSection(apiResponse, duplicateObjectSummary, totalCount, wastedMemorySize,
					wastedMemoryPercentage);

			// With no duplicate objects the API gets the totals and an empty list, and
			// dObjects.histogram is left unassigned.
			if (hs.dupOtherObjects.dupObjs.isEmpty()) {
				setAPIResponse(apiResponse, duplicateObjectSummary, duplicates);
				return;
			}
			generator.filterTopDupObjects(hs.dupOtherObjects.dupObjs, topDupObjs);

			int counter = 0;
			// No per-row minReportedSize check is applied here, so the rows shown are exactly the
			// entries of topDupObjs.
			for (DupObject dupObj : topDupObjs) {
				String size = BytesFormatter.toStringInputInBytes(dupObj.ovhd);
				double percentage = generator.f.percentDouble(dupObj.ovhd);
				String percentageText = generator.f.percentText(dupObj.ovhd);
				String nInstances = nf.format(dupObj.nInstances);
				// The displayed value is looked up from the heap by the object's table index and
				// rendered through generator.f.objectAsString; the same string feeds both the web
				// row and the API entity.
				String valAsString = generator.f
						.objectAsString(hs.heap.getObjectForObjTableIdx(dupObj.objIdxInObjTable).valueAsString());
				buildWebResponse(builder, valAsString, size, percentage, percentageText, nInstances);

				buildApiResponse(apiResponse, duplicates, valAsString, size, percentageText, nInstances, counter);

				counter++;
			}
			// No placeholder row is added, so an empty topDupObjs yields an empty histogram
			// string.
			webResponse.dObjects.histogram = builder.toString();
			s_logger.info("DObject web histogram built: " + (System.currentTimeMillis() - startTime));

			setAPIResponse(apiResponse, duplicateObjectSummary, duplicates);

			s_logger.info("DObject web HTML & API object built: " + (System.currentTimeMillis() - startTime));

		} catch (Exception e) {
			// Exceptions are logged and swallowed, so a failure midway can leave the API summary
			// unattached and the web fields only partly set.
			s_logger.error("Failed to build duplicate objects: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Four-cell row: the object's value string, a progress bar sized by the percentage text, size,
	 * and instance count, all appended without HTML escaping.
	 */
	public void buildWebResponse(StringBuilder builder, String valAsString, String size, double percentage,
			String percentageText, String nInstances) {
		builder.append("<tr class=\"item\">").append("<td>").append(valAsString).append("</td>")
				.append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""
						+ percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText
						+ "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
				.append("<td>").append(size).append("</td>").append("<td>").append(nInstances).append("</td>")
				.append("</tr>");
	}

	public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<Entity> duplicates, String valAsString,
			String size, String percentageText, String nInstances, int counter) {
		if (apiResponse == null) {
			return;
		} 

		// Only the first five rows (counter 0 to 4) become API entities.
		if (counter < 5) {
			String startText = "<font class=\"ClsName\">";
			String endText = "</font>";

			// The API entity stores ParserUtil.plough applied to the value with the ClsName font
			// start tag, its length and the closing tag, rather than the raw HTML string the web
			// row uses.
			String formattedString = ParserUtil.plough(valAsString, startText, startText.length(), endText);
			duplicates.add(new Entity(formattedString, percentageText, size, nInstances));
		}
	}

	public void buildWebTopSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected,
			String totalCount) {
		long startTime = System.currentTimeMillis();
		webResponse.dObjects.isDetected = isDetected;
		webResponse.dObjects.isReferencesHistogram = heapHtmlBuilder.refChainHB.isDuplicateObjectsReferencesHistogram();
		s_logger.info("DObject isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
		webResponse.dObjects.totalCount = totalCount;
		s_logger.info("DObject totalCount: " + (System.currentTimeMillis() - startTime));
		webResponse.dObjects.overhead = heapHtmlBuilder.statsHB.duplicateObjectsOverhead();
		s_logger.info("DObject overhead: " + (System.currentTimeMillis() - startTime));
	}
	
	public void buildWebDupTypesSection(ReportResponse webResponse) {
		// The per-type histogram is built by TimedWebResponseBuilder from dupObjTypes, separately
		// from the per-object rows.
		webResponse.dObjects.typeHistogram = TimedWebResponseBuilder.buildDuplicateTypesHistogram(hs.dupOtherObjects.dupObjTypes, generator);
	}
	
	public void buildWebRefHistogramSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
		webResponse.dObjects.referencesHistogram = heapHtmlBuilder.refChainHB
				.buildDuplicateObjectsReferencesHistogram(16, request);
	}
	
	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicateObjectSummary,
			String totalCount, String wastedMemorySize, String wastedMemoryPercentage) {
		if (apiResponse != null) {
			duplicateObjectSummary.setTotalCount(totalCount);
			duplicateObjectSummary.setWastedMemorySize(wastedMemorySize);
			duplicateObjectSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		}
	}

	public void setAPIResponse(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicateObjectSummary,
			List<Entity> duplicates) {
		if (apiResponse != null) {
			// build calls this once the entity list is complete, on each path that gets past the
			// detection check.
			duplicateObjectSummary.setDuplicates(duplicates);
			apiResponse.setDuplicateObjectsSummary(duplicateObjectSummary);
		}
	}

}
