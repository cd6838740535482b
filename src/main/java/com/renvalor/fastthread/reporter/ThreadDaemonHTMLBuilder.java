/*
 * Turns grouped thread lists from an analysis result into HTML and chart fragments for a
 * thread-dump report, one group per daemon status or per platform/virtual kind. Each group is a
 * SameTypeThreads whose type string picks the label, CSS class and link target. The content
 * builders render one box per group through buildBox and sum the group sizes. The JSON and
 * colour-set builders walk the same list in the same order, so each colour lines up with its chart
 * point. Every method catches its own exceptions, logs them and returns an empty or fallback value
 * instead of throwing.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadsDetailsAndCount;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDaemonHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(ThreadDaemonHTMLBuilder.class);
	public static final String DAEMON = "Daemon";
	public static final String NON_DAEMON = "Non-Daemon";

	/**
	 * True only when there are at least two daemon-status groups; a null list, an empty list or a
	 * single group (all daemon or all non-daemon) yields false, since one group alone gives
	 * nothing to compare.
	 */
	public static boolean daemonStatusExist(AnalysisResult ar) {
		List<SameTypeThreads> threadDaemonStatus = ar.getThreadsDaemonStatus();
		if(threadDaemonStatus == null || threadDaemonStatus.size()<=1) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Returns null both when there are no groups and when rendering fails, so callers must treat
	 * null as "no section" rather than as an empty box set.
	 */
	public static ThreadsDetailsAndCount toDaemonStatusContent(AnalysisResult ar, Integer dumpId, HttpServletRequest request) {
		try {
			List<SameTypeThreads> threadDaemonStatus = ar.getThreadsDaemonStatus();
			StringBuilder sb = new StringBuilder();
			int numberOfThreads = 0;
			if(threadDaemonStatus == null || threadDaemonStatus.size() ==0) {
				return null;
			}
		
			Iterator<SameTypeThreads> iter = threadDaemonStatus.iterator();
			SameTypeThreads threadState = null;
			
			while(iter.hasNext()) {
				threadState = iter.next();
				// Counts every group, because the else branch below treats any type other than
				// "true" as non-daemon.
				numberOfThreads =numberOfThreads + threadState.getThreads().size();
				
				// The group type holds the daemon flag as the text "true" or another value; the
				// link always carries the fixed Daemon or Non-Daemon state name, not the raw type.
				if(threadState.getType().equals("true")) {
					String vdAnchorTag = "<a href='same-state-threads.jsp?state="+DAEMON+"&dumpId="+dumpId+ReportURL.ycParam(request)+"' class='btn btn-app btn-app-mediumReportMobile btn-view-details' target='_blank'>View Details</a>";
					sb.append(buildBox(vdAnchorTag,"state-daemon",threadState.getThreads().size(),"DAEMON"));
				}
				else {
					String vdAnchorTag = "<a href='same-state-threads.jsp?state="+NON_DAEMON+"&dumpId="+dumpId+ReportURL.ycParam(request)+"' class='btn btn-app btn-app-mediumReportMobile btn-view-details' target='_blank'>View Details</a>";
					sb.append(buildBox(vdAnchorTag,"state-non-daemon",threadState.getThreads().size(),"NON-DAEMON"));
				}
			}
			// Pairs the concatenated boxes with the total; for example, groups of 12 and 5 threads
			// produce two boxes and a count of 17.
			return new ThreadsDetailsAndCount(sb.toString(),numberOfThreads);
		} catch (Exception e) {
			s_logger.error("Failed to build toDaemonStatusContent(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Sums the sizes of all groups, returning 0 for a null or empty list or when a group's thread
	 * list raises an exception; dumpId and request do not affect the result.
	 */
	public static int totalThreadsCount(List<SameTypeThreads> threadDaemonStatus, Integer dumpId, HttpServletRequest request) {
		try {
			int numberOfThreads = 0;
			if(threadDaemonStatus == null || threadDaemonStatus.size() ==0) {
				return 0;
			}
		
			Iterator<SameTypeThreads> iter = threadDaemonStatus.iterator();
			SameTypeThreads threadState = null;
			
			while(iter.hasNext()) {
				threadState = iter.next();
				numberOfThreads =numberOfThreads + threadState.getThreads().size();
			}
			return numberOfThreads;
		} catch (Exception e) {
			s_logger.error("Failed to get the threads count: " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	/**
	 * Renders the platform-versus-virtual section the same way as the daemon one, but reads
	 * getPlatformVirtualThreads and passes each group's raw type as the link state.
	 */
	public static ThreadsDetailsAndCount toVirtualThreadsContent(AnalysisResult ar, Integer dumpId, HttpServletRequest request) {

		try {
			List<SameTypeThreads> threadDaemonStatus = ar.getPlatformVirtualThreads();
			StringBuilder sb = new StringBuilder();
			int numberOfThreads = 0;
			if(threadDaemonStatus == null || threadDaemonStatus.size() ==0) {
				return null;
			}
		
			Iterator<SameTypeThreads> iter = threadDaemonStatus.iterator();
			SameTypeThreads threadState = null;
			
			while(iter.hasNext()) {
				threadState = iter.next();
				String vdAnchorTag = "<a href='same-state-threads.jsp?state="+threadState.getType()+"&dumpId="+dumpId+ReportURL.ycParam(request)+"' class='btn btn-app btn-app-mediumReportMobile btn-view-details' target='_blank'>View Details</a>";
				// Only the exact types "PLATFORM" and "VIRTUAL" get a box and count toward the
				// total; any other type is skipped entirely, so the count can be lower than the
				// sum of all groups.
				if(threadState.getType().equals("PLATFORM")) {
					numberOfThreads =numberOfThreads + threadState.getThreads().size();
					sb.append(buildBox(vdAnchorTag,"state-platform",threadState.getThreads().size(),"Platform"));
				}
				else if(threadState.getType().equals("VIRTUAL")) {
					numberOfThreads =numberOfThreads + threadState.getThreads().size();
					sb.append(buildBox(vdAnchorTag,"state-virtual",threadState.getThreads().size(),"Virtual Threads"));
				}
			}
			return new ThreadsDetailsAndCount(sb.toString(),numberOfThreads);
		} catch (Exception e) {
			s_logger.error("Failed to build toDaemonStatusContent(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	
	}
	
	/**
	 * Wraps the count and label in a grid box; color is used as an extra CSS class, and the anchor
	 * HTML is inserted as given.
	 */
	public static StringBuilder buildBox(String vdAnchorTag,String color, int numberOfThreads, String state) {
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"box box-thread-state grid-d-6 grid-m-12 "+color+"\">"
				+ "<p><span class=\"count\">"+numberOfThreads+"</span>"+state+"</p>"
				+ vdAnchorTag+""
				+ "</div>");
		return sb;
	}
	
	/**
	 * Emits one chart data point per group as a trailing-comma list of object literals, with y
	 * being the group's share of all threads across the list.
	 */
	public static String threadDaemonJSON(List<SameTypeThreads> threadDaemonStatus) {
		StringBuilder sb = new StringBuilder();
		
		try {
			if(threadDaemonStatus == null || threadDaemonStatus.size() ==0) {
				return sb.toString();
			}
			// The total is computed once over the whole list so every point's percentage uses the
			// same denominator.
			int totalThreads = FastThreadHTMLReporter.getTotalThreadsCount(threadDaemonStatus);
			Iterator<SameTypeThreads> iter = threadDaemonStatus.iterator();
			SameTypeThreads threadState = null;
			
			while(iter.hasNext()) {
				threadState = iter.next();
				List<FThread> threads = threadState.getThreads();
				String daemonName = threadState.getType().equals("true")?DAEMON:NON_DAEMON;
				sb.append(" { y: ").append(FastThreadHTMLReporter.getPercentageFloat(threads.size(),totalThreads)).append(", legendText: \"").append(daemonName).append("\", label: \"").append(daemonName).append("\"}, ");
			}
			return sb.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build daemon JSON: " + ExceptionUtil.getDetails(e));
		}
		return new String();
	}
	
	/**
	 * Emits a bracketed colour list ending in "]; ", one entry per group in list order, so it
	 * matches the points produced from the same list.
	 */
	public static String platFormVirtualColorset(List<SameTypeThreads> threadDaemonStatus) {
		try {
			StringBuilder sb = new StringBuilder();
			if(threadDaemonStatus == null || threadDaemonStatus.size() ==0) {
				return sb.toString();
			}
			sb.append("[");
			Iterator<SameTypeThreads> iter = threadDaemonStatus.iterator();
			SameTypeThreads threadState = null;
			
			while(iter.hasNext()) {
				threadState = iter.next();
				
					// Only "PLATFORM" gets the green variable; every other type, including
					// "VIRTUAL", gets the blue one.
					if(threadState.getType().equals("PLATFORM")) {
						sb.append("\"--color-state-green-3\",");
					}
					else {
						sb.append("\"--color-state-blue-1\",");
					}
				
			}
			sb.append("]; ");
			return sb.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build threadDaemonColorset(): " + ExceptionUtil.getDetails(e));
		}
		return "[\"--color-non-daemon\",\"--color-daemon\"]);";
	}
	
	/**
	 * For types "true" then "false" this yields ["--color-daemon","--color-non-daemon",]; with the
	 * trailing comma kept.
	 */
	public static String threadDaemonColorset(List<SameTypeThreads> threadDaemonStatus) {
		try {
			StringBuilder sb = new StringBuilder();
			if(threadDaemonStatus == null || threadDaemonStatus.size() ==0) {
				return sb.toString();
			}
			sb.append("[");
			Iterator<SameTypeThreads> iter = threadDaemonStatus.iterator();
			SameTypeThreads threadState = null;
			
			while(iter.hasNext()) {
				threadState = iter.next();
				
					if(threadState.getType().equals("true")) {
						sb.append("\"--color-daemon\",");
					}
					else {
						sb.append("\"--color-non-daemon\",");
					}
				
			}
			sb.append("]; ");
			return sb.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build threadDaemonColorset(): " + ExceptionUtil.getDetails(e));
		}
		return "[\"--color-non-daemon\",\"--color-daemon\"]);";
	}	
}
