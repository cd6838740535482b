/*
 * Static helpers that turn parsed table-view log rows into column metadata and analytics.
 * buildMetaData scans the header types and stores the column index for each role in the shared
 * LogMetaData, with -1 meaning absent, so it must run before the highlight methods that read those
 * indexes. highlightLogLine is the per-row entry point. It counts the row's level, then either
 * pattern-matches the raw line when no level was parsed, or marks the level cell and the message
 * cell. Matched errors flow into addErrorAnalytics, which groups them by error text and then by
 * identical stack trace, while other methods summarise row counts and duration and detect
 * continuation lines.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.util.DataFormatter;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableViewParserHelper {
    private static final Logger s_logger = LogManager.getLogger(TableViewParserHelper.class);

    /**
     * Caps how many records are scanned from each end for a timestamp; if none of them has one,
     * the matching bound stays null.
     */
    public static final int MAX_LINES_TO_FIND_DATE = 100;
    /**
     * Key under which rows with no parsed log level are counted in the level statistics.
     */
    public static final String NON_CONFIRMING = "non-confirming";

    /**
     * Columns are visited left to right, so if a role appears twice the later column's index wins;
     * NUMERIC is the only role that collects every matching column. The header array is modified
     * in place.
     */
    protected static void buildMetaData(CyriZo cyriZo) {

        LogElementType[] headerElements = cyriZo.getTableHeaderElements();
        int totalElements = headerElements.length;
        int lastIndex = totalElements-1;

        int timestampColIndex = -1;
        int messageColIndex = -1;
        int logLevelColIndex = -1;
        int classNameColIndex = -1;
        int threadColIndex = -1;
        int traceColIndex = -1;
        List<Integer> numericColIndexes = new ArrayList<>();
        for(int col = 0; col < totalElements; col++) {
            LogElementType type = headerElements[col];
            // Example: header [TIMESTAMP, LOG_LEVEL, UNKNOWN] becomes [TIMESTAMP, LOG_LEVEL,
            // MESSAGE] with messageColIndex 2. An UNKNOWN type in any other column matches no case
            // and is ignored.
            if (col == lastIndex && type == LogElementType.UNKNOWN) {
                //If last column has no-head override type to be MESSAGE type
                headerElements[col] = LogElementType.MESSAGE;
                type = LogElementType.MESSAGE;
            }
            switch(type) {
                case MESSAGE:
                    messageColIndex = col;
                    break;
                case LOG_LEVEL:
                    logLevelColIndex = col;
                    break;
                case CLASS_NAME:
                    classNameColIndex = col;
                    break;
                case TIMESTAMP:
                    timestampColIndex = col;
                    break;
                case THREAD:
                    threadColIndex = col;
                    break;
                case NUMERIC:
                    numericColIndexes.add(col);
                    break;
                case TRACE_ID:
                    traceColIndex = col;
                    break;
            }
        }
        // Any role not found in the header is stored as -1, which the highlight methods check
        // before indexing into a row.
        LogMetaData metaData = cyriZo.getMetaData();
        metaData.setLogLevelColumnIndex(logLevelColIndex);
        metaData.setClassNameColumnIndex(classNameColIndex);
        metaData.setNumericColumnIndexes(numericColIndexes);
        metaData.setMessageColumnIndex(messageColIndex);
        metaData.setTimeStampColumnIndex(timestampColIndex);
        metaData.setThreadColumnIndex(threadColIndex);
        metaData.setTraceIdColumnIndex(traceColIndex);

    }

    protected static void computeTotalStatements(CyriZo cyriZo) {
        long totalStatements = 0;
        // A null record list stores 0 rather than leaving the previous total in place.
        if(cyriZo.getTableViewRecords() != null) {
            totalStatements = cyriZo.getTableViewRecords().size();
        }
        cyriZo.getTableViewLogAnalytics().setTotalStatements(totalStatements);
    }

    protected static void computeDuration(CyriZo cyriZo) {

        try {
            List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
            if (tableViewRecords == null) {
                return;
            }
            int totalRecords = tableViewRecords.size();
            // Example: with 500 records, the start search checks indexes 0 to 99 and the end
            // search checks indexes 499 down to 401.
            int maxLines = Math.min(totalRecords, MAX_LINES_TO_FIND_DATE);
            LocalDateTime startTime = null;
            LocalDateTime endTime = null;
            int counter = 0;
            for (; counter < maxLines; counter++) {
                LocalDateTime ts = tableViewRecords.get(counter).getTimeStamp();
                if (ts != null) {
                    startTime = ts;
                    break;
                }
            }
            // Restarting at 1 makes the first end index totalRecords-1, the last record. With a
            // single record this loop does not run, endTime stays null, and Duration.between
            // throws; the catch logs it and no duration is stored.
            counter = 1;
            for (; counter < maxLines; counter++) {
                LocalDateTime ts = tableViewRecords.get(totalRecords - counter).getTimeStamp();
                if (ts != null) {
                    endTime = ts;
                    break;
                }
            }
            // The arguments are end then start, so for ascending logs the result is negative;
            // taking the absolute value makes it order-independent. Example: 10:00:00 to 10:00:05
            // gives -5000 ms, stored as 5000.
            Duration duration = Duration.between(endTime, startTime);
            long ms = Math.abs(duration.toMillis());
            String durationString = DataFormatter.prettyTime(ms, Boolean.FALSE);
            cyriZo.getTableViewLogAnalytics().setDurationInMillis(ms);
            cyriZo.getTableViewLogAnalytics().setDuration(durationString);
            String tsFormat = cyriZo.getMetaData().getTimeStampFormat();
            // A null or invalid pattern throws here, after the duration fields are already set, so
            // only the start and end strings are left unset.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(tsFormat);
            String startTimeString = startTime.format(formatter);
            cyriZo.getTableViewLogAnalytics().setStartTimestamp(startTimeString);
            String endTimeString = endTime.format(formatter);
            cyriZo.getTableViewLogAnalytics().setEndTimestamp(endTimeString);
        }
        catch(Exception e) {
            s_logger.error("Failed to setDurationTimeStamp: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Rows are skipped entirely, and not counted, when metadata is missing or the row is null or
     * empty.
     */
    protected static void highlightLogLine(String rawLogLine, MultiElementLogLine meLogLine, CyriZo cyriZo) {


        LogMetaData metaData = cyriZo.getMetaData();
        if(metaData == null) {
            return;
        }

        if(meLogLine == null || meLogLine.isEmpty()) {
            return;
        }

        LogLevel logLevel = meLogLine.getLogLevel();
        // Level statistics are updated before any highlighting, so every non-empty row is counted
        // even if a highlight step later fails.
        addLogLevelStats(cyriZo, cyriZo.getTableViewLogAnalytics(), logLevel, rawLogLine);

        // Without a parsed level there is no trustworthy level or message cell, so the whole raw
        // line is scanned instead.
        if(logLevel == null) {
            rawLogLineHighlight(rawLogLine, meLogLine, cyriZo);
        }
        else {
            logLevelHighlight(meLogLine, cyriZo);
            messageHighlight(meLogLine, cyriZo);
        }
    }

    /**
     * Counts only when the header has a level column. Any row without a level is counted under
     * NON_CONFIRMING, whether or not the raw line is blank. Exceptions are swallowed without
     * logging.
     */
    private static void addLogLevelStats(CyriZo cyriZo, LogAnalytics logAnalytics, LogLevel logLevel, String rawLogLine) {
        try {
            int logLevelIndex = cyriZo.getMetaData().getLogLevelColumnIndex();
            if (logLevelIndex == -1) {
                return;
            }
            Map<String, Integer> logLevelStats = logAnalytics.getLogLevelStats();
            if (logLevelStats == null) {
                logLevelStats = new HashMap<>();
                logAnalytics.setLogLevelStats(logLevelStats);
            }

            String key = null;
            if (logLevel != null) {
                key = logLevel.name();
            }
            else {
                if (rawLogLine == null || rawLogLine.trim().isEmpty()) {
                    key = NON_CONFIRMING;
                }
                else {
                    key = NON_CONFIRMING;
                }
            }
            // merge inserts 1 for a new key and adds 1 otherwise; for example, three ERROR rows
            // yield {"ERROR": 3}.
            logLevelStats.merge(key, 1, Integer::sum);
        }
        catch(Exception e) {
        }
    }

    /**
     * Unlike the overload above, this one counts regardless of whether a level column exists.
     */
    private static void addLogLevelStats(LogAnalytics logAnalytics, LogLevel logLevel) {
        Map<String, Integer> logLevelStats = logAnalytics.getLogLevelStats();
        if(logLevelStats == null) {
            logLevelStats = new HashMap<>();
            logAnalytics.setLogLevelStats(logLevelStats);
        }

        String key = null;
        if(logLevel == null) {
            key = NON_CONFIRMING;
        }
        else {
            key = logLevel.name();
        }
        logLevelStats.merge(key, 1, Integer::sum);
    }

    //row level
    public static void logLevelHighlight(MultiElementLogLine meLogLine, CyriZo cyriZo) {
        // If the level index is beyond this row's element list, get throws and the failure is only
        // logged.
        try {
            int logLevelIndex = cyriZo.getMetaData().getLogLevelColumnIndex();
            if (logLevelIndex == -1) {
                return;
            }
            LogAnalytics logStats = cyriZo.getTableViewLogAnalytics();
            LogLineElement element = meLogLine.getElements().get(logLevelIndex);

            //row level
            Highlight highlight = LogLevel.findHighlight(meLogLine, element.getContent());
            if (highlight != null) {
                meLogLine.setHighlight(highlight);
                logStats.incrementErrorStatements();
            }
        }
        catch(Exception e) {
            s_logger.error("Failed in logLevelHighlight: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    //column level
    public static void messageHighlight(MultiElementLogLine logLine, CyriZo cyriZo) {
        // When a pattern matches, the cell is marked ERROR and grouped under the matched text. A
        // serious level with no match is grouped under the full message content and left
        // unhighlighted.
        try {
            int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
            String fileName = (cyriZo == null || cyriZo.getMetaData() == null) ? null : cyriZo.getMetaData().getLogFileName();
            if (msgIndex != -1) {
               LogLineElement msgElement = logLine.getElements().get(msgIndex);
               String errorMsg = LogErrorFinder.findErrorPattern(msgElement.getContent(), logLine.getLogLevel(), fileName);
               if (errorMsg != null) {
                    msgElement.setHighlight(Highlight.ERROR);
                    addErrorAnalytics(cyriZo.getTableViewLogAnalytics(), errorMsg, msgElement);
               } else if(LogLevel.isSerious(logLine.getLogLevel())) {
                   addErrorAnalytics(cyriZo.getTableViewLogAnalytics(), msgElement.getContent(), msgElement);
               }
            }
        }
        catch(Exception e) {
            s_logger.error("Failed in logLevelHighlight: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    public static void messageHighlight(LogLineElement messageElement, String rawLogLine, MultiElementLogLine logLine, CyriZo cyriZo) {
        try {
            String fileName = (cyriZo == null || cyriZo.getMetaData() == null) ? null : cyriZo.getMetaData().getLogFileName();
            // The raw line is scanned rather than the cell content. Because the two checks below
            // are independent, a matching line at a serious level is recorded twice, once under
            // the matched text and once under its content.
            String errorMsg = LogErrorFinder.findErrorPattern(rawLogLine, logLine.getLogLevel(), fileName);
            if (errorMsg != null) {
                messageElement.setHighlight(Highlight.ERROR);
                addErrorAnalytics(cyriZo.getTableViewLogAnalytics(), errorMsg, messageElement);
            }
            if(LogLevel.isSerious(logLine.getLogLevel())) {
                addErrorAnalytics(cyriZo.getTableViewLogAnalytics(), messageElement.getContent(), messageElement);
            }
        }
        catch(Exception e) {
            s_logger.error("Failed in logLevelHighlight: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    public static void rawLogLineHighlight(String rawLogLine, MultiElementLogLine meLogLine, CyriZo cyriZo) {

        try {
            if(rawLogLine == null) {
                return;
            }
            //1. LogErrorFinder.
            String fileName = (cyriZo == null || cyriZo.getMetaData() == null) ? null : cyriZo.getMetaData().getLogFileName();
            // A null level is passed because this path runs only for rows without a parsed level.
            String errorMsg = LogErrorFinder.findErrorPattern(rawLogLine, null, fileName);
            if (errorMsg != null) {
                meLogLine.setHighlight(Highlight.ERROR);
                int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
                LogLineElement msgElement = (msgIndex != -1) ? meLogLine.getElements().get(msgIndex) : null;
                // If the message cell contains the matched text, its content and follow-on
                // statements form the stack trace. Otherwise a temporary element holding only the
                // matched text is used, so the trace is just that text.
                if (msgElement != null && msgElement.getContent().contains(errorMsg)) {
                    addErrorAnalytics(cyriZo.getTableViewLogAnalytics(), errorMsg, msgElement);
                } else {
                    LogLineElement tmpMsgElement = new LogLineElement(errorMsg);
                    addErrorAnalytics(cyriZo.getTableViewLogAnalytics(), errorMsg, tmpMsgElement);
                }
            }
        }
        catch(Exception e) {
            s_logger.error("Failed in logLevelHighlight: " + ExceptionUtil.getBriefDetails(e)) ;
        }
    }

    /**
     * Trace order is the element's content first, then its additional statements in list order. A
     * null element yields an empty trace.
     */
    public static void addErrorAnalytics(LogAnalytics logAnalytics, String errorMsg, LogLineElement msgElement) {

        List<String> stackTrace = new ArrayList<>();
        if(msgElement != null) {
            if(msgElement.getContent() != null) {
                stackTrace.add(msgElement.getContent());
            }
            if(msgElement.getAdditionalStatements() != null) {
                stackTrace.addAll(msgElement.getAdditionalStatements());
            }
        }
        addErrorAnalytics(logAnalytics, errorMsg, stackTrace);
    }

    /**
     * Errors are grouped first by the exact error text and then by stack trace. Example: two
     * traces for one message give a list of two entries with count 1 each, and a third occurrence
     * matching the first raises that entry to 2. A null map from getTopErrorAnalytics throws and
     * is logged.
     */
    public static void addErrorAnalytics(LogAnalytics logAnalytics, String errorMsg, List<String> stackTrace) {

        try {
            Map<String, List<ErrorAnalytics>> logErrorAnalytics = logAnalytics.getTopErrorAnalytics();
            List<ErrorAnalytics> errorAnalyticsList = logErrorAnalytics.get(errorMsg);
            if (errorAnalyticsList == null) {
                ErrorAnalytics errorAnalytics = new ErrorAnalytics(1, stackTrace,
                                                                        LogErrorFinder.isSeriousError(errorMsg));
                List<ErrorAnalytics> newList = new ArrayList<>();
                newList.add(errorAnalytics);
                logErrorAnalytics.put(errorMsg, newList);
                return;
            }
            for (ErrorAnalytics errorAnalytics : errorAnalyticsList) {
                if (errorAnalytics.isStackTraceSame(stackTrace)) {
                    errorAnalytics.incrementCount();
                    return;
                }
            }
            ErrorAnalytics errorAnalytics = new ErrorAnalytics(1, stackTrace, LogErrorFinder.isSeriousError(errorMsg));
            errorAnalyticsList.add(errorAnalytics);
        }
        catch(Exception e) {
            s_logger.error("Failed in addErrorAnalytics: " +  ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Passes if either the header types or the column names reach MIN_COLUMNS, or as a special
     * case when the header is exactly [TIMESTAMP, MESSAGE].
     */
    public static boolean isMinColumnsPresent(CyriZo cyriZo) {
        if ((cyriZo.getTableHeaderElements() != null) &&
                (cyriZo.getTableHeaderElements().length >= CyriZoOrchestrator.MIN_COLUMNS)) {
            return Boolean.TRUE;
        }
        if ((cyriZo.getColumnNames() != null) &&
                (cyriZo.getColumnNames().length >= CyriZoOrchestrator.MIN_COLUMNS)) {
            return Boolean.TRUE;
        }
        if((cyriZo.getTableHeaderElements() != null) &&
                (cyriZo.getTableHeaderElements().length == 2) &&
                (cyriZo.getTableHeaderElements()[0] == LogElementType.TIMESTAMP) &&
                (cyriZo.getTableHeaderElements()[1] == LogElementType.MESSAGE)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Treats a line as continuing the previous entry if it starts with a space or tab, such as
     * "\tat x.y", or if both it and the previous line contain an XML-like tag. Empty and null
     * lines never continue.
     */
    public static boolean isAdditionalStatement(String rawLogLine, String prevLogLine) {
        try {
            if (rawLogLine == null || rawLogLine.length() == 0) {
                return Boolean.FALSE;
            }

            // 1) INDENT: how many leading spaces/tabs
            int i = 0;
            int indent = 0;
            while (i < rawLogLine.length()) {
                char c = rawLogLine.charAt(i);
                if (c == ' ' || c == '\t') {
                    indent++;
                    i++;
                } else break;
            }
            // Only the first character decides this, since a single leading space or tab already
            // gives an indent of 1.
            if (indent >= 1) {
                return Boolean.TRUE;
            }

            if (hasXmlTokenAnywhere(prevLogLine) && hasXmlTokenAnywhere(rawLogLine)) {
                return Boolean.TRUE;
            }

        }
        catch(Exception e) {
             s_logger.error("Failed in isAdditionalStatement(): " + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }


    /**
     * A tag token is '<' followed by a letter, '/', '?' or '!'. The loop stops one character
     * early, so a trailing '<' never matches, and "a < b" does not match because a space follows.
     */
    private static boolean hasXmlTokenAnywhere(String s) {
        if (s == null) {
            return false;
        }

        for (int i = 0; i < s.length() - 1; i++) {
            if (s.charAt(i) != '<') {
                continue;
            }

            char n = s.charAt(i + 1);
            if (Character.isLetter(n) || n == '/' || n == '?' || n == '!') {
                return true;
            }
        }

        return false;
    }

}
