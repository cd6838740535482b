/*
 * Turns a list of raw log lines into a CyriZo result and can write an HTML report of it. analyze
 * tries a table view whose parser LogParserFactory picks from the lines, checks the outcome with
 * isTableDataAvailable, and reruns the same lines through ListViewParser only when that check
 * fails; both passes hand the lines to LogParallelProcessor and fill one shared CyriZo.
 * postAnalysis is then run on the CyriZo that analyze returns, both in main and in
 * analyzeWithSessionManagement, which also caches the result in the HTTP session.
 */
package io.cyrizo;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import io.cyrizo.analyzer.LogPatternFinder;
import io.cyrizo.analyzer.StatementsByTimeAnalyzer;
import io.cyrizo.analyzer.TimeGapAnalyzer;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.TimeGapLogLine;
import io.cyrizo.parser.ILogParser;
import io.cyrizo.parser.ListViewParser;
import io.cyrizo.parser.LogParserFactory;
import io.cyrizo.parser.TableViewParserHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The entry point for log analysis.
 */
public class CyriZoOrchestrator {
    private static final Logger s_logger = LogManager.getLogger(CyriZoOrchestrator.class);

    /**
     * Runs the table view first and falls back to the list view only when the table result fails
     * isTableDataAvailable. Every failure is logged and swallowed, so the returned CyriZo is
     * never null, though it may be only partly filled.
     */
    public static CyriZo analyze(List<String> rawLog, String fileName) {
        long startTime = System.currentTimeMillis();

        CyriZo cyriZo = new CyriZo(fileName);
        try {
            // Captured once and handed to whichever view runs, so both passes record the same
            // total; an empty list gives 0 here, not -1.
            long totalRawLines = rawLog.size();
            generateTableView(rawLog, cyriZo, totalRawLines);

            // Returning here skips the list pass entirely; a CyriZo with a -1 total, too few
            // columns, a low parse rate or at most one record falls through to it.
            if (isTableDataAvailable(cyriZo)) {
                return cyriZo;
            }

            // The list pass writes into the same CyriZo the table pass already used, replacing
            // its view type and raw line total.
            generateListView(rawLog, cyriZo, totalRawLines);
        } catch (Exception e) {
            s_logger.error("Failed to analyze log file: " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info("Time taken to do log analysis (ms): " + (System.currentTimeMillis() - startTime));
        }
        return cyriZo;
    }

    public static int MIN_COLUMNS = 3;
    public static int MAX_COLUMNS = 12;

    /**
     * Decides whether the table view parsed enough of the log to be used.
     */
    public static boolean isTableDataAvailable(final CyriZo cyriZo) {
        // Any exception, including one from a null CyriZo, yields false instead of propagating.
        try {
            long totalRawLines = cyriZo.getTotalRawLines();
            // A total of -1 is treated as having no usable line count, so the table view is
            // rejected at once.
            if (totalRawLines == -1) {
                return Boolean.FALSE;
            }

            if (!TableViewParserHelper.isMinColumnsPresent(cyriZo)) {
                return Boolean.FALSE;
            }

            long totalProcessedLines = cyriZo.getTotalProcessedLines();
            // The float cast keeps the division from truncating to 0: 550 processed of 1000 raw
            // gives 0.55, below 0.6, so the table view is rejected, while 600 of 1000 passes. With
            // 0 raw lines the quotient is NaN or infinity, and NaN < 0.6 is false, so only the
            // record check below can reject that case.
            if((totalProcessedLines / (float) totalRawLines) < 0.6) {
                return Boolean.FALSE;
            }

            // At least two table records are required; a single parsed record does not count as
            // table data.
            if(cyriZo.getTableViewRecords().size() <= 1) {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            // Returning false here sends analyze on to the list view.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * The three steps run in order on the same CyriZo. An exception in one skips the steps after
     * it, and nothing is thrown to the caller.
     */
    public static void postAnalysis(CyriZo cyriZo) {
        long startTime = System.currentTimeMillis();
        try {
            TimeGapAnalyzer.findGaps(cyriZo, 1);
            StatementsByTimeAnalyzer.computeStatementCountByTime(cyriZo, 10);
            LogPatternFinder.findPatterns(cyriZo);
        } catch (Exception e) {
            s_logger.error("Failed to do postAnalysis(): " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info("Time taken to log post analysis (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Chooses a parser by inspecting the whole raw log, then marks the CyriZo as table view and
     * stores the total before processing, so isTableDataAvailable sees both. If
     * LogParserFactory.find throws, neither setter runs and the exception is only logged, leaving
     * the CyriZo as constructed for analyze to check.
     */
    public static void generateTableView(List<String> rawLog, CyriZo cyriZo, long totalRawLines) {
        long startTime = System.currentTimeMillis();
        try {
            ILogParser tableViewParser = LogParserFactory.find(rawLog);
            cyriZo.setCyriZoView(CyriZoView.TABLE_VIEW);
            cyriZo.setTotalRawLines(totalRawLines);

            s_logger.info(tableViewParser + " is used for app log parsing!");

            LogParallelProcessor.process(tableViewParser, rawLog, cyriZo);
        } catch (Exception e) {
            s_logger.error("Failed in generateTableView(): " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info("generateTableView took (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Uses ListViewParser directly instead of the factory, so no log-format detection takes place
     * on this path.
     */
    private static void generateListView(List<String> rawLog, CyriZo cyriZo, long totalRawLines) {
        long startTime = System.currentTimeMillis();
        try {
            ILogParser textViewParser = new ListViewParser();
            cyriZo.setCyriZoView(CyriZoView.LIST_VIEW);
            cyriZo.setTotalRawLines(totalRawLines);
            s_logger.info(textViewParser + " is used for app log parsing!");
            LogParallelProcessor.process(textViewParser, rawLog, cyriZo);
        } catch (Exception e) {
            s_logger.error("Failed in generateTextView(): " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info("generateTextView took (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Runs the whole flow on a fixed local file: analyze, then postAnalysis, then the HTML report.
     * It reads the table-view analytics whichever view analyze settled on.
     */
    public static void main(String[] args) {
        List<String> rawLog =
                FileUtil.readFileContents("D:\\devwork\\pattern _matching\\yc4.log");
        CyriZo cyriZo = analyze(rawLog, "yc4");
        postAnalysis(cyriZo);

        Map<String, List<ErrorAnalytics>> errorAnalytics = cyriZo.getTableViewLogAnalytics().getTopErrorAnalytics();

        writeErrorAnalyticsToHtml(errorAnalytics, cyriZo.getTableViewLogAnalytics().getDuplicateMessages(),
                cyriZo.getTableViewLogAnalytics().getTimeGapLog(), "C:\\Users\\someuser\\Downloads\\logs"
                        + "\\logs\\yc-log-analysis.htm");
    }

    // Escapes HTML special characters so log content is shown as text
    private static String escapeHtml(String text) {
        // A null input yields null, which string concatenation in the writer prints as the text
        // null.
        if (text == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the "&" inside entities added by later
        // replacements would be escaped again, turning "<" into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Writes one HTML page with three tables. Only IOException is caught, and it goes to standard
     * error rather than the logger; a null map or list throws out of the method. The
     * try-with-resources closes and flushes the writer even when a write fails.
     */
    public static void writeErrorAnalyticsToHtml(Map<String, List<ErrorAnalytics>> errorAnalytics,
            Map<String, Integer> duplicateMessages, List<TimeGapLogLine> timeGapLogLines, String filePath) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            List<Map.Entry<String, ErrorAnalytics>> flattenedList = new ArrayList<>();
            // Flattens the map of lists into key and error pairs so errors of every type are
            // ranked together; one type can therefore fill several rows.
            for (Map.Entry<String, List<ErrorAnalytics>> entry : errorAnalytics.entrySet()) {
                for (ErrorAnalytics error : entry.getValue()) {
                    flattenedList.add(new AbstractMap.SimpleEntry<>(entry.getKey(), error));
                }
            }
            // Descending by count, using Integer.compare rather than subtraction so large counts
            // cannot overflow. Counts 3, 9, 5 come out as 9, 5, 3.
            flattenedList.sort((entry1, entry2) -> Integer.compare(entry2.getValue().getCount(), entry1.getValue().getCount()));

            // Math.min keeps subList in range when there are fewer than 100 entries; an empty list
            // gives a table with only its header row.
            List<Map.Entry<String, ErrorAnalytics>> topErrors = flattenedList.subList(0, Math.min(100, flattenedList.size()));

            List<Map.Entry<String, Integer>> sortedDuplicateMessages = new ArrayList<>(duplicateMessages.entrySet());
            sortedDuplicateMessages.sort((entry1, entry2) -> Integer.compare(entry2.getValue(), entry1.getValue()));

            List<Map.Entry<String, Integer>> topDuplicateMessages = sortedDuplicateMessages.subList(0, Math.min(100, sortedDuplicateMessages.size()));

            // Sorts the caller's list in place, largest gap first, and unlike the other two tables
            // does not cap the row count. An unmodifiable list would make this throw.
            timeGapLogLines.sort(Comparator.comparingLong(TimeGapLogLine::getGapTimeInSeconds).reversed());

            // No line breaks are written, so the whole page ends up on a single line.
            writer.write("<!DOCTYPE html>");
            writer.write("<html>");
            writer.write("<head>");
            writer.write("<title>Error Analytics</title>");
            writer.write("<style>");
            writer.write("table { width: 100%; border-collapse: collapse; }");
            writer.write("th, td { border: 1px solid black; padding: 8px; text-align: left; }");
            writer.write("th { background-color: #f2f2f2; }");
            writer.write("</style>");
            writer.write("</head>");
            writer.write("<body>");
            writer.write("<h1>Error Analytics</h1>");

            writer.write("<h2>Top 100 Errors</h2>");
            writer.write("<table>");
            writer.write("<tr><th>Error Type</th><th>Occurrence Count</th><th>Stacktrace</th></tr>");
            for (Map.Entry<String, ErrorAnalytics> entry : topErrors) {
                String errorType = entry.getKey();
                ErrorAnalytics error = entry.getValue();
                writer.write("<tr>");
                writer.write("<td>" + escapeHtml(errorType) + "</td>");
                writer.write("<td>" + error.getCount() + "</td>");
                writer.write("<td>");
                if (error.getStacktrace() != null) {
                    // Each stacktrace line is escaped before its <br> is appended, so the tag
                    // itself stays markup.
                    for (String line : error.getStacktrace()) {
                        writer.write(escapeHtml(line) + "<br>");
                    }
                } else {
                    writer.write("No stacktrace available");
                }
                writer.write("</td>");
                writer.write("</tr>");
            }
            writer.write("</table>");

            writer.write("<h2>Top 100 Duplicate Messages</h2>");
            writer.write("<table>");
            writer.write("<tr><th>Message</th><th>Count</th></tr>");
            for (Map.Entry<String, Integer> entry : topDuplicateMessages) {
                writer.write("<tr>");
                writer.write("<td>" + escapeHtml(entry.getKey()) + "</td>");
                writer.write("<td>" + entry.getValue() + "</td>");
                writer.write("</tr>");
            }
            writer.write("</table>");

            writer.write("<h2>Time Gap Log Lines</h2>");
            writer.write("<table>");
            writer.write("<tr><th>Gap in Seconds</th><th>Log Lines</th></tr>");
            for (TimeGapLogLine timeGapLogLine : timeGapLogLines) {
                writer.write("<tr>");
                writer.write("<td>" + timeGapLogLine.getGapTimeInSeconds() + "</td>");
                // The previous and current lines share one cell, separated by a break; a missing
                // side prints N/A, and each present side is escaped like other log text.
                writer.write("<td>" + (timeGapLogLine.getPrevLine() != null ? escapeHtml(timeGapLogLine.getPrevLine().toString()) : "N/A") + "<br/>");
                writer.write((timeGapLogLine.getCurrentLine() != null ? escapeHtml(timeGapLogLine.getCurrentLine().toString()) : "N/A") + "</td>");
                writer.write("</tr>");
            }
            writer.write("</table>");

            writer.write("</body>");
            writer.write("</html>");
        } catch (IOException e) {
            System.err.println("Failed to write error analytics to HTML file: " + e.getMessage());
        }
    }


    /**
     * Returns the CyriZo already stored in the session under this timestamp and file name, so
     * repeat requests skip parsing. On a miss it analyzes rawDumpLines when given, otherwise asks
     * ReportBuilder to analyze the file; a fresh result gets postAnalysis before it is cached, so
     * cached objects are already post-analyzed. A null result is neither cached nor post-analyzed,
     * so a later call tries again, and null is returned.
     */
    public static CyriZo analyzeWithSessionManagement(HttpServletRequest request, String fileName,
            List<String> rawDumpLines, String timestamp) {
        long startTime = System.currentTimeMillis();
        String sessionKey = ReportBuilder.buildSessionKey(timestamp, fileName);
        // getSession() with no argument creates a session if the request has none.
        HttpSession session = request.getSession();
        CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);
        if (cyriZo == null) {
            if (rawDumpLines != null) {
                cyriZo = analyze(rawDumpLines, fileName);
            } else {
                YCrashResult ycResult = ReportBuilder.analyzeAppLogsFromFile(request, fileName);
                if (ycResult != null) {
                    cyriZo = ycResult.getCyriZo();
                }
            }
            if (cyriZo != null) {
                postAnalysis(cyriZo);
                session.setAttribute(sessionKey, cyriZo);
            }
            s_logger.error(
                    "CyriZo was NULL. Parsed in " + (System.currentTimeMillis() - startTime) + " ms");
        } else {
            s_logger.error("CyriZo object present in session " + (System.currentTimeMillis() - startTime)
                    + " ms");
        }
        return cyriZo;
    }
}
