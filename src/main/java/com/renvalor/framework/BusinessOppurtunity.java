/*
 * Lists GC analysis findings, each with display text; some also carry a link to a recommendation
 * page, which widget renders as an HTML button. findBusinessOpportunity maps a detected
 * GCProblemType to its constant. logMessage prefixes the text for logging and adds the file name
 * taken from the log4j thread context. The static block composes marketing and report-expiry
 * messages once, at class initialization, choosing a China-specific or English variant through
 * ChinaUtil.
 */
package com.renvalor.framework;

import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.ThreadContext;

public enum BusinessOppurtunity {
	MEMORY_LEAK("Memory leak",  "resolve memory leak", "./gc-recommendations/memory-leak-solution.jsp"),
	MEMORY_LEAK_METASPACE("MetaSpace Region Memory leak", "resolve metaspace memory leak", "./gc-recommendations/metaspace-memory-leak-solution.jsp"),
	OVER_ALLOCATED_MEMORY("Over Allocated Memory", "reduce heap size", "./gc-recommendations/reduce-heap-size.jsp"),
	CONSECUTIVE_FULL_GC("Consecutive Full GCs",  "resolve consecutive Full GCs", "./gc-recommendations/consecutive-full-gc-solution.jsp"),
	POOR_THROUGHPUT("Poor Throughput",  "increase throughput", "./gc-recommendations/through-solution.jsp"),
	APP_WAITING_FOR_RESOURCES("App waiting for resources",  "fix this problem", "./gc-recommendations/real-greater-user-and-sys-solution.jsp"),
	SYS_MORE_THAN_USER_TIME("System time more than user time",  "reduce sys time", "./gc-recommendations/sys-greater-user-solution.jsp"),
	FREQUENT_METADATA_GC_THRESHOLD("Frequent Metadata GC Threshold"),
	EVACUATION_GC_THRESHOLD("Evacuation GC Threshold"),
	LONG_PAUSE("Long GC Pause(s)", "reduce long GC pause", "./gc-recommendations/long-pause-solution.jsp"),
	SAFE_POINT("Safe Point Threshold Exceeded", "better understand safepoint", "./gc-recommendations/safe-point-solution.jsp"),
	ALLOCATION_STALL("Application Threads stalled (i.e. paused) to keep up with GC", "better understand Allocation Stalled", "./gc-recommendations/allocation-stall-solution.jsp"),
	
	STRING_DEDUPLICATION("-XX:+UseStringDeduplication may be passed for better performance"),
	USE_COMPRESSED_OOPS("-XX:+UseCompressedOops is not recommended"),
	GC_THREADS_LESS("-XX:ConcGCThreads or -XX:ParallelGCThreads count is quite low"),
	USE_GCLOG_FILE_ROTATION("-XX:+UseGCLogFileRotation is not recommended"),
	CMS_DEPRECATED("CMS GC is deprecated"),
	SYSTEM_GC("System GC is explicitly invoked"),
	LOWER_GEN_SIZE("Lower Genration size"),

	G1_GENERATIONAL_SPACE_CONFIGURED("G1 Generation space is configured"),
	MANY_METADATA_THRESHOLD("Too many metadata thresholds are triggered"),
	SESSION_DURATION_LIMITED("Session duration is limited"),
	FILE_SIZE_LARGE("Uploaded file is too large"),
	GC_THROUGHPUT_IMPROVEMENTS("GC Throughput can be improved"),
	IMPORTANT_G1_ARGUMENTS("Important G1 GC arguments"),
	IMPORTANT_ZGC_ARGUMENTS("Important ZGC arguments"),
	IMPORTANT_PARALLEL_GC_ARGUMENTS("Important Parallel GC arguments"),
	INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS("Benefits of setting initial and maximum memory size to the same value"),
	ACUTE_MEMORY_LEAK("Acute Memory leak", "resolve memory leak", "./gc-recommendations/memory-leak-solution.jsp"),
	DOT_NET_MEMORY_LEAK(".NET Memory leak"),
	DOT_NET_MEMORY_LEAK_METASPACE(".NET Loader Heap Memory leak"),
	DOT_NET_OVER_ALLOCATED_MEMORY(".NET Over Allocated Memory"),
	DOT_NET_CONSECUTIVE_FULL_GC(".NET Consecutive Full GCs"),
	DOT_NET_POOR_THROUGHPUT(".NET Poor Throughput"),
	DOT_NET_LONG_PAUSE(".NET Long GC Pause(s)")
	;

	/**
	 * Leaves widgetText and widgetURL null, so widget returns "" and both accessors return null
	 * for these constants.
	 */
	BusinessOppurtunity(String text) {
		this.text = text;
	}

	BusinessOppurtunity(String text, String widgetText, String widgetURL) {
		this.text = text;
		this.widgetText = widgetText;
		this.widgetURL = widgetURL;
	}
	

	private String text;
	private String widgetText;
	private String widgetURL;

	/**
	 * Example: MEMORY_LEAK with FILE set to gc.log gives "Business Oppurtunity: Memory leak, GC
	 * File:gc.log"; when FILE is unset, the concatenation prints null.
	 */
	public String logMessage() {
		return BUSINESS_OPPURTUNITY + text + ", GC File:" + ThreadContext.get("FILE");
	}
	
	/**
	 * Example: MEMORY_LEAK gives " Read our recommendations to " + REC_BUTTON_PREFIX +
	 * "./gc-recommendations/memory-leak-solution.jsp'>resolve memory leak</a>". The "'>" closes
	 * the href that REC_BUTTON_PREFIX opens. When AppOffering.isYCrashReport(request) is true, "?"
	 * and ReportURL.ycParam are inserted just before it.
	 */
	public String widget(HttpServletRequest request) {
		if (StringUtil.isValid(widgetURL)) {
			String ycURLParam = AppOffering.isYCrashReport(request) ? "?" + ReportURL.ycParam(request) : "";
			return " Read our recommendations to " + REC_BUTTON_PREFIX + widgetURL + ycURLParam + "'>" + widgetText + "</a>";
		}
		return "";
	}
	
	public String widgetURL() {
		return this.widgetURL;
	}
	
	public String widgetText() {
		return this.widgetText;
	}

	public static final String BUSINESS_OPPURTUNITY = "Business Oppurtunity: ";

	/**
	 * Eleven GCProblemType cases are mapped and any other returns null, so callers must
	 * null-check. EVACUATION_FAILURE maps to EVACUATION_GC_THRESHOLD, which has no widget URL, so
	 * its widget is empty.
	 */
	public static BusinessOppurtunity findBusinessOpportunity(GCProblemType problemType) {
		switch (problemType) {
		case MEMORY_LEAK:
			return MEMORY_LEAK;
		case METASPACE_MEMORY_LEAK:
			return MEMORY_LEAK_METASPACE;
		case CONS_FULL_GC:
			return CONSECUTIVE_FULL_GC;
		case LONG_PAUSE:
			return LONG_PAUSE;
		case THROUGHPUT_SUFFERING:
			return POOR_THROUGHPUT;
		case APP_WAITING_RESOURCES:
			return APP_WAITING_FOR_RESOURCES;
		case SYS_MORE_USER_TIME:
			return SYS_MORE_THAN_USER_TIME;
		case OVER_ALLOCATED_MEMORY:
			return OVER_ALLOCATED_MEMORY;
		case EVACUATION_FAILURE:
			return EVACUATION_GC_THRESHOLD;
		case SAFE_POINT_FAILURE:
			return SAFE_POINT;
		case ALLOCATION_STALL:
			return ALLOCATION_STALL;
		}
		return null;
	}

	/**
	 * These blank finals are assigned in the static block below, because their values depend on
	 * ChinaUtil when the class initializes.
	 */
	public static final String RECOMMEND_ENTERPRISE;
	public static final String PURCHASE_ENTERPRISE;
	public static final String FT_PURCHASE_ENTERPRISE;
	public static final String REPORT_EXPIRED;
	public static final String FT_REPORT_EXPIRED;
	public static final String FILE_SIZE_TOO_LARGE = "File size is too large. We recommend:<br/>"
			+ "1. Break down the file in to smaller files and upload once again<br/>" + "2. ";
	/**
	 * Opens an anchor whose href is quoted with a single quote; widget supplies the URL and the
	 * closing "'>".
	 */
	public static final String REC_BUTTON_PREFIX = 
			"<a target='_blank'  style='border-radius: 4px;font-weight:bold;' role='button' href='";

	public static final String MARKETING_TEXT_CHINA = "reach out to us <a href=\"mailto:support@vendor.example\" class=\"underline\">support@vendor.example</a>";
	public static final String MARKETING_TEXT_ENG = "purchase <a href=\"pricing.jsp\"><u>Enterprise version</u></a>";
	/**
	 * Fixed once at class initialization. getMarketingText re-evaluates ChinaUtil on every call,
	 * so the two can differ if ChinaUtil.isChinese() later returns another value.
	 */
	public static final String MARKETING_TEXT;

	public static final String FT_MARKETING_TEXT_ENG = "purchase <a href=\"ft-pricing.jsp\"><u>Enterprise version</u></a>";
	public static final String FT_MARKETING_TEXT;
	public static final String CONTACT_US;

	static {
		// This order is needed because PURCHASE_ENTERPRISE, FT_PURCHASE_ENTERPRISE and
		// RECOMMEND_ENTERPRISE concatenate MARKETING_TEXT or FT_MARKETING_TEXT, which must already
		// be set. An enum runs these static initializers only after all of its constants exist.
		CONTACT_US = HTMLGCReporter.newLine();
		MARKETING_TEXT = getMarketingText();
		FT_MARKETING_TEXT = getFTMarketingText();
		PURCHASE_ENTERPRISE = "Please " + MARKETING_TEXT;
		FT_PURCHASE_ENTERPRISE = "Please " + FT_MARKETING_TEXT;
		RECOMMEND_ENTERPRISE = "We recommend you to " + MARKETING_TEXT;

		// Example: in the English case, REPORT_EXPIRED ends with "Please purchase", followed by
		// the link to pricing.jsp, while FT_REPORT_EXPIRED links to ft-pricing.jsp.
		REPORT_EXPIRED = "Apologies. As we are offering this as a free service, reports will expire after 30 days. "
				+ PURCHASE_ENTERPRISE;
		FT_REPORT_EXPIRED = "Apologies. As we are offering this as a free service, reports will expire after 30 days. "
				+ FT_PURCHASE_ENTERPRISE;
	}

	public static String getMarketingText() {
		return ChinaUtil.isChinese() ? MARKETING_TEXT_CHINA : MARKETING_TEXT_ENG;
	}

	/**
	 * In the Chinese case, both variants share the same contact text; only the English case
	 * differs, using ft-pricing.jsp here and pricing.jsp in getMarketingText.
	 */
	public static String getFTMarketingText() {
		return ChinaUtil.isChinese() ? MARKETING_TEXT_CHINA : FT_MARKETING_TEXT_ENG;
	}
}
