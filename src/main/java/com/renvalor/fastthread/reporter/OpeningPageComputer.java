/*
 * Chooses which report page a multi-dump thread analysis opens on. find weighs two things: whether
 * the comparative report's problem printer recorded any problems or warnings, and which single
 * dump getDumpIdWithSeriousProblems picks. It records on the result whether errors were found and
 * returns a relative JSP URL. Dumps are ranked by fatal, then danger, then warning counts, giving
 * a 1-based dump id or NONE. Any exception during the decision is logged and replaced by a
 * fallback that depends only on whether individual results exist.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpeningPageComputer {
	private static final Logger s_logger = LogManager.getLogger(OpeningPageComputer.class);
	
	/**
	 * Each returned URL ends in '&' or '?' so a query parameter can follow directly; for example,
	 * no comparative problems and dump 3 holding the top fatal count gives
	 * "/ft-thread-report.jsp?dumpId=3&".
	 */
	public static String find(MultiDumpAnalysisResult multiDumpResult) {
		long startTime = System.currentTimeMillis();
		try {
			boolean isComparativeSerious = isComparativeSerious(multiDumpResult);
			int mostTroubledDumpId = getDumpIdWithSeriousProblems(multiDumpResult);
			// NONE comes back only when no dump has a non-zero fatal, danger or warning count.
			boolean isIndividualSerious = mostTroubledDumpId != NONE;

			if(!isComparativeSerious && !isIndividualSerious) {
				// No interesting error in comparative dumps, and no interesting error in any individual dumps
				s_logger.info("No errors in comparative dumps and individual dumps" + "/ft-thread-report.jsp?dumpId=1");
				multiDumpResult.setIsErrorInComparativeAndChildReports(Boolean.FALSE);
				return "/ft-thread-report.jsp?dumpId=1&"; 
			} else if(!isComparativeSerious && isIndividualSerious) {
				// No interesting error in comparative dumps, but at least one individual dump has interesting error  
				// Take to the individual dump, which has maximum amount of interesting errors
				String url = "/ft-thread-report.jsp?dumpId=" + mostTroubledDumpId;
				multiDumpResult.setIsErrorInComparativeAndChildReports(Boolean.TRUE);
				s_logger.info("No errors in comparative dumps and errors in individual dumps" + url);
				return url + "&"; 
			} else if(isComparativeSerious && !isIndividualSerious) {
				// interesting error in comparative dumps, but no individual dump has interesting error  
				s_logger.info("Errors in comparative dumps and no errors in individual dumps" + "/ft-thread-report-multi.jsp");
				multiDumpResult.setIsErrorInComparativeAndChildReports(Boolean.TRUE);
				return "/ft-thread-report-multi.jsp?"; 
			} else if(isComparativeSerious && isIndividualSerious) {
				// There are interesting errors in both comparative report and at least one individual dump has interesting error  
				ProblemPrinter pc = multiDumpResult.getComparativeHtmlContent().pc;
				// When both sides have problems, a non-zero fatal counter on the comparative
				// printer sends the user to the multi-dump page; otherwise the chosen individual
				// dump wins.
				if(pc.getAppFatalCounter().get() > 0) {
					// Fatal error in comparative report takes priority 
					return "/ft-thread-report-multi.jsp?"; 
				} else {
					// Otherwise go to the most troubled individual dump
					String url = "/ft-thread-report.jsp?dumpId=" + mostTroubledDumpId;
					multiDumpResult.setIsErrorInComparativeAndChildReports(Boolean.TRUE);
					s_logger.info("Errors in comparative dumps and errors in individual dumps" + url);
					return url + "&"; 
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to compute display order: " + ExceptionUtil.getDetails(e));
		} finally {
			s_logger.info("OpeningPageComputer took: " + (System.currentTimeMillis() - startTime) + " (ms)");
		}
		
		// The four branches above cover every combination of the two flags, so this is reached
		// only after an exception. With no individual results it falls back to the comparative
		// page, otherwise to dump 1.
		if(multiDumpResult.getAnalysisResults() == null || multiDumpResult.getAnalysisResults().size() == 0) {
			return "/ft-thread-report-multi.jsp?"; 
		} else {
			return "/ft-thread-report.jsp?dumpId=1&"; 
		}
	}
	
	/**
	 * Any comparative problem or warning counts as serious here; fatal severity is checked later
	 * in find.
	 */
	private static boolean isComparativeSerious(MultiDumpAnalysisResult multiDumpResult) {
		ProblemPrinter pc = multiDumpResult.getComparativeHtmlContent().pc;
		if(pc.getProblemCountMap().size() + pc.getWarningCountMap().size() > 0)
			return Boolean.TRUE;
		else 
			return Boolean.FALSE;
	}
	
	/**
	 * Tracks, per severity, the dump with the highest count; strict comparison keeps the earliest
	 * dump on ties. Severity decides before totals: fatal counts (0,2,2) and danger counts (5,0,0)
	 * over three dumps return 2, because any fatal outranks more dangers.
	 */
	public static int getDumpIdWithSeriousProblems(MultiDumpAnalysisResult comparativeAnalysisResult) {
		List<AnalysisResult> results = comparativeAnalysisResult.getAnalysisResults();
		int mostFatalDumpId = NONE;
		int mostDangerDumpId = NONE;
		int mostWarningDumpId = NONE;
		int maxFatalProblemsCount = 0;
		int maxDangerProblemsCount = 0;
		int maxWarningProblemsCount = 0;
		
		for(int counter = 0; counter < results.size(); counter++) {
			ProblemPrinter pc = comparativeAnalysisResult.getAnalysisResults().get(counter).getHtmlContent().pc; 
			int appFatalCount = pc.getAppFatalCounter().get();
			int appDangerCount = pc.getAppDangerCounter().get();
			int appWarningCount = pc.getAppWarningCounter().get();
			
			if(appFatalCount == 0 && appDangerCount == 0 && appWarningCount == 0)
				continue;
			
			if(maxFatalProblemsCount < appFatalCount) {
				maxFatalProblemsCount = appFatalCount;
				// Dump ids are list positions plus one, matching the dumpId parameter built in
				// find.
				mostFatalDumpId = counter + 1;
			}
			if(maxDangerProblemsCount < appDangerCount) {
				maxDangerProblemsCount = appDangerCount;
				mostDangerDumpId = counter + 1;
			}
			if(maxWarningProblemsCount < appWarningCount) {
				maxWarningProblemsCount = appWarningCount;
				mostWarningDumpId = counter + 1;
			}
		}

		if(mostFatalDumpId != NONE) {
			return mostFatalDumpId;
		} else if(mostDangerDumpId != NONE) {
			return mostDangerDumpId;
		} else if(mostWarningDumpId != NONE) {
			return mostWarningDumpId;
		} else {
			return mostFatalDumpId;
		}
	}
	
	/**
	 * Sentinel for "no dump"; it cannot clash with real ids, which start at 1.
	 */
	public static int NONE = -1;
}
