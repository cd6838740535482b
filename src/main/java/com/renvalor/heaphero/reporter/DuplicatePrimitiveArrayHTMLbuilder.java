/*
 * Builds the duplicate primitive array section of a heap report, filling the web response and,
 * when one is passed, the API response. build first asks statsHB whether duplicates were detected.
 * If none were, it attaches an empty summary to the API response and stops. Otherwise it fills the
 * web top section, type histogram and reference histogram, then the API totals. It then turns each
 * filtered top duplicate into one HTML row and, for the first five only, an API entity. A single
 * DuplicatesSummary is shared by buildApiTopSection, the entity list and setAPIResponse, and it is
 * attached to the API response only at the end.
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

/**
 * Relies on the hs, generator and s_logger members inherited from BaseHTMLBuilder, and declares no
 * logger of its own.
 */
public class DuplicatePrimitiveArrayHTMLbuilder extends BaseHTMLBuilder {
	
	public DuplicatePrimitiveArrayHTMLbuilder(HeapStats hs, 
			ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Any exception in any step is logged and swallowed, so web fields set before the failure stay
	 * set and later ones stay unset.
	 */
	@Override
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			// Created before the detection check so the not-detected path can still hand the API
			// an empty summary.
			DuplicatesSummary duplicatePrimitiveArraysSummary = new DuplicatesSummary();
			boolean isDetected = heapHtmlBuilder.statsHB.isDuplicatePrimitiveArraysDetected();
			if(!isDetected) {
				if(apiResponse != null) {
					apiResponse.setDuplicatePrimitveArraysSummary(duplicatePrimitiveArraysSummary);
				}
				return;
			}
			long startTime = System.currentTimeMillis();
			s_logger.info("DPrimitiveArrays isDetected: " + (System.currentTimeMillis() - startTime));
			StringBuilder builder = new StringBuilder();
			List<Entity> duplicates = new ArrayList<>();
			// A fixed US locale keeps instance counts grouped the same way on every server, e.g.
			// 1234567 becomes "1,234,567".
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<DupObject> topDupObjs = new ArrayList<>();
	
			String totalCount = heapHtmlBuilder.statsHB.duplicatePrimitiveArraysCount();
			// dupObjsOvhd is the byte overhead of all duplicate arrays, formatted once here both
			// as readable bytes and as percentage text through generator.f.
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.dupPrimitiveArrays.dupObjsOvhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.dupPrimitiveArrays.dupObjsOvhd);
			
			// The web sections are filled before any API field, so a failure in a web step leaves
			// the API summary unfilled.
			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount);
			buildWebDupTypesSection(webResponse);
			s_logger.info("DPrimitiveArrays types built: " + (System.currentTimeMillis() - startTime));
			buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
			s_logger.info("DPrimitiveArrays reference histogram built: " + (System.currentTimeMillis() - startTime));
			
			buildApiTopSection(apiResponse,duplicatePrimitiveArraysSummary, totalCount, wastedMemorySize, wastedMemoryPercentage);
			
			// Fills topDupObjs from the full duplicate list, and only this filtered subset is
			// rendered below.
			generator.filterTopDupObjects(hs.dupPrimitiveArrays.dupObjs, topDupObjs);
			// Counts rendered rows so that buildApiResponse can cap API entries at five while
			// every filtered row still goes into the HTML table.
			int counter = 0;
			for( DupObject dupObj:topDupObjs) {
				String size= BytesFormatter.toStringInputInBytes(dupObj.ovhd);
				double percentage = generator.f.percentDouble(dupObj.ovhd);
				String percentageText = generator.f.percentText(dupObj.ovhd);
				String valAsString = generator.f.objectAsString(hs.heap.getObjectForObjTableIdx(dupObj.objIdxInObjTable).valueAsString());
				String nInstances = nf.format(dupObj.nInstances);
				buildWebResponse(builder, size, percentage, percentageText, valAsString, nInstances);
				buildApiResponse(apiResponse,duplicates,valAsString,percentageText,size,nInstances,counter);
				counter ++;
			}
			// Assigned only after the loop completes, so an exception in any row leaves the
			// histogram unset.
			webResponse.dPrimitiveArrays.histogram = builder.toString();
			s_logger.info("DPrimitiveArrays histogram built: " + (System.currentTimeMillis() - startTime));
			
			// Runs last so the summary picks up the finished entity list.
			setAPIResponse(apiResponse, duplicatePrimitiveArraysSummary, duplicates);
			s_logger.info("DPrimitiveArrays Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			s_logger.error("Failed to build buildDuplicateHistogram: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Appends one table row with four cells: the value, a progress bar, the size and the instance
	 * count. The numeric percentage goes into aria-valuenow, while the text form is written
	 * directly as both the CSS width and the tooltip.
	 */
	public void buildWebResponse(
			StringBuilder builder, 
			String size, 
			double percentage,
			String percentageText, 
			String valAsString, 
			String nInstances) {
		builder.append("<tr class=\"item\">")
		.append("<td>")
		.append(valAsString)
		.append("</td>")
		
		.append("<td style=\"padding:2px;margin:0px;\">")
		.append("<div class=\"progress\">")
		.append("<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText +"\">")
		.append(percentageText)
		.append("</div>")
		.append("</div>")
		.append("</td>")
		
		.append("<td>")
		.append(size)
		.append("</td>")
		.append("<td>")
		.append(nInstances)
		.append("</td>")
		.append("</tr>");
	}
	
	/**
	 * Does nothing without an API response and adds entities only for counter values 0 to 4, so at
	 * most five rows reach the API.
	 */
	public void buildApiResponse(
			HeapHeroJSONResponse apiResponse, 
			List<Entity> duplicates, 
			String valAsString, 
			String percentageText,
			String size, 
			String nInstances, 
			int counter) {
		
		if(apiResponse == null) {
			return;
		}
		
		if(counter < 5) {
			String startText = "<font class=\"ClsName\">";
			String endText = "</font>";
			
			// The value text arrives wrapped in ClsName font markup. plough is given the opening
			// tag, its length and the closing tag, and its result becomes the entity name.
			String formattedString = ParserUtil.plough(valAsString, startText, startText.length(), endText);
			duplicates.add(new Entity(formattedString,percentageText,size, nInstances));
		}
	}

	/**
	 * The elapsed times logged here are measured from this method's own start, not from build's.
	 */
	public void buildWebTopSection(
			ReportResponse webResponse, 
			HeapHTMLBuilders heapHtmlBuilder,
			boolean isDetected,
			String totalCount) {
		
		long startTime = System.currentTimeMillis();
		webResponse.dPrimitiveArrays.isDetected = isDetected;
		// Whether a reference histogram exists is decided by refChainHB, not by this class.
		webResponse.dPrimitiveArrays.isReferencesHistogram = heapHtmlBuilder.refChainHB.isDuplicatePrimitiveArraysReferencesHistogram();
		s_logger.info("DPrimitiveArrays isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
		webResponse.dPrimitiveArrays.totalCount = totalCount;
		s_logger.info("DPrimitiveArrays totalCount: " + (System.currentTimeMillis() - startTime));
		
		webResponse.dPrimitiveArrays.overhead = heapHtmlBuilder.statsHB.duplicatePrimitiveArraysOverhead();
		s_logger.info("DPrimitiveArrays overhead: " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * The type histogram is built from dupObjTypes rather than from the per-value dupObjs list
	 * used for the row histogram.
	 */
	public void buildWebDupTypesSection(ReportResponse webResponse) {
		webResponse.dPrimitiveArrays.typeHistogram = 
				TimedWebResponseBuilder.buildDuplicateTypesHistogram(
						hs.dupPrimitiveArrays.dupObjTypes, 
						generator);
	}

	/**
	 * The 19 is forwarded unchanged to refChainHB together with the request.
	 */
	public void buildWebRefHistogramSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
		webResponse.dPrimitiveArrays.referencesHistogram = 
				heapHtmlBuilder.refChainHB.buildDuplicatePrimitiveArraysReferencesHistogram(
						19,
						request);
	}
	
	/**
	 * Only fills the shared summary; the summary reaches the API response later, through
	 * setAPIResponse.
	 */
	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicatePrimitiveArraysSummary, String totalCount, String wastedMemorySize, String wastedMemoryPercentage ) {
		if(apiResponse != null) {
			duplicatePrimitiveArraysSummary.setTotalCount(totalCount);
			duplicatePrimitiveArraysSummary.setWastedMemorySize(wastedMemorySize);
			duplicatePrimitiveArraysSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		}
	}
	
	private void setAPIResponse(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicatePrimitiveArraysSummary, List<Entity> duplicates) {
		if(apiResponse != null) {
			duplicatePrimitiveArraysSummary.setDuplicates(duplicates);
			apiResponse.setDuplicatePrimitveArraysSummary(duplicatePrimitiveArraysSummary);
		}
	}
}
