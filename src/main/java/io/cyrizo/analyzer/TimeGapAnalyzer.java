/*
 * Finds pauses between log records whose time stamps are further apart than a threshold in
 * seconds, and returns each pause as a TimeGapLogLine that holds both records and the gap. The
 * public entry point returns an empty list when there is no time stamp column, or when the time
 * stamp format lacks "m" or "s". Otherwise it passes the table view records to the list-based
 * overload. That overload groups records by trace id when that column is set and scans them in
 * sequence when it is not. It stores the result on the analytics object even when the scan fails.
 */
package io.cyrizo.analyzer;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.LogLine;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.TimeGapLogLine;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeGapAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(TimeGapAnalyzer.class);

    public static final long TIME_GAP_1_MIN = 60;
    public static final long TIME_GAP_1_SEC = 1;

    /**
     * Returns an empty list when the time stamp configuration is unusable, but null when the table
     * view records are null, so callers have to handle both.
     */
    public static List<TimeGapLogLine> findGaps(CyriZo cyriZo, long thresholdSeconds) {
        if (cyriZo.getMetaData().getTimeStampColumnIndex() == -1 ) {
            return new ArrayList<TimeGapLogLine>();
        } else if (! (cyriZo.getMetaData().getTimeStampFormat().contains("m") && cyriZo.getMetaData().getTimeStampFormat().contains("s"))) {
            // do not identify the time gap between log lines if the time does not have both "m" and "s"
            return new ArrayList<TimeGapLogLine>();
        }

        List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
        if (tableViewRecords != null) {
            return findGaps(cyriZo, tableViewRecords, thresholdSeconds);
        }
        return null;
    }

    /**
     * The finally block writes timeGapLog into the analytics object, so after a logged exception
     * null is both stored and returned.
     */
    public static List<TimeGapLogLine> findGaps(CyriZo cyriZo, List<MultiElementLogLine> logRecords, long thresholdSeconds) {
        List<TimeGapLogLine> timeGapLog = null;
        try {
            // group by trace id when it is present, otherwise compare consecutive time stamps
            if(isTraceIdPresent(cyriZo)){
                timeGapLog = findGapsByColIndex(logRecords, thresholdSeconds, cyriZo.getMetaData().getTraceIdColumnIndex());
            }else {
                timeGapLog = findGaps_timeStamp(logRecords, thresholdSeconds);
            }
        } catch (Exception e) {
            s_logger.error("Failed in findGaps(): " + ExceptionUtil.getDetails(e));
        } finally {
            cyriZo.getTableViewLogAnalytics().setTimeGapLog(timeGapLog);
        }
        return timeGapLog;
    }
    private static boolean isThreadNamePresent(CyriZo cyriZo) {

        return false;
    }
    /**
     * Records are dropped when time stamp parsing failed, when they have no elements, when they
     * have too few columns, or when the value at colIndex is null. Each group keeps input order,
     * so the gap is measured between consecutive records with the same value. HashMap iteration
     * leaves the gaps unsorted across groups. Example with threshold 60: group A at 10:00:00 then
     * 10:01:30 gives 90 and is recorded; 10:01:30 then 10:02:00 gives 30 and is not.
     */
    protected static List<TimeGapLogLine> findGapsByColIndex(List<MultiElementLogLine> logRecords, long thresholdSeconds, int colIndex) {
        List<TimeGapLogLine> gaps = new ArrayList<>();
        Map<String, List<MultiElementLogLine>> colIdMap = new HashMap<>();
        // Populate grouped by the column value
        for (MultiElementLogLine logLine : logRecords) {
            if (!logLine.isTimeStampParsingFailed() && logLine.getElements() != null && logLine.getElements().size() > colIndex ) {
                String colId = logLine.getElements().get(colIndex).getContent();
                if(colId == null) continue;
                colIdMap.computeIfAbsent(colId, k -> new ArrayList<>()).add(logLine);
            }
        }
        for (String colId : colIdMap.keySet()) {
            List<MultiElementLogLine> colLogs = colIdMap.get(colId);
            for (int i = 1; i < colLogs.size(); i++) {
                MultiElementLogLine prev = colLogs.get(i - 1);
                MultiElementLogLine current = colLogs.get(i);
                // getSeconds keeps only whole seconds, so a 60.5 s gap yields 60, which does not
                // exceed a threshold of 60. A negative gap from time going backwards never exceeds
                // a non-negative threshold.
                long gap = java.time.Duration.between(prev.getTimeStamp(), current.getTimeStamp()).getSeconds();
                if (gap > thresholdSeconds) {
                    TimeGapLogLine gapLine = new TimeGapLogLine();
                    gapLine.setGapTimeInSeconds(gap);
                    gapLine.setPrevLine(prev);
                    gapLine.setCurrentLine(current);
                    gaps.add(gapLine);
                }
            }
        }
        return gaps;
    }

    private static boolean isTraceIdPresent(CyriZo cyriZo) {
        // A column index of -1 marks the trace id column as absent.
        if(cyriZo.getMetaData().getTraceIdColumnIndex() != -1){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Compares records in list order. The first record with a non-null time stamp becomes the
     * anchor, and each later stamped record is compared with the previous stamped one. Unstamped
     * records in between are skipped rather than breaking the chain. With fewer than two stamped
     * records the result is an empty list.
     */
    private static <T extends LogLine> List<TimeGapLogLine> findGaps_timeStamp(List<T>  logRecords, long thresholdSeconds) {
        List<TimeGapLogLine> timeGapLog = new ArrayList<>();

        LocalDateTime prevTime = null;
        LocalDateTime nextTime = null;

        int pointer = 0;
        T prevLogRecord = null;
        T nextLogRecord = null;
        // first look for prev log record that has time stamp
        while (prevTime == null && pointer < logRecords.size()) {
            prevLogRecord = logRecords.get(pointer);
            prevTime = prevLogRecord.getTimeStamp();
            pointer++;
        }

        // continue the analysis of time gap if there are still log lines left to review
        while (pointer < logRecords.size()) {
            try {
                nextLogRecord = null;
                nextTime = null;

                // look for next log record that has time stamp
                while (nextTime == null && pointer < logRecords.size()) {
                    nextLogRecord = logRecords.get(pointer);
                    nextTime = nextLogRecord.getTimeStamp();
                    pointer++;
                }

                // if it has time stamp, then check the time gap between them.
                Duration gap = Duration.between(prevTime, nextTime);
                if (gap.getSeconds() > thresholdSeconds) {
                    timeGapLog.add(new TimeGapLogLine(prevLogRecord, nextLogRecord, gap.getSeconds()));
                }

                // The anchor moves only after a comparison, so each gap is taken between adjacent
                // stamped records.
                prevLogRecord = nextLogRecord;
                prevTime = nextTime;

            } catch (Exception e) {
                s_logger.error("Failed in findGaps(): " + ExceptionUtil.getBriefDetails(e));
            }
        }

        return timeGapLog;
    }
}
