/*
 * Turns detected thread-dump problems into the texts shown to users. Each build method asks the
 * ProblemPrinter for a new ProblemCountDescription with a severity and a Pattern. It then fills up
 * to five forms of the message: inline description, header, an optional YCHeader description using
 * the page-link form of buildAnchorTag, a detailed text without links, and an API text. The texts
 * come from the string constants below, which carry placeholder tokens such as <A>, <A2>, <M>, <P>
 * and <C>. Builders prefix counts or names, swap tokens through doTokenReplacement or
 * String.replace, and rewrite the bare pc parameter in a caller's anchor to pc=N, where N is the
 * new description's counter. Failures are logged and the partly filled description is still
 * returned, except in the socket-read builder; only the CPU-consuming-threads header registers its
 * own result with the ProblemPrinter.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.CallOrigin;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.JVMThreadType;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.CallOriginFinder;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

/**
 * Holds only static members and keeps no state between calls, so each builder's output depends
 * only on its arguments and on the ProblemPrinter it is given, which supplies the counter behind
 * every link.
 */
public class PCDescriptionFactory {
	private static final Logger s_logger = LogManager.getLogger(PCDescriptionFactory.class);
	/**
	 * Placeholder tokens found in the message constants. doTokenReplacement handles only ANCHOR
	 * and METHOD; ANCHOR_2, PERCENTAGE and COUNT are swapped by direct String.replace calls in the
	 * builders that use them, and they stay in the text verbatim wherever no such call runs.
	 */
	public static final String ANCHOR = "<A>";
	public static final String ANCHOR_2 = "<A2>";
	public static final String METHOD = "<M>";
	public static final String PERCENTAGE = "<P>";
	public static final String COUNT = "<C>";
	/**
	 * Stack-trace prompts come in two families: those holding the ANCHOR token become links once
	 * an anchor is substituted, while the NO_ANCHOR ones suit detailed texts that sit next to the
	 * stack trace itself and need no link.
	 */
	public static final String EXAMINE_BELOW_STACK_TRACE_NO_ANCHOR = "Examine below stack trace.";
	public static final String REVIEW_STACK_TRACE_POTENTIAL_ISSUES = "Review their <A>stack traces</a> to see any potential issues exist.";
	public static final String EXAMINE_STACK_TRACE = "Examine their <A>stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_SINGULAR= "Examine it's <A>stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_SUPPOSED_TODO ="Examine their <A> stack trace</u></a>, to make sure threads are doing what it is supposed to do.";
	public static final String EXAMINE_STACK_TRACE_SUPPOSED_TODO_SINGULAR = "Examine it's <A> stack trace</u></a>, to make sure thread is doing what it is supposed to do.";
	public static final String EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED = "Examine <A> <span class=\"hyperlink font-underline\">it's stack trace </span></u></a> to see why lock is not released. ";
	public static final String EXAMINE_STACK_TRACE_LOCK_NOT_RELEASED_NO_ANCHOR = "Examine below stack trace to see why lock is not released. ";
	public static final String EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR = "Examine their stack trace, to make sure threads are doing what it is supposed to do.";
	public static final String EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR_SINGULAR = "Examine it's stack trace, to make sure thread is doing what it is supposed to do.";
	public static final String CAUSED_BECAUSE_STACK_TRACE = "It's caused because of this <A> stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_2 = "it's caused because of this <A> stack trace.</u></a>";
	public static final String EXAMINE_STACK_TRACE_2_NO_ANCHOR="it's caused because of below stack trace.</u></a>";
	/**
	 * Leading and trailing spaces let this sentence sit between the BLOCKED-on-method sentence and
	 * the examine prompt in the ATHEROSCLEROSIS constants without extra separators.
	 */
	public static final String PROLONGED_BLOCKED = " If threads are BLOCKED for a prolonged period, your application may become unresponsive. ";
	public static final String WAITING_EXTERNAL_SYSTEM_SLOW_DOWN_TRANSCATIONS = "waiting for response from external system. It can slow down transactions.";
	/**
	 * Plural and singular forms begin with a space because builders put a count in front. They
	 * still hold METHOD, which computeExternalSystemMessage fills from the first thread, and its
	 * catch path returns the plural form with that token still in place.
	 */
	public static final String WAITING_EXTERNAL_SYSTEM = " threads are stuck at <M> waiting for response from external system. It can slow down transactions. ";
	public static final String WAITING_EXTERNAL_SYSTEM_1 = " thread is stuck at <M> waiting for response from external system. It can slow down transactions. ";
	public static final String WAITING_EXTERNAL_SYSTEM_API_DESCRIPTION = " threads are stuck at <M>";
	public static final String WAITING_EXTERNAL_SYSTEM_1_DESCRIPTION = " thread is stuck at <M>";
	/**
	 * Tutorial target for the ANCHOR_2 token; the socket-read builders wrap it in an anchor
	 * element that opens in a new tab.
	 */
	public static final String SOCKET_READ_TUTORIAL = "https://blog.fastthread.io/2018/09/02/threads-stuck-in-java-net-socketinputstream-socketread0";
	public static final String SOCKET_READ_RESOLUTION = "Here are the tips to resolve<A2> this problem.</a>";
	public static final String SOCKET_READ_EXAMINE_STACK_TRACE = "<A>Examine their stacktrace</u></a>. Here are tips to resolve <A2>this problem.</u></a>";
	public static final String SOCKET_READ_EXAMINE_STACK_TRACE_NO_ANCHOR = "Examine below stacktrace. Here are tips to resolve <A2>this problem.</u></a>";
	public static final String FINALIZER_TUTORIAL = "https://blog.fastthread.io/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/";
	/**
	 * Three forms of the CPU-consuming-threads notice: the full text scrolls to the page section
	 * through a data-scroll-target, the prefix and suffix wrap the page link from buildAnchorTag,
	 * and the API form has no markup at all.
	 */
	public static final String CPU_CONSUMING_THREADS = "If your application is experiencing high CPU consumption, the threads reported in the <a class=\"hyperlink font-underline font-semibold\" data-scroll-target=\"#section-cpu-consuming-threads\">CPU Consuming Threads</a> section might be contributing to the issue. Please review this section to investigate further.";
	public static final String CPU_CONSUMING_THREADS_RCA_PREFIX = "If your application is experiencing high CPU consumption, the threads reported in the ";
	public static final String CPU_CONSUMING_THREADS_SUFFIX = "<u>CPU Consuming Threads</u></a> section might be contributing to the issue.";
	public static final String CPU_CONSUMING_THREADS_API = "If your application is experiencing high CPU consumption, the threads reported in the CPU Consuming Threads section might be contributing to the issue. Please review this section to investigate further.";
	public static final String HASH_TABLE_SOLUTION = "Here are the <a href='https://blog.ycrash.io/2022/04/15/java-hashtable-hashmap-concurrenthashmap-performance-impact/' class='hyperlink font-underline font-semibold' target='_blank'>potential solutions</a> to address this problem.";
	/**
	 * The STUCK texts are appended to a count plus ' threads are ' or ' thread is ', so each
	 * starts mid-sentence; only the inline form holds ANCHOR, and the detailed form points at the
	 * stack trace below instead.
	 */
	public static final String WEBLOGIC_STUCK_THREADS_API_MSG = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. ";
	public static final String WEBLOGIC_STUCK_THREADS_INLINE_MSG = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. Study <A>their stacktrace</a> to understand it's behaviour.";
	public static final String WEBLOGIC_STUCK_THREADS_DETAILED_MSG = " in STUCK state. Threads that are taken out of the pool and not returned after a specified time period are marked as STUCK threads. It may or may not be a problem. Study the below stacktrace to understand it's behaviour.";
	/**
	 * Deadlock texts come in threes: an API text with no markup, an inline text naming the threads
	 * shown below, and a header whose ANCHOR becomes either an in-page or a page link.
	 */
	public static final String CIRCULAR_DEADLOCK_API_MSG = "Application is suffering from multi-level threads deadlock. ";
	public static final String CIRCULAR_DEADLOCK_MSG = "Application is suffering from multi-level threads deadlock. Below are the threads that are causing the deadlock";
	public static final String CIRCULAR_DEADLOCK_HEADER_MSG = "Application is suffering from multi-level threads deadlock. <A><u>Here are the threads</u></a> that are causing the deadlock";
	public static final String DEADLOCK_API_MSG = "The application is suffering from deadlock. ";
	public static final String DEADLOCK_MSG = "The application is suffering from deadlock. Below are the threads that are causing the deadlock";
	public static final String DEADLOCK_HEADER_MSG = "The application is suffering from deadlock. <A><u>Here are the threads</u></a> that are causing the deadlock";
	/**
	 * COUNT receives the size of the GC-thread list. PROBLEM forms go with DANGER severity and
	 * WARNING forms with any other; only the header forms hold ANCHOR.
	 */
	public static final String SEVERAL_SCAVENGERS_PROBLEM_INLINE_MSG = "There are <span class='alert_text'><b><C> Garbage Collection(GC) Threads</b></span>. This is a very high number of GC Threads. It may affect the application's performance. ";
	public static final String SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG = "There are <b><C> Garbage Collection(GC) Threads</b></span>. This is a very high <A>number of GC Threads</a>. It may affect the application's performance.";
	public static final String SEVERAL_SCAVENGERS_WARNING_INLINE_MSG = "There are <span class='alert_text'><b><C> Garbage Collection(GC) Threads</b></span>. This might be a high number of GC Threads. It may affect the application's performance. ";
	public static final String SEVERAL_SCAVENGERS_WARNING_HEADER_MSG = "There are <b><C> Garbage Collection(GC) Threads</b></span>. This might be a high <A>number of GC Threads</a>. It may affect the application's performance. ";
	public static final String FT_RECOMMENDATIONS_PAGE = "Follow <a href='./ft-recommendations/high-gc-threads.jsp' class='hyperlink font-underline font-semibold' target='_blank'>these steps to resolve this problem.</a>";
	/**
	 * Here METHOD receives the escaped name of the class that implements finalize(), not a method
	 * name; the inline form carries its own complete link, so it needs no anchor.
	 */
	public static final String NO_MAD_API_DESC = "finalize() method is implemented in <b><M></b> class. Poorly implemented finalize() method will degrade entire application's performance. ";
	public static final String NO_MAD_INLINE_DESC = "finalize() method is implemented in <b><M></b> class. Poorly implemented finalize() method will degrade entire application's performance. Make sure it is properly implemented. To learn about consequences of poorly implemented finalize() method <a href='https://blog.fastthread.io/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/' class='hyperlink font-underline font-semibold' target='_blank'>visit here.</a>";
	public static final String NO_MAD_HEADER_DESC = "finalize() method is implemented in <A><M></a> class. Poorly implemented finalize() method will degrade entire application's performance. ";
	public static final String ADDITIVES_MSG = "New threads are starting to block. It's an indication that lock is not getting released";
	/**
	 * Each form is appended to the blocking thread's name, and METHOD receives the lock details
	 * the caller passes in. Only the header and inline forms contain ANCHOR.
	 */
	public static final String LEPRECHAUN_API_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. ";
	public static final String LEPRECHAUN_HEADER_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine <A> <span class=\"hyperlink font-underline\">it's stack trace </span></u></a> to see why lock is not released. ";
	public static final String LEPRECHAUN_INLINE_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED as shown in the below graph. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine <A> <span class=\"hyperlink font-underline\">it's stack trace </span></u></a> to see why lock is not released. ";
	public static final String LEPRECHAUN_DETAILED_MESSAGE = " thread obtained <b><M></b>'s lock & did not release it. Due to that <b>finalizer thread</b> is BLOCKED as shown in the below graph. If Finalizer thread is blocked for a prolonged period, your application will experience memory problems. Examine below stack trace to see why lock is not released. ";
	public static final String THREAD_CONSUMING_HIGH_CPU = "thread is consuming high CPU ";
	public static final String THREAD_CAUSING_CPU_SPIKE_UP = "thread is consuming high CPU <P>";
	/**
	 * PERCENTAGE receives a parenthesised CPU share built in buildTopDataCPUDesc, and METHOD the
	 * thread's escaped smart name in bold.
	 */
	public static final String TOP_DATA_API_MESSAGE= "<b><M></b> thread is consuming high CPU <P>";
	public static final String TOP_DATA_HEADER_MESSAGE = "<b><M></b> thread is consuming high CPU <P>Examine it's <A>stack trace.</u></a>";
	public static final String TOP_DATA_INLINE_MESSAGE = "This thread is causing CPU consumption to spike up. Examine it's stacktrace given below.";
	public static final String TOP_DATA_DETAILED_MESSAGE = "Below thread is causing CPU consumption to spike up. Examine below stack trace.";
	public static final String TOP_DATA_GC_THREAD_INLINE_MESSAGE = "High CPU usage is caused by heavy garbage collection activity. To reduce garbage collection activity, please follow the <a href='https://blog.ycrash.io/2023/06/27/how-to-reduce-cpu-consumption-caused-by-garbage-collection/' class='hyperlink font-underline font-semibold' target='_blank'>tips given here</a>";
	public static final String TOP_DATA_COMPILER_THREAD_INLINE_MESSAGE="High CPU usage is caused by heavy JIT (Just In Time) compilation. To reduce JIT compilation activity, please follow the <a href='https://blog.ycrash.io/2022/05/26/jvm-c1-c2-compiler-thread-high-cpu-consumption/' class='hyperlink font-underline font-semibold' target='_blank'>tips given here</a>";
	public static final String EXCEPTION_EXAMINE_HEADER_MESSAGE = " Examine it's <A class='hyperlink'> stack trace.</u></a>";
	public static final String EXCEPTION_EXAMINE_INLINE_MESSAGE = " Examine it's stacktrace given below.";
	public static final String EXCEPTION_EXAMINE_API_MESSAGE = " Examine it's stacktrace.";
	public static final String LEARN_RESIZE_POOL = "Learn how to <a href='https://blog.fastthread.io/reduce-thread-pool-size-java-applications/' class='hyperlink font-underline font-semibold' target='_blank'>reduce the thread pool size.</a>";
	/**
	 * Fragments that follow the pool name. The hyperlink form adds a scroll link to the
	 * thread-pools section and is used only as header text; the plain form serves as the inline,
	 * detailed and API text.
	 */
	public static final String THREAD_POOL_HEADER_MESSAGE =  "More than 90% of threads in the ";
	public static final String THREAD_POOL_HYPERLINK_MESSAGE = " pool are idle and not performing any tasks. This indicates over-allocation of threads, which can waste system resources and degrade application performance. Consider resizing <a data-scroll-target='#section-thread-pools' class='hyperlink font-underline font-semibold'>the thread pool.</a> Learn how to <a href='https://blog.fastthread.io/reduce-thread-pool-size-java-applications/' class='hyperlink font-underline font-semibold' target='_blank'>reduce the thread pool size.</a>";
	public static final String THREAD_POOL_MESSAGE = " pool aren't doing any work. Consider resizing this thread pool. Learn how to <a href='https://blog.fastthread.io/reduce-thread-pool-size-java-applications/' class='hyperlink font-underline font-semibold' target='_blank'>reduce the thread pool size.</a>";
	public static final String THREAD_POOL_HEADER_CONSEQ = "It can slow down the transactions. ";
	public static final String THREADS_PAUSED = "Application threads are paused. It happens when there is heavy Garbage Collection activity or memory leak. To learn about Garbage collection tuning/troubleshooting <a href='https://www.youtube.com/watch?v=6G0E4O5yxks' class='hyperlink font-underline font-semibold' target='_blank'>click here</a>.";
	public static final String THREADS_STUCK_WAITING_BACKEND = " threads are stuck waiting for response from";
	public static final String RSI_NOTE = "(Note: If your application is unresponsive or poorly responding, it might be caused because these threads).";
	/**
	 * Suffixes for the external-slowdown texts. Both tokens must be replaced: ANCHOR by
	 * doTokenReplacement and ANCHOR_2 by a direct replace with the tutorial link.
	 */
	public static final String SOCKET_READ_RSI_INLINE_MSG_SUFFIX = " Examine it's <A> stack trace.</u></a> Here are the tips to resolve<A2> this problem.</a>";
	public static final String SOCKET_READ_RSI_DETAILED_MSG_SUFFIX = " Examine it's stack trace given below. Here are the tips to resolve<A2> this problem.</a>";
	/**
	 * Prefix of the blocked-RSI API sentence; its length is kept further down as
	 * BLOCKED_RSI_API_MSG_RCA_LEN.
	 */
	public static final String BLOCKED_RSI_API_MSG_RCA = " threads are BLOCKED on ";
	
	/**
	 * Returns only the opening a-tag; the templates it goes into carry the link words and the
	 * closing tag. With isYCHeader true the link goes to the thread report page for threadDumpId,
	 * with the description's counter as the fragment. Otherwise it scrolls within the current page
	 * to the notification for that counter. pcDesc must already have its counter, so this is
	 * called only after pc.buildProblemCountDescription.
	 */
	public static String buildAnchorTag(Integer threadDumpId, ProblemCountDescription pcDesc, boolean isYCHeader) {
		if (isYCHeader) {
			// Example: dump 42 and counter 3 give dumpId=42 followed by the fragment 3.
			return "<a href='ft-thread-report.jsp?dumpId="+ threadDumpId + "#" + pcDesc.getCounter()+"' class='hyperlink font-underline font-semibold'>";
		}
		// Example: counter 3 gives the scroll target #notification-message-3.
		return "<a data-scroll-target='#notification-message-" + pcDesc.getCounter() + "' class='hyperlink font-underline font-semibold'>";
	}
	
	/**
	 * Replaces every occurrence of ANCHOR first, then of METHOD, and skips either one whose value
	 * StringUtil.isValid rejects, leaving that token in the text; callers pass null to skip one
	 * deliberately. Because ANCHOR goes first, a METHOD token inside the anchor value would also
	 * be replaced. Other tokens such as ANCHOR_2, PERCENTAGE, COUNT and ORIGIN are left as they
	 * are.
	 */
	public static String doTokenReplacement(String text, String anchor, String method) {
		if (StringUtil.isValid(anchor)) {
			text = text.replace(ANCHOR, anchor);
		}if (StringUtil.isValid(method)) {
			text = text.replace(METHOD, method);
		}
		return text;
	}

	/**
	 * Escapes HTML special characters through jsoup, so characters such as < or & in thread and
	 * class names show as text rather than being read as markup. Null comes back as null, and a
	 * later string concatenation then prints the word null.
	 */
	private static String escapeHtml(String value) {
		return value == null ? null : Entities.escape(value);
	}
	
	/*
	 * Describes the locks held by the thread, listing at most two of them.
	 */
	protected static StringBuilder heldLocksDetails(FThread blockingThread){
		StringBuilder content = new StringBuilder();
		try {
			List<Lock> heldLocks = blockingThread.getHeldLocks();
			// No held locks, or a null list, gives an empty builder, so the traffic-jam sentence
			// runs straight on into ' Due to that'.
			if(heldLocks == null || heldLocks.size() == 0) {
				return content;
			}
			// The count and the singular or plural word come from the full list, even though at
			// most two locks are named below.
			content.append(" Before getting stuck, this thread obtained ").append("<b>" + blockingThread.getHeldLocks().size())
					.append(blockingThread.getHeldLocks().size() > 1 ? " locks" : " lock").append("</b> (");
			int counter = 0;
			boolean insertComma = Boolean.FALSE;
			for (Lock heldLock : heldLocks) {
				// The third lock stops the loop and adds an ellipsis instead. Example: locks A, B
				// and C give ' Before getting stuck, this thread obtained <b>3 locks</b> (A lock,
				// B lock...) and never released it.'
				if (++counter > 2) {
					content.append("...");
					break;
				}
				if (insertComma) {
					content.append(", ");
				} else {
					insertComma = Boolean.TRUE;
				}
				content.append(heldLock.getLockDetails() + " lock");
			}
			content.append(") and never released it.");
			
		} catch (Exception e) {
			// Any failure while reading the locks drops all lock text, so no half-built sentence
			// reaches the description.
			return new StringBuilder();
		}
		return content;
	}

	/**
	 * Builds the four texts from one shared lead sentence: the quoted thread name, its current
	 * method, the held-lock details, then the bold blocked count followed directly by
	 * threadStringText with no separator. hyperlink is an opening a-tag holding a bare pc
	 * parameter. The inline form links to the blocking thread, the detailed form points at the
	 * stack trace below, and the header puts the link on the words after 'as shown in this'.
	 */
	public static ProblemCountDescription buildTrafficJamDescription(FThread blockingThread, int blockedThreadCount, String threadStringText,
			String hyperlink, ProblemPrinter pc, ProblemCountDescription pcDesc) {
		try {
			// String.replace rewrites every occurrence of the text pc, so the bare pc parameter
			// becomes pc=N with N this description's counter, and the link opens this very
			// problem; the hyperlink should therefore hold pc only as that parameter.
			hyperlink = hyperlink.replace("pc", "pc="+pcDesc.getCounter()); 
			// commonText ends with ' BLOCKED ', and each form continues from there. Every form
			// copies it into a new StringBuilder, so appending to one form leaves commonText and
			// the others unchanged.
			StringBuilder commonText = new StringBuilder("'" + escapeHtml(blockingThread.getSmartName()) + "' ")
				.append("thread is stuck on ").append(blockingThread.getUICurrentMethodName()).append(".")
				.append(PCDescriptionFactory.heldLocksDetails(blockingThread)).append(" Due to that ")
				.append("<b>" + blockedThreadCount + threadStringText + "</b>").append(" BLOCKED ");
			StringBuilder solution = new StringBuilder();
			// Class-loader threads are checked first, so a thread that also passes the hash-table
			// test gets only the class-loading solution; threads that pass neither get no solution
			// sentence.
			if(ThreadUtil.isClassLoaderThread(blockingThread)) {
				solution.append(CLASS_LOADING_SOLUTION);
			}else if(ThreadUtil.isHashTableThread(blockingThread)) {
				solution.append(HASH_TABLE_SOLUTION);
			}
			// The inline form refers to the graph shown with it and puts the hyperlink right after
			// the quoted thread name, before ' to see why it is BLOCKED'.
			StringBuilder inlineDescription = new StringBuilder(commonText).append("as shown in the below graph. If threads are BLOCKED for a prolonged period, your application can become unresponsive.")
				.append(" Examine '" + escapeHtml(blockingThread.getSmartName()) + "'" + hyperlink).append(" to see why it is BLOCKED. ").append(solution);
		
			StringBuilder detailedDescription = new StringBuilder(commonText).append("as shown in the below graph. If threads are BLOCKED for a prolonged period, you application can become unresponsive.")
				.append(" Examine below stacktrace to see why it is BLOCKED. ").append(solution);
			// The header gets an ANCHOR token after 'as shown in this', and the next line swaps it
			// for the hyperlink; METHOD is passed as null, so no method token is touched.
			String headerDescription = new StringBuilder(commonText).append("as shown in this ").append(ANCHOR).append(" If threads are BLOCKED for a prolonged period, your application can become unresponsive. ").append(solution).toString();
			headerDescription = PCDescriptionFactory.doTokenReplacement(headerDescription.toString(), hyperlink, null);
			// The API form is the bare lead sentence plus a period, with no graph reference,
			// solution or link.
			String apiDescription = new StringBuilder(commonText).append(".").toString();
			pcDesc.setDescription(inlineDescription.toString());
			pcDesc.setDetailedDescription(detailedDescription.toString());
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Decides whether a traffic jam is reported and with what severity. When
	 * AppOffering.isEnterprise() is true the count must first exceed blockedThreadsThreshold;
	 * otherwise the threshold is ignored. After that, more than 10 blocked threads means DANGER
	 * and 6 to 10 means WARNING. Only then does the ProblemPrinter create a description, so
	 * smaller counts use no counter.
	 */
	public static ProblemCountDescription buildProblemCountDescription(int blockedThreadCount, ProblemPrinter pc,
			HttpServletRequest request, float blockedThreadsThreshold) {
		try {
			if((AppOffering.isEnterprise() && blockedThreadCount > blockedThreadsThreshold) || !AppOffering.isEnterprise()) {
				// Example: 8 blocked threads give WARNING, 11 give DANGER, and 5 give NONE, which
				// falls through to the sentinel below even outside the enterprise case.
				Severity severity = blockedThreadCount > 10 ? Severity.DANGER : (blockedThreadCount > 5 ? Severity.WARNING: Severity.NONE);
				if(severity != Severity.NONE){
					return pc.buildProblemCountDescription(severity, Pattern.TRAFFIC_JAM);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed at buildProblemCountDescription: " + ExceptionUtil.getBriefDetails(e));
		}
		// Returned when no problem is reported or something fails: severity NONE with counter -1,
		// built directly rather than through the ProblemPrinter.
		return new ProblemCountDescription(Severity.NONE, Pattern.TRAFFIC_JAM, Integer.valueOf(-1));
	}

	/**
	 * Always WARNING. Builds the STUCK texts from the count, a singular or plural verb phrase, and
	 * a link to the same-state page for dumpId filtered on WeblogicThreadState.STUCK.
	 */
	public static ProblemCountDescription buildWeblogicStuckDescription(int stuckThreadsCount, String dumpId,
			ProblemPrinter pc, HttpServletRequest request) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.WEBLOGIC_STUCK_THREADS);
		try {
			String problemTextPrefix = " threads are ";
			// Only a count of exactly 1 gets the singular form; 0 and every larger count read as
			// plural.
			if(stuckThreadsCount == 1) {
				problemTextPrefix = " thread is ";
			}
			// The query carries a bare pc parameter, which the next line rewrites to pc=N;
			// ReportURL.ycParam adds whatever it builds from request, and the link opens in a new
			// tab.
			String anchorTag = "<a href='same-state-threads.jsp?state="+WeblogicThreadState.STUCK+"&pc&dumpId=" +dumpId+ReportURL.ycParam(request)+"' class='hyperlink font-underline font-semibold' target='_blank'>";
			anchorTag = anchorTag.replace("pc", "pc="+pcDesc.getCounter());
			// The count comes first, then the verb phrase, then the template, which itself begins
			// with a space.
			String inlineDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_INLINE_MSG;
			inlineDesc = doTokenReplacement(inlineDesc, anchorTag, null);
			String detailedDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_DETAILED_MSG;
			String apiDesc = stuckThreadsCount + problemTextPrefix + WEBLOGIC_STUCK_THREADS_API_MSG;
			pcDesc.setDescription(inlineDesc);
			// The header reuses the linked inline text; the detailed form points at the stack
			// trace below instead, and the API form ends before any prompt.
			pcDesc.setHeaderDescription(inlineDesc);
			pcDesc.setDetailedDescription(detailedDesc);
			pcDesc.setApiDescription(apiDesc);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Always FATAL. The inline text has no link, the header links within the page, and the
	 * YCHeader description links to the report page. Both headers come from the same template and
	 * differ only in the anchor, because buildAnchorTag is called twice with the same counter. No
	 * detailed description is set here.
	 */
	public static ProblemCountDescription buildCircularDeadlockDescription(ProblemPrinter pc, int threadDumpId) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.FATAL, Pattern.CIRCULAR_DEADLOCK);
		try {
			String inlineDesc = CIRCULAR_DEADLOCK_MSG;
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE); 
			String headerDescription = doTokenReplacement(CIRCULAR_DEADLOCK_HEADER_MSG, anchorTag, null);
			anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE); 
			String ycHeaderDescription = doTokenReplacement(CIRCULAR_DEADLOCK_HEADER_MSG, anchorTag, null);
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
			pcDesc.setApiDescription(CIRCULAR_DEADLOCK_API_MSG);
			
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Same layout as the circular case, using the plain deadlock texts.
	 */
	public static ProblemCountDescription buildDeadlockDescription(ProblemPrinter pc, int threadDumpId) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.FATAL, Pattern.DEADLOCK);
		try {
			String inlineDesc = DEADLOCK_MSG; 
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE); 
			String headerDescription = doTokenReplacement(DEADLOCK_HEADER_MSG, anchorTag, null);
			anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE); 
			String ycHeaderDescription = doTokenReplacement(DEADLOCK_HEADER_MSG, anchorTag, null);
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
			pcDesc.setApiDescription(DEADLOCK_API_MSG);
			
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	

	/**
	 * Severity comes from the caller: DANGER selects the 'very high' wording and any other value
	 * selects the 'might be high' wording. Every form places gcThreads.size() in the COUNT token,
	 * and all forms except the API text end with the recommendations link. ANCHOR is filled after
	 * the branch, so both branches share the same link step.
	 */
	public static ProblemCountDescription buildScavengerDescription(Severity severity, List<FThread> gcThreads,
			ProblemPrinter pc, Integer threadDumpId) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.SEVERAL_SCAVENGERS);
		try {
			String inlineDescription = null;
			String headerDescription = null;
			String ycHeaderDescription = null;
			String apiDescription = null;
			if(Severity.DANGER == severity) {
				inlineDescription = SEVERAL_SCAVENGERS_PROBLEM_INLINE_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				headerDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				ycHeaderDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				apiDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
			}else {
				inlineDescription = SEVERAL_SCAVENGERS_WARNING_INLINE_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				headerDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				ycHeaderDescription = SEVERAL_SCAVENGERS_WARNING_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size())) + FT_RECOMMENDATIONS_PAGE;
				apiDescription = SEVERAL_SCAVENGERS_PROBLEM_HEADER_MSG.replace(COUNT, String.valueOf(gcThreads.size()));
			}
			// The ANCHOR in the header templates is filled twice from the same pcDesc counter: an
			// in-page link for the header and a page link for the YCHeader description.
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE); 
			headerDescription = PCDescriptionFactory.doTokenReplacement(headerDescription, anchorTag , null);

			anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE); 
			ycHeaderDescription = PCDescriptionFactory.doTokenReplacement(ycHeaderDescription, anchorTag , null);
			
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setYCHeaderDescription(ycHeaderDescription);
			// The API text still holds the unreplaced ANCHOR token and the bold and span tags.
			// Jsoup.parse treats them as markup, and text() keeps only the visible words, giving
			// plain text.
			pcDesc.setApiDescription(Jsoup.parse(apiDescription).text());
			
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
		
	}


	/**
	 * Always WARNING. finalizeClassName is escaped once and then fills METHOD in every form. The
	 * header forms also wrap it in an in-page or page link, and the detailed text is the same
	 * string as the inline one.
	 */
	public static ProblemCountDescription buildNoMadFinalizerDesc(String finalizeClassName, ProblemPrinter pc, int threadDumpId) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.NOMAD_FINALIZER);
		try {
			finalizeClassName = escapeHtml(finalizeClassName);
			// Passing null as the anchor leaves any ANCHOR untouched; the inline template has
			// none, because it carries its own complete link.
			String inlineDesc = doTokenReplacement(NO_MAD_INLINE_DESC, null, finalizeClassName);
			String anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.FALSE);
			String headerDesc = doTokenReplacement(NO_MAD_HEADER_DESC, anchorTag, finalizeClassName);
			anchorTag = buildAnchorTag(threadDumpId, pcDesc, Boolean.TRUE);
			String ycHeaderDesc = doTokenReplacement(NO_MAD_HEADER_DESC, anchorTag, finalizeClassName);
			String detailedDesc = inlineDesc;
			String apiDesc = doTokenReplacement(NO_MAD_API_DESC, null, finalizeClassName);
			
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setYCHeaderDescription(ycHeaderDesc);
			pcDesc.setDetailedDescription(detailedDesc);
			pcDesc.setApiDescription(apiDesc);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Always DANGER; one fixed sentence serves as all four texts, so nothing here depends on input
	 * beyond the ProblemPrinter.
	 */
	public static ProblemCountDescription buildAdditiveDesc(ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ADDITIVES);
		try {
			pcDesc.setDescription(ADDITIVES_MSG);
			pcDesc.setHeaderDescription(ADDITIVES_MSG);
			pcDesc.setDetailedDescription(ADDITIVES_MSG);
			pcDesc.setApiDescription(ADDITIVES_MSG);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Always DANGER. Each form is the escaped thread name followed by a template. lockDetails
	 * fills METHOD as given, and the caller's anchor fills ANCHOR after its pc rewrite; the
	 * detailed form points at the stack trace below.
	 */
	public static ProblemCountDescription buildLeprechaunDesc(FThread blockingThread, String anchor, String lockDetails, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.TOP_DATA);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			// getName is used here, where most other builders use getSmartName.
			String threadName = escapeHtml(blockingThread.getName());
			String inlineDesc = threadName + LEPRECHAUN_INLINE_MESSAGE;
			inlineDesc = doTokenReplacement(inlineDesc, anchor, lockDetails);
			String headerDesc = threadName + LEPRECHAUN_HEADER_MESSAGE;
			headerDesc = doTokenReplacement(headerDesc, anchor, lockDetails);
			String detailedDesc = threadName + LEPRECHAUN_DETAILED_MESSAGE;
			detailedDesc = doTokenReplacement(detailedDesc, anchor, lockDetails);
			String apiDesc =  threadName + LEPRECHAUN_API_MESSAGE;
			// The API template has no ANCHOR token, so only the lock details change it.
			apiDesc = doTokenReplacement(apiDesc, anchor, lockDetails);
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedDesc);
			pcDesc.setApiDescription(apiDesc);

		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Severity comes from the thread's average CPU divided by cpuCount and compared with 80 and
	 * 20; the same share, formatted, appears in the header and API texts. GC and compiler threads
	 * get a fixed tuning tip as inline and detailed text, and the tip is also appended to the
	 * header. Other threads get the generic stack-trace prompts.
	 */
	public static ProblemCountDescription buildTopDataCPUDesc(FThread fThread, String anchor, ProblemPrinter pc, int cpuCount) {
		Severity severity = null;
		// Example: average CPU 360 over 4 CPUs is 90, giving DANGER; 240 over 4 is 60, which fails
		// this test and passes the next, giving WARNING.
		if(DataFormatter.decimalFormat(fThread.getAvgCPU().floatValue()/cpuCount) >= 80){
			severity = Severity.DANGER;
		}
		// Exactly 80 passes both tests, and since this test runs last it ends as WARNING. Below 20
		// neither test passes, and severity stays null when handed to the ProblemPrinter.
		if(DataFormatter.decimalFormat(fThread.getAvgCPU().floatValue()/cpuCount) >= 20 && DataFormatter.decimalFormat(fThread.getAvgCPU().floatValue()/cpuCount) <= 80){
			severity = Severity.WARNING;
		}
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.TOP_DATA);
		try {
			// A non-null result from GCThreadType.parseGCThreadType on the thread name marks a GC
			// thread. The GC test is checked before the compiler test, so a thread matching both
			// gets the GC tip.
			GCThreadType isGCThread = GCThreadType.parseGCThreadType(fThread.getName());
			Boolean isCompilerThread = JVMThreadType.isCompilerThread(fThread);
			// Same pc rewrite as in the other builders; it must run after the description exists,
			// because the counter comes from pcDesc.
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter());
			String inlineDesc = null;
			if(isGCThread != null) {
				inlineDesc = PCDescriptionFactory.TOP_DATA_GC_THREAD_INLINE_MESSAGE;
			}else if(isCompilerThread){
				inlineDesc = PCDescriptionFactory.TOP_DATA_COMPILER_THREAD_INLINE_MESSAGE;
			}else {
				// TOP_DATA_INLINE_MESSAGE holds no tokens, so this call returns it unchanged.
				inlineDesc = PCDescriptionFactory.doTokenReplacement(TOP_DATA_INLINE_MESSAGE, anchor, null);
			}
			// Builds the share in parentheses followed by '. ', using the same division and
			// formatting as the severity tests, so the shown figure matches the severity.
			String CPUPercentage = fThread.getAvgCPU() != null? "("+DataFormatter.decimalFormat(fThread.getAvgCPU().floatValue()/cpuCount)+"%). ": "";
			String hearderMessage = TOP_DATA_HEADER_MESSAGE.replace(PERCENTAGE, CPUPercentage);
			String headerDesc = PCDescriptionFactory.doTokenReplacement(hearderMessage, anchor, escapeHtml(fThread.getSmartName()));
			// For GC and compiler threads the tuning tip is appended to the header after a space,
			// and the next line makes it the detailed text too.
			if(isGCThread != null || isCompilerThread) {
				headerDesc = new StringBuilder(headerDesc).append(" ").append(inlineDesc).toString();
			}
			String detailedDesc = isGCThread != null || isCompilerThread ? inlineDesc: PCDescriptionFactory.doTokenReplacement(TOP_DATA_DETAILED_MESSAGE, anchor, null);
			// The API form fills the same share and smart name, but its template has no ANCHOR, so
			// the anchor passed here changes nothing.
			String apiDesc = PCDescriptionFactory.doTokenReplacement(TOP_DATA_API_MESSAGE.replace(PERCENTAGE, CPUPercentage), anchor, escapeHtml(fThread.getSmartName()));
			pcDesc.setDescription(inlineDesc);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedDesc);
			pcDesc.setApiDescription(apiDesc);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Always WARNING. The lead text is the quoted, escaped smart name followed by whatever
	 * eCode.errorMsg returns for this thread. Inline and detailed texts add a prompt pointing at
	 * the stack trace below, the header adds a link prompt, and the API text is the lead alone.
	 */
	public static ProblemCountDescription builExceptionDesc(FThread fThread, ExceptionCode eCode, String anchor, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.EXCEPTION);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			// errorMsg is copied into new builders for the inline and header forms, so the API
			// text taken from it afterwards still holds only the lead.
			StringBuilder errorMsg = new StringBuilder( "'" + escapeHtml(fThread.getSmartName()) + "' ").append(eCode.errorMsg(fThread));
			String inlineDescription = new StringBuilder(errorMsg).append(EXCEPTION_EXAMINE_INLINE_MESSAGE).toString();
			String headerDescription = new StringBuilder(errorMsg).append(EXCEPTION_EXAMINE_HEADER_MESSAGE.replace(PCDescriptionFactory.ANCHOR, anchor)).toString();
			String apiDescription = errorMsg.toString();
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(inlineDescription);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Always WARNING. idlePercentage is read on a 0 to 100 scale, and exactly 100 switches to 'All
	 * N threads', where threadPoolCount is cast to int and so truncated, for example 12.0 to 12.
	 */
	public static ProblemCountDescription buildThreadPoolDesc(ProblemPrinter pc, String threadName, double idlePercentage, double threadPoolCount) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.THREAD_POOLS_SIZE);
		try {
			threadName = escapeHtml(threadName);
			String headerDesc, detailedMessage;
			if(idlePercentage == 100) {
				headerDesc = new StringBuilder().append("All ").append((int)threadPoolCount).append(" threads in the <b>").append(threadName).append(" </b>").append(THREAD_POOL_HYPERLINK_MESSAGE).toString();
				detailedMessage = new StringBuilder().append("All ").append((int)threadPoolCount).append(" threads in the <b>").append(threadName).append(" </b>").append(THREAD_POOL_MESSAGE).toString();
			}else {
				// Two decimals through String.format with the default locale, so 95.5 becomes
				// '95.50% of threads'. The inline, detailed and API texts all use the plain
				// fragment; only the header uses the scroll-link fragment.
				String percentageString = String.format("%.2f", idlePercentage);
				headerDesc = new StringBuilder().append(percentageString).append("% of threads in the <b>").append(threadName).append("</b>").append(THREAD_POOL_HYPERLINK_MESSAGE).toString();
				detailedMessage = new StringBuilder().append(percentageString).append("% of threads in the <b>").append(threadName).append("</b>").append(THREAD_POOL_MESSAGE).toString();	
			}
			pcDesc.setDescription(detailedMessage);
			pcDesc.setHeaderDescription(headerDesc);
			pcDesc.setDetailedDescription(detailedMessage);
			pcDesc.setApiDescription(detailedMessage);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Always WARNING under the thread-pool pattern. threadState RUNNABLE reads 'busy', and any
	 * other state, including null, reads 'BLOCKED'. blockedPercentage is the share of the pool the
	 * caller measured in that state, on a 0 to 100 scale.
	 */
	public static ProblemCountDescription buildThreadPoolSpecificStateDesc(ProblemPrinter pc, String threadName, String anchor, double blockedPercentage, double threadPoolCount, ThreadState threadState) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.THREAD_POOLS_SIZE);
		try {
			threadName = escapeHtml(threadName);
			String nature = (threadState == ThreadState.RUNNABLE? "busy. ": "BLOCKED. ");
			String headerMessage, detailedMessage;
			if(blockedPercentage == 100) {
				// Method calls bind tighter than +, so .replace(ANCHOR, anchor) runs only on the
				// trailing literal; that is enough, because the literal is the only part holding
				// the token. A null anchor makes replace throw, and the catch then leaves all
				// texts unset.
				headerMessage = "All "+ ((int)threadPoolCount) + " threads in the <b>" + threadName + "</b> pool are "+nature+THREAD_POOL_HEADER_CONSEQ+"Examine their <A>stack trace.</u></a>".replace(ANCHOR, anchor);
				detailedMessage = "All "+ ((int)threadPoolCount) + " threads in this thread pool are "+nature+THREAD_POOL_HEADER_CONSEQ;
			}else {
				// Zero decimals with rounding, so 92.6 shows as '93'. The detailed text says 'this
				// thread pool' rather than repeating the pool name, and it stops before the
				// examine prompt.
				String percentageString = String.format("%.0f", blockedPercentage);
				headerMessage = percentageString + "% of threads in the <b>" + threadName + "</b> pool are "+nature+THREAD_POOL_HEADER_CONSEQ+"Examine their <A>stack trace.</u></a>".replace(ANCHOR, anchor);
				detailedMessage = percentageString + "% of threads in this thread pool are "+nature+THREAD_POOL_HEADER_CONSEQ;	
				

			}
			pcDesc.setDescription(detailedMessage);
			pcDesc.setHeaderDescription(headerMessage);
			pcDesc.setDetailedDescription(detailedMessage);
			// The API text is the header text, link markup included.
			pcDesc.setApiDescription(headerMessage);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Always DANGER, with one fixed sentence about paused application threads for all four forms.
	 */
	public static ProblemCountDescription buildThreadsPaused(ProblemPrinter pc, HttpServletRequest request) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.THREADS_PAUSED);
		try {
			String inlineDescription = THREADS_PAUSED;
			String detailedDescription = THREADS_PAUSED;
			String headerDescription = THREADS_PAUSED;
			String apiDescription = THREADS_PAUSED;
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Picks the lead sentence for a group of threads by looking only at the first one. It uses a
	 * call-origin sentence when CallOriginFinder finds an origin of a type
	 * computeCallOriginMessage knows, and otherwise the generic external-system sentence with that
	 * thread's UI method name. The result starts with a space, so callers put the thread count
	 * directly in front.
	 */
	public static String computeExternalSystemMessage(List<FThread> rsiThreads) {
		try {
			// An empty list throws here; the catch then returns WAITING_EXTERNAL_SYSTEM with its
			// METHOD token unreplaced.
			FThread thread = rsiThreads.get(0);
			CallOrigin callOrigin = CallOriginFinder.find(thread);
			String msg = callOrigin != null ? computeCallOriginMessage(callOrigin) : null;
			// Covers both a missing origin and an origin type that computeCallOriginMessage maps
			// to null.
			if(!StringUtil.isValid(msg)) {
				return WAITING_EXTERNAL_SYSTEM.replace(METHOD, thread.getUICurrentMethodName());
			}
			return msg;
		} catch (Exception e) {
			s_logger.error("Failed to compute External System Message: "+ExceptionUtil.getDetails(e));
			return WAITING_EXTERNAL_SYSTEM;
		}
	}
	
	/**
	 * Maps the origin type to a sentence naming the escaped source. DAO and userCode say where the
	 * threads come from, Backend names what they wait on, and Frontend names where they wait for
	 * client data. Other types return null, and a null type makes the switch throw
	 * NullPointerException. None of these sentences holds METHOD, so later method replacements
	 * leave them as they are.
	 */
	public static String computeCallOriginMessage(CallOrigin callOrigin) {
		String msg;
		switch (callOrigin.getOriginType()) {
		case DAO: case userCode:
			msg = " threads from <b>" + escapeHtml(callOrigin.getSource()) + "</b> are stuck waiting for response from external system. It can slow down transactions. ";
			return msg;
		case Backend:
			msg = " threads are stuck waiting for response from <b>" + escapeHtml(callOrigin.getSource()) + "</b>. It can slow down transactions. ";
			return msg;
		case Frontend:
			msg = " threads are stuck in the <b>" + escapeHtml(callOrigin.getSource()) + "</b> while waiting for data from front-end clients. It can slow down transactions. "; 
			return msg;
		default:
			return null;
		}
	}

	/**
	 * Severity comes from the caller, under Pattern.RSI_BACKEND_SLOWDOWN. Each form is the count,
	 * the lead sentence, then a suffix whose ANCHOR gets the caller's anchor and whose ANCHOR_2
	 * gets a tutorial link opening in a new tab. Inline and header come out identical, the
	 * detailed form points at the stack trace below, and the API form is count plus lead sentence
	 * only.
	 */
	public static ProblemCountDescription buildExternalSlowdownDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI_BACKEND_SLOWDOWN);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			String message = computeExternalSystemMessage(rsiThreads);
			// Example: 4 threads with a Backend origin named X read '4 threads are stuck waiting
			// for response from <b>X</b>. It can slow down transactions.' followed by the linked
			// examine prompt and the tips link.
			String inlineText = rsiThreads.size() + message + SOCKET_READ_RSI_INLINE_MSG_SUFFIX;
			inlineText = doTokenReplacement(inlineText, anchor, null);
			// ANCHOR_2 is outside doTokenReplacement, so each form needs this separate replace, or
			// the raw token would reach the page.
			inlineText = inlineText.replace(ANCHOR_2, "<a href=\"" + SOCKET_READ_TUTORIAL
					+ "\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">");
			String headerText = rsiThreads.size() + message + SOCKET_READ_RSI_INLINE_MSG_SUFFIX;
			headerText = doTokenReplacement(headerText, anchor, null); 
			headerText = headerText.replace(ANCHOR_2, "<a href=\"" + SOCKET_READ_TUTORIAL
					+ "\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">");
			// The detailed suffix has no ANCHOR, so doTokenReplacement leaves it alone, but it
			// still carries ANCHOR_2 and gets the same tutorial link.
			String detailedText = rsiThreads.size() + message + SOCKET_READ_RSI_DETAILED_MSG_SUFFIX;
			detailedText = doTokenReplacement(detailedText, anchor, null); 
			detailedText = detailedText.replace(ANCHOR_2, "<a href=\"" + SOCKET_READ_TUTORIAL
					+ "\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">");
			// The API text keeps any bold markup from the call-origin sentence; only the examine
			// and tips suffix is left out.
			String apiDescription = rsiThreads.size() + message;
			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Character count of BLOCKED_RSI_API_MSG_RCA, worked out once when the class initialises.
	 */
	public static final int BLOCKED_RSI_API_MSG_RCA_LEN = BLOCKED_RSI_API_MSG_RCA.length();
	/**
	 * Blocked-on-method templates. METHOD receives the first thread's UI method name, and the UUID
	 * and class-loading variants below are these texts with a solution link appended.
	 */
	public static final String BLOCKED_RSI_API_MSG = " threads are BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. ";
	public static final String BLOCKED_RSI_HEADER_MSG = " threads are BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. Examine their <A>stack trace.</u></a>";
	public static final String BLOCKED_RSI_INLINE_MSG = " threads are BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. Examine their <A>stack trace.</u></a>";
	public static final String BLOCKED_RSI_DETAILED_MSG = " threads are BLOCKED on <M>. If threads are BLOCKED for a prolonged period, your application may become unresponsive. Examine below stack trace.";
	public static final String UUID_SOLUTION = " Here are the <a href='https://blog.ycrash.io/2022/03/09/java-uuid-generation-performance-impact/' class='hyperlink font-underline font-semibold' target='_blank'>potential solutions</a> to address this problem.";
	/**
	 * UUID_SOLUTION begins with its own space, while the class-loading forms add one explicitly
	 * because CLASS_LOADING_SOLUTION does not.
	 */
	public static final String BLOCKED_UUID_RSI_HEADER_MSG = BLOCKED_RSI_HEADER_MSG + UUID_SOLUTION;
	public static final String BLOCKED_UUID_RSI_INLINE_MSG = BLOCKED_RSI_INLINE_MSG + UUID_SOLUTION;
	public static final String BLOCKED_UUID_RSI_DETAILED_MSG = BLOCKED_RSI_DETAILED_MSG + UUID_SOLUTION;

	public static final String LAST_EXECUTED_METHODS_BOTTLE_NECK_MSG_SUFFIX = ". This typically occurs during a bottleneck, where a large number of threads converge on the same method. ";
	/**
	 * Templates for buildLastMethodsDescription: the bottleneck form for threads piled up at one
	 * method and the CPU form for runnable threads; both keep METHOD for the method name.
	 */
	public static final String LAST_EXECUTED_METHODS_BOTTLE_NECK_MSG = " threads are stuck at " + METHOD
			+ LAST_EXECUTED_METHODS_BOTTLE_NECK_MSG_SUFFIX;
	public static final String LAST_EXECUTED_METHODS_CPU_MSG_SUFFIX = ". If your application's CPU consumption is high or slowing down it could be caused because of these threads. ";
	public static final String LAST_EXECUTED_METHODS_CPU_MSG = " threads are executing " + METHOD + LAST_EXECUTED_METHODS_CPU_MSG_SUFFIX;
	public static final String CLASS_LOADING_SOLUTION = "Here are the <a href='https://blog.ycrash.io/2022/04/13/java-class-loading-performance-impact/' class='hyperlink font-underline font-semibold' target='_blank'>potential solutions</a> to address this problem.";
	public static final String BLOCKED_CLASS_LOADING_RSI_HEADER_MSG = BLOCKED_RSI_HEADER_MSG + " " + CLASS_LOADING_SOLUTION;
	public static final String BLOCKED_CLASS_LOADING_RSI_INLINE_MSG = BLOCKED_RSI_INLINE_MSG + " " + CLASS_LOADING_SOLUTION;
	public static final String BLOCKED_CLASS_LOADING_RSI_DETAILED_MSG = BLOCKED_RSI_DETAILED_MSG + " " + CLASS_LOADING_SOLUTION;

	/**
	 * IN_NATIVE texts have no METHOD token, so only a count is prefixed. The inline and detailed
	 * forms add RSI_NOTE, and only the header and inline forms hold ANCHOR.
	 */
	public static final String IN_NATIVE_RSI_API_MSG = " threads are in IN_NATIVE state and they all have same stack trace. If multiple threads exhibit same stack trace it might be a concern, you need to examine ";
	public static final String IN_NATIVE_RSI_HEADER_MSG = " threads are in IN_NATIVE state and they all have same stack trace. If multiple threads exhibit same stack trace it might be a concern, you need to examine <A>their stack trace</u></a>. ";
	public static final String IN_NATIVE_RSI_INLINE_MSG = " threads are in IN_NATIVE state and they all have same stack trace. If multiple threads exhibit same stack trace it might be a concern, you need to examine <A>their stack trace</u></a>. " + RSI_NOTE;
	public static final String IN_NATIVE_RSI_DETAILED_MSG = " threads are in IN_NATIVE state and they all have same stack trace. If multiple threads exhibit same stack trace it might be a concern, you need to examine their stack trace. "+ RSI_NOTE;
	/**
	 * Shared pieces of the WAITING texts. CONCERN stops at 'examine ', so header and detailed
	 * builders finish that sentence with linked or plain stack-trace words.
	 */
	public static final String WAITING_EXHIBIT_SAME_STACK_TRACE = " and they all have same stack trace. "; 
	public static final String CONCERN = "If multiple threads exhibit same stack trace it might be a concern, you need to examine ";
	
	/**
	 * Wrappers that choose the inline, header and detailed templates for
	 * buildBlockedRSIDescription; the API text is the same plain blocked sentence in every case.
	 */
	public static ProblemCountDescription buildBlockedGeneralRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		return buildBlockedRSIDescription(severity, rsiThreads, anchor, pc, BLOCKED_RSI_INLINE_MSG, BLOCKED_RSI_HEADER_MSG, BLOCKED_RSI_DETAILED_MSG);
	}
	
	/**
	 * UUID variant: the same texts plus the UUID solution link, outside the API form.
	 */
	public static ProblemCountDescription buildBlockedUUIDRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		return buildBlockedRSIDescription(severity, rsiThreads, anchor, pc, BLOCKED_UUID_RSI_INLINE_MSG, BLOCKED_UUID_RSI_HEADER_MSG, BLOCKED_UUID_RSI_DETAILED_MSG);
	}
	
	/**
	 * Severity comes from the caller, under Pattern.ALL_ROADS_TO_ROME. The first thread decides
	 * the wording: a call-origin sentence if one is found, the bottleneck sentence otherwise. The
	 * CPU sentence overrides both when that thread is a runnable application thread. The review
	 * prompt with the anchor is added to inline and header, but not to the detailed or API text.
	 */
	public static ProblemCountDescription buildLastMethodsDescription(Severity severity, List<FThread> threads, String anchor, String methodName, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.ALL_ROADS_TO_ROME);
		try {
			anchor = anchor.replace("pc", "pc=" + pcDesc.getCounter());
			FThread thread = threads.get(0);
			// This call passes Boolean.TRUE as a second argument to CallOriginFinder.find, unlike
			// the one-argument call in computeExternalSystemMessage.
			CallOrigin callOrigin = CallOriginFinder.find(thread, Boolean.TRUE);
			String uiMethodName = ThreadUtil.getUIMethodName(methodName);
			String msg = callOrigin != null ? computeCallOriginMessage(callOrigin) : LAST_EXECUTED_METHODS_BOTTLE_NECK_MSG;
			// computeCallOriginMessage returns null for unmapped origin types, so the bottleneck
			// sentence is the fallback there too.
			if(msg == null) {
				msg = LAST_EXECUTED_METHODS_BOTTLE_NECK_MSG;
			}
			FThread aThread = threads.get(0);
			// RUNNABLE alone is not enough: threads that ThreadUtil flags as misleading runnable
			// or as JVM threads keep the earlier wording.
			if(aThread.getState() == ThreadState.RUNNABLE && !ThreadUtil.isMisleadingRunnableThread(aThread) && !ThreadUtil.isJVMThread(aThread)) {
				msg = LAST_EXECUTED_METHODS_CPU_MSG;
			}
			String inlineMsg = msg + REVIEW_STACK_TRACE_POTENTIAL_ISSUES;
			// Call-origin sentences have no METHOD token, so only the template sentences take the
			// UI method name. Example: 12 runnable threads give '12 threads are executing' plus
			// the name and the CPU note, then the review prompt.
			String inlineText = threads.size() + inlineMsg.replace(METHOD, uiMethodName);
			inlineText = doTokenReplacement(inlineText, anchor, null);
			String headerText = threads.size() + inlineMsg.replace(METHOD, uiMethodName);
			headerText = doTokenReplacement(headerText, anchor, null);
			String detailedText = threads.size() + msg.replace(METHOD, uiMethodName);
			// The API text uses the raw methodName, while the other forms use the result of
			// ThreadUtil.getUIMethodName.
			String apiDescription = threads.size() + msg.replace(METHOD, methodName);
			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setApiDescription(apiDescription);
			pcDesc.setDetailedDescription(detailedText);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	public static ProblemCountDescription buildBlockedClassLoadingRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		return buildBlockedRSIDescription(severity, rsiThreads, anchor, pc, BLOCKED_CLASS_LOADING_RSI_INLINE_MSG, BLOCKED_CLASS_LOADING_RSI_HEADER_MSG, BLOCKED_CLASS_LOADING_RSI_DETAILED_MSG);
	}
	
	/**
	 * Common body of the blocked RSI builders, under Pattern.RSI. The method comes from the first
	 * thread, every text starts with the list size, the anchor fills ANCHOR after its pc rewrite,
	 * and the detailed text keeps no link. An empty list throws on get(0), and the description
	 * comes back without texts.
	 */
	private static ProblemCountDescription buildBlockedRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc, String inlineMsg, String headerMsg, String detailedMsg) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			String methodName = rsiThreads.get(0).getUICurrentMethodName();
			String inlineText = rsiThreads.size() + inlineMsg.replace(METHOD, methodName);
			inlineText = doTokenReplacement(inlineText, anchor, null);
			String headerText = rsiThreads.size() + headerMsg.replace(METHOD, methodName);
			headerText = doTokenReplacement(headerText, anchor, null);
			String detailedText = rsiThreads.size() + detailedMsg.replace(METHOD, methodName);
			// The API text always uses BLOCKED_RSI_API_MSG, so the solution links of the UUID and
			// class-loading variants never reach it.
			String apiDescription = rsiThreads.size() + BLOCKED_RSI_API_MSG.replace(METHOD, methodName);
			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Same layout as the blocked builder, but the IN_NATIVE templates carry no method, so only the
	 * count and the anchor vary; an empty list still works here, giving a count of 0.
	 */
	public static ProblemCountDescription buildNativeRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			String inlineText = rsiThreads.size() + IN_NATIVE_RSI_INLINE_MSG;
			inlineText = doTokenReplacement(inlineText, anchor, null);
			String headerText = rsiThreads.size() + IN_NATIVE_RSI_HEADER_MSG;
			headerText = doTokenReplacement(headerText, anchor, null);
			String detailedText = rsiThreads.size() + IN_NATIVE_RSI_DETAILED_MSG;
			String apiDescription = rsiThreads.size() + IN_NATIVE_RSI_API_MSG;
			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Length of a literal that repeats WAITING_EXHIBIT_SAME_STACK_TRACE rather than referring to
	 * it, so the two strings must be edited together to keep the length right.
	 */
	public static final int WAITING_EXHIBIT_SAME_TRACKTRACE_LEN = " and they all have same stack trace. ".length();
	public static final String WAITING_RSI_API_MSG_1 = " threads are WAITING on " + METHOD + " " + WAITING_EXHIBIT_SAME_STACK_TRACE + CONCERN;
	/**
	 * ORIGIN is a token of its own that doTokenReplacement ignores; buildWaitingRSIDescription
	 * replaces it directly.
	 */
	public static final String WAITING_RSI_API_MSG_2 = " threads originating from <b><ORIGIN></b> are in WAITING state" + WAITING_EXHIBIT_SAME_STACK_TRACE + CONCERN;
	public static final String WAITING_RSI_HEADER_SUFFIX_MSG = "<A>their stack trace</u></a>. ";
	public static final String WAITING_RSI_DETAILED_SUFFIX_MSG = "their stack trace. " + RSI_NOTE;
	public static final String RUNNABLE_APPLICATION_CPU = " If your application's CPU consumption is high,";
	/**
	 * RUNNABLE texts end with the EXAMINE_STACK_TRACE_2 prompt, linked in the inline form and
	 * without an anchor in the detailed form; the API form names neither the method nor the
	 * prompt.
	 */
	public static final String RUNNABLE_RSI_INLINE_MSG = " threads are in RUNNABLE state at " + METHOD + WAITING_EXHIBIT_SAME_STACK_TRACE + RUNNABLE_APPLICATION_CPU + " " + EXAMINE_STACK_TRACE_2;
	public static final String RUNNABLE_RSI_DETAILED_MSG = " threads are in RUNNABLE state at " + METHOD + " and they all have same stack trace." + RUNNABLE_APPLICATION_CPU + " " + EXAMINE_STACK_TRACE_2_NO_ANCHOR;	
	public static final String RUNNABLE_RSI_API_MSG = " threads are in RUNNABLE state and they all have same stack trace."; 
	public static final String DEEP_RECURSION = " thread is recursively looping. ";
	/**
	 * Deep-recursion texts are appended to the thread name; the first holds ANCHOR and serves as
	 * both inline and header text.
	 */
	public static final String DEEP_RECURSION_MSG = DEEP_RECURSION+"It can cause CPU spike. Examine <A> it's stacktrace</a>.";
	public static final String DEEP_RECURSION_MSG_DESCRIPTION = DEEP_RECURSION+"It can cause CPU spike.  Examine it's stacktrace given below";
	public static final String DEEP_RECURSION_API_DESCRIPTION = DEEP_RECURSION+"It can cause CPU spike. ";

	public static final String THREAD_LOOP_MSG = "If threads loop infinitely, CPU consumption will start to spike up.";
	/**
	 * Looping-thread texts in plural and singular forms. Builders put the count and a space in
	 * front, fill METHOD with the method name, and fill ANCHOR only in the header forms.
	 */
	public static final String THREAD_MILL_INLINE_MSG = " threads are looping on " + METHOD + ". "+THREAD_LOOP_MSG+" Looping threads stack trace are given below, examine it.";
	public static final String THREAD_MILL_INLINE_MSG_1_THREAD = " thread is looping on " + METHOD + ". "+THREAD_LOOP_MSG+" Looping thread's stack trace is given below, examine it.";
	public static final String THREAD_MILL_API_MSG = " threads are looping on " + METHOD + ". "+THREAD_LOOP_MSG;
	public static final String THREAD_MILL_HEADER_MSG =THREAD_MILL_API_MSG+ " Examine <A><u> their stacktrace</u></a>.";
	public static final String THREAD_MILL_API_MSG_1_THREAD = " thread is looping on " + METHOD + "</a>. " + THREAD_LOOP_MSG;
	public static final String THREAD_MILL_HEADER_MSG_1_THREAD = THREAD_MILL_API_MSG_1_THREAD + " Examine <A><u> it's stacktrace</u></a>.";
	/**
	 * Socket-read texts join the external-system sentence with an examine prompt: inline forms use
	 * the prompt without an anchor, header forms the linked one, and both still hold ANCHOR_2.
	 */
	public static final String A_SOCKET_READ_INLINE_MSG = WAITING_EXTERNAL_SYSTEM + SOCKET_READ_EXAMINE_STACK_TRACE_NO_ANCHOR;
	public static final String A_SOCKED_READ_INLINE_MSG_1_THREAD = WAITING_EXTERNAL_SYSTEM_1 + SOCKET_READ_EXAMINE_STACK_TRACE_NO_ANCHOR;
	public static final String A_SOCKET_READ_HEADER_MSG = WAITING_EXTERNAL_SYSTEM + SOCKET_READ_EXAMINE_STACK_TRACE;
	public static final String A_SOCKED_READ_HEADER_MSG_1_THREAD = WAITING_EXTERNAL_SYSTEM_1+ SOCKET_READ_EXAMINE_STACK_TRACE;
	/**
	 * BLOCKED-on-method texts for one or many threads, built from the method sentence,
	 * PROLONGED_BLOCKED and an examine prompt; only the header forms hold ANCHOR.
	 */
	public static final String ATHEROSCLEROSIS_EXAMINE_STACK_TRACE = " Examine below stacktrace to see why they are BLOCKED.";
	public static final String ATHEROSCLEROSIS_INLINE_MSG = " threads are BLOCKED on " + METHOD + "." + PROLONGED_BLOCKED + ATHEROSCLEROSIS_EXAMINE_STACK_TRACE;
	public static final String ATHEROSCLEROSIS_INLINE_MSG_1_THREAD = " thread is BLOCKED on " + METHOD + "." + PROLONGED_BLOCKED + ATHEROSCLEROSIS_EXAMINE_STACK_TRACE;
	public static final String ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE = "<A> Examine their stacktrace.</u></a>";
	public static final String ATHEROSCLEROSIS_API_MSG= " threads are BLOCKED on " + METHOD + "." + PROLONGED_BLOCKED;
	public static final String ATHEROSCLEROSIS_HEADER_MSG=ATHEROSCLEROSIS_API_MSG+ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE;
	public static final String ATHEROSCLEROSIS_API_MSG_1 = " thread is BLOCKED on " + METHOD + "." + PROLONGED_BLOCKED;
	public static final String ATHEROSCLEROSIS_HEADER_MSG_1 = ATHEROSCLEROSIS_API_MSG_1 + ATHEROSCLEROSIS_HEADER_EXAMINE_STACK_TRACE;
	/**
	 * Long-stack texts in plural and singular forms, each combined with the matching examine
	 * prompt: linked for inline and header, plain for detailed.
	 */
	public static final String LENGTHY_MSG = " threads stack length is greater 400 lines. Large size stacks may cause StackOverflowError. ";
	public static final String LENGTHY_MSG_SINGULAR = " thread's stack length is greater 400 lines. Large size stacks may cause StackOverflowError. ";
	public static final String LENGTHY_INLINE_MSG = LENGTHY_MSG+EXAMINE_STACK_TRACE_SUPPOSED_TODO;
	public static final String LENGTHY_INLINE_MSG_SINGULAR = LENGTHY_MSG_SINGULAR+EXAMINE_STACK_TRACE_SUPPOSED_TODO_SINGULAR;
	public static final String LENGTHY_HEADER_MSG = LENGTHY_MSG+EXAMINE_STACK_TRACE;
	public static final String LENGTHY_HEADER_MSG_SINGULAR = LENGTHY_MSG_SINGULAR+EXAMINE_STACK_TRACE_SINGULAR;
	public static final String LENGTHY_DETAILED_MSG = LENGTHY_MSG+EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR;
	public static final String LENGTHY_DETAILED_MSG_SINGULAR = LENGTHY_MSG_SINGULAR+EXAMINE_THEIR_STACK_TRACE_NO_ANCHOR_SINGULAR;

	/**
	 * Severity comes from the caller, under Pattern.RSI. With no call origin, the API text names
	 * the first thread's current method; with one, it names the UI method name of the origin's
	 * source. Header and detailed texts then finish the open 'examine' sentence with linked or
	 * plain words.
	 */
	public static ProblemCountDescription buildWaitingRSIDescription(Severity severity, List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severity, Pattern.RSI);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			FThread rsiThread = rsiThreads.get(0);
			String methodName = rsiThread.getUICurrentMethodName();
			CallOrigin origin =  CallOriginFinder.find(rsiThread);
			String originMethod = origin != null? ThreadUtil.getUIMethodName(origin.getSource()) : null;
			// Example: 7 threads with no origin give '7 threads are WAITING on' plus the method
			// name, the same-stack-trace sentence and the concern sentence ending at 'examine '.
			String apiDescription =(origin == null ? rsiThreads.size() + WAITING_RSI_API_MSG_1.replace(METHOD, methodName) : rsiThreads.size() + WAITING_RSI_API_MSG_2.replace("<ORIGIN>", originMethod)); 
			// These literals match WAITING_RSI_HEADER_SUFFIX_MSG and
			// WAITING_RSI_DETAILED_SUFFIX_MSG, but do not refer to them, so edits to those
			// constants do not reach this method.
			String headerText = apiDescription + "<A>their stack trace</u></a>. ";
			headerText = doTokenReplacement(headerText, anchor, null);
			// The inline text is the linked header plus RSI_NOTE, so it is built only after the
			// anchor has been substituted.
			String inlineText = headerText + RSI_NOTE;
			String detailedText = apiDescription + "their stack trace. " + RSI_NOTE;
			pcDesc.setDescription(inlineText);
			pcDesc.setHeaderDescription(headerText);
			pcDesc.setDetailedDescription(detailedText);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Always WARNING, under Pattern.RSI_CPU. The first thread's current method fills METHOD.
	 * Inline and header are the same linked text, the detailed form uses the ending without an
	 * anchor, and the API text names only the count.
	 */
	public static ProblemCountDescription buildRunnableRSIDescription(List<FThread> rsiThreads, String anchor, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.RSI_CPU);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			String methodName = rsiThreads.get(0).getUICurrentMethodName();
			String inlineDescription = rsiThreads.size() + RUNNABLE_RSI_INLINE_MSG;
			inlineDescription = inlineDescription.replace(METHOD, methodName);
			inlineDescription = doTokenReplacement(inlineDescription, anchor, null);
			String headerDescription = rsiThreads.size() + RUNNABLE_RSI_INLINE_MSG;
			headerDescription = headerDescription.replace(METHOD, methodName);
			headerDescription = doTokenReplacement(headerDescription, anchor, null);
			String detailedDescription = rsiThreads.size() + RUNNABLE_RSI_DETAILED_MSG;
			detailedDescription = detailedDescription.replace(METHOD, methodName);
			String apiDescription = rsiThreads.size() + RUNNABLE_RSI_API_MSG;
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Always DANGER, under Pattern.ATHLETE. The texts are the escaped smart name plus the
	 * deep-recursion templates, and the linked form serves as both inline and header text.
	 */
	public static ProblemCountDescription buildDeepRecursionDescription(FThread deepRecursionThread, String method,
			ProblemPrinter pc, HttpServletRequest request, String anchor) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHLETE);
		try {
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			String inlineDescription = DEEP_RECURSION_MSG;
			String threadName = escapeHtml(deepRecursionThread.getSmartName());
			inlineDescription = threadName+DEEP_RECURSION_MSG;
			inlineDescription = doTokenReplacement(inlineDescription, anchor, null);
			String description = threadName+DEEP_RECURSION_MSG_DESCRIPTION;
			String apiDescription = threadName+DEEP_RECURSION_API_DESCRIPTION;
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(inlineDescription);
			pcDesc.setDetailedDescription(description);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}

	/**
	 * Severity rises with the number of looping threads: 6 or more give FATAL, 3 to 5 DANGER, and
	 * fewer WARNING. More than one thread selects plural wording, so a single thread reads as
	 * singular. The header link comes from
	 * BaseFastThreadComparativeReporter.sameStateThreadsHyperlink with the RAD code.
	 */
	public static ProblemCountDescription buildTreadMillDescription(List<FThread> loopingThreads, String method,
			String methodName, ProblemPrinter pc, HttpServletRequest request) {
		Severity severityLevel = Severity.WARNING;
		// A null list keeps WARNING; the text building below then throws inside the try, which
		// logs the error, and the description comes back without texts.
		if (loopingThreads != null) {
			if (loopingThreads.size() >= 6) {
				severityLevel = Severity.FATAL;
			} else if (loopingThreads.size() >= 3) {
				severityLevel = Severity.DANGER;
			} else {
				severityLevel = Severity.WARNING;
			}
		}
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(severityLevel, Pattern.THREAD_MILL);

		try {
			String inlineDescription = loopingThreads.size() > 1 ? THREAD_MILL_INLINE_MSG
					: THREAD_MILL_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, methodName);
			// The count goes in front after METHOD is replaced, and the detailed text is the same
			// string as the inline one.
			inlineDescription = loopingThreads.size() + " " + inlineDescription;
			String detailedDescription = inlineDescription;
			String headerDescription = loopingThreads.size() > 1 ? THREAD_MILL_HEADER_MSG : THREAD_MILL_HEADER_MSG_1_THREAD;
			headerDescription = headerDescription.replace(METHOD, methodName);
			// The header anchor is built with pc.getProblemCounter() and does not go through the
			// pc rewrite used by the other builders.
			headerDescription = headerDescription.replace(ANCHOR,BaseFastThreadComparativeReporter.sameStateThreadsHyperlink(
					"RAD", method, pc.getProblemCounter(), request));
			headerDescription = loopingThreads.size() + " " + headerDescription;
			String apiDescription = loopingThreads.size() > 1 ? THREAD_MILL_API_MSG : THREAD_MILL_API_MSG_1_THREAD;
			apiDescription = apiDescription.replace(METHOD, methodName);
			apiDescription = loopingThreads.size() + " " + apiDescription;
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Always DANGER, under Pattern.ATHEROSCLEROSIS, with the escaped method in every form. Unlike
	 * the other builders, it returns null on any failure, including one inside
	 * buildProblemCountDescription, so callers must check the result.
	 */
	public static ProblemCountDescription buildAtherosclerosisSocketReadDescription(List<FThread> blockedThreads, String method, ProblemPrinter pc, HttpServletRequest request) {
		try {
			ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS);

			String methodText = escapeHtml(method);
			// Inline uses the prompt without an anchor, so only METHOD and ANCHOR_2 need filling;
			// the count is prefixed after METHOD is set.
			String inlineDescription = blockedThreads.size() > 1 ? A_SOCKET_READ_INLINE_MSG : A_SOCKED_READ_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, methodText);
			inlineDescription = blockedThreads.size() + " " + inlineDescription;
			// The detailed text is taken before the tutorial link goes in, then gets the same link
			// separately below, so both end up equal.
			String detailedDescription = inlineDescription;
			inlineDescription = inlineDescription.replace(ANCHOR_2,
					"<a href=\"" + SOCKET_READ_TUTORIAL
							+ "\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\"><u>");

			String headerDescription = blockedThreads.size() > 1 ? A_SOCKET_READ_HEADER_MSG : A_SOCKED_READ_HEADER_MSG_1_THREAD;
			// doTokenReplacement fills ANCHOR with the BAD same-state link plus an opening
			// underline tag, and METHOD with the escaped method.
			headerDescription = doTokenReplacement(headerDescription, BaseFastThreadComparativeReporter.sameStateThreadsHyperlink(
					"BAD", method, pc.getProblemCounter(), request) + "<u>", methodText);
			headerDescription = headerDescription.replace(ANCHOR_2,
					"<a href=\"" + SOCKET_READ_TUTORIAL
							+ "\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\"><u>");
			headerDescription =   blockedThreads.size() + " " + headerDescription;
			detailedDescription = detailedDescription.replace(ANCHOR_2,
					"<a href=\"" + SOCKET_READ_TUTORIAL
							+ "\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\"><u>");
			// The API form is the plain external-system sentence with the count, without prompt or
			// links.
			String apiDescription = blockedThreads.size() > 1 ? WAITING_EXTERNAL_SYSTEM : WAITING_EXTERNAL_SYSTEM_1;
			apiDescription = apiDescription.replace(METHOD, methodText);
			apiDescription = blockedThreads.size() + " " + apiDescription;
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);
			return pcDesc;
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Same flow as the socket-read builder, using the plain BLOCKED templates. uiMethod fills
	 * METHOD as given, while method feeds only the same-state link. Failures are logged, and the
	 * description is returned rather than null.
	 */
	public static ProblemCountDescription buildAtherosclerosisDescription(List<FThread> blockedThreads, String method, String uiMethod, ProblemPrinter pc, HttpServletRequest request) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS);
		try {
			String inlineDescription = blockedThreads.size() > 1 ? ATHEROSCLEROSIS_INLINE_MSG : ATHEROSCLEROSIS_INLINE_MSG_1_THREAD;
			inlineDescription = inlineDescription.replace(METHOD, uiMethod);
			inlineDescription = blockedThreads.size() + " " + inlineDescription;
			String detailedDescription = inlineDescription;

			String headerDescription = blockedThreads.size() > 1 ? ATHEROSCLEROSIS_HEADER_MSG : ATHEROSCLEROSIS_HEADER_MSG_1;
			headerDescription = headerDescription.replace(METHOD, uiMethod);
			headerDescription = headerDescription.replace(ANCHOR,
					BaseFastThreadComparativeReporter.sameStateThreadsHyperlink("BAD", method, pc.getProblemCounter(), request)
							+ "<u>");
			headerDescription =   blockedThreads.size() + " " + headerDescription;
			
			String apiDescription = blockedThreads.size() > 1 ? ATHEROSCLEROSIS_API_MSG : ATHEROSCLEROSIS_API_MSG_1;
			apiDescription = apiDescription.replace(METHOD, uiMethod);
			apiDescription = blockedThreads.size() + " " + apiDescription;
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Always WARNING, under Pattern.LENGTHY_THREADS. Only a count above 1 takes the plural
	 * templates, so 1 and 0 read as singular. The anchor comes from the given StringBuilder and
	 * gets the pc rewrite.
	 */
	public static ProblemCountDescription buildLengthStackDescription(int largeStacktraceSize, StringBuilder largeStackAnchorTag, ProblemPrinter pc) {
		ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.LENGTHY_THREADS);
		try {
			String anchor = largeStackAnchorTag.toString();
			anchor = anchor.replace("pc", "pc="+pcDesc.getCounter()); 
			// Example: 3 gives '3 threads stack length is greater 400 lines...' followed by the
			// linked examine prompt.
			String inlineDescription = largeStacktraceSize > 1 ? largeStacktraceSize + LENGTHY_INLINE_MSG :largeStacktraceSize + LENGTHY_INLINE_MSG_SINGULAR ;
			inlineDescription = doTokenReplacement(inlineDescription, anchor, null);
			String headerDescription = largeStacktraceSize > 1 ? largeStacktraceSize + LENGTHY_HEADER_MSG : largeStacktraceSize + LENGTHY_HEADER_MSG_SINGULAR ;
			headerDescription = doTokenReplacement(headerDescription, anchor, null);
			String detailedDescription = largeStacktraceSize > 1 ? largeStacktraceSize + LENGTHY_DETAILED_MSG : largeStacktraceSize + LENGTHY_DETAILED_MSG_SINGULAR;
			String apiDescription = largeStacktraceSize > 1 ? largeStacktraceSize + LENGTHY_MSG : largeStacktraceSize + LENGTHY_MSG_SINGULAR;
			pcDesc.setDescription(inlineDescription);
			pcDesc.setHeaderDescription(headerDescription);
			pcDesc.setDetailedDescription(detailedDescription);
			pcDesc.setApiDescription(apiDescription);
		} catch (Exception e) {
			s_logger.error("Failed to build description:" + ExceptionUtil.getDetails(e));
		}
		return pcDesc;
	}
	
	/**
	 * Unlike the builders above, this one adds its result to pc itself through addProblemCount and
	 * returns nothing. It is WARNING under Pattern.ATHLETE and sets only the API, header and
	 * YCHeader texts. Because the add is the last step, a failure before it is logged and nothing
	 * is added.
	 */
	public static void buildReportHeaderForCPUConsumingThreads(Integer threadDumpId, ProblemPrinter pc) {
		try {
			ProblemCountDescription pcDescription = pc.buildProblemCountDescription(Severity.WARNING,
					Pattern.ATHLETE);

			// The page-link form of buildAnchorTag goes between the RCA prefix and suffix, so the
			// suffix supplies the link words and the closing tag.
			String anchorTag = buildAnchorTag(threadDumpId, pcDescription, Boolean.TRUE);
			StringBuilder cpuConsumingThreadsRCA = new StringBuilder(CPU_CONSUMING_THREADS_RCA_PREFIX).append(anchorTag)
					.append(CPU_CONSUMING_THREADS_SUFFIX);

			pcDescription.setApiDescription(CPU_CONSUMING_THREADS_API);
			pcDescription.setHeaderDescription(CPU_CONSUMING_THREADS);
			pcDescription.setYCHeaderDescription(cpuConsumingThreadsRCA.toString());
			pc.addProblemCount(pcDescription);

		} catch (Exception e) {
			s_logger.error("Failed to build the report header for cpu consuming threads in buildReportHeaderForCPUConsumingThreads"
					+ ExceptionUtil.getBriefDetails(e));
		}
	}

}
