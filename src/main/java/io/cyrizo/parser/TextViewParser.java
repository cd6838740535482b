/*
 * Turns raw log lines into text-view records on cyriZo and highlights error lines along with the
 * stack-trace lines that follow them. Each line is wrapped and stored before any check runs. An
 * error found by ErrorDetective is highlighted, counted and tracked among the top errors. An 'at '
 * line that comes right after an error line is highlighted without an icon but is not counted. A
 * flag carried between iterations ties each line to the one before it.
 */
package io.cyrizo.parser;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.ErrorDetective;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.SingleElementLogLine;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextViewParser implements ILogParser {
    private static final Logger s_logger = LogManager.getLogger(TextViewParser.class);
    public static final String AT_SPACE = "at ";

    @Override
    public void parse(List<String> rawLog, CyriZo cyriZo) {
        long startTime = System.currentTimeMillis();
        LogAnalytics logStats = cyriZo.getTextViewLogAnalytics();
        boolean isCurrentStatementError = FALSE;
        // The current flag is reset after every checked line, so only the previous flag carries
        // over to the next line.
        boolean isPrevStatementError = FALSE;
        try {
            for (String rawLogLine : rawLog) {
                SingleElementLogLine logLine = new SingleElementLogLine(rawLogLine);
                cyriZo.addTextViewRecord(logLine);
                 
                // Lines that StringUtil.isValid rejects skip the checks and leave the previous
                // flag unchanged, so an 'at ' line after such a line still joins the earlier
                // error.
                if (!StringUtil.isValid(rawLogLine)) {
                    continue;
                }

                // Chained frames stay highlighted because each 'at ' line sets the current flag,
                // so the next 'at ' line also matches.
                if (isPrevStatementError && isStackTrace(logLine.getContent())) {
                    logLine.setHighlight(Highlight.ERROR_WITHOUT_ICON);
                    isCurrentStatementError = TRUE;
                } else if (ErrorDetective.containsError(rawLogLine)) {
                    isCurrentStatementError = TRUE;
                    logLine.setHighlight(Highlight.ERROR);
                    logStats.incrementErrorStatements();
                    LogErrorFinder.trackErrorCount(rawLogLine, cyriZo.getTextViewLogAnalytics().getTopErrors());                    
                }
                isPrevStatementError = (isCurrentStatementError ? TRUE: FALSE);
                isCurrentStatementError = FALSE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
        } finally {
            // This runs in finally, so the total covers the lines recorded before any failure. It
            // counts every text-view record held by cyriZo.
            long totalStatements = (cyriZo.getTextViewRecords() != null ? cyriZo.getTextViewRecords().size() : 0);
            logStats.setTotalStatements(totalStatements);
            s_logger.info("TextViewParser took (ms): " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * For example, '   at a.B(B.java:3)' trims to text that starts with 'at ' and returns true,
     * while 'attach' lacks the space and returns false.
     */
    public static boolean isStackTrace(String content) {
        if (content.trim().startsWith(AT_SPACE)) {
            return TRUE;
        }
        return FALSE;
    }
}
