/*
 * Turns parsed thread-dump data into HTML fragments for reports: thread cards, identity summaries,
 * resource-usage bars and stack traces. The eight-argument pretty method builds the full thread
 * card. It escapes text with escapeHTMLEntities, marks search hits when a list of Match entries is
 * given, embeds prettyResouceConsumption output and picks one of three stack renderings. Stack
 * lines go through prettyStackLine, which escapes first and then bolds locks and source locations,
 * so the order of escaping and markup decides what ends up as tags. Every method is static and
 * shares no state besides the constant markup strings.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.html.HtmlEscapers;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.hserrpid.entity.HsErrPidThread;
import com.renvalor.util.AppOffering;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Beautician {

	private static final Logger s_logger = LogManager.getLogger(Beautician.class);
	/**
	 * Returned by normal, highlight and pretty for a null stack or one with no lines.
	 */
	public static String NO_CONTENT = "";
	public static final String DELIMITER = " - ";
	public static final String NEW_LINE = "<br/>";
	public static final String BOLD_START = "<b>";
	public static final String BOLD_END = "</b>";
	public static final String GREEN_START = "<span style=\"color: var(--color-report-green-900)\">";
	public static final String GREEN_END = "</span>";
	public static final String RED_START = "<span style=\"color: var(--color-report-red-600)\">";
	public static final String RED_END = "</span>";
	public static final String BLUE_START = "<span style=\"color: var(--color-report-blue-600)\">";
	public static final String BLUE_END = "</span>";
	/**
	 * Red text inside bold; the end string closes the span before the b tag so the two nest
	 * correctly.
	 */
	public static final String HIGHLIGHT_START = BOLD_START + RED_START;
	public static final String HIGHLIGHT_END = RED_END + BOLD_END;
	public static final String H2_START = "<h2>";
	public static final String H2_END = "</h2>";
	/**
	 * Puts the red span inside the h2 and closes it before the heading ends.
	 */
	public static final String H2_HIGHLIGHT_START = "<h2>" + RED_START;
	public static final String H2_HIGHLIGHT_END = RED_END + "</h2>";
	
	
	
	
	/**
	 * Builds a one-line summary: the bold green escaped name, then nativeThreadId, state and
	 * threadType, each only when present, separated by DELIMITER. State and thread type are
	 * appended through their string form without escaping. With no thread type, the line ends in
	 * the delimiter that follows the state.
	 */
	public static String pretty(HsErrPidThread hThread) {
		StringBuilder b = new StringBuilder();
		b.append(BOLD_START).append(GREEN_START).append(escapeHTMLEntities(hThread.getName())).append(GREEN_END)
		.append(BOLD_END).append(DELIMITER)
		;

		if (StringUtil.isValid(hThread.getNativeThreadId())) {
			b.append("nativeThreadId:").append(escapeHTMLEntities(hThread.getNativeThreadId()))
			.append(DELIMITER);
		} 

		if (hThread.getState() != null) {
			b.append("state:").append(HIGHLIGHT_START).append(hThread.getState()).append(HIGHLIGHT_END)
			.append(DELIMITER);
		}

		if (hThread.getThreadType() != null) {
			b.append("threadType:").append(BOLD_START + BLUE_START).append(hThread.getThreadType()).append(BLUE_END)
			.append(BOLD_END);
		}
		return b.toString();
	}
	
	/**
	 * Returns an empty builder when the thread is null, when both averages are null, or when any
	 * step throws, so callers can test length() before appending. Otherwise it wraps a cpu bar, a
	 * memory bar or both in one thread-info-box div, and each bar's width is the raw average as a
	 * percentage.
	 */
	public static StringBuilder prettyResouceConsumption(FThread fthread, HttpServletRequest request) {
		
		StringBuilder b = new StringBuilder();
		try {
			if (fthread == null) {
				return b;
			}
			
			if (fthread.getAvgCPU() != null || fthread.getAvgMemory() != null) {
				b.append("<div class=\"thread-info-box\">");
			
				if (fthread.getAvgCPU() != null) {
					// When AppOffering.isYCrashReport holds, the CPU label is divided by the CPU
					// count, so an average of 200 on 4 CPUs is labelled 50 as formatted by
					// DataFormatter.
					int divisor = AppOffering.isYCrashReport(request) ? ThreadResourcesConsumptionHTMLBuilder.getCPUCount(request) : 1;
					b.append("<h6 class=\"thread-info-box-heading\">cpu :</h6>")
					 .append("<div class=\"thread-info-box-content\">")
					 .append("<div class=\"progress\">")
					 .append("<div class=\"progress-bar-container\">")
					 .append("<div class=\"progress-bar tall\">")
					 .append("<div class=\"progress-info\" style=\"width: "+fthread.getAvgCPU()+"%\">")
					 .append("<span class=\"progress-made\"></span>")
					 .append("</div>")
					 .append("</div>")
					 .append("<p class=\"progress-value\">"+DataFormatter.decimalFormat(fthread.getAvgCPU().floatValue() / divisor)+"%</p>")
					 .append("</div>")
					 .append("</div>")
					 .append("</div>");
				}
				
				if (fthread.getAvgMemory() != null) {
					b.append("<h6 class=\"thread-info-box-heading\">memory :</h6>")
					 .append("<div class=\"thread-info-box-content\">")
					 .append("<div class=\"progress\">")
					 .append("<div class=\"progress-bar-container\">")
					 .append("<div class=\"progress-bar tall\">")
					 .append("<div class=\"progress-info\" style=\"width: "+fthread.getAvgMemory()+"%\">")
					 .append("<span class=\"progress-made\"></span>")
					 .append("</div>")
					 .append("</div>")
					 .append("<p class=\"progress-value\">"+DataFormatter.decimalFormat(fthread.getAvgMemory().floatValue())+"%</p>")
					 .append("</div>")
					 .append("</div>")
					 .append("</div>");
				}
				b.append("</div>");
			}
			return b;
		} catch (Exception ignored) {
			return new StringBuilder();
		}
	}

	/**
	 * Gives the escaped name and a line break, then "nativeId: " and the escaped decimal native
	 * id. Each part is left out when StringUtil.isValid rejects it, so an invalid name and id give
	 * an empty string.
	 */
	public static String prettyId(FThread fthread) {
		StringBuilder b = new StringBuilder();
		if (StringUtil.isValid(fthread.getName())) {
			b.append(escapeHTMLEntities(fthread.getName()))
			.append(NEW_LINE);
		} 
		if (StringUtil.isValid(fthread.getNativeIdDecimal())) {
			b.append("nativeId: ").append(escapeHTMLEntities(fthread.getNativeIdDecimal()));
		} 
		return b.toString();
	}

	/**
	 * Renders with no highlight list, which means the heading still gets the highlight class and
	 * the stack gets full lock and source-location bolding.
	 */
	public static String pretty(FThread fthread, HttpServletRequest request) {
		return pretty(fthread, Boolean.TRUE, request);
	}

	public static String pretty(FThread fthread, boolean isHyperlink, HttpServletRequest request) {
		return pretty(fthread, isHyperlink, null, request);
	}

	/**
	 * Passes no dump id, so the card has no tags block and the state and color arguments are not
	 * used.
	 */
	public static String pretty(FThread fthread, boolean isHyperlink, List<Match> highlights, HttpServletRequest request) {
		return pretty(fthread, isHyperlink, highlights, request, false, null, null, null);
	}

	/**
	 * Builds the card as a box-thread div holding a header (name and optional tags), a thread-info
	 * div of labelled boxes, and the stack trace. A string field gets a box only when it is valid,
	 * and a numeric one only when it is non-zero. Each box whose MatchType is present in
	 * highlights shows its value wrapped by highlight.
	 */
	public static String pretty(FThread fthread, boolean isHyperlink, List<Match> highlights, HttpServletRequest request, boolean isMultiDump, Integer threadDumpId, String state, String stateColor) {
		
		StringBuilder b = new StringBuilder();
		b.append("<div class=\"box box-thread\">");
		// A null list means no search is active, and the heading is then highlighted by default;
		// otherwise it is highlighted only for a name match.
		boolean shouldHighlight = highlights == null || MatchType.IDENTITY_NAME.isPresent(highlights);
		b.append("<div class=\"thread-header\">");
			b.append("<h4 class=\"thread-heading"+(shouldHighlight ? " highlight" : "")+"\">")
			 .append(escapeHTMLEntities(fthread.getSmartName()))
			 .append("</h4>");
		
		// The tags block appears only when a dump id is given. The numbered tag is added only for
		// multi-dump reports, but the state tag is always added inside the block, so stateColor
		// must be non-null whenever threadDumpId is.
		if (threadDumpId != null) {
			b.append("<div class=\"tags\">");
			if (isMultiDump) {
				b.append("<span class=\"tag tag-id\">Thread Dump #")
				 .append(threadDumpId)
				 .append("</span>");
			}
			// replaceAll strips one leading and one trailing double quote, so a stateColor of
			// "\"--color-x\"" becomes var(--color-x); the state text is inserted unescaped.
			b.append("<span class=\"tag tag-state\" style=\"background-color:var(" + stateColor.replaceAll("^\"|\"$", "") + ")\">"+state+"</span>")
			 .append("</div>");
		}
			
		b.append("</div>");
		b.append("<div class=\"thread-info\">");
			if (StringUtil.isValid(fthread.getPriority())) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">priority</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state"+(MatchType.PRIORITY.isPresent(highlights) ? " highlight" : "")+"\">")
					.append(escapeHTMLEntities(fthread.getPriority()))
					.append("</p>")
					.append("</div>")
					.append("</div>");
			}
			// Each id box is checked against its own MatchType, so a search on the native id marks
			// only that box.
			if (StringUtil.isValid(fthread.getTId())) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">thread Id</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state\">")
				 .append(MatchType.IDENTITY_ID.isPresent(highlights) ? highlight(escapeHTMLEntities(fthread.getTId())) : escapeHTMLEntities(fthread.getTId()))
				 .append("</p>")
				 .append("</div>")
				 .append("</div>");
			}
			if (StringUtil.isValid(fthread.getNativeId())) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">native Id</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state\">")
				 .append(MatchType.IDENTITY_NATIVEID.isPresent(highlights) ? highlight(escapeHTMLEntities(fthread.getNativeId())) : escapeHTMLEntities(fthread.getNativeId()))
				 .append("</p>")
				 .append("</div>")
				 .append("</div>");
			}
			if (StringUtil.isValid(fthread.getNativeIdDecimal())) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">native Id (decimal)</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state\">")
				 .append(MatchType.IDENTITY_NATIVEID_DECIMAL.isPresent(highlights) ? highlight(escapeHTMLEntities(fthread.getNativeIdDecimal())) : escapeHTMLEntities(fthread.getNativeIdDecimal()))
				 .append("</p>")
				 .append("</div>")
				 .append("</div>");
			}
			if (StringUtil.isValid(fthread.getAddressSpace())) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">addressSpace</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state\">")
				 .append(MatchType.IDENTITY_ADDRESSSSPACE.isPresent(highlights) ? highlight(escapeHTMLEntities(fthread.getAddressSpace())) : escapeHTMLEntities(fthread.getAddressSpace()))
				 .append("</p>")
				 .append("</div>")
				 .append("</div>");
			}
			// Zero is taken as unset for these numeric fields, so a real value of 0 is not shown.
			if (fthread.getOsPriority() != 0) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">OS Priority</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state\">")
				 .append(fthread.getOsPriority())
				 .append("</p>")
				 .append("</div>")
				 .append("</div>");
			}
			if (fthread.getCpuTime() != 0) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">CPU Time</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state\">")
				 .append(fthread.getCpuTime() + "(ms)")
				 .append("</p>")
				 .append("</div>")
				 .append("</div>");
			}
			if (fthread.getElapsedTime() != 0) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">Elapsed Time</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state\">")
				 .append(fthread.getElapsedTime())
				 .append("</p>")
				 .append("</div>")
				 .append("</div>");
			}
			if (fthread.getState() != null) {
				b.append("<div class=\"thread-info-box\">")
				 .append("<h6 class=\"thread-info-box-heading\">state</h6>")
				 .append("<div class=\"thread-info-box-content\">")
				 .append("<p class=\"state\">");
				// Without a highlight list, the state is shown plain.
				if (highlights != null) {
					b.append(MatchType.STATE.isPresent(highlights) ? highlight(fthread.getState().toString()) : fthread.getState());
				} else {
					b.append(fthread.getState());
				}
				b.append("</p>")
				 .append("</div>")
				 .append("</div>");
			}
			// Resource bars go inside the thread-info div, before it is closed below.
			StringBuilder resourceConsumption = prettyResouceConsumption(fthread, request);
			if (resourceConsumption.length() > 0) {
				b.append(resourceConsumption);
			}
		b.append("</div>");

		StackTrace stacktrace = fthread.getStackTrace();
		if (stacktrace != null) {
			b.append("<div class=\"thread-content\">");
			b.append("stackTrace:" + FastThreadHTMLReporter.newLine());
			// A stack with no lines is treated as if its first line were the text null.
			String firstLine = stacktrace.size() == 0 ? "null" : stacktrace.getStackLines().get(0);
			// A dump line reading "null", or no line at all (a JSON dump's "stack": []), stands for a thread
			// without a stack. Both open divs are
			// closed here, because the normal closing path below is skipped by this early return.
			if (firstLine.trim().equals("null")) {
				return b.append("Not Applicable")
						.append("</div>")
						.append("</div>")
						.toString();
			}
			// Three renderings: a list with a STACKTRACE match gets its hits marked; a list
			// without one gives lines that are only escaped; no list gives lock and
			// source-location bolding through pretty.
			if (highlights != null) {
				if (MatchType.STACKTRACE.isPresent(highlights)) {
					b.append(highlight(stacktrace, highlights));
				} else {
					b.append(normal(stacktrace));
				}
			} else {
				b.append(pretty(stacktrace));
			}
			b.append("</div>");
		}
		// Closes the box-thread div opened at the start.
		b.append("</div>");
		return b.toString();
	}

	/**
	 * The value is inserted as given, so callers must escape it before calling.
	 */
	private static StringBuilder highlight(String value) {
		return new StringBuilder(HIGHLIGHT_START)
				.append(value)
				.append(HIGHLIGHT_END);
	}

	/**
	 * Escapes each line and ends it with FastThreadHTMLReporter.newLine, adding no other markup.
	 */
	private static String normal(StackTrace stacktrace) {
		if (stacktrace == null) {
			return NO_CONTENT;
		}
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return NO_CONTENT;
		}
		StringBuilder b = new StringBuilder();
		for (String line: stacktrace.getStackLines()) {
			b.append(escapeHTMLEntities(line)).append(FastThreadHTMLReporter.newLine());

		}
		return b.toString();
	}

	/**
	 * Matching runs on the raw line, and only the text between matches is escaped. The replacement
	 * is inserted as given, because it is already HTML. Each match is replaced by the replacement,
	 * not by the text that matched. For example, "a<b foo" with a match on "foo" gives "a&lt;b "
	 * followed by the replacement.
	 */
	private static String highlightMatches(String line, Matcher matcher, String replacement) {
		StringBuilder b = new StringBuilder();
		int last = 0;
		while (matcher.find()) {
			b.append(escapeHTMLEntities(line.substring(last, matcher.start()))).append(replacement);
			last = matcher.end();
		}
		// The tail after the last match, or the whole line when nothing matched, is escaped.
		b.append(escapeHTMLEntities(line.substring(last)));
		return b.toString();
	}
	
	/**
	 * For each stack line and each STACKTRACE entry in highlights, appends the line with every
	 * regex match replaced by that entry's escaped, highlighted word. An entry without a regex
	 * yields the plain escaped line. If rendering throws, the escaped line is used so the line is
	 * still shown. Entries of other match types add nothing.
	 */
	protected static String highlight(StackTrace stacktrace, List<Match> highlights) {
		if (stacktrace == null) {
			return NO_CONTENT;
		}
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return NO_CONTENT;
		}
		StringBuilder b = new StringBuilder();
		for (String line: stacktrace.getStackLines()) {
			for (Match highlight : highlights) {
				if (MatchType.STACKTRACE == highlight.getMatchType()) {
					String word = highlight.getWord();
					try {
						String h = highlight(escapeHTMLEntities(String.valueOf(word))).toString();
						String l = escapeHTMLEntities(line);
						if (highlight.getHighlightRegex() != null) {
							l = highlightMatches(line, highlight.getHighlightRegex().matcher(line), h);
						}
						b.append(l).append(FastThreadHTMLReporter.newLine());
					} catch (Exception exp) {
						b.append(escapeHTMLEntities(line)).append(FastThreadHTMLReporter.newLine());
					}
				}
			}
		}
		return b.toString();
	}

	/**
	 * Order matters. Escaping comes first so the tags added afterwards are not escaped. Lock
	 * detection looks for "&lt;" and "&gt;", which exist only after escaping.
	 */
	public static StringBuilder prettyStackLine(String line) {
		StringBuilder b = new StringBuilder();
		
		String html = escapeHTMLEntities(line);
		html = highlightLocks(html);
		html = colorcodeClassNameLineNo(html);
		
		b.append(html);
		
		return b;
	}

	/**
	 * Renders every line through prettyStackLine followed by a newline.
	 */
	public static String pretty(StackTrace stacktrace) {
		if (stacktrace == null) {
			return NO_CONTENT;
		}
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return NO_CONTENT;
		}
		StringBuilder b = new StringBuilder();
		for (String line: stacktrace.getStackLines()) {
			b.append(prettyStackLine(line)).append(FastThreadHTMLReporter.newLine());

		}
		return b.toString();
	}
	
	/**
	 * Gives at most the first five lines, escaped only, then "..." when more remain; for example,
	 * a 7-line stack yields five lines plus "...". A null or empty stack gives the literal word
	 * stacktrace rather than an empty string.
	 */
	public static String shortVersion(StackTrace stacktrace) {
		if (stacktrace == null) {
			return "stacktrace";
		}
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return "stacktrace";
		}
		StringBuilder b = new StringBuilder();
		List<String> lines = stacktrace.getStackLines();
		int n = Math.min(lines.size(), 5);
		for (int i=0;i<n;i++) {
			b.append(escapeHTMLEntities(lines.get(i))).append(FastThreadHTMLReporter.newLine());

		}
		//We have more lines to show
		if (n < lines.size()) {
			b.append("...");
		}

		return b.toString();
	}

	/**
	 * Uses the same five-line cut and placeholder as shortVersion, but each line also gets lock
	 * and source-location bolding through prettyStackLine.
	 */
	public static String prettyShort(StackTrace stacktrace) {
		
		if (stacktrace == null) {
			return "stacktrace";
		}
		if (stacktrace.getStackLines() == null || stacktrace.getStackLines().size() == 0) {
			return "stacktrace";
		}
		StringBuilder b = new StringBuilder();
		List<String> lines = stacktrace.getStackLines();
		int n = Math.min(lines.size(), 5);
		for (int i=0;i<n;i++) {
			b.append(prettyStackLine(lines.get(i))).append(FastThreadHTMLReporter.newLine());

		}
		//We have more lines to show
		if (n < lines.size()) {
			b.append("...");
		}

		return b.toString();
	}

	/**
	 * Length of "&gt;" (4), used so the bold span includes the closing bracket.
	 */
	public final static int LOCK_END_LENGTH = "&gt;".length();
	/**
	 * Expects an already-escaped line. For example, "- locked &lt;0x1f&gt; (a Foo)" becomes "-
	 * locked <b>&lt;0x1f&gt;</b> (a Foo)". Only the first bracket pair is considered.
	 */
	public static String highlightLocks(String line) {
		int startIndex = line.indexOf("&lt;");
		int endIndex = line.indexOf("&gt;");

		// Bolds from the first &lt; through the end of the first &gt;, but only when the &lt;
		// comes first.
		if (startIndex != -1 && endIndex != -1 && (startIndex < endIndex)) {
			String lck = line.substring(startIndex, endIndex + LOCK_END_LENGTH);
			// Bracketed text containing "init", such as a constructor frame's "&lt;init&gt;", is a
			// method name, not a lock, so it is left unbolded.
			if (lck.contains("init")) {
				return line;
			}
			StringBuilder b = new StringBuilder();
			b.append(line.substring(0, startIndex));
			b.append(BOLD_START);
			b.append(lck);
			b.append(BOLD_END);
			b.append(line.substring(endIndex + LOCK_END_LENGTH, line.length()));
			return b.toString();
		} else {
			//Format the lock
			int i = line.indexOf("@");
			if (i != -1) {
				StringBuilder b = new StringBuilder();
				b.append(line.substring(0, i + 1));
				b.append(BOLD_START);
				b.append(line.substring(i + 1, line.length()));
				b.append(BOLD_END);
				return b.toString();
			}
		}
		return line;

	}

	/**
	 * Bolds the text between the first ( and the first ) of a line that contains "at " anywhere.
	 * For example, "at a.B.c(B.java:10)" becomes "at a.B.c(<b>B.java:10</b>)". Lines missing
	 * either bracket, or with ) before (, come back unchanged.
	 */
	public static String colorcodeClassNameLineNo(String line) {
		if (line.indexOf("at ") == -1) {
			return line;
		}
		int startIndex = line.indexOf("(");
		if (startIndex == -1) {
			return line;
		}
		int endIndex = line.indexOf(")");
		if (endIndex == -1) {
			return line;
		}
		if (startIndex > endIndex) {
			return line;
		}
		StringBuilder b = new StringBuilder();
		b.append(line.substring(0, startIndex + 1));
		b.append(BOLD_START);
		b.append(line.substring(startIndex + 1, endIndex));
		b.append(BOLD_END);
		b.append(line.substring(endIndex, line.length()));
		return b.toString();

	}

	/**
	 * Guava's HTML escaper replaces &, <, >, and double and single quotes with entities.
	 */
	public static String escapeHTMLEntities(String line) {
		return HtmlEscapers.htmlEscaper().escape(line);
	}


}
