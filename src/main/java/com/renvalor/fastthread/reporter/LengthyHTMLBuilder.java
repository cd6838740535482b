/*
 * Builds the stack-length section: a table with one row per SameTypeThreads bucket, each linking
 * to the same-state-threads page filtered by length, plus a doughnut chart placeholder. If the
 * MORE_THAN_FOUR_HUNDRED bucket has threads and they are not exactly the deep-recursion threads, a
 * length-stack problem is registered and its markup is placed above the table. Otherwise an okay
 * box is placed there. Empty input gives a "No Threads Found!" box, and any failure gives null.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LengthyHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(LengthyHTMLBuilder.class);
	/**
	 * Serves both as the state value and as the name of the parameter that carries the base64
	 * bucket type.
	 */
	public static final String LENGTH = "length";

    public static StringBuilder toLengthyThreadsContent(AnalysisResult result, List<SameTypeThreads> lengthyThreads, String threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
        try {
            if (lengthyThreads == null || lengthyThreads.size() == 0) {
                return new StringBuilder("<div class=\"box box-okay\" data-okay-message=\"No Threads Found!\"></div>");
            }
            StringBuilder topContent = new StringBuilder();
            // The script sets a page-level flag, threadsLengthExists, and is only emitted when
            // there is at least one bucket.
            StringBuilder content = new StringBuilder("<script>var threadsLengthExists = true</script><div class=\"boxes-container grid grid-12\"><div id=\"box-threads-length\" class=\"box no-border no-shadow grid-d-7 grid-t-12 grid-m-12\"><div class=\"table-wrapper table-on-mobile-wrapper\"><table id=\"table-threads-length\" class='table table-on-mobile header-dark'><thead><tr><th class=\"heading\">Stack Length</th><th class=\"heading\">Thread Count</th></tr></thead><tbody>");
            int largeStacktraceSize = 0;
            StringBuilder largeStackAnchorTag = null;
            List<FThread> largeStackThreads = null;
            for (SameTypeThreads sameTypeThreads : lengthyThreads) {
				StringBuilder anchorTag = new StringBuilder("<a href='same-state-threads.jsp?state=" + LENGTH)
						.append("&pc&" + LENGTH + "="
								+ CodecUtil.base64Encode(sameTypeThreads.getType())
                        + "&dumpId=" + threadDumpId + ReportURL.ycParam(request)
						+ "' class=\"hyperlink font-semibold font-underline\" target='_blank'>");
                // Only the bucket of this type is remembered; if several matched, the last one
                // wins. A null thread list counts as 0, which keeps the problem branch off.
                if (StackSize.MORE_THAN_FOUR_HUNDRED.toString().equals(sameTypeThreads.getType())) {
                    largeStacktraceSize = sameTypeThreads.getThreads() != null ? sameTypeThreads.getThreads().size() : 0;
                    largeStackThreads = sameTypeThreads.getThreads();
                    largeStackAnchorTag = anchorTag;
                }
                content.append("<tr><td><div class=\"cell-content flex-jc-fs ta-left\">")
                        .append(anchorTag).append(sameTypeThreads.getType()).append("</a></div></td><td><div class=\"cell-content\">").append(sameTypeThreads.getThreads() != null ? sameTypeThreads.getThreads().size() : 0)
                        .append("</div></td></tr>");
            }
            // Reported only when the large-stack threads differ from the deep-recursion set. If 5
            // threads exceed 400 frames and deep recursion lists those same 5, the okay box is
            // shown instead.
            if (largeStacktraceSize > 0 && !isSame(largeStackThreads,result.getDeepRecursionThreads())) {
                ProblemCountDescription pcDescription = PCDescriptionFactory.buildLengthStackDescription(largeStacktraceSize, largeStackAnchorTag, pc);
                // The markup returned by addProblemCount goes into topContent, ahead of the table.
                topContent.append(pc.addProblemCount(pcDescription));
            } else {
                topContent.append("<div class=\"box box-okay\" data-okay-message=\"No Problem in Stack trace length.\"></div>");
            }
            content.append("</table></div></div>")
			.append("<div class=\"box box-chart has-padding grid-d-5 grid-t-12 grid-m-12\">")
			.append("<div class=\"chart-container chart-container-doughnut\">")
			.append("<div class=\"chart-wrapper\" id=\"chart-threads-length" + threadDumpId + "\">")
			.append("</div></div></div></div>");
			return topContent.append(content);
        } catch (Exception e) {
            s_logger.error("Failed to toLengthyThreadsContent(): " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * True when both lists have the same size and every deep-recursion thread is found in the
     * large-stack list using FThread equality. An exception, for example from a null list, is
     * logged and the method falls through to true, so the caller shows the okay box.
     */
    private static boolean isSame(List<FThread> largeStackThreads, List<FThread> deepRecursionThreads) {
        boolean identical = Boolean.TRUE;
        try {
            if (largeStackThreads.size() != deepRecursionThreads.size()) {
                return Boolean.FALSE;
            }
            for (FThread deepRecursionThread : deepRecursionThreads) {
                if (!largeStackThreads.contains(deepRecursionThread)) {
                    return Boolean.FALSE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in notReportedInDeepRecursion: " + ExceptionUtil.getDetails(e));
        }
        return identical;
    }
}
