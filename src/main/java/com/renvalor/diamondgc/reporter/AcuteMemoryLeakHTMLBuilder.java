/*
 * Builds the warning icon and HTML block for the acute memory leak part of a GC report. A caller
 * passes an analysis result and request to process, which fills both fields only when the result
 * flags a leak, and then reads them through the two getters. Until then, or if process returns
 * early, the getters yield an empty icon and "None.".
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.AcuteMemoryLeakStats;
import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcuteMemoryLeakHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(AcuteMemoryLeakHTMLBuilder.class);

    /**
     * Empty until process finds a leak.
     */
    private String fireDrillIcon = "";
    private String toAcuteMemoryLeakContent = NONE_MSG;

    public static final String NONE_MSG = "None.";
    public static final String ACUTE_MEMORY_LEAK_DIV_START = "<div id=\"sys-time-gc\"><span class='iconImage'><img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\"></span><span class='iconText'>";
    public static final String ACUTE_MEMORY_LEAK_DIV_END = "</span></div>";
    public static final String ACUTE_MEMORY_LEAK_CONTENT = "Our ML algorithm has detected an acute memory leak. If the application continues to run, it may crash or experience an outage.";
    public static final String ACUTE_MEMORY_LEAK_MSG = ACUTE_MEMORY_LEAK_DIV_START + ACUTE_MEMORY_LEAK_CONTENT;



    public void process(GCAnalysisResult gcQueryRes, HttpServletRequest request) {
        if (gcQueryRes == null) {
            return;
        }
        try {
            AcuteMemoryLeakStats amlStats = gcQueryRes.getAmlStats();
            // The null check must come first because comparing the Boolean with false unboxes it,
            // and a null flag counts as no leak.
            if (amlStats == null || amlStats.isAcuteMemoryLeak() == null || amlStats.isAcuteMemoryLeak() == false) {
                return;
            }
            fireDrillIcon = HTMLGCReporter.warning();
            // The start constant opens a div and a span, and the end constant closes both, so the
            // widget sits inside the warning text span.
            toAcuteMemoryLeakContent = ACUTE_MEMORY_LEAK_MSG + BusinessOppurtunity.ACUTE_MEMORY_LEAK.widget(request) + ACUTE_MEMORY_LEAK_DIV_END;
            s_logger.info(BusinessOppurtunity.ACUTE_MEMORY_LEAK.logMessage());
        } catch (Exception e) {
            s_logger.error("AcuteMemoryLeakHTMLBuilder computation failed: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns true only for a non-empty event list; a null result throws inside the try and yields
     * false.
     */
    public static boolean isConsecutiveFullGC(GCAnalysisResult result) {
        try {
            ConsecutiveFullGCStats stats = result.getConsecutiveFullGCStats();
            if (stats != null && stats.getConsecutiveGCEvents() != null && stats.getConsecutiveGCEvents().size() > 0) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
        }
        return Boolean.FALSE;

    }

    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String toAcuteMemoryLeakContent() {
        return toAcuteMemoryLeakContent;
    }
}
