/*
 * Builds the HTML fragments of a multi-dump thread report and answers the drill-down requests that
 * come from them. Each table builder takes a map from a method key to the threads that stayed in
 * one state with the same stack trace across dumps, and writes one row per key. The thread list in
 * each row comes from BaseFastThreadComparativeReporter.displayThreads, which is given a
 * display-type code (RAD, BAD, WAD or TAD); prepareThreadInfoResponse switches on those same codes
 * in the "state" parameter to find the list again. Builders that register problems on the shared
 * ProblemPrinter change its counter, so the order in which they are called decides the numbering.
 * Rendering failures are logged and replaced by fallback HTML or null.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.html.HtmlEscapers;
import com.google.common.io.BaseEncoding;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.ui.ThreadInfoResponse;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static and the class holds no per-call state; callers pass in the analysis data,
 * the ProblemPrinter that numbers problems, and the request used for thresholds and links.
 */
public class SameStateThreadsHTMLBuilder {

	private static final Logger s_logger = LogManager
			.getLogger(SameStateThreadsHTMLBuilder.class);
	/**
	 * Fallback returned by toThreadMillContent and toAtherosclerosisContent when anything inside
	 * them throws.
	 */
	public static final String UNABLE_DETERMINE = "<h4>Unable to determine</h4>";
	public static final String NO_LOOPING_THREADS = "<h4>No Looping Threads found</h4>";
	public static final int WRAP_COUNT = 64;
	public static final int LARGE_WRAP_COUNT = 110;
	/**
	 * Label used in the CPU-spike table when the first thread's UI method name is not valid by
	 * StringUtil.
	 */
	public static final String NOT_APPLICABLE = "Not Applicable";

	/**
	 * Returns true only for a string that StringUtil accepts and that parses as a decimal int. For
	 * example "12" gives true, while "12a" and "99999999999" give false: Integer.valueOf throws on
	 * them, and the catch turns any exception into false.
	 */
	public final static boolean isValidThreadDumpId(String threadDumpIdString) {
		try {
			if (!StringUtil.isValid(threadDumpIdString)) {
				return Boolean.FALSE;
			}
			// The parsed value is thrown away; the call serves only as a format and range check.
			Integer.valueOf(threadDumpIdString);
			return Boolean.TRUE;
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Renders each RUNNABLE-across-dumps group as a row holding the label, a count, and the thread
	 * list. It registers nothing on pc and passes a null problem count. The label is read from the
	 * first thread of each group, so an empty list throws, and the whole table is then replaced by
	 * UNABLE_DETERMINE.
	 */
	public static String toThreadMillContent(
			Map<String, List<FThread>> sameMethodLoopingThreads,
			ProblemPrinter pc, HttpServletRequest request) {
		
		try {
			StringBuilder builder = new StringBuilder();
			// When the map is null or empty, the result is a plain message span with no table.
			if (sameMethodLoopingThreads == null
					|| sameMethodLoopingThreads.size() == 0) {
				builder.append("<span class=\"content\">No threads are in "+ThreadState.RUNNABLE+"  state with same stacktrace across all dumps.</span>"); 
			} else {
				builder.append("<div class=\"table-responsive\"><table class='table' id='customers'><tr><th>Method</th><th>RUNNABLE Threads <span class=\"content-small\">with same stacktrace across all dumps</span></th></tr>");
				for (Iterator<String> iterator = sameMethodLoopingThreads
						.keySet().iterator(); iterator.hasNext();) {
					String method = iterator.next();
					List<FThread> loopingThreads = sameMethodLoopingThreads
							.get(method);
					String UIMethodName = ThreadUtil.getUICurrentMethodName(loopingThreads.get(0));
					// A key that is not valid by StringUtil means the group has no stack trace, so
					// the row shows "No stacktrace" instead of the UI name.
					String methodName = StringUtil.isValid(method)?UIMethodName:"No stacktrace";
					builder.append("<tr><td style='word-wrap: break-word'>" + methodName
							+ "</td><td class='wrap'>");
					if (ThreadUtil.isJVMThread(sameMethodLoopingThreads.get(method).get(0)) 
							|| ThreadUtil.isNativeMethod(method)) {
						;
					}
					// Wording follows the size: 1 gives " 1 thread:" and 3 gives " 3 threads:".
					builder.append(" " + loopingThreads.size());
					if (loopingThreads.size() == 1) {
						builder.append(" thread:<br/> ");
					} else {
						builder.append(" threads:<br/> ");
					}
					// RUNNING_ACROSS_DUMPS is the code that prepareThreadInfoResponse maps back to
					// getLoopingThreads().
					builder.append(BaseFastThreadComparativeReporter.displayThreads(
							loopingThreads, Boolean.TRUE, RUNNING_ACROSS_DUMPS, method, null, request) + "</td></tr>");
				}
				
				builder.append("</table></div>");
			}
			return builder.toString();
		} catch(Exception e) {
			s_logger.error("Failed in toLoopingThreadsContent: "+ExceptionUtil.getDetails(e));
			return UNABLE_DETERMINE;
		}
	}

	/**
	 * Builds the CPU-spike table and registers one problem description on pc for each qualifying
	 * group. It returns null when the map is null or empty, when no group qualifies, or on any
	 * exception, so callers must read null as "nothing to show".
	 */
	public static String toThreadMillFireContent(Map<String, List<FThread>> sameMethodLoopingThreads,
			ProblemPrinter pc, HttpServletRequest request) {
		
		try {
			if (sameMethodLoopingThreads == null
					|| sameMethodLoopingThreads.size() == 0) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			boolean isFire = Boolean.FALSE;
			// Keeps every registered per-method description so that their header descriptions can
			// be cleared after the loop.
			List<ProblemCountDescription> realLoopingMethods = new ArrayList<ProblemCountDescription>(sameMethodLoopingThreads.size());
			
			builder.append("<div id=\"box-cpu-spike\" class=\"box no-border no-shadow\"><div class=\"table-wrapper table-on-mobile-wrapper\"><table class=\"table table-on-mobile header-dark\" id=\"table-cpu-spike\"><thead><tr><th class=\"heading\">Code causing CPU spike</th><th class=\"heading\">Looping Threads</th></tr></thead>");
			builder.append("<tbody>");
			
			for (Iterator<String> iterator = sameMethodLoopingThreads.keySet().iterator(); iterator.hasNext();) {
				
				boolean isProblem = Boolean.FALSE;
				String method = iterator.next();
				List<FThread> loopingThreads = sameMethodLoopingThreads.get(method);
				String methodName = StringUtil.isValid(method)?method:"No stacktrace";
				
				// Only the first thread of a group is tested, and the result decides for the whole
				// group. JVM threads and threads flagged as misleading-runnable get no row and no
				// problem.
				if (!ThreadUtil.isJVMThread(sameMethodLoopingThreads.get(method).get(0)) 
						&& !ThreadUtil.isMisleadingRunnableThread(sameMethodLoopingThreads.get(method).get(0))) {
					
					// Set once any row is written; if it stays false, the table shell built so far
					// is dropped.
					isFire = Boolean.TRUE;
					
					String UIMethodName = ThreadUtil.getUICurrentMethodName(loopingThreads.get(0));
					UIMethodName = StringUtil.isValid(UIMethodName) ? UIMethodName : NOT_APPLICABLE;
					
					builder.append("<tr class=\"item\"><td class=\"ta-left\">"
							+ UIMethodName + "</td><td class=\"ta-left\">");
					
					isProblem = Boolean.TRUE;
						ProblemCountDescription pcDesc = PCDescriptionFactory.buildTreadMillDescription(
								loopingThreads, method, UIMethodName, pc, request);
						realLoopingMethods.add(pcDesc);
						// addProblemCount returns markup; its <br/> tags are removed so the
						// problem marker stays inline in the cell.
						builder.append(pc.addProblemCount(pcDesc).replaceAll("<br/>", ""));
					builder.append(" " + loopingThreads.size());
					if (loopingThreads.size() == 1) {
						builder.append(" thread is infinitely looping:<br/> ");
					} else {
						builder.append(" threads are infinitely looping:<br/> ");
					}
					// isProblem is already true at this point, so this reads pc's counter right
					// after this row's description was added.
					Integer problemCount = isProblem?Integer.valueOf(pc.getProblemCounter()):null;
					builder.append(BaseFastThreadComparativeReporter.displayThreads(
								loopingThreads, Boolean.TRUE, RUNNING_ACROSS_DUMPS, method, problemCount, request) + "</td></tr>");
					
				}
			}
			
			builder.append("</tbody></table></div></div>");
	 		// With more than three qualifying groups (four, for example), one extra threads-paused
	 		// problem is registered after all the row problems, and the header description of each
	 		// per-method description is set to null. With three or fewer, the descriptions are
	 		// left as they are.
	 		if (realLoopingMethods.size() > 3) {
				s_logger.info("Threads are paused!");
				ProblemCountDescription pcDesc = PCDescriptionFactory
					.buildThreadsPaused(pc, request);
				pc.addProblemCount(pcDesc);
				for (ProblemCountDescription pausedThreadsDesc : realLoopingMethods) {
					pausedThreadsDesc.setHeaderDescription(null);
				}
			}
			// When isFire is false, no row was written and realLoopingMethods is empty, so nothing
			// was registered on pc either.
			if(!isFire) {
				return null;
			}
			return builder.toString();
			
		} catch(Exception e) {
			s_logger.error("Failed in toLoopingThreadsContent: "+ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	//<editor-fold desc="Blocked threads">
	public static final StringBuilder BLOCKED_THREADS_MAIN_HEADER = new StringBuilder("");
	public static final String BLOCKED_THREADS_HEADER = "Blocked Threads";
	public static final String BLOCKED_THREADS_FIRE_HEADER = "Poor response time";
	public static final String NONE = "No stacktrace";
	/**
	 * These display-type codes are shared by the table builders and the "state" switch in
	 * prepareThreadInfoResponse; changing one value on only one side breaks the lookup.
	 */
	public static final String TIMED_WAITING_ACROSS_DUMPS = "TAD";
	public static final String WAITING_ACROSS_DUMPS = "WAD";
	public static final String BLOCKED_ACROSS_DUMPS = "BAD";
	public static final String RUNNING_ACROSS_DUMPS = "RAD";
	/**
	 * Also used directly in the REAL_RUNNABLE heading, so this text appears in the UI.
	 */
	public static final String REAL_RUNNABLE = "real_runnable";

	/**
	 * The heading is inserted as given; the callers in this class pass only the two header
	 * constants.
	 */
	public static String buildBlockedThreadsHeader(String heading) {
		return "<div class=\"report-header-block\"><div class=\"header-text\"><h3 class=\"report-heading\">" + heading + "</h3><p class=\"report-heading-desc\">BLOCKED threads with same stacktrace between dumps are displayed here. Blocked threads can make application unresponsive. Learn <a href=" + Pattern.ATHEROSCLEROSIS.getUrl() + " class=\"hyperlink font-underline font-semibold\" target=\"_blank\">atherosclerosis pattern</a></p></div></div>";
	}

	public static String buildBlockedThreadsBody(String body) {
		return "<div class=\"content-block\">" + body + "</div>";
	}

	public static String buildBlockedThreadsBoxContent(String content) {
		return "<div id=\"box-threads-blocked\" class=\"box no-border no-shadow\">" + content + "</div>";
	}

	/**
	 * Builds the blocked-threads section: a header, then a box with one row per
	 * BLOCKED-across-dumps group. A problem description is built for every group, but it is
	 * registered on pc only when the group is larger than the socket-thread threshold and passes
	 * the socket-read or deadlock checks. The total number of blocked threads decides which header
	 * is used.
	 */
	public static String toAtherosclerosisContent(MultiDumpAnalysisResult result,
			ProblemPrinter pc, HttpServletRequest request) {
	
		try {
			
			Map<String, List<FThread>> sameMethodBlockedThreads = result
					.getBlockedThreads();
			StringBuilder builder = new StringBuilder();
			// With no groups, the section is just the plain header plus an okay box, with no
			// table.
			if (sameMethodBlockedThreads == null
					|| sameMethodBlockedThreads.size() == 0) {

				builder.append(buildBlockedThreadsHeader(BLOCKED_THREADS_HEADER));

				builder.append(buildBlockedThreadsBody("<div class=\"box box-okay\" data-okay-message=\"No threads are "+ThreadState.BLOCKED+" on the same lock across all dumps.\"></div>"));

				return builder.toString();
			}
			
			// The table and the box are kept apart from the header so the header can be chosen
			// after all rows are counted, and so a lead paragraph can be placed in front of the
			// box.
			StringBuilder boxContent = new StringBuilder();
			StringBuilder tableContent = new StringBuilder();
			
			tableContent.append("<div class=\"table-wrapper\"><table class=\"table header-dark\" id=\"table-threads-blocked\"><thead><tr><th class=\"heading\">Blocking code</th><th class=\"heading\">Hung Threads</th></tr></thead>");
			tableContent.append("<tbody>");

			int blockedThreadCount = 0;

			for (Iterator<String> iterator = sameMethodBlockedThreads
					.keySet().iterator(); iterator.hasNext();) {
				String method = iterator.next();
				List<FThread> blockedThreads = sameMethodBlockedThreads
						.get(method);
				String UIMethodName = ThreadUtil .getUICurrentMethodName(blockedThreads.get(0));
				String methodName = StringUtil.isValid(method)?UIMethodName:NONE;
				
				// Counts threads across all groups; for example, groups of 2 and 3 give 5, which
				// reaches the fire-header limit below.
				blockedThreadCount += blockedThreads.size();

				tableContent.append("<tr>")
				.append("<td class=\"ta-left\">")
				.append("<p class=\"cell-heading\">Blocking Code</p>")
				.append("<div class=\"cell-content\">")
				.append("<div>")
				.append(StringUtil.isValid(method)?methodName:NONE)
				.append("</div>")
				.append("</div>")

				.append("<td class=\"ta-left va-top\">")
				.append("<p class=\"cell-heading\">Hung Threads</p>")
				.append("<div class=\"cell-content\">")
				.append("<div>");


					String problemText = null;

					// Built for every group whether or not it is registered below; its counter is
					// passed to displayThreads whenever the description is non-null.
					ProblemCountDescription pcDesc = PCDescriptionFactory
					.buildAtherosclerosisSocketReadDescription(blockedThreads, method, pc, request);

					// A socket-read group registers when it has more than the threshold number of
					// threads. Any other group registers when it is above the threshold and not in
					// a deadlock. isDeadLockThreads returns true only for one-thread groups, so
					// the deadlock check changes the result only when the threshold is below 1.
					if (ThreadUtil.isSocketReadThread(method) && blockedThreads.size() > Threshold.SOCKET_THREADS_SIZE.value(YCUtil.appName(request), request)) {

						if (pcDesc != null) {
							// Line breaks from the printer are removed, and a single one is added
							// after the marker so the count starts on its own line.
							tableContent.append(pc.addProblemCount(pcDesc).replaceAll("<br/>", "")+"<br/>");
						}
					} else if(! isDeadLockThreads(blockedThreads, result) && blockedThreads.size() > Threshold.SOCKET_THREADS_SIZE.value(YCUtil.appName(request), request)) {
						if (pcDesc != null) {
							tableContent.append(pc.addProblemCount(pcDesc).replaceAll("<br/>", "")+"<br/>");
						}
					}

				tableContent.append(" " + blockedThreads.size());
				if (blockedThreads.size() == 1) {
					tableContent.append(" thread is stuck:<br/> ");
				} else {
					tableContent.append(" threads are stuck:<br/> ");
				}
				Integer problemCount = pcDesc != null ? pcDesc.getCounter() : null;
				tableContent.append(BaseFastThreadComparativeReporter.displayThreads(
						blockedThreads, Boolean.TRUE, BLOCKED_ACROSS_DUMPS, method, problemCount, request) + "</div></div></td></tr>");
			}
			tableContent.append("</table></div>");
			

			boolean tooManyBlockedThreads = false;
			StringBuilder header = new StringBuilder();
			
			// Forced dumps always get the plain header. Otherwise, five or more blocked threads in
			// total switch to "Poor response time" and add the lead paragraph.
			if(!result.isForcedDump() && blockedThreadCount >= 5) {
				header.append(buildBlockedThreadsHeader(BLOCKED_THREADS_FIRE_HEADER));
				tooManyBlockedThreads = true;
			} else {
				header.append(buildBlockedThreadsHeader(BLOCKED_THREADS_HEADER));
			}
			
			builder.append(header);
			boxContent.append(buildBlockedThreadsBoxContent(String.valueOf(tableContent)));

			if (tooManyBlockedThreads) {
				// Inserting at index 0 puts the paragraph before the box div, inside the body
				// block.
				boxContent.insert(0,"<p><b>If your application is unresponsive or responding slowly, it's because threads are stuck on the below lines of code.</b></p>");
			}
			
			builder.append(buildBlockedThreadsBody(String.valueOf(boxContent)));

			return builder.toString();
		} catch(Exception e) {
			s_logger.error("Failed in toBlockedThreadsContent: "+ExceptionUtil.getDetails(e));
			return UNABLE_DETERMINE;
		}
		//</editor-fold>
	}

	/**
	 * Returns true only when the group holds exactly one thread, and that thread equals (by
	 * FThread.equals) the blocker or one of the blocked threads of a deadlock in any single-dump
	 * result. Any exception is logged and treated as false.
	 */
	protected static boolean isDeadLockThreads(List<FThread> blockedThreads, MultiDumpAnalysisResult multiDumpAnalysisResult) {
		
		try {
			
		if (blockedThreads.size() != 1) {
			return Boolean.FALSE;
		}
		
		FThread blockedThread = blockedThreads.get(0);
		for (AnalysisResult aResult : multiDumpAnalysisResult.getAnalysisResults()) {
			
			// Dumps with a null or empty deadlock list are skipped.
			if(aResult.getDeadLocks() == null || aResult.getDeadLocks().size() == 0) {
				continue;
			}
		
			List<BlockerBlocked> deadLocks = aResult.getDeadLocks();
			for (BlockerBlocked deadLock : deadLocks) {

				if(deadLock.getBlocker().equals(blockedThread)) {
					return Boolean.TRUE;
				} 
				
				List<FThread> blockeds = deadLock.getBlockeds();
				for (FThread deadLockBlockedThread : blockeds) {
					if(deadLockBlockedThread.equals(blockedThread)) {
						return Boolean.TRUE;
					}
				}
			}
		}
			
		} catch (Exception e) {
			s_logger.error("Failed in checking deadlock condition: "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Fixes the state to WAITING with the WAD code, which prepareThreadInfoResponse maps back to
	 * getWaitingThreads().
	 */
	public static String toContinuedWaitingContent(
			Map<String, List<FThread>> sameMethodWaitingThreads,
			ProblemPrinter pc, HttpServletRequest request) {
		return toContinuedWaitingContent(sameMethodWaitingThreads, ThreadState.WAITING, WAITING_ACROSS_DUMPS, pc, request);
	}

	/**
	 * Fixes the state to TIMED_WAITING with the TAD code, which maps back to
	 * getTimedWaitingThreads().
	 */
	public static String toContinuedTimedWaitingContent(
			Map<String, List<FThread>> sameMethodWaitingThreads,
			ProblemPrinter pc, HttpServletRequest request) {
		return toContinuedWaitingContent(sameMethodWaitingThreads, ThreadState.TIMED_WAITING, TIMED_WAITING_ACROSS_DUMPS, pc, request);
	}

	/**
	 * Renders one row per group for the given state and registers nothing on pc. On any exception
	 * it returns the same okay box as empty input, so a failure looks like "nothing found".
	 */
	public static String toContinuedWaitingContent(
			Map<String, List<FThread>> sameMethodWaitingThreads,
			ThreadState threadState, String displayType, ProblemPrinter pc, HttpServletRequest request) {
		try {
		StringBuilder builder = new StringBuilder();
		if (sameMethodWaitingThreads == null
				|| sameMethodWaitingThreads.size() == 0) {
			builder.append("<div class=\"box box-okay\" data-okay-message=\"No threads are in "+threadState+"  state with same stacktrace across all dumps.\"></div>");
		} else  {
			builder.append("<div id=\"box-thread-waiting\" class=\"box no-border no-shadow\"><div class=\"table-wrapper\"><table class=\"table header-dark table-waiting-threads\"><thead><tr><th class=\"heading\">Code</th><th class=\"heading\">"+threadState+" Threads</th></tr></thead>");
			builder.append("<tbody>");
			for (Iterator<String> iterator = sameMethodWaitingThreads
					.keySet().iterator(); iterator.hasNext();) {
				String method = iterator.next();
				List<FThread> waitingThreads = sameMethodWaitingThreads
						.get(method);
				// An empty thread list throws here, which sends the call to the catch and its
				// fallback box.
				String UIMethodName = ThreadUtil.getUICurrentMethodName(waitingThreads.get(0));
				String methodName = StringUtil.isValid(method)?UIMethodName:NONE;

				builder.append("<tr>")
				.append("<td class=\"ta-left\">")
				.append("<p class=\"cell-heading\">Code</p>")
				.append("<div class=\"cell-content\">")
				.append("<div>")
				.append(StringUtil.isValid(method)?methodName:NONE)
				.append("</div></div></td>")

				.append("<td class=\"ta-left\">")
				.append("<p class=\"cell-heading\">"+threadState+"</p>")
				.append("<div class=\"cell-content\">")
				.append("<div>");

				// For example, two WAITING threads give "2 threads are WAITING:".
				builder.append(waitingThreads.size());
				if (waitingThreads.size() == 1) {
					builder.append(" thread is "+threadState+":<br/> ");
				} else {
					builder.append(" threads are "+threadState+":<br/> ");
				}
				builder.append(BaseFastThreadComparativeReporter.displayThreads(
						waitingThreads, Boolean.TRUE, displayType, method, null, request) + "</div></div></td></tr>");
			}
			builder.append("</table></div></div>");
		}
		return builder.toString();
		
		} catch(Exception e) {
			s_logger.error("Failed in toWaitingThreadsContent: "+ExceptionUtil.getDetails(e));
			return "<div class=\"box box-okay\" data-okay-message=\"No threads are in "+threadState+"  state with same stacktrace across all dumps.\"></div>";
		}
	}

	/**
	 * Resolves a drill-down from the "state" parameter. The four across-dumps codes look up the
	 * multi-dump maps using the decoded "m" method. The other named cases read the single-dump
	 * result, and any other value is treated as a thread state name. The returned method is null
	 * unless an across-dumps case ran. A missing state throws IllegalArgumentException. A method
	 * with no entry gives null threads, and the call to size() then throws out of this method.
	 */
	public static  ThreadInfoResponse prepareThreadInfoResponse(HttpServletRequest request, MultiDumpAnalysisResult multiDumpAnalysisresult, AnalysisResult result) throws Exception {
		List<FThread> threads = null;
		String method =  null;
		String heading = null;
		String threadState = request.getParameter("state");
		if (!StringUtil.isValid(threadState)) {
			throw new IllegalArgumentException("Sorry, we are unable to handle your request!");
		}

		switch (threadState) {

		// The method key must decode to exactly the key the table rows were built from, or the
		// lookup returns null.
		case WAITING_ACROSS_DUMPS:
			method = decodeMethod(request);

			threads = multiDumpAnalysisresult.getWaitingThreads().get(method);
			heading = threads.size() + " threads are in WAITING state between dumps";
			break;
		case TIMED_WAITING_ACROSS_DUMPS:
			method = decodeMethod(request);
			threads = multiDumpAnalysisresult.getTimedWaitingThreads().get(method);
			heading = threads.size() + " threads are in TIMED_WAITING state between dumps";
			break;
		case RUNNING_ACROSS_DUMPS:
			method = decodeMethod(request);
			threads = multiDumpAnalysisresult.getLoopingThreads().get(method);
			heading = threads.size() + " threads are in RUNNABLE state between dumps";
			break;
		case BLOCKED_ACROSS_DUMPS:
			method = decodeMethod(request);
			threads = multiDumpAnalysisresult.getBlockedThreads().get(method);
			heading = threads.size() + " threads are in BLOCKED state between dumps";
			break;
		case REAL_RUNNABLE:
			threads = result.getRealRunnableAppThreads();
			// The heading uses the raw code, for example "7 Threads in real_runnable state".
			heading = threads.size() + " Threads in " + threadState + " state";
			break;
		case "rrjvmthreads":
			threads = result.getRealRunnableJVMThreads();
			heading = threads.size() + " JVM "+ threadSingularOrPlural(threads) +" are in " + threadState + " state";
			break;
		case "gc":
			threads = result.getGCThreads();
			heading = threads.size() + " GC " + threadSingularOrPlural(threads);
			break;
		case "Daemon":
			// A group whose type is "true" holds the daemon threads. The inner break leaves only
			// the for loop; if no group matches, threads and heading stay null.
			for (SameTypeThreads s : result.getThreadsDaemonStatus()) {
				if (("true").equals(s.getType())) {
					threads = s.getThreads();
					heading = threads.size() + " Daemon Threads";
					break;
				}
			}
			break;
		case "Non-Daemon":
			// Takes the first group whose type is not "true".
			for (SameTypeThreads s : result.getThreadsDaemonStatus()) {
				if (("true").equals(s.getType()) == false) {
					threads = s.getThreads();
					heading = threads.size() + " Non-Daemon Threads";
					break;
				}
			}
			break;
		case "threadGroup":
			// The "threadGroup" parameter is an index into getThreadGroups(). A non-numeric value
			// throws NumberFormatException, and an index out of range throws
			// IndexOutOfBoundsException.
			int groupId = Integer.parseInt(request.getParameter("threadGroup"));
			List<SameTypeThreads> groups = result.getThreadGroups();
			threads = groups.get(groupId).getThreads();
			heading = threads.size() + " " + groups.get(groupId).getType() + " "+ threadSingularOrPlural(threads);
			break;
		case "length":
			// The parameter is decoded with CodecUtil.base64Decode and compared with each group's
			// type string; the heading says "Thread" for one thread and "Threads" otherwise.
			String lengthString = CodecUtil.base64Decode(request.getParameter("length"));
			for (SameTypeThreads s : result.getLengthyThreads()) {
				if (lengthString.equals(s.getType())) {
					threads = s.getThreads();
					heading = (threads.size() > 1 ? "Threads" : "Thread") + " stack length " + s.getType();
					break;
				}
			}
			break;
		case "PLATFORM":
			// PLATFORM and VIRTUAL each pick the group with the matching type; if none matches,
			// threads stays null.
			for (SameTypeThreads s : result.getPlatformVirtualThreads()) {
				if ("PLATFORM".equals(s.getType())) {
					threads = s.getThreads();
					heading = threads.size() + " Platform Threads";
					break;
				}
			}
			break;
		case "VIRTUAL":
			for (SameTypeThreads s : result.getPlatformVirtualThreads()) {
				if ("VIRTUAL".equals(s.getType())) {
					threads = s.getThreads();
					heading = threads.size() + " Virtual Threads";
					break;
				}
			}
			break;
		default:
			List<SameTypeThreads> threadStates = result.getThreadStates();
			// The state name is looked up in the normal thread states first, and in the weblogic
			// states only when that gives null or an empty list.
			threads = ThreadUtil.getThreads(threadStates, threadState);
			if (threads == null || threads.isEmpty()) {
				threadStates = result.getWeblogicThreadStates();
				threads = ThreadUtil.getThreads(threadStates, threadState);
			}
			// The state comes from the request, so it is HTML-escaped before it goes into the
			// heading.
			heading = threads.size() + " "  + HtmlEscapers.htmlEscaper().escape(threadState) + " "+ threadSingularOrPlural(threads);
			break;
		}

		return new ThreadInfoResponse(threads, heading, method, threadState);
	}

	/**
	 * Gives "thread" for 0 or 1 (for example "0 GC thread") and "threads" for 2 or more.
	 */
	private static String threadSingularOrPlural(List<FThread> threads) {
		return (threads.size() > 1) ? "threads" : "thread";
	}

	/**
	 * "m" holds URL-safe base64 of UTF-8 bytes. A missing parameter gives null, and malformed
	 * base64 makes the Guava decoder throw IllegalArgumentException.
	 */
	private static String decodeMethod(HttpServletRequest request) throws UnsupportedEncodingException {
		String encoded = request.getParameter("m");
		return (encoded != null) ? new String(BaseEncoding.base64Url().decode(encoded),"utf-8") : null;
	}

}
