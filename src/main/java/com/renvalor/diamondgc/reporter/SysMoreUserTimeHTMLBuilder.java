/*
 * Flags GC events whose sys time exceeded usr time by passing the result's sys-over-user data,
 * along with this class's ID and text hooks, to the inherited BaseTimeHTMLBuilder process.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SysMoreUserTimeHTMLBuilder extends BaseTimeHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(SysMoreUserTimeHTMLBuilder.class);

	public static final String TEXT_PREFIX = "In <b>";
	public static final String TEXT_SUFFIX = " GC event(s)</b>, 'sys' time is greater than 'usr' time. It's not a healthy sign.<br/>";
	public static final String ID = "sysMoreTime";

	public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request) {
		// This overload passes isWebApp as true, so the events table is kept.
		process(result, throughputHTMLBuilder, request, true);
	}

	/**
	 * isWebApp false (API) leaves the events table out of the content.
	 */
	public void process(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request, boolean isWebApp) {

		// A null result returns without calling the base class, which leaves its state untouched.
		if (result == null) {
			return;
		}
		process(result.getSysTimeHigherThanUser(), throughputHTMLBuilder, ID, request, isWebApp);
	}

	@Override
	public String getTextPrefix() {
		// The prefix and suffix form the sentence around whatever the base class places between
		// them.
		return TEXT_PREFIX;
	}

	@Override
	public String getTextSuffix() {
		return TEXT_SUFFIX;
	}

	@Override
	public BusinessOppurtunity getBusinessOppurtunity() {
		return BusinessOppurtunity.SYS_MORE_THAN_USER_TIME;
	}
}
