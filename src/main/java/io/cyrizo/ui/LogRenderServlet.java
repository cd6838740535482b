/*
 * Turns the analysis of an uploaded log into JSON for the UI. GET and POST both run doProcess,
 * which checks the file name and gets a CyriZo from the orchestrator. It then picks the analytics
 * set for the session's current view and dispatches on the type parameter to builders that shape
 * time gaps, grouped errors, repeated patterns or PII scan counts into graph and table arrays.
 * Every outcome, whether success, validation failure or caught exception, is stored in a Response
 * object that Gson serializes in a finally block. Log text is HTML-escaped wherever it is embedded
 * in markup.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.analyzer.PIIScanner;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.TimeGapLogLine;
import io.cyrizo.piidetective.PIIDetective;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogRenderServlet extends HttpServlet {

	/**
	 * Records timing of each analysis phase and error details that are kept out of the client
	 * message.
	 */
	private static final Logger s_logger = LogManager.getLogger(LogRenderServlet.class);

	/**
	 * TIME_GAP, ERROR, REPEATING, PII, ALL and COMBINED are the type values the switch accepts;
	 * TIME_GAP and REPEATITION also serve as result keys in the ALL and COMBINED replies.
	 */
	public static final String TIME_GAP = "timeGap";
	public static final String ERROR = "error";
	public static final String REPEATING = "repeating";
	public static final String TYPE = "type";
	public static final String ALL = "all";
	public static final String COMBINED = "combined";
	public static final String FILE_NAME_ERROR = "FileName is not valid!";
	public static final String ERRORS = "errors";
	public static final String REPEATITION = "repetition";
	public static final String GAP_TIME = "gapTime";
	public static final String PREV_LINE = "prevLine";
	public static final String CURR_LINE = "currentLine";
	public static final String PATTERNS = "patterns";
	public static final String GRAPH_DATA = "graphData";
	public static final String TABLE_DATA = "tableData";
	public static final String COUNT = "count";
	public static final String LOG_STATEMENT = "logStatement";
	public static final String SERIOUS = "serious";
	/**
	 * The only text sent to the client for any caught exception; the technical cause goes to the
	 * server log.
	 */
	public static final String ERROR_PROCESSING_LOG_FILE = "We were unable to process your log file. Please check the file format and try uploading again.";
	/**
	 * Used by truncateLogText: a 130-character line becomes its first 100 characters plus "...",
	 * 103 in all.
	 */
	private static final int MAX_LOG_LENGTH = 100;
	
	/**
	 * PII is the request's type value, while PII_VALUE is the lowercase key used in the ALL
	 * summary.
	 */
	public static final String PII = "PII";
	public static final String PII_VALUE = "pii";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// GET and POST are handled identically.
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Handles HTTP requests for log analysis; always writes a JSON response
	 */
	public static void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		 // Setup response
        Response res = new Response();
        // The encoding must be set before getWriter is called, or the writer would not use UTF-8.
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        
        // The date pattern applies to any Date fields Gson meets while serializing the Response.
        Gson gson = new GsonBuilder()
        	    .setDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
        	    .create();
		
		// startTime is reset before each timed phase, so every log line reports only that phase's
		// duration.
		long startTime = System.currentTimeMillis();
		
		try {
			// Get request parameters
			String logFileName = request.getParameter("fileName");
			// ts is passed through unchanged to the orchestrator.
			String analysisType = request.getParameter("type");
			String timestamp = request.getParameter("ts");

			
			// Validate inputs with user-friendly messages
			if (logFileName == null || logFileName.isEmpty()) {
				// Returning here still runs the finally block, so the failure Response is written
				// to the client.
				res.setStatus(Boolean.FALSE);
				res.setMessage(FILE_NAME_ERROR);
				return;
			}

			// Call orchestrator
			startTime = System.currentTimeMillis();

			// Hands the request, file name and ts value to the orchestrator, with null as the
			// third argument; the returned CyriZo carries both a table-view and a text-view
			// analytics set.
			CyriZo cyriZo = CyriZoOrchestrator.analyzeWithSessionManagement(
					request, logFileName, null, timestamp);
			s_logger.info("Log Render: App log analysis took (ms): " + (System.currentTimeMillis() - startTime));

            // Initialize response data
            JSONObject analysisResult = new JSONObject();

			// The session's current view decides which analytics set every analysis type reads;
			// the PII case still requires this set to exist even though it scans the CyriZo
			// itself.
			LogAnalytics logAnalytics = cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW
					? cyriZo.getTableViewLogAnalytics() : cyriZo.getTextViewLogAnalytics();
			// A missing set for the current view is reported as an expired session rather than as
			// a processing error.
			if (logAnalytics == null) {
				res.setStatus(Boolean.FALSE);
				res.setMessage("Your session has expired or no log data is available. Please try uploading the log file again.");
				return;
			}

			// Process based on analysis type
			switch (analysisType) {
				// Each type case times its own work and logs the elapsed milliseconds.
				case TIME_GAP:
					startTime = System.currentTimeMillis();
		            analysisResult = processTimeGapAnalysis(logAnalytics);
					s_logger.info("Log Render: processTimeGapAnalysis analysis took (ms): " + (System.currentTimeMillis() - startTime));

					break;

				case ERROR:
					startTime = System.currentTimeMillis();
		            analysisResult = processErrorAnalysis(logAnalytics);
					s_logger.info("Log Render: processErrorAnalysis analysis took (ms): " + (System.currentTimeMillis() - startTime));

					break;

				case REPEATING:
					startTime = System.currentTimeMillis();
		            analysisResult = processRepeatingLogs(logAnalytics);
					s_logger.info("Log Render: processRepeatingLogs analysis took (ms): " + (System.currentTimeMillis() - startTime));

					break;
				
				// PII scans the CyriZo itself rather than logAnalytics, and is not timed.
				case PII:
					analysisResult = processPIIData(cyriZo);
					break;

				// ALL builds no chart data; it only reports which tabs have content. For example,
				// an empty duplicate-pattern map gives "repetition": false. patterns is always
				// true.
				case ALL:
					startTime = System.currentTimeMillis();
		            boolean hasTimeGap = logAnalytics.getTimeGapLog() != null && !logAnalytics.getTimeGapLog().isEmpty();
		            boolean hasErrors = logAnalytics.getTopErrorAnalytics() != null && !logAnalytics.getTopErrorAnalytics().isEmpty();
		            boolean hasRepetition = logAnalytics.getDuplicatePattern() != null && !logAnalytics.getDuplicatePattern().isEmpty();
		            // isPIIData turns scanner failures into false, so one failing scan does not
		            // fail the whole summary.
		            boolean hasPII = isPIIData(cyriZo);
		            analysisResult.put(TIME_GAP, hasTimeGap);
		            analysisResult.put(ERRORS, hasErrors);
		            analysisResult.put(REPEATITION, hasRepetition);
		            analysisResult.put(PII_VALUE, hasPII);
		            analysisResult.put(PATTERNS, true);

					s_logger.info("Log Render: ALL type analysis took (ms): " + (System.currentTimeMillis() - startTime));

					break;

				// COMBINED nests the full time-gap and repetition objects under the TIME_GAP and
				// REPEATITION keys.
				case COMBINED:
					startTime = System.currentTimeMillis();
		            analysisResult.put(TIME_GAP, processTimeGapAnalysis(logAnalytics));
		            analysisResult.put(REPEATITION, processRepeatingLogs(logAnalytics));
					s_logger.info("Log Render: combined chart generation took (ms): " + (System.currentTimeMillis() - startTime));

					break;

				default:
					// Both an unknown type and a missing type end up in the catch block: the
					// unknown one through this exception, the null one because a switch on a null
					// String throws. Either way the client gets the generic message.
					throw new IllegalArgumentException("Invalid analysis type.");
			}
			
			// SUCCESS: Prepare successful response
            res.setStatus(Boolean.TRUE);
            // The results are stored as a JSON string inside the Gson-serialized Response, so the
            // client must parse that field a second time.
            res.setResults(analysisResult.toString());

		} catch (Exception e) {
			// ERROR: Log technical details server-side
			s_logger.error("Error processing log file: " + e.getMessage());
			
			// USER-FRIENDLY error message
			res.setStatus(Boolean.FALSE);
			// Only the exception message is logged, not the stack trace.
			res.setMessage(ERROR_PROCESSING_LOG_FILE);
			return;
		}  finally {
            // Runs after both the early returns and the catch, so each request that reaches the
            // try block gets exactly one printed Response.
            out.print(gson.toJson(res));
            out.flush();
        }
	}

	/**
	 * True only when the scanner returns a non-empty map; any exception is logged and reported as
	 * false.
	 */
	private static boolean isPIIData(CyriZo cyriZo) {
		try {
			return PIIScanner.scan(cyriZo) != null && !PIIScanner.scan(cyriZo).isEmpty();
		} catch (Exception e) {
			s_logger.error("Failed in isPIIData:" + ExceptionUtil.getBriefDetails(e));
			return Boolean.FALSE;
		}
	}


	/**
	 * Process time gap analysis from log analytics
	 */
	private static JSONObject processTimeGapAnalysis(LogAnalytics logAnalytics) {
		// Empty input still returns both keys with empty arrays, so the client sees the same shape
		// as with data.
		if (logAnalytics.getTimeGapLog() == null || logAnalytics.getTimeGapLog().isEmpty()) {
			return new JSONObject()
					.put(GRAPH_DATA, new JSONArray())
					.put(TABLE_DATA, new JSONArray());
		}

        List<TimeGapLogLine> timeGapLogLines = logAnalytics.getTimeGapLog();

        JSONArray graphDataArray = new JSONArray();
        JSONArray tableDataArray = new JSONArray();

		for (TimeGapLogLine logLine : timeGapLogLines) {
			// Prepare graph data with a tooltip holding both full log lines
			 JSONObject graphDataPoint = new JSONObject();
             // Text is taken from both sides of the gap through the extractor in
             // LSTimeGapGraphServlet.
             String prevLineFull = LSTimeGapGraphServlet.extractLogText(logLine.getPrevLine());
             String currentLineFull = LSTimeGapGraphServlet.extractLogText(logLine.getCurrentLine());

             String prevLineShort = truncateLogText(prevLineFull);
             String currentLineShort = truncateLogText(currentLineFull);

             // The tooltip is rendered as HTML with <br/> breaks, so the log lines are escaped
             // first. A 12-second gap starts "12 seconds time gap between two log lines:".
             String tooltipMessage = logLine.getGapTimeInSeconds() + " seconds time gap between two log lines:<br/><br/>" + escapeHtml(prevLineFull) + "<br/><br/>"
                     + escapeHtml(currentLineFull);
             graphDataPoint.put("label", tooltipMessage);
             graphDataPoint.put("y", logLine.getGapTimeInSeconds());
             graphDataArray.put(graphDataPoint);
			 
			// Prepare table data
			JSONObject tableDataPoint = new JSONObject();
			// Table cells get the unescaped full lines, and the gap value followed by " Seconds".
			tableDataPoint.put(GAP_TIME, logLine.getGapTimeInSeconds() + " Seconds");
			tableDataPoint.put(PREV_LINE, prevLineFull);
			tableDataPoint.put(CURR_LINE, currentLineFull);
			tableDataArray.put(tableDataPoint);
		}

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(GRAPH_DATA, graphDataArray);
        jsonObject.put(TABLE_DATA, tableDataArray);

        return jsonObject;
	}

	/**
	 * Replaces the five HTML-significant characters and passes null through. For example, a<b &
	 * 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends "..." only when the text is longer than MAX_LOG_LENGTH; null input would throw.
	 */
	private static String truncateLogText(String logText) {
		return logText.length() > MAX_LOG_LENGTH
				? logText.substring(0, MAX_LOG_LENGTH) + "..." :
				logText;
	}

	/**
	 * Process error analysis from log analytics
	 */
	private static JSONObject processErrorAnalysis(LogAnalytics logAnalytics) {
		// Each map key is grouped error text that also serves as the fallback stack trace line
		// below.
		Map<String, List<ErrorAnalytics>> errorLogMap = logAnalytics.getTopErrorAnalytics();

		if (errorLogMap == null || errorLogMap.isEmpty()) {
			return new JSONObject()
					.put(TABLE_DATA, new JSONArray());
		}

		JSONArray errorTableDataArray = new JSONArray();
		// Counts across all entries, so each modal id is unique within one response:
		// modal-error-1, modal-error-2, and so on.
		int modalIndex = 1; // Sequential modal ID

		// Convert map entries to a list and sort by serious flag, then by count
		List<Map.Entry<String, List<ErrorAnalytics>>> sortedErrors = new ArrayList<>(errorLogMap.entrySet());
		// Entries with any serious item come first, then higher summed counts. For example, a
		// non-serious entry with count 50 sorts after a serious entry with count 3.
		sortedErrors.sort((a, b) -> {
			// Compare serious flag first (serious = true should come before serious = false)
			boolean aSerious = a.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
			boolean bSerious = b.getValue().stream().anyMatch(ErrorAnalytics::isSerious);

			if (aSerious != bSerious) {
				return Boolean.compare(bSerious, aSerious); // Sort serious errors first
			}

			// If serious flag is the same, sort by count (descending order)
			int aCount = a.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
			int bCount = b.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
			return Integer.compare(bCount, aCount);
		});

		// Caps the table at 100 rows in total: the inner break leaves the current entry's list,
		// and the outer check stops the remaining entries.
		int added = 0;
		for (Map.Entry<String, List<ErrorAnalytics>> entry : sortedErrors) {
			List<ErrorAnalytics> list = entry.getValue();
			if (list == null || list.isEmpty()) {
				continue;
			}


			// For each ErrorAnalytics within the entry, create separate rows
			for (ErrorAnalytics ea : list) {
				// Each ErrorAnalytics becomes its own row with its own count, not the entry's
				// summed count used for sorting.
				int totalCount = ea.getCount();
				boolean isSerious = ea.isSerious();

				// Determine stack trace lines; fall back to the map key when none exist
				List<String> stackTraceLines = ea.getStacktrace();
				if (stackTraceLines == null || stackTraceLines.isEmpty()) {
					// With no stack trace, the preview and the modal both show the single key
					// line.
					stackTraceLines = Collections.singletonList(entry.getKey());
				}

				// Build modal ID
				String modalId = "modal-error-" + (modalIndex++);

				// Matches the limit in buildSevenAdditionalLines. With 10 lines, the preview shows
				// 7 paragraphs plus a More link, and the modal holds all 10.
				int visibleLines = 7;

				// Generate stack trace preview HTML
				String stackTracePreview = buildSevenAdditionalLines(stackTraceLines);

				// Add "More" button if there are more lines
				stackTracePreview += (stackTraceLines.size() > visibleLines)
						? "<div class=\"flex flex-jc-fe\">" +
						"<a class=\"btn-corner hyperlink hyperlink-color-secondary font-bold font-underline circle-top\" href=\"#" + modalId + "\" rel=\"modal:open\">More</a>" +
						"</div>"
						: "";

				// Build modal content
				StringBuilder modalHTML = buildSilderModalHTML(stackTraceLines, modalId);

				// Append modal content to stack trace content
				String logStatementWithModal = stackTracePreview + modalHTML;

				// Create table entry data point
				JSONObject tableDataPoint = new JSONObject()
						.put(COUNT, totalCount)
						.put(LOG_STATEMENT, logStatementWithModal)
						.put(SERIOUS, isSerious);

				// Each row carries count, the preview-plus-modal HTML and the serious flag.
				errorTableDataArray.put(tableDataPoint);

				if (++added >= 100) break;
			}
			if (added >= 100) break;

		}

		return new JSONObject().put(TABLE_DATA, errorTableDataArray);
	}
	/**
	 * Wraps at most the first seven lines in escaped <p> elements; on an exception it logs and
	 * returns whatever was built so far.
	 */
	public  static String buildSevenAdditionalLines(List<String> additionalLines) {
		StringBuilder builder = new StringBuilder();
		try {
			additionalLines.stream().limit(7).forEach(line -> builder.append("<p>").append(escapeHtml(line)).append("</p>"));
		} catch (Exception e) {
			s_logger.error("Failed to build 7 additional lines: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	/**
	 * Builds the side modal holding every stack trace line, escaped and newline-separated; on an
	 * exception it returns the partly built markup.
	 */
	public static StringBuilder buildSilderModalHTML(List<String> stackTraceLines, String modalId) {
		StringBuilder builder = new StringBuilder();
		try {
			builder.append("<div id=\"").append(modalId).append("\" class=\"modal modal-side modal-report\">\n")
					.append("<header class=\"modal-header\">\n")
					.append("<h2 class=\"modal-heading\">Error Details</h2>\n")
					.append("</header>\n")
					.append("<div class=\"modal-content\">\n")
					.append("<div class=\"modal-inner-content\">\n")
					.append("<div class=\"grid grid-12 gap-row-32 gap-col-24\">\n")
					.append("<div class=\"grid-d-12\">")
					.append("<div class=\"flex flex-d-col gap-8\">")
					.append("<h6 class=\"report-sub-heading\">Stack Trace</h6>")
					.append("<div class=\"report-text\">");

			// Lines are separated with "\n" rather than <br/>, inside the report-text div.
			for (String line : stackTraceLines) {
				builder.append(escapeHtml(line)).append("\n");
			}

			builder.append("</div>").append("</div></div>")
					.append("</div>\n")
					.append("</div></div></div>");
		} catch (Exception e) {
			s_logger.error("Failed to build error modal: " + ExceptionUtil.getDetails(e));
		}

		return builder;
	}

	/**
	 * Process repeating logs analysis from log analytics
	 */
	private static JSONObject processRepeatingLogs(LogAnalytics logAnalytics) {
		// Empty input returns the same two-key shape with empty arrays.
		if (logAnalytics.getDuplicatePattern() == null || logAnalytics.getDuplicatePattern().isEmpty()) {
			return new JSONObject()
					.put(GRAPH_DATA, new JSONArray())
					.put(TABLE_DATA, new JSONArray());
		}

		Map<String, Integer> repeatingLogs = logAnalytics.getDuplicatePattern();
		List<Map.Entry<String, Integer>> sortedLogs = new ArrayList<>(repeatingLogs.entrySet());
		// Sorts by occurrence count, highest first; List.sort is stable, so ties keep the map's
		// iteration order.
		sortedLogs.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));

		// Prepare data arrays
		JSONArray graphDataArray = new JSONArray();
		JSONArray tableDataArray = new JSONArray();

		// Define how many log lines to show in the graph
		int maxLogsToShow = Math.min(sortedLogs.size(), 20);

		// Process logs for graph and table
		for (int i = 0; i < sortedLogs.size(); i++) {
			Map.Entry<String, Integer> entry = sortedLogs.get(i);
			String fullLog = entry.getKey();
			int occurrence = entry.getValue();

			// Labels use only the first line of a multi-line block; the short label keeps 50
			// characters plus "...".
			String firstLine = fullLog.split("\n")[0];

			String shortLabel = firstLine.length() > 50
					? firstLine.substring(0, 50) + "..."
					: firstLine;

			if (i < maxLogsToShow) {
				graphDataArray.put(new JSONObject()
						.put("label", shortLabel)
						.put("labelFull", firstLine) // First line only
						.put("y", occurrence));
			}

			// The table keeps the entire block unescaped, not just the first line.
			tableDataArray.put(new JSONObject()
					.put(COUNT, occurrence)
					.put(LOG_STATEMENT, fullLog)); // Entire log block
		}

		return new JSONObject()
				.put(GRAPH_DATA, graphDataArray)
				.put(TABLE_DATA, tableDataArray);
	}


    /**
     * Takes the scanner's map from PII-masked text to count and lays it out like
     * processRepeatingLogs: top 20 in the graph, all entries in the table.
     */
    public static JSONObject processPIIData(CyriZo cyriZo) {
        Map<String, Integer> piiData = PIIScanner.scan(cyriZo);

        if (piiData == null || piiData.isEmpty()) {
            return new JSONObject()
                    .put(GRAPH_DATA, new JSONArray())
                    .put(TABLE_DATA, new JSONArray());
        }

        List<Map.Entry<String, Integer>> sortedPiiData = new ArrayList<>(piiData.entrySet());
        sortedPiiData.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));

        JSONArray graphDataArray = new JSONArray();
        JSONArray tableDataArray = new JSONArray();

        int maxLogsToShow = Math.min(sortedPiiData.size(), 20);

        for (int i = 0; i < sortedPiiData.size(); i++) {
            Map.Entry<String, Integer> entry = sortedPiiData.get(i);
            String piiString = entry.getKey();
            int occurrence = entry.getValue();
            String shortLabel = piiString.length() > 50
                    ? piiString.substring(0, 50) + "..."
                    : piiString;

            // Bold each PII type placeholder in the table text
            String highlighted = escapeHtml(piiString);
            // Escaping first leaves braces intact and keeps the inserted <b> tags from being
            // escaped; each {NAME} token for a PIIDetective constant is bolded.
            for (PIIDetective type : PIIDetective.values()) {
                String token = "{" + type.name() + "}";
                highlighted = highlighted.replace(token, "<b>" + token + "</b>");
            }

            // Graph labels use the raw, unescaped text, while the table uses the highlighted HTML.
            if (i < maxLogsToShow) {
                graphDataArray.put(new JSONObject()
                        .put("label", shortLabel)
                        .put("labelFull", piiString)
                        .put("y", occurrence));
            }

            tableDataArray.put(new JSONObject()
                    .put(COUNT, occurrence)
                    .put(LOG_STATEMENT, highlighted));
        }

        return new JSONObject()
                .put(GRAPH_DATA, graphDataArray)
                .put(TABLE_DATA, tableDataArray);
    }

}
