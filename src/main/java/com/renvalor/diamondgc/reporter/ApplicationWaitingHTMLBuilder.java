/*
 * Takes the events whose real time exceeds user plus system time from the analysis result and
 * feeds them to the shared BaseTimeHTMLBuilder process under the id appWaiting. It supplies the
 * text placed around the event count and the business opportunity it reports.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;

import javax.servlet.http.HttpServletRequest;

/**
 * Reports the GC events whose real time exceeded user + sys time: the GC threads were waiting
 * (for CPU, I/O or the machine) rather than working.
 */
public class ApplicationWaitingHTMLBuilder extends BaseTimeHTMLBuilder {

	public static final String TEXT_PREFIX = "In <b>";
	public static final String TEXT_SUFFIX = " GC event(s)</b>, 'real' time is greater than 'usr' + 'sys' time. It means the GC threads were waiting for resources (CPU, I/O) instead of working.<br/>";
	public static final String ID = "appWaiting";

	/**
	 * Web callers get the full content, with the events table included.
	 */
	public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request) {
		process(result, throughputHTMLBuilder, request, true);
	}

	/**
	 * isWebApp false (API) leaves the events table out of the content.
	 */
	public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request, boolean isWebApp) {
		// A null result builds nothing.
		if (result == null) {
			return;
		}
		process(result.getRealTimeHigherThanUserAndSystem(), throughputHTMLBuilder, ID, request, isWebApp);
	}

	@Override
	public String getTextPrefix() {
		return TEXT_PREFIX;
	}

	@Override
	public String getTextSuffix() {
		return TEXT_SUFFIX;
	}

	@Override
	public BusinessOppurtunity getBusinessOppurtunity() {
		return BusinessOppurtunity.APP_WAITING_FOR_RESOURCES;
	}
}
