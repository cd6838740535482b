/*
 * Carries the inputs one section job needs and adapts the executor's doWork to the subclass's
 * doRBWork, so each section runs as its own job on the executor.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.executor.Job;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A job that builds one section of the performance report (web and, when asked, API answer);
 * the sections run side by side on an executor.
 */
public abstract class BaseRBJob extends Job {

	protected static final Logger s_logger = LogManager.getLogger(BaseRBJob.class);

	/**
	 * Final and set once; the responses are the shared objects the section builders fill, not
	 * copies.
	 */
	protected final ReportResponse webResponse;
	protected final HeapHeroJSONResponse apiResponse;
	protected final HeapHTMLBuilders heapHtmlBuilder;
	protected final ProblemPrinter rcaReport;
	protected final HttpServletRequest request;

	public BaseRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
		// Web-only job: no API answer and no root-cause report are passed on, so both stay null.
		this(webResponse, null, heapHtmlBuilder, null, request);
	}

	public BaseRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		// Web report with a root-cause report but without an API answer.
		this(webResponse, null, heapHtmlBuilder, rcaReport, request);
	}

	public BaseRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
			ProblemPrinter rcaReport, HttpServletRequest request) {
		this.webResponse = webResponse;
		this.apiResponse = apiResponse;
		this.heapHtmlBuilder = heapHtmlBuilder;
		this.rcaReport = rcaReport;
		this.request = request;
	}

	public abstract Object doRBWork() throws Exception;

	@Override
	public Object doWork() throws Exception {
		// Whatever doRBWork returns or throws goes straight back to the executor; nothing is
		// caught or logged here.
		return doRBWork();
	}
}
