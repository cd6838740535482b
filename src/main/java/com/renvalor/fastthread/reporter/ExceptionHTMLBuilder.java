/*
 * Renders the exception section of a thread dump report as an HTML table with one row per
 * exception-throwing thread. Each row holds the HTML-escaped thread name, a brilliance button, a
 * shortened stack trace and a link to the full stack trace. Threads whose code is THROWABLE are
 * also gathered into a name-to-link map. buildExceptionProblemStatements turns that map into a
 * sentence, which becomes a WARNING problem count on the shared ProblemPrinter. An empty or null
 * exception map, or any failure while building, returns the shared no-problem box instead of a
 * table.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

public class ExceptionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(ExceptionCode.class);

	/**
	 * Suffixes placed after the linked thread names; the plural form is used once the summary
	 * holds two or more threads.
	 */
	public static final String EXCEPTION_MSG_MULTIPLE = " threads are throwing errors.";
	public static final String EXCEPTION_MSG_SINGLE = " thread is throwing an error.";

    /**
     * Returned as the same instance for empty input and whenever toProblemContent fails.
     */
    public static final StringBuilder NO_PROBLEM_CODE = new StringBuilder("<div class=\"box box-okay\" data-okay-message=\"No known exceptions are reported.\"></div>");
    public static final String R_START = "<tr class=\"item\">";

    public static final String R_END = "</tr>";

    /**
     * Opens the table, its wrappers and the tbody; the matching closing tags are appended after
     * the row loop.
     */
    public static final String TABLE_HEADER = "<div id=\"box-exception\" class=\"box no-border no-shadow\"><div class=\"table-wrapper\"><table id=\"table-exception\" class=\"table header-dark\"><thead><tr><th class=\"heading\">Thread</th><th class=\"heading\">Exception Stacktrace</th></tr></thead><tbody>";

    public static StringBuilder toProblemContent(AnalysisResult aResult, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
        try {
            Map<FThread, ExceptionCode> exceptionThreads = aResult.getExceptionThreads();
            if (exceptionThreads == null || exceptionThreads.size() == 0) {
                return NO_PROBLEM_CODE;
            }
            StringBuilder tableBuilder = new StringBuilder(TABLE_HEADER);
            Map<String, String> threadsExceptions = new HashMap<>();
            for (FThread fThread : exceptionThreads.keySet()) {
                // The opening anchor is left unclosed so callers can follow it with link text:
                // each row adds "stacktrace.</a>", and the summary adds an escaped name plus
                // "</u></a>". The tId parameter is the base64 of the thread's uniqueId, and "pc"
                // is sent as a bare flag before ycParam.
                String anchorTag = new StringBuilder().append("<a href=\"thread.jsp?tId=").append(CodecUtil.base64Encode(fThread.uniqueId())).append("&dumpId=").append(threadDumpId).append("&").append("pc").append(ReportURL.ycParam(request)).append("\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">").toString();
                // Only THROWABLE threads feed the summary sentence. The map is keyed by thread
                // name, so two such threads with the same name leave one entry, holding the later
                // anchor.
                if (exceptionThreads.get(fThread).equals(ExceptionCode.THROWABLE)) {
                    threadsExceptions.put(fThread.getName(), anchorTag);
                }
                // Each thread's description is built from its own exception code and anchor, and
                // is rendered as the button that precedes the stack trace.
                ProblemCountDescription builExceptionDesc = PCDescriptionFactory.builExceptionDesc(fThread, exceptionThreads.get(fThread), anchorTag, pc);
                String warningText = ProblemPrinter.buildBrillianceButton(builExceptionDesc);
                tableBuilder.append(R_START).
                append("<td class=\"ta-left\">").append("<div class=\"cell-heading\">Thread</div>")
                .append("<div class=\"cell-content\">" + Entities.escape(String.valueOf(fThread.getSmartName())) + "</div>")
                .append("</td>").append("<td class=\"ta-left\">").append("<div class=\"cell-heading\">Exception Stacktrace</div>").append("<div class=\"cell-content flex-ai-fs flex-d-col ta-left\">")
                        .append("<div class=\"thread-text\">").append(warningText)
                .append(
                	Beautician.shortVersion(fThread.getStackTrace()) + "<br/><span class=\"text-caption-1 font-semibold\">See complete " + anchorTag + "stacktrace.</a></span>")
                        .append("</div></div></td>")
                .append(R_END);
            }
            tableBuilder.append("</tbody></table></div></div>");
            // Empty when no thread had the THROWABLE code.
            String statements = buildExceptionProblemStatements(threadsExceptions);
            // The description is always built and filled, but it is registered only when the
            // statement text is non-empty.
            ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.EXCEPTION);
            pcDesc.setHeaderDescription(statements);
            pcDesc.setYCHeaderDescription(statements);
            // Jsoup parses the statement markup and text() keeps only its visible text, giving a
            // tag-free version for the API.
            pcDesc.setApiDescription(Jsoup.parse(statements).text());
            if (StringUtil.isValid(statements)) {
                pc.addProblemCount(pcDesc);
            }
            return tableBuilder;

        } catch (Exception e) {
            s_logger.error("Failed to build toProblemContent: " + ExceptionUtil.getDetails(e));
            return NO_PROBLEM_CODE;

        }

    }

	/**
	 * A null or empty map gives "". One entry gives its anchor, then the escaped name, then the
	 * closing tags and the singular suffix. With several entries, each is prefixed with &nbsp; and
	 * all but the last get a comma, followed by the plural suffix; the order follows HashMap
	 * iteration.
	 */
	public static String buildExceptionProblemStatements(Map<String, String> threads) {
        StringBuilder stringBuilder = new StringBuilder();
        if (threads == null || threads.size() == 0) {
            return stringBuilder.append("").toString();
        } else if (threads.size() == 1) {
            Map.Entry<String, String> next = threads.entrySet().iterator().next();
            return stringBuilder.append(next.getValue()).append(Entities.escape(String.valueOf(next.getKey()))).append("</u></a>").append(EXCEPTION_MSG_SINGLE).toString();
        } else {
            Set<Map.Entry<String, String>> entrySet = threads.entrySet();
            int size = threads.size();
            int count = 1;
            for (Map.Entry<String, String> entry : entrySet) {
                try {
                    // count starts at 1, so only the entry where count equals size gets no comma:
                    // for three entries the first two get a comma and the third does not.
                    String comma = count == size ? "" : ",";
                    stringBuilder.append("&nbsp;").append(entry.getValue()).append(Entities.escape(String.valueOf(entry.getKey()))).append("</u></a>").append(comma);
                    ++count;
                } catch (Exception e) {
                    s_logger.error("Failed to buildStatements() :" + ExceptionUtil.getDetails(e));
                }
            }
            stringBuilder.append(EXCEPTION_MSG_MULTIPLE);
            return stringBuilder.toString();
        }
    }
}
