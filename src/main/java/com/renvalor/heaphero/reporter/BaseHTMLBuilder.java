/*
 * Holds the heap statistics and report generator that every section builder reads, and defines
 * build as the single entry point the report jobs call for each section. Subclasses fill the web
 * report, the API answer or both; this base leaves both untouched, so a subclass that does not
 * override build adds nothing.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What every section builder of the performance report works from: the statistics of the heap
 * dump and the report generator that formats them.
 */
public class BaseHTMLBuilder {

	/**
	 * One logger shared by all section builders, because it is static in the base class.
	 */
	protected static final Logger s_logger = LogManager.getLogger(BaseHTMLBuilder.class);

	protected final HeapStats hs;
	protected final ReportGenerator generator;

	public BaseHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		this.hs = hs;
		this.generator = generator;
	}

	/**
	 * Builds the builder's section into the web report and, when given, the API answer. A builder
	 * without a section of its own adds nothing.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
			ProblemPrinter rcaReport, HttpServletRequest request) {
	}
}
