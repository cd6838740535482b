/*
 * Builds every HTML fragment of a single thread dump's report, identified by threadDumpId, into
 * public fields read by the report page. One FastThreadHTMLReporter produces most fragments, and
 * an ExecutionStatsHTMLReporter built from the session produces the line-of-code statistics. The
 * calls that take a printer all share one ProblemPrinter, which stays on the instance and is
 * exposed through getPc. The elapsed time is logged whether or not building succeeds.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatternsHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(PatternsHTMLBuilder.class);

	// Content for each page
	public StringBuilder resourceConsumptionContent;
	public StringBuilder topMethodsContent;
	public StringBuilder circularDeadlockContent;
	public StringBuilder deadlockContent;
	/**
	 * Keyed groups of strings rather than finished HTML; nomadContent is built from it.
	 */
	public Map<String, List<String>> leprechaunTrapContent;
	public StringBuilder athleteContent;
	public StringBuilder rsiContent;
	public StringBuilder scavengerContent;
	public StringBuilder weblogicThreadStatesContent;
	public Map<String, List<String>> trafficJamContent;
	public StringBuilder executionStatsLOCContent;
	public StringBuilder nomadContent;
	public StringBuilder lengthyContent;
	public StringBuilder exceptionContent;
	public StringBuilder threadGroupContent;
	public StringBuilder findingPattern;

	public ProblemPrinter pc;
	
	public void buildContent(HttpSession session, int threadDumpId, HttpServletRequest request) {
		long startTime = System.currentTimeMillis();
		try {
			// A fresh printer on every call, so counts from an earlier build are not carried over.
			pc = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
			FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(request);
			ExecutionStatsHTMLReporter eReporter = new ExecutionStatsHTMLReporter(session);
			
			resourceConsumptionContent = reporter.buildResourceConsumptionContent(threadDumpId, pc, request);
			circularDeadlockContent = reporter.toCircularDeadLocksContent(reporter.getResult(threadDumpId).getCircularDeadLocks(), threadDumpId, pc, request);
			deadlockContent = reporter.toDeadLocksContent(reporter.getResult(threadDumpId).getDeadLocks(), threadDumpId, pc, request);
			leprechaunTrapContent = reporter.toLeprechaunTrapContent(threadDumpId, pc, request);
			// Must follow toLeprechaunTrapContent, whose result it takes as input.
			nomadContent = reporter.toNoMadContent(threadDumpId, leprechaunTrapContent, pc, request);
			athleteContent = reporter.toAthleteContent(threadDumpId, pc, request);
			topMethodsContent = reporter.toTopMethodsContent(threadDumpId, pc, request);
			rsiContent = reporter.toRepeatingStackTraceContent(threadDumpId, pc, request);
			scavengerContent = reporter.toGCThreadsContent(threadDumpId, pc, request);
			trafficJamContent = reporter.buildTransitiveNodes(threadDumpId, pc, request);
			
			executionStatsLOCContent = eReporter.buildLOCContent(threadDumpId, pc, request);
			
			lengthyContent = reporter.buildLengthyContent(threadDumpId, pc, request);			
			weblogicThreadStatesContent = reporter.toWeblogicThreadStatesContent(threadDumpId, pc, request);
			exceptionContent = reporter.toExceptionContent(threadDumpId, pc, request);
			threadGroupContent = reporter.toThreadGroupContent(threadDumpId, pc, request);
			// Unlike the other fragment calls, this one takes no printer argument.
			findingPattern = reporter.toMyPatterns(threadDumpId, request);
		}
		finally {
			s_logger.info("PatternsHTMLBuilder took: " + (System.currentTimeMillis() - startTime) + " (ms)");
		}
	}

	public ProblemPrinter getPc() {
		return pc;
	}

	/**
	 * A printer set here is replaced by a new one on the next buildContent call.
	 */
	public void setPc(ProblemPrinter pc) {
		this.pc = pc;
	}	
}
