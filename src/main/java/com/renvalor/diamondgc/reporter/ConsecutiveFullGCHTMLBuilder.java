/*
 * Builds the HTML warning shown when an analysis result reports consecutive Full GC events.
 * process must run before the getters are read: it fills in the icon, the event count and the
 * content, which otherwise keep their defaults of an empty icon and NONE_MSG. The warning is left
 * out when the result also flags a heap or metaspace memory leak. isConsecutiveFullGC can also be
 * used on its own as a static check.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsecutiveFullGCHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(ConsecutiveFullGCHTMLBuilder.class);
	
	private String fireDrillIcon = "";
	private int noOfFullGCEvents;
	private String toConsecutiveFullGCContent = NONE_MSG;
	
	
	public static final String NONE_MSG = "None.";
	public static final String CONSECUTIVE_DIV_START = "<div id=\"consecutive-full-gc\"><span class='iconImage'><img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\"  style=\"height:40px; display:inline;\"></span><span class='iconText'>";
	public static final String CONSECUTIVE_DIV_END = "</span></div>";
	public static final String CONSECUTIVE_FULL_GC = "Our analysis tells that Full GCs are consecutively"
			+ " running in your application. It might cause intermittent OutOfMemoryErrors or degradation in response time or high "
			+ "CPU consumption or even make application unresponsive." ;
	/**
	 * Holds only the opening markup and the message, without the widget or the CONSECUTIVE_DIV_END
	 * that process adds.
	 */
	public static final String CONSECUTIVE_FULL_GC_MSG = CONSECUTIVE_DIV_START + CONSECUTIVE_FULL_GC;
	
	
	/**
	 * The runtime profile changes no figure of this section, so this is the plain process.
	 */
	public void process(GCAnalysisResult result, HttpServletRequest request, GCRuntimeProfile profile) {
		process(result, request);
	}

	public void process(GCAnalysisResult result, HttpServletRequest request) {

		if (result == null) {
			return;
		}

		try {
			ConsecutiveFullGCStats consecutiveFullGCStats = result.getConsecutiveFullGCStats();
			// This check runs before the stats are used, so below this point the stats and their
			// event list are non-null and non-empty.
			if (!ConsecutiveFullGCHTMLBuilder.isConsecutiveFullGC(result)) {
				return;
			}
			
			List<ConsecutiveGCEvent> events = consecutiveFullGCStats.getConsecutiveGCEvents();

			// Results flagged as leaks return early with the defaults untouched, so no consecutive
			// Full GC warning is produced alongside a leak.
			if (result.isMemoryLeak() || result.isMetaSpaceMemoryLeak()) {
				return;
			}
			
			noOfFullGCEvents = events.size();
			
			fireDrillIcon = HTMLGCReporter.danger();
			
			toConsecutiveFullGCContent = CONSECUTIVE_DIV_START + CONSECUTIVE_FULL_GC + BusinessOppurtunity.CONSECUTIVE_FULL_GC.widget(request) + CONSECUTIVE_DIV_END;
			s_logger.info(BusinessOppurtunity.CONSECUTIVE_FULL_GC.logMessage());

		} catch (Exception e) {
			s_logger.error("toGCDurationSummary computation failed: " +  ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * True only for a non-null stats object with a non-empty event list; any exception, including
	 * one from a null result, gives false.
	 */
	public static boolean isConsecutiveFullGC(GCAnalysisResult result) {
		try {
			ConsecutiveFullGCStats consecutiveFullGCStats = result.getConsecutiveFullGCStats();
			if (consecutiveFullGCStats != null 
					&& consecutiveFullGCStats.getConsecutiveGCEvents() != null 
					&& consecutiveFullGCStats.getConsecutiveGCEvents().size() > 0) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			
		}

		return Boolean.FALSE;
	}

	public String fireDrillIcon() {
		return fireDrillIcon;
	}

	public String toConsecutiveFullGCContent() {
		return toConsecutiveFullGCContent;
	}

	
}
