/*
 * Builds the duplicate string section of a heap report for the web response and, when one is
 * passed, the API response. The flow matches the primitive array builder: a detection check with
 * an early empty summary, then the web top section and reference histogram, then the API totals,
 * which here also include a unique string count. If no duplicate strings are listed, the summary
 * is attached with no entities and no HTML histogram is built. Otherwise each filtered top
 * duplicate is read from the heap through its StringReader, escaped and wrapped as a string
 * literal. It is then rendered as a masked HTML row and, for the first five, an API entity.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.DuplicatesSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.yccloud.entity.AppSettingsProperty;
import com.renvalor.yccloud.util.AppSettingsUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DuplicateStringHTMLBuilder extends BaseHTMLBuilder {
	/**
	 * Hides the s_logger reachable through BaseHTMLBuilder, so this class logs under its own name.
	 */
	protected static final Logger s_logger = LogManager.getLogger(DuplicateStringHTMLBuilder.class);
	
	public DuplicateStringHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Exceptions are logged and swallowed, so a failure mid-way leaves whatever web fields were
	 * already set.
	 */
	@Override
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			// Created before the detection check so that both early exits can still attach an
			// empty summary.
			DuplicatesSummary duplicateStringSummary = new DuplicatesSummary();
			boolean isDetected = heapHtmlBuilder.statsHB.isDuplicateStringsDetected();
			if(!isDetected) {
				if(apiResponse != null) {
					apiResponse.setDuplicateStringsSummary(duplicateStringSummary) ;
				}
				return;
			}
			long startTime = System.currentTimeMillis();
			s_logger.info("DString isDetected: " + (System.currentTimeMillis() - startTime));
			StringBuilder builder = new StringBuilder();
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			List<Entity> duplicates = new ArrayList<>();
			List<DupStringStats.DupString> topDupStrings = new ArrayList<>();
			String totalCount = heapHtmlBuilder.statsHB.totalStrings();
			String uniqueCount = heapHtmlBuilder.statsHB.uniqueStrings();
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.dupStrings.dupStringsOvhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.dupStrings.dupStringsOvhd);
			
			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount, uniqueCount);
			buildWebRefHistogramSection(webResponse, heapHtmlBuilder, request);
			s_logger.info("DString reference histogram built: " + (System.currentTimeMillis() - startTime));
			
			buildApiTopSection(apiResponse, duplicateStringSummary, totalCount, uniqueCount, wastedMemorySize, wastedMemoryPercentage);
			
			// Detection can be true while the list is empty. In that case the API still gets its
			// totals and an empty duplicates list, and webResponse.dStrings.histogram is never
			// set.
			if(hs.dupStrings.dupStrings.isEmpty()) {
				setAPIResponse(apiResponse, duplicateStringSummary, duplicates);
				return;
			}
			// Reduces the full duplicate list into topDupStrings, and only those strings are read
			// back from the heap below.
			generator.filterTopDupObjects(hs.dupStrings.dupStrings, topDupStrings);
			
			Heap heap = hs.heap;
			StringReader stringReader = heap.stringReader;

			int counter = 0;
			for (DupStringStats.DupString dupStr : topDupStrings) {
				// The object's text is read from the heap, passed through
				// escapeSpecialsAndAddQuotes with 140 as its second argument, then wrapped by
				// strLit. buildAPIResponse relies on this StrLit markup.
				String strVal = generator.f.strLit(
						MiscUtils.escapeSpecialsAndAddQuotes( stringReader.readString(heap.getObjectForObjTableIdx(dupStr.objIdxInObjTable)),
								140));

				String size = BytesFormatter.toStringInputInBytes(dupStr.ovhd);
				double percentage = generator.f.percentDouble(dupStr.ovhd);
				String percentageText = generator.f.percentText(dupStr.ovhd);
				String nInstances = nf.format(dupStr.nInstances);
				
				// The same strVal feeds both outputs, and masking is applied only inside
				// buildWebResponse.
				buildWebResponse(builder, strVal, percentage, percentageText, size, nInstances, request);
				buildAPIResponse(apiResponse, strVal, size, percentageText, nInstances, duplicates, counter);
				counter ++;
			}
			webResponse.dStrings.histogram = builder.toString();
			s_logger.info("DStrings histogram built: " + (System.currentTimeMillis() - startTime));
			
			setAPIResponse(apiResponse, duplicateStringSummary, duplicates);
			s_logger.info("DString Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			s_logger.error("Failed to build duplicate string: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Strips font markup, applies the MASK_DATA setting for this request, and then appends a
	 * four-cell row in the same layout as the primitive array table.
	 */
	public void buildWebResponse(
			StringBuilder builder, 
			String strVal, 
			double percentage, 
			String percentageText, 
			String size, 
			String nInstances, 
			HttpServletRequest request) {
		
		// Removes opening and closing font tags but keeps their content, e.g. <font
		// class="StrLit">"abc"</font> becomes "abc".
		String replacedStrVal = strVal.replaceAll("<[/]?font[^>]*>", "");

		AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
		// When the setting's status is off, null is passed on as the mask percentage; otherwise
		// the percentage comes from the setting's value.
		Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil.getMaskpercentageValue(appSettingsProperty.getValue(), request) : null;
		String maskVal = TextUtil.getMaskData("", replacedStrVal, request, maskPercentage);
		
		builder.append("<tr class=\"item\">")
		.append("<td>")
		.append(maskVal)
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
	 * Returns at once without an API response; only counter values 0 to 4 add an entity, so the
	 * API lists at most five strings.
	 */
	public void buildAPIResponse(
			HeapHeroJSONResponse apiResponse, 
			String strVal, 
			String size, 
			String percentageText,
			String nInstances, 
			List<Entity> duplicates, 
			int counter) {
		
		if(apiResponse == null) {
			return;
		}//First 5 duplicate String
		if(counter < 5) {
			// Both delimiters include the quote characters that sit just inside the StrLit font
			// tags of a wrapped value.
			String startText = "<font class=\"StrLit\">\"";
			String endText = "\"</font>";
			
			String formattedString = ParserUtil.plough(strVal, startText, startText.length(), endText);
			duplicates.add(new Entity(formattedString,percentageText,size,nInstances));
		}
	
	}

	/**
	 * Besides copying the given counts, it computes the histogram and reference-histogram flags,
	 * logging elapsed time from this method's own start.
	 */
	public void buildWebTopSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount, String uniqueCount) {
		
		long startTime = System.currentTimeMillis();
		
		webResponse.dStrings.isDetected = isDetected;
		
		// True only when the duplicate string list is non-empty, matching the early return in
		// build.
		webResponse.dStrings.isHistogram = isDuplicateStringsHistogram(); 
		s_logger.info("DString isHistogram: " + (System.currentTimeMillis() - startTime));
		
		webResponse.dStrings.isReferencesHistogram = heapHtmlBuilder.refChainHB.isDuplicateStringsReferencesHistogram();
		s_logger.info("DString isReferencesHistogram: " + (System.currentTimeMillis() - startTime));
		
		webResponse.dStrings.totalCount = totalCount;
		s_logger.info("DString totalCount: " + (System.currentTimeMillis() - startTime));
		
		webResponse.dStrings.uniqueCount = uniqueCount;
		s_logger.info("DString uniqueCount: " + (System.currentTimeMillis() - startTime));
		
		webResponse.dStrings.overhead = heapHtmlBuilder.statsHB.duplicateStringsoverhead();
		s_logger.info("DString overhead: " + (System.currentTimeMillis() - startTime));
	}

	public void buildWebRefHistogramSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
		// The 5 is passed unchanged to refChainHB together with the request.
		webResponse.dStrings.referencesHistogram = heapHtmlBuilder.refChainHB.buildDuplicateStringsReferencesHistogram(5, request);
	}
	
	/**
	 * Fills the shared summary only when an API response exists; attaching it is left to
	 * setAPIResponse.
	 */
	public void buildApiTopSection(
			HeapHeroJSONResponse apiResponse, 
			DuplicatesSummary duplicateStringSummary, 
			String totalCount, 
			String uniqueCount, 
			String wastedMemorySize, 
			String wastedMemoryPercentage ) {
		
		if(apiResponse != null) {
			duplicateStringSummary.setTotalCount(totalCount);
			duplicateStringSummary.setUniqueCount(uniqueCount);
			duplicateStringSummary.setWastedMemorySize(wastedMemorySize);
			duplicateStringSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		}
	}
	
	private void setAPIResponse(HeapHeroJSONResponse apiResponse, DuplicatesSummary duplicateStringSummary, List<Entity> duplicates) {
		if(apiResponse != null) {
			duplicateStringSummary.setDuplicates(duplicates);
			apiResponse.setDuplicateStringsSummary(duplicateStringSummary) ;
		}
	}
	
	/**
	 * Any exception, such as a NullPointerException from missing duplicate string stats, is logged
	 * and reported as false.
	 */
	public boolean isDuplicateStringsHistogram() {
		try {
			return !hs.dupStrings.dupStrings.isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed at isDuplicateStringsHistogram(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
