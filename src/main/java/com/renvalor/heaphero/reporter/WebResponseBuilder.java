/*
 * Static entry points, one per report section, each handing the whole call to one builder held in
 * HeapHTMLBuilders. They keep no state of their own, so separate jobs can call different sections
 * side by side; what is shared lives in the builders and in the responses they fill. The
 * HeapHTMLBuilders instance is passed on as well, so a section builder can reach its siblings.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds each section of the performance report (web page and API answer) with its section
 * builder; one call per report-building job.
 */
public class WebResponseBuilder {

	public static void buildDuplicateStringsSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		// A null apiResponse means a web-only report, and each builder decides what that skips; a
		// null builder field throws NullPointerException before any output.
		heapHtmlBuilder.duplicateStringHB.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildDuplicateObjectsSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		// Same pattern throughout: the arguments pass through unchanged and nothing is returned,
		// so results appear only in the two responses.
		heapHtmlBuilder.duplicateObjectsHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildDuplicatePrimitiveArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		heapHtmlBuilder.duplicatePrimitiveArrayHTMLbuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildInefficientCollectionSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		// The three inefficient-container sections each go to their own builder field, so they can
		// run as separate jobs.
		heapHtmlBuilder.iCollectionHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildInefficientObjectArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		heapHtmlBuilder.iObjectArrayHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildInefficientPrimitiveArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		heapHtmlBuilder.iPrimitiveArrayHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildBoxedSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		heapHtmlBuilder.boxedHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildFinalizationSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		heapHtmlBuilder.finalizationHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildLargeClassesSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		// The API answer's largeObjects list is filled by whichever builder sits in
		// largeClassesHB.
		heapHtmlBuilder.largeClassesHB.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildObjectHedersSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		heapHtmlBuilder.objectHeaderHB.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	public static void buildReportAllSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
			HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		// Runs only othersSectionHTMLBuilder, not every section; each other section still needs
		// its own call above.
		heapHtmlBuilder.othersSectionHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}
}
