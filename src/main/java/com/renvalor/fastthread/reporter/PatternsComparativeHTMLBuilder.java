/*
 * Builds the HTML fragments for patterns seen across several thread dumps and stores each in a
 * public field for the page to read. The patterns include looping, newly blocked, still waiting
 * and still timed-waiting threads. All fragment builders share one ProblemPrinter, created per
 * call from the request's premium-feature setting, so it ends up holding the problems counted
 * across the whole comparative report.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.UserErrorUtil;

import javax.servlet.http.HttpServletRequest;

public class PatternsComparativeHTMLBuilder {
	public String threadMillFireContent;
	public String threadMillContent;
	public StringBuilder additivesContent;
	public String continuedWaitingContent;
	public String continuedTimedWaitingContent;
	public String atherosclerosisContent;

	public ProblemPrinter pc;
	
	/**
	 * There is no catch. An exception stops at the failing fragment, leaves earlier fields filled
	 * and later ones unchanged, and still logs the elapsed time.
	 */
	public void buildContent(MultiDumpAnalysisResult multiDumpAnalysisresult, HttpServletRequest request) {
		long startTime = System.currentTimeMillis();
		try {
			// Patterns
			pc = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
			FastThreadComparativeHTMLReporter multiDumpReporter = new FastThreadComparativeHTMLReporter();
						
			// The fire and mill fragments are both drawn from the same looping-thread data.
			threadMillFireContent = SameStateThreadsHTMLBuilder.toThreadMillFireContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
			threadMillContent = SameStateThreadsHTMLBuilder.toThreadMillContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
			
			additivesContent = multiDumpReporter.toAdditivesContent(multiDumpAnalysisresult.getNewlyBlockedThreads(), pc, request);

			continuedWaitingContent = SameStateThreadsHTMLBuilder.toContinuedWaitingContent(
					multiDumpAnalysisresult.getWaitingThreads(), pc, request);
			continuedTimedWaitingContent = SameStateThreadsHTMLBuilder.toContinuedTimedWaitingContent(multiDumpAnalysisresult.getTimedWaitingThreads(), pc, request);
			atherosclerosisContent = SameStateThreadsHTMLBuilder.toAtherosclerosisContent(multiDumpAnalysisresult, pc, request);
		}
		finally {
			UserErrorUtil.s_logger.info("PatternsComparativeHTMLBuilder took: " + (System.currentTimeMillis() - startTime) + " (ms)");
		}
	}	
}
