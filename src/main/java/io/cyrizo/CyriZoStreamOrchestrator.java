/*
 * Runs the same table-then-list analysis as the list-based orchestrator, but reads the log from
 * storage through StoreMan instead of taking lines in memory. The table parser is chosen from a
 * 500-line sample, and each pass then opens its own stream from storeMan and feeds it to
 * LogStreamProcessorV2, so the file can be read up to three times. Both passes fill one CyriZo,
 * which isTableDataAvailable judges between them; postAnalysis and writeErrorAnalyticsToHtml work
 * on the finished result as in the list-based class.
 */
package io.cyrizo;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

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
import io.cyrizo.util.StreamLineReader;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The entry point for log analysis.
 */
public class CyriZoStreamOrchestrator {
    private static final Logger s_logger = LogManager.getLogger(CyriZoStreamOrchestrator.class);

    /**
     * Follows the same flow as CyriZoOrchestrator.analyze, but reads the log through storeMan
     * from a fresh stream for each view. If the file does not exist, the CyriZo is returned
     * without running any parser. All other failures are logged and swallowed, so the result is
     * never null.
     */
    public static CyriZo analyze(StoreMan storeMan, String logLocation, String fileName) {
        long startTime = System.currentTimeMillis();
        CyriZo cyriZo = new CyriZo(fileName);

        try {
            // Only existence is checked here; an existing file of any size goes on to the table
            // pass.
            if (!storeMan.doesFileExist(logLocation)) {
                s_logger.error("Log File is empty!");
                return cyriZo;
            }

            // No line list is held in memory; storeMan and logLocation are passed down so each
            // view can reopen the file itself.
            generateTableView(storeMan, logLocation, cyriZo);
            if (isTableDataAvailable(cyriZo)) {
                return cyriZo;
            }

            generateListView(storeMan, logLocation, cyriZo);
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
        // Same rules as CyriZoOrchestrator.isTableDataAvailable. Any exception, including one
        // from a null CyriZo, gives false.
        try {
            long totalRawLines = cyriZo.getTotalRawLines();
            // A -1 total rejects the table view outright, before the column check.
            if (totalRawLines == -1) {
                return Boolean.FALSE;
            }

            if (!TableViewParserHelper.isMinColumnsPresent(cyriZo)) {
                return Boolean.FALSE;
            }

            long totalProcessedLines = cyriZo.getTotalProcessedLines();
            // With 300 of 400 lines processed the ratio is 0.75 and this check passes; 200 of 400
            // gives 0.5 and sends analyze to the list view.
            if((totalProcessedLines / (float) totalRawLines) < 0.6) {
                return Boolean.FALSE;
            }

            // Even a well-parsed log needs at least two table records to keep the table view.
            if(cyriZo.getTableViewRecords().size() <= 1) {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Same three analyzers as the list-based version, run in order on the finished CyriZo; the
     * first exception stops the rest and is only logged.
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
     * No raw line total is set here, unlike the list-based version. isTableDataAvailable reads
     * whatever total the stream processing leaves on cyriZo.
     */
    public static void generateTableView(StoreMan storeMan, String logLocation, CyriZo cyriZo) {
        long startTime = System.currentTimeMillis();
        try {
            // At most the first 500 lines are read to choose the parser, so LogParserFactory never
            // sees lines beyond that sample.
            List<String> initialLogLines = StreamLineReader.readLines(storeMan, logLocation, 500);
            ILogParser tableViewParser = LogParserFactory.find(initialLogLines);
            cyriZo.setCyriZoView(CyriZoView.TABLE_VIEW);

            s_logger.info(tableViewParser + " is used for app log parsing!");
            // A separate stream is opened for the full pass; try-with-resources closes it even
            // when processing throws, and the exception is then logged by the catch below.
            try (InputStream iStream = storeMan.getStream(logLocation)) {
                LogStreamProcessorV2.process(iStream, tableViewParser, cyriZo);
            }
        } catch (Exception e) {
            s_logger.error("Failed in generateTableView(): " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info("generateTableView took (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    private static void generateListView(StoreMan storeMan, String logLocation, CyriZo cyriZo) {
        long startTime = System.currentTimeMillis();
        try {
            ILogParser textViewParser = new ListViewParser();
            cyriZo.setCyriZoView(CyriZoView.LIST_VIEW);
            s_logger.info(textViewParser + " is used for app log parsing!");
            // A new stream is needed because the table pass closed its own. The list pass fills
            // the same CyriZo the table pass used.
            try (InputStream iStream = storeMan.getStream(logLocation)) {
                LogStreamProcessorV2.process(iStream, textViewParser, cyriZo);
            }
        } catch (Exception e) {
            s_logger.error("Failed in generateTextView(): " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info("generateTextView took (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    // Escapes HTML special characters so log content is shown as text
    private static String escapeHtml(String text) {
        // Returns null for null, which prints as the text null when concatenated.
        if (text == null) {
            return null;
        }
        // The ampersand goes first so entities produced by the later replacements are not escaped
        // a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Builds the same page as the list-based orchestrator: ranked errors, ranked duplicate
     * messages and time gaps. Only IOException is caught and printed to standard error; a null
     * argument throws out of the method.
     */
    public static void writeErrorAnalyticsToHtml(Map<String, List<ErrorAnalytics>> errorAnalytics,
            Map<String, Integer> duplicateMessages, List<TimeGapLogLine> timeGapLogLines, String filePath) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            List<Map.Entry<String, ErrorAnalytics>> flattenedList = new ArrayList<>();
            // Pairs each error with its type key so all types can be ranked in one list.
            for (Map.Entry<String, List<ErrorAnalytics>> entry : errorAnalytics.entrySet()) {
                for (ErrorAnalytics error : entry.getValue()) {
                    flattenedList.add(new AbstractMap.SimpleEntry<>(entry.getKey(), error));
                }
            }
            // Largest count first, compared without subtraction; counts 4, 12, 7 come out as 12,
            // 7, 4.
            flattenedList.sort((entry1, entry2) -> Integer.compare(entry2.getValue().getCount(), entry1.getValue().getCount()));

            // Capped at 100 rows; Math.min stops subList from throwing on shorter lists.
            List<Map.Entry<String, ErrorAnalytics>> topErrors = flattenedList.subList(0, Math.min(100, flattenedList.size()));

            List<Map.Entry<String, Integer>> sortedDuplicateMessages = new ArrayList<>(duplicateMessages.entrySet());
            sortedDuplicateMessages.sort((entry1, entry2) -> Integer.compare(entry2.getValue(), entry1.getValue()));

            List<Map.Entry<String, Integer>> topDuplicateMessages = sortedDuplicateMessages.subList(0, Math.min(100, sortedDuplicateMessages.size()));

            // Reorders the caller's list in place, largest gap first, with no row cap.
            timeGapLogLines.sort(Comparator.comparingLong(TimeGapLogLine::getGapTimeInSeconds).reversed());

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
                    // Lines are escaped one by one, then joined with <br> tags that must stay
                    // unescaped.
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
                // Both lines of a gap go in one cell, with N/A for a missing one.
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
}
