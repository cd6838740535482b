/*
 * Builds a top-style task table from a list of snapshots without a live HTTP request, by calling
 * TopAnalyzer.buildTaskTable with a mock request, a ProblemPrinter created with false, and a fresh
 * error counter. The elapsed time is logged from finally, so it is written on every path.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopHAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(TopHAnalyzer.class);

    public static TopAnalysisResult analyze(List<TopData> topDatas) {
        long startTime = System.currentTimeMillis();
        TopAnalysisResult result = new TopAnalysisResult();
        AtomicInteger processErrorCounter = new AtomicInteger(0);
        try {
            // Null or empty input returns null, while a failure inside the build is only logged
            // and the partly filled result is returned.
            if (topDatas == null || topDatas.size() == 0) {
                return null;
            }

            // The error counter is created per call and not read afterwards, so its final count
            // goes nowhere.
            TopAnalyzer.buildTaskTable(result, topDatas, null, new ProblemPrinter(Boolean.FALSE), processErrorCounter, new MockHttpServletRequest());
        } catch (Exception e) {
            s_logger.error("Failed to analyze topDatas: " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info(TopHAnalyzer.class.getSimpleName() + " took: " + (System.currentTimeMillis() - startTime) + " (ms)");
        }
        
        return result;
    }
}
