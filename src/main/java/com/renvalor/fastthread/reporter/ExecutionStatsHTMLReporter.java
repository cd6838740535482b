/*
 * Renders the most-used lines of code from a dump's analysis as an HTML table. The busiest lines
 * come first, with at most MAX_ROWS rows. The overload that takes a dump id looks up the
 * AnalysisResult in the request's session and delegates to the overload that takes the result. The
 * session given to the constructor is kept only so getSession can return it.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jsoup.nodes.Entities;

/**
 * The lines of code most threads pass through (execution statistics), when they were computed
 * for the dump.
 */
public class ExecutionStatsHTMLReporter {

	/**
	 * The cap on rows. Lines of code beyond the first ten by thread count are dropped from the
	 * table.
	 */
	public static final int MAX_ROWS = 10;

	private final HttpSession session;

	public ExecutionStatsHTMLReporter(HttpSession session) {
		this.session = session;
	}

	public StringBuilder buildLOCContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		// Without a request there is no session to read. The result is then null and the section
		// comes out empty.
		AnalysisResult result = request != null ? SessionReportManager.getAnalysisResultFromSession(request, threadDumpId) : null;
		return buildLOCContent(result, threadDumpId, pc, request);
	}

	public StringBuilder buildLOCContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		// A missing result, or one with no line-of-code data, gives an empty builder, so no table
		// is produced.
		if (result == null || result.getMostUsedLOC() == null || result.getMostUsedLOC().isEmpty()) {
			return sb;
		}
		// The entries are copied into a list so they can be sorted without changing the result's
		// map.
		List<Map.Entry<String, List<FThread>>> entries = new ArrayList<>(result.getMostUsedLOC().entrySet());
		// Sorts in descending order of thread count. List.sort is stable, so ties keep the map's
		// iteration order.
		entries.sort((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()));
		sb.append("<table class=\"table header-dark\" id=\"table-most-used-loc\"><thead><tr><th class=\"heading\">Line of code</th><th class=\"heading\">Threads</th></tr></thead><tbody>");
		// With 25 entries only the top 10 are written; with 3 entries all 3 are written.
		for (Map.Entry<String, List<FThread>> entry : entries.subList(0, Math.min(MAX_ROWS, entries.size()))) {
			// The line of code is HTML-escaped, since stack text can contain characters such as
			// '<' in "<init>".
			sb.append("<tr><td>").append(Entities.escape(entry.getKey())).append("</td><td>").append(entry.getValue().size()).append("</td></tr>");
		}
		return sb.append("</tbody></table>");
	}

	public HttpSession getSession() {
		return session;
	}
}
