/*
 * Produces the HTML fragments of one thread dump's report from its AnalysisResult: tables of
 * grouped threads, deadlock boxes, finalizer and blocking-chain entries, and finding messages.
 * Each section that takes a dump id fetches the result from the session of the constructor's
 * request, then delegates to a form that takes the result directly. Both forms return an empty
 * builder or map when data is missing. Findings go through ProblemPrinter.addProblemCount, and the
 * markup it returns is embedded in the section. The top-method and repeating-stack sections also
 * record the groups they flag on the AnalysisResult. Every thread link is built by threadAnchor,
 * and static helpers format chart colors and data points.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.HighlightRange;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackPattern;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.entity.Severity;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.nodes.Entities;

/**
 * Builds the HTML sections of a single-dump report and records each finding in the given
 * ProblemPrinter. Every section comes in two forms: by dump id, reading the AnalysisResult kept
 * in the session of the request given to the constructor, and with the AnalysisResult itself
 * (the API, which has no session, constructs the reporter with null).
 */
public class FastThreadHTMLReporter {
	/**
	 * Written only by buildResourceConsumptionContent, when its builder throws.
	 */
	private static final Logger s_logger = LogManager.getLogger(FastThreadHTMLReporter.class);

	/** Same-stack groups of at least this many threads are findings (BLOCKED ones from half of it). */
	public static final int RSI_THRESHOLD = 10;
	/** A method holding at least this many threads, and this share of all threads, is a finding. */
	public static final int TOP_METHOD_THRESHOLD = 10;
	/**
	 * Compared against getPercentageFloat, which uses a 0 to 100 scale, so this means a quarter of
	 * all threads.
	 */
	public static final float TOP_METHOD_PERCENTAGE = 25f;

	public static final String NO_PROBLEM = "<div class=\"box box-okay\" data-okay-message=\"No problem detected.\"></div>";

	/**
	 * Used only by getResult to reach the session. The request parameters passed to each section
	 * method are what go into the links.
	 */
	private final HttpServletRequest request;

	public FastThreadHTMLReporter(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The analysis of dump threadDumpId kept in the session, or null without one.
	 */
	public AnalysisResult getResult(int threadDumpId) {
		// A reporter built with null has no session, so every form that takes a dump id renders an
		// empty section.
		if (request == null) {
			return null;
		}
		return SessionReportManager.getAnalysisResultFromSession(request, threadDumpId);
	}

	// ----------------------------------------------------------------- resource consumption

	public StringBuilder buildResourceConsumptionContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return buildResourceConsumptionContent(getResult(threadDumpId), threadDumpId, pc, request);
	}

	/**
	 * The top CPU/memory consuming threads; only when top output came with the dump.
	 */
	public StringBuilder buildResourceConsumptionContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		try {
			if (result == null) {
				return new StringBuilder();
			}
			// A null from the builder is normalised to an empty builder, as is any exception
			// below.
			StringBuilder content = ThreadResourcesConsumptionHTMLBuilder.toTableContent(result, threadDumpId, pc, request);
			return content != null ? content : new StringBuilder();
		} catch (Exception e) {
			s_logger.error("Failed in buildResourceConsumptionContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	// ----------------------------------------------------------------- deadlocks

	public StringBuilder toCircularDeadLocksContent(List<List<FThread>> circularDeadLocks, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if (circularDeadLocks == null || circularDeadLocks.isEmpty()) {
			return sb;
		}
		// One finding covers all the cycles and is placed before their boxes.
		sb.append(pc.addProblemCount(PCDescriptionFactory.buildCircularDeadlockDescription(pc, threadDumpId)));
		// Each cycle gets its own box, with one row per thread in the order the list holds them.
		for (List<FThread> cycle : circularDeadLocks) {
			sb.append("<div class=\"box box-deadlock\"><table class=\"table header-dark\"><thead><tr><th class=\"heading\">Thread</th><th class=\"heading\">Stack trace</th></tr></thead><tbody>");
			for (FThread thread : cycle) {
				sb.append(threadRow(thread, threadDumpId, request));
			}
			sb.append("</tbody></table></div>");
		}
		return sb;
	}

	public StringBuilder toDeadLocksContent(List<BlockerBlocked> deadLocks, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if (deadLocks == null || deadLocks.isEmpty()) {
			return sb;
		}
		// One finding covers all the deadlocks. In each box the blocker's row comes before the
		// rows of the threads it blocks.
		sb.append(pc.addProblemCount(PCDescriptionFactory.buildDeadlockDescription(pc, threadDumpId)));
		for (BlockerBlocked deadLock : deadLocks) {
			sb.append("<div class=\"box box-deadlock\"><table class=\"table header-dark\"><thead><tr><th class=\"heading\">Thread</th><th class=\"heading\">Stack trace</th></tr></thead><tbody>");
			sb.append(threadRow(deadLock.getBlocker(), threadDumpId, request));
			for (FThread blocked : deadLock.getBlockeds()) {
				sb.append(threadRow(blocked, threadDumpId, request));
			}
			sb.append("</tbody></table></div>");
		}
		return sb;
	}

	// ----------------------------------------------------------------- finalizer

	public Map<String, List<String>> toLeprechaunTrapContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return toLeprechaunTrapContent(getResult(threadDumpId), threadDumpId, pc, request);
	}

	/**
	 * For each thread blocking the Finalizer thread (keyed by its name): the finding, then the
	 * stack trace of the blocking thread.
	 */
	public Map<String, List<String>> toLeprechaunTrapContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		Map<String, List<String>> content = new LinkedHashMap<>();
		// Without blocked-finalizer data the map is empty, which also allows toNoMadContent to
		// report.
		if (result == null || result.getBlockedFinalizerRootNodes() == null) {
			return content;
		}
		for (Node<FThread> rootNode : result.getBlockedFinalizerRootNodes()) {
			FThread blockingThread = rootNode.getEntity();
			// The lock named in the finding. The text is empty when getContendingLock finds none.
			Lock lock = getContendingLock(rootNode);
			String lockDetails = lock != null ? String.valueOf(lock.getLockDetails()) : "";
			ProblemCountDescription pcDesc = PCDescriptionFactory.buildLeprechaunDesc(blockingThread, threadAnchor(blockingThread, threadDumpId, request), lockDetails, pc);
			List<String> lines = new ArrayList<>();
			lines.add(pc.addProblemCount(pcDesc));
			lines.add(Beautician.pretty(blockingThread, request));
			// Entries are keyed by thread name. A second blocking thread with the same name
			// replaces the first one's lines but keeps the first insertion position.
			content.put(blockingThread.getName(), lines);
		}
		return content;
	}

	public StringBuilder toNoMadContent(int threadDumpId, Map<String, List<String>> leprechaunTrapContent, ProblemPrinter pc, HttpServletRequest request) {
		return toNoMadContent(getResult(threadDumpId), leprechaunTrapContent, pc, threadDumpId, request);
	}

	/**
	 * The Finalizer thread running an application's finalize(); not reported when the Finalizer
	 * thread is already reported as blocked.
	 */
	public StringBuilder toNoMadContent(AnalysisResult result, Map<String, List<String>> leprechaunTrapContent, ProblemPrinter pc, int threadDumpId, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		// The Finalizer is reported at most once. If the trap content holds any entry, this
		// section is skipped. A null trap map counts as empty.
		if (result == null || result.getNomadFinalizer() == null || (leprechaunTrapContent != null && !leprechaunTrapContent.isEmpty())) {
			return sb;
		}
		FThread finalizer = result.getNomadFinalizer();
		String finalizeClass = null;
		// The class is taken from the first frame that calls a finalize method. If no such frame
		// exists, finalizeClass stays null when the description is built.
		for (String line : finalizer.getStackTrace().getStackLines()) {
			if (line.contains(".finalize(")) {
				finalizeClass = ThreadUtil.getClassName(line);
				break;
			}
		}
		sb.append(pc.addProblemCount(PCDescriptionFactory.buildNoMadFinalizerDesc(finalizeClass, pc, threadDumpId)));
		sb.append(Beautician.pretty(finalizer, request));
		return sb;
	}

	// ----------------------------------------------------------------- CPU consuming threads

	public StringBuilder toAthleteContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return toAthleteContent(getResult(threadDumpId), threadDumpId, pc, request);
	}

	/**
	 * RUNNABLE application threads grouped by method, and the threads in deep recursion.
	 */
	public StringBuilder toAthleteContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if (result == null) {
			return sb;
		}
		// Each deep-recursion thread adds its own finding ahead of the method table.
		if (result.getDeepRecursionThreads() != null) {
			for (FThread thread : result.getDeepRecursionThreads()) {
				sb.append(pc.addProblemCount(PCDescriptionFactory.buildDeepRecursionDescription(thread, thread.getCurrentMethodName(), pc, request,
						threadAnchor(thread, threadDumpId, request))));
			}
		}
		// The table of CPU-consuming methods never adds a finding of its own.
		sb.append(sameTypeTable("Method", "CPU consuming threads", result.getCPUConsumingMethods(), threadDumpId, request));
		return sb;
	}

	// ----------------------------------------------------------------- methods

	public StringBuilder toTopMethodsContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		return toTopMethodsContent(threadDumpId, result, result != null ? result.getThreadDump() : null, pc, request);
	}

	/**
	 * Threads grouped by the method they execute now. A method holding many of the threads is
	 * a bottleneck finding.
	 */
	public StringBuilder toTopMethodsContent(int threadDumpId, AnalysisResult result, ThreadDump threadDump, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if (result == null || result.getSameMethodThreads() == null || threadDump == null) {
			return sb;
		}
		// The denominator is every thread in the dump, not just the grouped ones.
		int total = threadDump.getThreads().size();
		for (SameTypeThreads methodThreads : result.getSameMethodThreads()) {
			List<FThread> threads = methodThreads.getThreads();
			// A group is flagged only if it meets the count and the share and its first thread is
			// not a JVM thread. For example, 12 of 40 threads is 30%, which is flagged. 12 of 60
			// is 20%, which is not. 8 of 10 is 80%, but 8 is below 10, so it is not flagged
			// either.
			if (threads.size() >= TOP_METHOD_THRESHOLD && getPercentageFloat(threads.size(), total) >= TOP_METHOD_PERCENTAGE
					&& !ThreadUtil.isJVMThread(threads.get(0))) {
				ProblemCountDescription pcDesc = PCDescriptionFactory.buildLastMethodsDescription(Severity.WARNING, threads,
						threadAnchor(threads.get(0), threadDumpId, request), methodThreads.getType(), pc);
				sb.append(pc.addProblemCount(pcDesc));
				result.addErrorIdentifiedTopMethods(methodThreads);
			}
		}
		// The table lists every method group, flagged or not.
		sb.append(sameTypeTable("Method", "Threads", result.getSameMethodThreads(), threadDumpId, request));
		return sb;
	}

	// ----------------------------------------------------------------- repeating stack traces

	public StringBuilder toRepeatingStackTraceContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		// The id is passed as text and parsed back into an int in the overload.
		return toRepeatingStackTraceContent(getResult(threadDumpId), String.valueOf(threadDumpId), pc, request);
	}

	/**
	 * Groups of threads with the same stack trace. Large groups of BLOCKED, IN_NATIVE, WAITING
	 * or RUNNABLE application threads are findings; the JVM's own threads are not.
	 */
	public StringBuilder toRepeatingStackTraceContent(AnalysisResult result, String threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if (result == null || result.getSameStackTraceObjects() == null) {
			return sb;
		}
		// threadDumpId must be a decimal integer; otherwise parseInt throws NumberFormatException.
		int dumpId = Integer.parseInt(threadDumpId);
		sb.append("<table class=\"table header-dark\" id=\"table-rsi\"><thead><tr><th class=\"heading\">Threads</th><th class=\"heading\">Stack trace</th></tr></thead><tbody>");
		for (RepeatingStackTraceThreads group : result.getSameStackTraceObjects()) {
			List<FThread> threads = group.getThreads();
			// The first thread stands for the group, so every group must hold at least one thread.
			ProblemCountDescription pcDesc = rsiDescription(threads, threadAnchor(threads.get(0), dumpId, request), pc);
			// Groups without a finding still get a row, with nothing before their stack trace.
			String problem = "";
			if (pcDesc != null) {
				problem = pc.addProblemCount(pcDesc);
				result.addErrorIdentifiedRSIThreads(group);
			}
			// Only the first thread's stack trace is shown, since the group shares one stack.
			sb.append("<tr><td>").append(threads.size()).append(" threads</td><td>").append(problem)
					.append(Beautician.shortVersion(threads.get(0).getStackTrace())).append("</td></tr>");
		}
		return sb.append("</tbody></table>");
	}

	private static ProblemCountDescription rsiDescription(List<FThread> threads, String anchor, ProblemPrinter pc) {
		// The state and JVM check of the first thread decide for the whole group. Thresholds:
		// BLOCKED from 5 threads (WARNING) and from 10 (DANGER), IN_NATIVE from 10, WAITING or
		// TIMED_WAITING from 20, RUNNABLE from 10. For example, 7 BLOCKED gives WARNING, 12
		// BLOCKED gives DANGER, and 15 WAITING gives no finding.
		ThreadState state = threads.get(0).getState();
		int size = threads.size();
		if (ThreadUtil.isJVMThread(threads.get(0))) {
			return null;
		}
		if (state == ThreadState.BLOCKED && size >= RSI_THRESHOLD / 2) {
			return PCDescriptionFactory.buildBlockedGeneralRSIDescription(size >= RSI_THRESHOLD ? Severity.DANGER : Severity.WARNING, threads, anchor, pc);
		} else if (state == ThreadState.IN_NATIVE && size >= RSI_THRESHOLD) {
			return PCDescriptionFactory.buildNativeRSIDescription(Severity.WARNING, threads, anchor, pc);
		} else if ((state == ThreadState.WAITING || state == ThreadState.TIMED_WAITING) && size >= RSI_THRESHOLD * 2) {
			return PCDescriptionFactory.buildWaitingRSIDescription(Severity.WARNING, threads, anchor, pc);
		} else if (state == ThreadState.RUNNABLE && size >= RSI_THRESHOLD && !ThreadUtil.isMisleadingRunnableThread(threads.get(0))) {
			return PCDescriptionFactory.buildRunnableRSIDescription(threads, anchor, pc);
		}
		return null;
	}

	// ----------------------------------------------------------------- GC threads

	public StringBuilder toGCThreadsContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return toGCThreadsContent(getResult(threadDumpId), threadDumpId, pc, request);
	}

	/**
	 * More than GC_THREAD_LIMIT GC threads is a warning, more than GC_THREAD_LIMIT_WARNING a
	 * problem.
	 */
	public StringBuilder toGCThreadsContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if (result == null || result.getGCThreads() == null) {
			return sb;
		}
		// The count is always shown, whether or not it leads to a finding.
		int count = result.getGCThreads().size();
		sb.append("<p>").append(count).append(" GC threads</p>");
		// The higher limit is checked first, so at most one finding is added. Both comparisons are
		// strict, so a count equal to a limit does not cross it.
		if (count > ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT_WARNING) {
			sb.append(pc.addProblemCount(PCDescriptionFactory.buildScavengerDescription(Severity.DANGER, result.getGCThreads(), pc, threadDumpId)));
		} else if (count > ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT) {
			sb.append(pc.addProblemCount(PCDescriptionFactory.buildScavengerDescription(Severity.WARNING, result.getGCThreads(), pc, threadDumpId)));
		}
		return sb;
	}

	// ----------------------------------------------------------------- blocked threads

	public Map<String, List<String>> buildTransitiveNodes(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		// A missing result passes null on, which yields an empty map.
		return buildTransitiveNodes(result != null ? result.getTransitiveLocks() : null, String.valueOf(threadDumpId), pc, request);
	}

	/**
	 * For each thread blocking others, keyed by its node id (the id TransitiveBlocksServlet
	 * takes): the finding (empty when too few threads are blocked), the blocking thread's name and
	 * the number of threads it blocks.
	 */
	public Map<String, List<String>> buildTransitiveNodes(List<Node<FThread>> transitiveLocks, String threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		Map<String, List<String>> content = new LinkedHashMap<>();
		if (transitiveLocks == null) {
			return content;
		}
		for (Node<FThread> node : transitiveLocks) {
			FThread blocker = node.getEntity();
			// The blocked count shown is el0 of ThreadUtil.nodeCount for this node.
			int blockedCount = ThreadUtil.nodeCount(node).el0;
			ProblemCountDescription pcDesc = PCDescriptionFactory.buildProblemCountDescription(blockedCount, pc, request, 0f);
			String problem = "";
			// A blocker whose count leaves the severity at NONE still gets an entry, with an empty
			// finding.
			if (pcDesc.getSeverity() != Severity.NONE) {
				// The noun follows the count: 1 gives " thread", anything else gives " threads".
				PCDescriptionFactory.buildTrafficJamDescription(blocker, blockedCount, blockedCount == 1 ? " thread" : " threads",
						threadAnchor(blocker, Integer.parseInt(threadDumpId), request), pc, pcDesc);
				problem = pc.addProblemCount(pcDesc);
			}
			List<String> lines = new ArrayList<>();
			lines.add(problem);
			lines.add(blocker.getName());
			lines.add(String.valueOf(blockedCount));
			// Keyed by the node id as text, in the order of transitiveLocks.
			content.put(String.valueOf(node.getId()), lines);
		}
		return content;
	}

	/**
	 * The lock the first blocked thread below node waits for and node's thread holds.
	 */
	public static Lock getContendingLock(Node<FThread> node) {
		// A node with no children blocks nobody, so there is no contending lock.
		if (node == null || node.getChildNodes().isEmpty()) {
			return null;
		}
		FThread blocker = node.getEntity();
		// Only the first child's waiting locks are consulted.
		List<Lock> waitingLocks = node.getChildNodes().get(0).getEntity().getWaitingLocks();
		if (waitingLocks == null || waitingLocks.isEmpty()) {
			return null;
		}
		List<Lock> heldLocks = blocker.getExclusiveHeldLocks();
		for (Lock lock : waitingLocks) {
			// A waited lock that the blocker holds exclusively is preferred. If the blocker holds
			// none of them, the first waited lock is used instead.
			if (heldLocks != null && heldLocks.contains(lock)) {
				return lock;
			}
		}
		return waitingLocks.get(0);
	}

	// ----------------------------------------------------------------- other sections

	public StringBuilder buildLengthyContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return buildLengthyContent(getResult(threadDumpId), String.valueOf(threadDumpId), pc, request);
	}

	public StringBuilder buildLengthyContent(AnalysisResult result, String threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		// A missing result or missing lengthy-thread data gives an empty section; otherwise
		// LengthyHTMLBuilder renders it.
		if (result == null || result.getLengthyThreads() == null) {
			return new StringBuilder();
		}
		StringBuilder content = LengthyHTMLBuilder.toLengthyThreadsContent(result, result.getLengthyThreads(), threadDumpId, pc, request);
		return content != null ? content : new StringBuilder();
	}

	public StringBuilder toWeblogicThreadStatesContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return toWeblogicThreadStatesContent(getResult(threadDumpId), threadDumpId, pc, request);
	}

	/**
	 * WebLogic execute threads by state; STUCK threads are a finding.
	 */
	public StringBuilder toWeblogicThreadStatesContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if (result == null || result.getWeblogicThreadStates() == null || result.getWeblogicThreadStates().isEmpty()) {
			return sb;
		}
		for (SameTypeThreads states : result.getWeblogicThreadStates()) {
			// The group type must be a WeblogicThreadState constant name, or valueOf throws
			// IllegalArgumentException. Each STUCK group adds one finding with its thread count.
			if (WeblogicThreadState.valueOf(states.getType()) == WeblogicThreadState.STUCK) {
				sb.append(pc.addProblemCount(PCDescriptionFactory.buildWeblogicStuckDescription(states.getThreads().size(), String.valueOf(threadDumpId), pc, request)));
			}
		}
		// The table lists every state group, STUCK or not.
		sb.append(sameTypeTable("State", "Threads", result.getWeblogicThreadStates(), threadDumpId, request));
		return sb;
	}

	public StringBuilder toExceptionContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return toExceptionContent(getResult(threadDumpId), threadDumpId, pc, request);
	}

	public StringBuilder toExceptionContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		if (result == null) {
			return new StringBuilder();
		}
		// Without a result the section is empty; otherwise the section is whatever
		// ExceptionHTMLBuilder returns.
		return ExceptionHTMLBuilder.toProblemContent(result, threadDumpId, pc, request);
	}

	public StringBuilder toThreadGroupContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return toThreadGroupContent(getResult(threadDumpId), threadDumpId, pc, request);
	}

	public StringBuilder toThreadGroupContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		if (result == null) {
			return new StringBuilder();
		}
		// A null from the builder is normalised to an empty builder.
		StringBuilder content = ThreadGroupHTMLBuilder.toThreadGroupContent(result, threadDumpId, pc, request);
		return content != null ? content : new StringBuilder();
	}

	/**
	 * The user's stack patterns found in the dump, with the threads showing each.
	 */
	public StringBuilder toMyPatterns(int threadDumpId, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		AnalysisResult result = getResult(threadDumpId);
		// This section exists only in the form that takes a dump id, and it adds no findings.
		if (result == null || result.getMyPatterns() == null || result.getMyPatterns().isEmpty()) {
			return sb;
		}
		sb.append("<table class=\"table header-dark\" id=\"table-my-patterns\"><thead><tr><th class=\"heading\">Pattern</th><th class=\"heading\">Threads</th></tr></thead><tbody>");
		for (Map.Entry<StackPattern, Map<FThread, HighlightRange>> entry : result.getMyPatterns().entrySet()) {
			sb.append("<tr><td>").append(escape(entry.getKey().getName())).append("</td><td>").append(entry.getValue().size()).append(" threads:");
			for (FThread thread : entry.getValue().keySet()) {
				// "&pc" is removed because these links carry no finding number. Each thread gets
				// its own line after the count.
				sb.append(newLine()).append(threadAnchor(thread, threadDumpId, request).replace("&pc", "")).append(escape(thread.getName())).append("</a>");
			}
			sb.append("</td></tr>");
		}
		return sb.append("</tbody></table>");
	}

	// ----------------------------------------------------------------- helpers

	private static StringBuilder sameTypeTable(String typeHeading, String threadsHeading, List<SameTypeThreads> groups, int threadDumpId, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		if (groups == null || groups.isEmpty()) {
			return sb;
		}
		sb.append("<table class=\"table header-dark\"><thead><tr><th class=\"heading\">").append(typeHeading).append("</th><th class=\"heading\">")
				.append(threadsHeading).append("</th></tr></thead><tbody>");
		for (SameTypeThreads group : groups) {
			// Group types are escaped; the second column is the group's thread count.
			sb.append("<tr><td>").append(escape(group.getType())).append("</td><td>").append(group.getThreads().size()).append("</td></tr>");
		}
		return sb.append("</tbody></table>");
	}

	private static StringBuilder threadRow(FThread thread, int threadDumpId, HttpServletRequest request) {
		// As in toMyPatterns, "&pc" is removed from the link. Callers use this for deadlock rows,
		// whose finding is added separately.
		return new StringBuilder("<tr><td>").append(threadAnchor(thread, threadDumpId, request).replace("&pc", "")).append(escape(thread.getName()))
				.append("</a></td><td>").append(Beautician.shortVersion(thread.getStackTrace())).append("</td></tr>");
	}

	/**
	 * Opening link to the thread's page; "pc" at its end is where the finding's number goes.
	 */
	private static String threadAnchor(FThread thread, int threadDumpId, HttpServletRequest request) {
		// The thread's unique id is Base64-encoded for the URL. When a request is present,
		// ReportURL.ycParam output follows "&pc", so callers' replace of "&pc" works wherever it
		// ends up.
		return "<a href=\"thread.jsp?tId=" + CodecUtil.base64Encode(thread.uniqueId()) + "&dumpId=" + threadDumpId + "&pc"
				+ (request != null ? ReportURL.ycParam(request) : "") + "\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">";
	}

	private static String escape(String text) {
		// String.valueOf turns null into the text "null", so escape always has a string to work
		// on.
		return Entities.escape(String.valueOf(text));
	}

	public static String newLine() {
		return "<br/>";
	}

	public static String danger() {
		return "<img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\">";
	}

	/**
	 * The dump's name in the report: its file name, or "Thread Dump N".
	 */
	public static String tdName(AnalysisResult result, int threadDumpId) {
		String fileName = result != null && result.getThreadDump() != null ? result.getThreadDump().getFileName() : null;
		// The file name is escaped. Without a valid one, dump 3 becomes "Thread Dump 3".
		return StringUtil.isValid(fileName) ? Entities.escape(fileName) : "Thread Dump " + threadDumpId;
	}

	public static int getTotalThreadsCount(List<SameTypeThreads> groups) {
		int total = 0;
		if (groups != null) {
			for (SameTypeThreads group : groups) {
				// A group with a null thread list adds 0.
				total += group.getThreads() != null ? group.getThreads().size() : 0;
			}
		}
		return total;
	}

	/**
	 * count as a percentage of total, to two decimals; 0 when total is 0.
	 */
	public static float getPercentageFloat(int count, int total) {
		if (total == 0) {
			return 0f;
		}
		// Scaling by 10000 before rounding keeps two decimals. For example, 1 of 3 gives
		// round(3333.33) = 3333, then 33.33.
		return Math.round(count * 10000f / total) / 100f;
	}

	/**
	 * The state's color as a quoted JavaScript string.
	 */
	public static String threadStateColor(ThreadState threadState) {
		// A null state falls back to the UNABLE_DETERMINE color.
		ThreadState state = threadState != null ? threadState : ThreadState.UNABLE_DETERMINE;
		return "\"" + state.getBgColor() + "\"";
	}

	/**
	 * JavaScript array of the colors of the given state groups, in their order.
	 */
	public static String threadStatesColorset(List<SameTypeThreads> threadStates) {
		StringBuilder sb = new StringBuilder("[");
		if (threadStates != null) {
			for (SameTypeThreads group : threadStates) {
				// A length above 1 means an element follows the "[", so a comma separates it from
				// the next one.
				if (sb.length() > 1) {
					sb.append(',');
				}
				// The group type is parsed back into a ThreadState to look up its color.
				sb.append(threadStateColor(ThreadState.fromString(group.getType())));
			}
		}
		return sb.append(']').toString();
	}

	/**
	 * Chart points for the given state groups, "{y: value, legendText: "STATE", label: "STATE"}",
	 * comma separated; the value is the thread count, or its percentage of all the groups' threads
	 * when isPercentage.
	 */
	public static String threadStatesJSON(List<SameTypeThreads> threadStates, boolean isPercentage) {
		StringBuilder sb = new StringBuilder();
		if (threadStates == null) {
			return sb.toString();
		}
		// The shared total makes the percentages relative to all the listed groups, so they add up
		// to about 100.
		int total = getTotalThreadsCount(threadStates);
		for (SameTypeThreads group : threadStates) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			// For example, 10 RUNNABLE threads out of 30 with isPercentage give {y: 33.33,
			// legendText: "RUNNABLE", label: "RUNNABLE"}.
			int count = group.getThreads().size();
			sb.append("{y: ").append(isPercentage ? getPercentageFloat(count, total) : count).append(", legendText: \"").append(group.getType())
					.append("\", label: \"").append(group.getType()).append("\"}");
		}
		return sb.toString();
	}
}
