/*
 * Builds entries of the heap report's root cause list from thread-analysis problems. Each entry
 * reuses the problem description and adds a link to the detailed analysis.
 */
package com.renvalor.heaphero.util;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.entity.Severity;

/**
 * Items of the heap dump report's root cause list.
 */
public class RCAReportItemFactoryHH {

	/**
	 * <URL> is a placeholder that buildFTProblems replaces with the link target.
	 */
	public static final String SEE_DETAILS = " See the <a class=\"hyperlink underline\" href='<URL>'><u>detail here</u></a>.";

	/**
	 * An item for a problem the thread dump analysis found in the dump's threads, linking to that
	 * analysis.
	 */
	public static ProblemCountDescription buildFTProblems(Problem problem, ProblemPrinter rcaReport, String url) {
		String text = problem.getDescription();
		// String.replace swaps every "<URL>" literally; with url "/ft/report", the header ends
		// with href='/ft/report'.
		String headerText = text + SEE_DETAILS.replace("<URL>", url);
		// Only the header carries the link; the problem text itself is passed for the other two
		// texts.
		return rcaReport.buildProblemCountDescription(Severity.getSeverity(problem.getLevel()), Pattern.THREAD, text, headerText, text);
	}
}
