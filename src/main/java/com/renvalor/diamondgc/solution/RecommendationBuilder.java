/*
 * Builds the Recommendation objects shown in a GC analysis report, each pairing an HTML-ready
 * message with a second argument that is a solution text, null or Boolean.TRUE. Messages come from
 * the string constants in three ways: placeholder templates filled by TextBuilder.buildText from a
 * key map, fixed prefix and suffix pairs wrapped around the value from ReportURL.ycParam to finish
 * a relative link, or a problem sentence joined to a flag hint. A few wholly fixed recommendations
 * are held as static instances. Every member is static and no mutable state is shared between
 * calls.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.util.TextBuilder;
import com.renvalor.ycrash.report.ReportURL;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RecommendationBuilder {
	
	/**
	 * Template for buildGCCauseRecommendation, where each @{...} name must match a key put into
	 * its input map; the dotted names are stored in that map as literal keys.
	 */
	public static final String CAUSE_PROBLEM_STATEMENT = "<strong>@{gcCauseDisplayData.totalTime}</strong> of GC pause time is triggered by <strong>'@{gcCauseDisplayData.gcCauseType}'</strong> event. @{gcCauseTypeDescription}.";
	public static final String HEAP_SOLUTION = "You can consider lowering the @{genType} Size.";
	/**
	 * The solution sentence is joined at class load, so the lowering advice always closes this
	 * message; genType occurs twice and both take the same map value.
	 */
	public static final String HEAP_PROBLEM_STATEMENT = "It looks like you have over allocated @{genType} size. During entire run, @{genType}'s peak utilization was only <strong>@{percentage}%</strong> of the allocated size. " + HEAP_SOLUTION;
	/**
	 * Flag hint appended by the three young-generation methods when isG1 is false;
	 * G1_YOUNG_GEN_ALTER is used instead when it is true.
	 */
	public static final String YOUNG_GEN_ALTER = "You can adjust the Young Generation size using the -Xmn or -XX:NewRatio JVM flags.";
	public static final String G1_YOUNG_GEN_ALTER = "You can adjust the Young Generation size using the -XX:G1NewSizePercent, -XX:G1MaxNewSizePercent JVM flags.";
	public static final String GC_THROUGHPUT_INCREASE_YOUNG_GEN = "It looks like your application is experiencing poor GC Throughput. To improve it, consider increasing the Young Generation size by 20% and observe the impact.";
	public static final String GC_THROUGHPUT_DECREASE_YOUNG_GEN = "It looks like your application is experiencing poor GC Throughput. To improve it, consider decreasing the Young Generation size by 20% and observe the impact.";
	public static final String GC_PAUSE_DECREASE_YOUNG_GEN = "It looks like your application is experiencing long GC pauses. To improve it, consider decreasing the Young Generation size by 20% and observe the impact.";
	/**
	 * Ends inside an href right after '?', so the value from ycParam becomes the link's query
	 * string; the matching suffix closes the quote and the anchor, and the two only form
	 * well-formed HTML when used as a pair around that value.
	 */
	public static final String STRING_DEDUPLICATION_PREFIX = "It looks like you are using G1 GC algorithm. If you are running on Java 8 update 20 and above, you may consider passing <b>-XX:+UseStringDeduplication</b> to your application. It will remove duplicate strings in your application and has potential to improve overall application's performance. You can learn more about this property in <a href='./gc-recommendations/stringdeduplication-solution.jsp?";
	public static final String STRING_DEDUPLICATION_SUFFIX = "' target='_blank' class=\"gc-rec-font\">this article.</a>";
	public static final String STRING_DEDUPLICATION_ZGC_PREFIX = "It looks like you are using ZGC algorithm. If you are running on Java 18 and above, you may consider passing <b>-XX:+UseStringDeduplication</b> to your application. It will remove duplicate strings in your application and has potential to improve overall application's performance. You can learn more about this property in <a href='./gc-recommendations/stringdeduplication-solution.jsp?";
	public static final String STRING_DEDUPLICATION_ZGC_SUFFIX = "' target='_blank' class=\"gc-rec-font\">this article.</a>";
	/**
	 * The template supplies the leading dash, so the flag is passed without it: flag
	 * "XX:ParallelGCThreads=2" renders as "-XX:ParallelGCThreads=2 has been configured."
	 */
	public static final String GC_THREAD_PROBLEM_STATEMENT = "-@{flag} has been configured. Less number of GC threads can affect Garbage collection performance. Consider removing this argument. Let the JVM decide the right value for the GC Thread count. (Note: JVM decides the GC thread count based on the CPU/Core count present on the container/host).";
	public static final String USE_COMPRESSED_OOPS_PREFIX = "-XX:+UseCompressedOops is not required to be passed, if you are running in Java SE 6 update 23 and later. Compressed oops is supported and enabled by default in Java SE 6u23 and later versions. For more details, <a href='./gc-recommendations/avoid-passing-XX+UseCompressedOops.jsp?";
	public static final String USE_COMPRESSED_OOPS_SUFFIX = "' target='_blank' class=\"gc-rec-font\">refer here.</a>";
	public static final String USE_GCLOG_FILE_ROTATION_PREFIX = "-XX:+UseGCLogFileRotation argument is not recommended to be passed. It can have undesirable effects. To learn more about it's effects and alternative solution refer to <a href='./gc-recommendations/try-to-avoid-xxusegclogfilerotation.jsp?";
	public static final String USE_GCLOG_FILE_ROTATION_SUFFIX = "' target='_blank' class=\"gc-rec-font\">refer here.</a>";
	public static final String CMS_DEPRECATED_PREFIX = "You are using CMS (Concurrent Mark & Sweep) GC algorithm. CMS GC has been deprecated in Java 9. You may consider switching to different GC algorithm. For more details refer to <a href='./gc-recommendations/cms-deprecated-next-steps-solution.jsp?";
	public static final String CMS_DEPRECATED_SUFFIX = "' target='_blank' class=\"gc-rec-font\">refer here.</a>";
	public static final String SYSTEM_GC = "It looks like 'System.gc()' or 'Runtime.getRuntime().gc()' API is explicitly invoked from your application or 3rd libraries used in your application. Explicit System.gc() call can degenerate GC performance.";
	public static final String IMPORTANT_G1_ARGUMENTS_PREFIX = "This application is using the G1 GC algorithm. If you are looking to tune G1 GC performance even further, here are the <a href='./gc-recommendations/important-g1-gc-arguments.jsp?";
	public static final String IMPORTANT_G1_ARGUMENTS_SUFFIX = "' target='_blank' class=\"gc-rec-font\">important G1 GC algorithm related JVM arguments</a>";
	public static final String INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS_PREFIX = "It looks like your application's Initial heap size and Max heap size is set to different values. Setting initial and Max heap size to same value has potential to improve your application's availability, performance and startup time. See <a href='./gc-recommendations/benefits-of-setting-initial-and-maximum-memory-size.jsp?";
	public static final String INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS_SUFFIX =  "' target='_blank' class=\"gc-rec-font\">details here</a>";

	/**
	 * Fills the three placeholders of CAUSE_PROBLEM_STATEMENT and pairs the result with the
	 * caller's solution text, which is passed through unchanged.
	 */
	public static Recommendation buildGCCauseRecommendation(GCCauseDisplayData gcCauseDisplayData, String gcCauseTypeDescription, String solution){
		Map<String,Object> inputMap = new HashMap<>();
		inputMap.put("gcCauseDisplayData.totalTime", gcCauseDisplayData.getTotalTime());
		// The stored cause name is looked up through GCCauseType.valueOf, so the sentence shows
		// its display text; the name must match a GCCauseType constant for the lookup to succeed.
		inputMap.put("gcCauseDisplayData.gcCauseType", GCCauseType.valueOf(gcCauseDisplayData.getoGCCauseType()).getDisplayText());
		inputMap.put("gcCauseTypeDescription", gcCauseTypeDescription);
		String problemStatement = TextBuilder.buildText(CAUSE_PROBLEM_STATEMENT, inputMap);
		return new Recommendation(problemStatement, solution);
	}
	
	/**
	 * The percentage is passed as a float and rendered by buildText inside the bold tag, as in
	 * "peak utilization was only 40%" for percentage 40.
	 */
	public static Recommendation buildHeapRecommendation(String genType, float percentage){
		Map<String,Object> inputMap = new HashMap<>();
		inputMap.put("genType", genType);
		inputMap.put("percentage", percentage);
		String problemStatement = TextBuilder.buildText(HEAP_PROBLEM_STATEMENT, inputMap);
		// The solution stays null because HEAP_PROBLEM_STATEMENT already ends with the lowering
		// advice.
		String solution = null; 
		return new Recommendation(problemStatement, solution);
	}
	
	/**
	 * Joins the throughput sentence and the flag hint with one space; isG1 true names
	 * G1NewSizePercent and G1MaxNewSizePercent, false names -Xmn and -XX:NewRatio. Boolean.TRUE is
	 * unboxed to a primitive, so the boolean constructor of Recommendation is chosen.
	 */
	public static Recommendation gcThroughputIncreaseYoungGenSize(boolean isG1){
		String youngGenAlter = isG1 ? G1_YOUNG_GEN_ALTER : YOUNG_GEN_ALTER;
		String msg = new StringBuilder(GC_THROUGHPUT_INCREASE_YOUNG_GEN).append(" ").append(youngGenAlter).toString();
		return new Recommendation(msg, Boolean.TRUE.booleanValue());
	}
	
	/**
	 * Same assembly as gcThroughputIncreaseYoungGenSize, differing only in advising a decrease.
	 */
	public static Recommendation gcThroughputDecreaseYoungGenSize(boolean isG1){
		String youngGenAlter = isG1 ? G1_YOUNG_GEN_ALTER : YOUNG_GEN_ALTER;
		String msg = new StringBuilder(GC_THROUGHPUT_DECREASE_YOUNG_GEN).append(" ").append(youngGenAlter).toString();
		return new Recommendation(msg, Boolean.TRUE.booleanValue());
	}
	
	/**
	 * Same assembly again, but the lead sentence blames long pauses rather than throughput.
	 */
	public static Recommendation gcPauseDecreaseYoungGenSize(boolean isG1){
		String youngGenAlter = isG1 ? G1_YOUNG_GEN_ALTER : YOUNG_GEN_ALTER;
		String msg = new StringBuilder(GC_PAUSE_DECREASE_YOUNG_GEN).append(" ").append(youngGenAlter).toString();
		return new Recommendation(msg, Boolean.TRUE.booleanValue());
	}
	
	/**
	 * Wraps the ycParam value between the G1 prefix and suffix; the second argument is left null.
	 */
	public static Recommendation stringDeDupG1GC(HttpServletRequest request) {
		String msg = STRING_DEDUPLICATION_PREFIX + ReportURL.ycParam(request) + STRING_DEDUPLICATION_SUFFIX;
		return new Recommendation(msg, null);
	}
	
	/**
	 * ZGC counterpart of stringDeDupG1GC, built the same way but citing Java 18 instead of Java 8
	 * update 20.
	 */
	public static Recommendation stringDeDupZGC(HttpServletRequest request) {
		String msg = STRING_DEDUPLICATION_ZGC_PREFIX + ReportURL.ycParam(request) + STRING_DEDUPLICATION_ZGC_SUFFIX;
		return new Recommendation(msg, null);
	}
	
	/**
	 * Only the flag placeholder is filled; the rest of the thread-count advice is fixed text in
	 * the template.
	 */
	public static Recommendation buildGCThreadCountRecommendation(String flag){
		Map<String,Object> inputMap = new HashMap<>();
		inputMap.put("flag", flag);
		String problemStatement = TextBuilder.buildText(GC_THREAD_PROBLEM_STATEMENT, inputMap);
		return new Recommendation(problemStatement, Boolean.TRUE.booleanValue());
	}
	
	/**
	 * Prefix, ycParam value and suffix must stay in this order, or the href and anchor break.
	 */
	public static Recommendation compressedOOps(HttpServletRequest request) {
		String msg = USE_COMPRESSED_OOPS_PREFIX + ReportURL.ycParam(request) + USE_COMPRESSED_OOPS_SUFFIX;
		return new Recommendation(msg, null);
	}
	
	/**
	 * Built like compressedOOps, linking to the log file rotation article instead.
	 */
	public static Recommendation gcLogFileRotation(HttpServletRequest request) {
		String msg = USE_GCLOG_FILE_ROTATION_PREFIX + ReportURL.ycParam(request) + USE_GCLOG_FILE_ROTATION_SUFFIX;
		return new Recommendation(msg, null);
	}
	
	/**
	 * Unlike the other link builders, this passes Boolean.TRUE as the second argument instead of
	 * null.
	 */
	public static Recommendation cmsDeprecated(HttpServletRequest request) {
		String msg = CMS_DEPRECATED_PREFIX + ReportURL.ycParam(request) + CMS_DEPRECATED_SUFFIX;
		return new Recommendation(msg, Boolean.TRUE.booleanValue());
	}
	
	/**
	 * Built once at class load and referenced as one shared instance, unlike the methods above
	 * that create a new Recommendation on each call.
	 */
	public final static Recommendation G1_GEN_CONFIGURED = new Recommendation("It looks like you have explicitly configured Young Gen/Old Gen/Survivor size. In G1 GC algorithm it's advised not to explicitly configure Young or Old generation or Survivor sizes. "
			+ "G1 GC will perform better if you let it make the runtime decisions on the generational heap sizes. Note: However you are welcome to configure perm Gen or Metaspace in G1.", null);
	
	/**
	 * Link target is the G1 arguments article; the query string again comes from ycParam.
	 */
	public static Recommendation importantG1arguments(HttpServletRequest request) {
		String msg = IMPORTANT_G1_ARGUMENTS_PREFIX + ReportURL.ycParam(request) + IMPORTANT_G1_ARGUMENTS_SUFFIX;
		return new Recommendation(msg, null);
	}
	
	/**
	 * Uses an absolute link, so it needs no request and is built once at class load.
	 */
	public final static Recommendation GC_THROUGHPUT_IMPROVEMENT = new Recommendation("Application's GC throughput is not up to the mark. There is a great room for improvement. You can improve the performance by following the <a href='https://blog.gc-analyzer.example/2023/05/31/how-to-aim-for-high-gc-throughput/' target='_blank'>steps outlined here</a>.", null);
	
	public final static Recommendation IMPORTANT_ZGC_ARGUMENTS = new Recommendation("This application is using the ZGC algorithm. If you are looking to tune ZGC performance even further, here are the <a href='https://blog.perf-tool.example/2023/06/30/java-zgc-algorithm-tuning/' target='_blank'>important ZGC algorithm related JVM arguments</a>", null);
	
	public final static Recommendation IMPORTANT_PARALLEL_GC_ARGUMENTS = new Recommendation("This application is using the Parallel GC algorithm. If you are looking to tune Parallel GC performance even further, here are the <a href='https://blog.perf-tool.example/2023/07/13/java-parallel-gc-tuning/' target='_blank'>important Parallel GC algorithm related JVM arguments</a>", null);
	
	/**
	 * Same prefix, ycParam and suffix assembly, paired with Boolean.TRUE like cmsDeprecated.
	 */
	public static Recommendation initialMaxHeapsize(HttpServletRequest request) {
		String msg = INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS_PREFIX + ReportURL.ycParam(request) + INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS_SUFFIX;
		return new Recommendation(msg, Boolean.TRUE.booleanValue());
	}
}
