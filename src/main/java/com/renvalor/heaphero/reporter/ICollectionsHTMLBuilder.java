/*
 * Renders the inefficient collections section of a heap report into the web response and, when one
 * is supplied, into an API summary. build first asks statsHB whether inefficient collections were
 * detected; if not, it only attaches an empty summary to the API response. Otherwise it fills the
 * web top section and reference histogram, then the API totals. After that it walks the bad
 * containers that pass generator.minReportedSize, adding one table row each and keeping the first
 * five as API entities. Any exception is logged and swallowed, so a failure midway leaves the
 * fields already set on both responses as they are.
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

public class ICollectionsHTMLBuilder extends BaseHTMLBuilder{
	protected static final Logger s_logger = LogManager.getLogger(ICollectionsHTMLBuilder.class);	

	public ICollectionsHTMLBuilder(HeapStats hs, ReportGenerator generator){
		super(hs, generator);
	}
	
	/**
	 * apiResponse may be null for a web-only report, and every API step checks for that.
	 * webResponse.iCollections is written to without a check.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		try{
			InefficientSummary inefficientSummary = new InefficientSummary();
			boolean isDetected = heapHtmlBuilder.statsHB.isIneffficientCollectionsDetected();
			if(!isDetected) {
				if(apiResponse != null) {
					apiResponse.setInefficientCollectionsSummary(inefficientSummary);
				}
				return;
			}		
			// The timer starts after detection, so the first log line measures almost nothing and
			// later ones measure from this point.
			long startTime = System.currentTimeMillis();
			s_logger.info("ICollection isDetected: "+(System.currentTimeMillis()-startTime));
			List<InefficientEntity> inefficientEntities = new ArrayList<>();
			StringBuilder builder = new StringBuilder();
			String totalCount = heapHtmlBuilder.statsHB.totalCollectionsCount();
			String inefficientCount = heapHtmlBuilder.statsHB.ineffficientCollectionsCount();
			// The summary size and percentage both come from the overhead (ovhd) of all bad
			// collections taken together, not from any single container.
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badCollections().ovhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badCollections().ovhd);
			//Top section - basic info
			buildWebTopSection(webResponse, heapHtmlBuilder, isDetected, totalCount, inefficientCount);
			
			//Ineffcient collection references histogram web
			buildWebRefHistogram(webResponse, heapHtmlBuilder, request);			
			s_logger.info("ICollection reference histogram built: "+(System.currentTimeMillis()-startTime));
			
			//Top section for API
			buildApiTopSection(apiResponse, inefficientSummary, totalCount, inefficientCount, wastedMemorySize, wastedMemoryPercentage);
			
			//ICollection entities info as histogram and API response
			BadContainerStats.BadContainerRec[] topBCs = heapHtmlBuilder.hs.badCollections().topBadContainers(generator.minReportedSize);
			// When no container passes the size threshold, the API still gets the totals with an
			// empty entity list, and the web histogram field is never assigned.
			if(topBCs.length <= 0) {
				setAPIResponse(apiResponse, inefficientSummary, inefficientEntities);
				return;
			}
			int counter = 0;
			for(BadContainerStats.BadContainerRec bcr : topBCs) {
				String size = BytesFormatter.toStringInputInBytes(bcr.ovhd);
				// The numeric percentage feeds aria-valuenow, while the text form sets the bar
				// width and its label.
				double percentage = generator.f.percentDouble(bcr.ovhd);
				String percentageText = generator.f.percentText(bcr.ovhd);
				String unitPercentage = generator.getPercent(bcr);
				// A unit percentage that formats as "0%" is shown as "< 0.1%" instead. Only that
				// exact string is replaced.
				unitPercentage = (unitPercentage.equals("0%")) ? "< 0.1%" : unitPercentage;
				String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(bcr.kind);
				String humanFriendlyName = bcr.clazz.humanFriendlyName;
				// The same wording as the row's first cell, but the class name is not HTML-escaped
				// here, so the API gets plain text.
				String problem = unitPercentage + " of " + humanFriendlyName + " " + histogramSummaryString;
				buildInefficientWebResponse(builder, humanFriendlyName, histogramSummaryString, unitPercentage, percentage, percentageText, size);
				//Build API response
				buildAPIResponse(apiResponse, inefficientEntities, size, percentageText, problem, counter);
				// The counter rises once per row, so buildAPIResponse can cap the entity list. For
				// example, with 8 records the web table gets 8 rows and the API list gets 5.
				counter ++;
			}
			
			// Assigned only after every row is built, so an exception inside the loop leaves the
			// histogram unset.
			webResponse.iCollections.histogram = builder.toString();
			s_logger.info("ICollection histogram built: "+(System.currentTimeMillis()-startTime));
			
			setAPIResponse(apiResponse, inefficientSummary, inefficientEntities);
			s_logger.info("ICollection web HTML & API object built: "+(System.currentTimeMillis()-startTime));
		}catch(Exception e) {
			s_logger.error("Failed to build inefficient collections: "+ExceptionUtil.getDetails(e));
		}
	}

	public void buildInefficientWebResponse(StringBuilder builder, String humanFriendlyName, String histogramSummaryString, String unitPercentage, double percentage, String percentageText, String size) {
		// Only the class name is escaped. The percentages, summary string and size are inserted as
		// they are.
		builder.append("<tr class=\"item\">").append("<td>"+unitPercentage+" " + "of " + escapeHtml(humanFriendlyName) +" " + histogramSummaryString+"</td>")
				   .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""+percentage+"\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"+percentageText+"\" title=\""+percentageText+"\">"
									 +percentageText +"</div></div></td>").append("<td>"+size+"</td>").append("</tr>");
	}

	public void buildAPIResponse(HeapHeroJSONResponse apiResponse, List<InefficientEntity> inefficientEntities,
			String size, String percentageText, String problem, int counter) {
		if(apiResponse == null) return;
		
		// Counters 0 to 4 are kept, so the list holds at most five entries, in the order of
		// topBCs.
		if(counter < 5) inefficientEntities.add(new InefficientEntity(problem, size, percentageText));
	}

	public void buildWebTopSection(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount, String inefficientCount) {
		long startTime = System.currentTimeMillis();
		// Each field is followed by a log of the elapsed time since this method started, which
		// isolates the cost of each lookup.
		webResponse.iCollections.isDetected = isDetected;
		webResponse.iCollections.isReferencesHistogram = heapHtmlBuilder.refChainHB.isInefficientCollectionReferencesHistogram();
		s_logger.info("ICollection isReferencesHistogram: "+(System.currentTimeMillis()-startTime));
		webResponse.iCollections.isHistogram = isInefficientCollectionsHistogram(heapHtmlBuilder);
		s_logger.info("ICollection isHistogram: "+(System.currentTimeMillis()-startTime));
		webResponse.iCollections.totalCount = totalCount;
		s_logger.info("ICollection totalCount: "+(System.currentTimeMillis()-startTime));
		webResponse.iCollections.inefficientCount = inefficientCount;
		s_logger.info("ICollection inefficientCount: "+(System.currentTimeMillis()-startTime));
		webResponse.iCollections.overhead = heapHtmlBuilder.statsHB.ineffficientCollectionsOverhead(); 
		s_logger.info("ICollection overhead: "+(System.currentTimeMillis()-startTime));
	}

	public void buildWebRefHistogram(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
		// The limit of 7 and the request are passed straight to the reference chain builder, which
		// produces the HTML.
		webResponse.iCollections.referencesHistogram = heapHtmlBuilder.refChainHB.buildInefficientCollectionReferencesHistogram(7, request);
	}

	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientSummary, String totalCount, String inefficientCount,
			String wastedMemorySize, String wastedMemoryPercentage) {
		if(apiResponse != null) {
			inefficientSummary.setTotal(totalCount);
			inefficientSummary.setInefficientCount(inefficientCount);
			inefficientSummary.setWastedMemorySize(wastedMemorySize);
			inefficientSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
		}
	}

	/**
	 * Attaches the entity list even when it is empty, so API callers always find a list on the
	 * summary once detection succeeded.
	 */
	private void setAPIResponse(HeapHeroJSONResponse apiResponse, InefficientSummary inefficientSummary,
			List<InefficientEntity> inefficientEntities) {
		if(apiResponse != null) {
			inefficientSummary.setInefficientEntities(inefficientEntities);
			apiResponse.setInefficientCollectionsSummary(inefficientSummary);
		}
	}
	
	public boolean isInefficientCollectionsHistogram(HeapHTMLBuilders heapHtmlBuilders) {
		// Delegates to TimedWebResponseBuilder, passing this builder's generator, which the
		// constructor received from the shared holder.
		return TimedWebResponseBuilder.isHistogram(heapHtmlBuilders.hs.badCollections(),this.generator);
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies every other character
	 * unchanged. A null input returns null.
	 */
	private static String escapeHtml(String text) {
		if(text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
