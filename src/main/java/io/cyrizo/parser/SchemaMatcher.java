/*
 * Decides whether a log line already split into elements fits a header schema, using the column
 * indexes held in LogMetaData. lineantSchemaMatch checks cheapest positive evidence first: a
 * recognised log level, then a numeric column. It then rejects lines whose timestamp failed to
 * parse or whose element count strays too far from the header length. The column helpers share one
 * pattern: -1 means the schema has no such column, and any exception from a lookup is logged and
 * treated as no match. Only findAndSetLogLevel changes the line, by storing the level it
 * recognises.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.ClassNameDetective;
import io.cyrizo.detective.NumericDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.MultiElementLogLine;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchemaMatcher {
    private static final Logger s_logger = LogManager.getLogger(SchemaMatcher.class);

    public static boolean lineantSchemaMatch(MultiElementLogLine logLine, final LogElementType[] headerElements, final LogMetaData metaData) {
        try {
            // A line needs at least two elements to be compared; null lines and null element lists
            // are rejected here.
            if (logLine == null || logLine.getElements() == null || logLine.getElements().size() <= 1) {
                return Boolean.FALSE;
            }

            // The level is stored on the line only by this call, and only when it matches.
            if (findAndSetLogLevel(logLine, headerElements, metaData)) {
                return Boolean.TRUE;
            }

            if (isNumericMatch(logLine, headerElements, metaData)) {
                return Boolean.TRUE;
            }

            // With no level or numeric hit, a line whose timestamp could not be parsed is
            // rejected.
            if (logLine.isTimeStampParsingFailed()) { // no parsable timestamp
                return Boolean.FALSE;
            }

            // When the schema has numeric columns, the element count must be within 25% of the
            // header length: 6 elements against 8 headers passes (6/8 = 0.75), but 5 fails.
            if (isNumericElementsPresent(logLine, headerElements, metaData) && !isMoreOrLessEqual(logLine.getElements().size(), headerElements.length)) {
                return Boolean.FALSE;
            }

            // The same size tolerance applies when the schema has a log level column.
            if (isLogLevelIndexPresent(logLine, headerElements, metaData) && !isMoreOrLessEqual(logLine.getElements().size(), headerElements.length)) {
                return Boolean.FALSE;
            }

            // Lines passing every check are accepted, including lines under schemas with neither
            // numeric nor level columns.
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed in doesSchemaMatch: " + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Dividing the smaller value by the larger makes argument order irrelevant: 12 vs 9 gives 0.75
     * and passes, while 4 vs 6 gives about 0.67 and fails.
     */
    public static boolean isMoreOrLessEqual(int logSize, int headerLength) {
        if (logSize == 0 || headerLength == 0) {
            return false;
        }

        double ratio = (double)Math.min(logSize, headerLength) / Math.max(logSize, headerLength);
        return ratio >= 0.75; // 75% is the threshold for a match
    }

    private static boolean isClassNameMatch(MultiElementLogLine logLine, final LogElementType[] headerElements, final LogMetaData metaData) {
        try {
            final int classNameIndex = metaData.getClassNameColumnIndex();
            if (classNameIndex == -1) {
                return Boolean.FALSE;
            }
            final LogLineElement element = logLine.getElements().get(classNameIndex);
            if (ClassNameDetective.doDetect(element.getContent())) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isClassNameMatch(): " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Reads the element at the configured level column and matches only when LogLevel.getLevel
     * returns non-null for its content.
     */
    public static boolean findAndSetLogLevel(MultiElementLogLine logLine, final LogElementType[] headerElements, final LogMetaData metaData) {
        try {
            final int logLevelIndex = metaData.getLogLevelColumnIndex();
            if (logLevelIndex == -1) {
                return Boolean.FALSE;
            }
            final LogLineElement element = logLine.getElements().get(logLevelIndex);
            final LogLevel logLevel = LogLevel.getLevel(element.getContent());
            if (logLevel != null) {
                logLine.setLogLevel(logLevel);
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isLogLevelMatch(): " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Looks only at the schema metadata, not at the line: true whenever numeric column indexes are
     * configured.
     */
    private static boolean isNumericElementsPresent(MultiElementLogLine logLine, final LogElementType[] headerElements, final LogMetaData metaData){
        final List<Integer> numericColIndexes = metaData.getNumericColumnIndexes();
        if (numericColIndexes == null || numericColIndexes.size() == 0) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Like the numeric check, this depends only on the metadata: true whenever a level column is
     * configured.
     */
    private static boolean isLogLevelIndexPresent(MultiElementLogLine logLine, final LogElementType[] headerElements, final LogMetaData metaData) {
        final int logLevelIndex = metaData.getLogLevelColumnIndex();
        if (logLevelIndex == -1) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * One numeric column whose content NumericDetective accepts is enough; the remaining columns
     * are not checked.
     */
    private static boolean isNumericMatch(MultiElementLogLine logLine, final LogElementType[] headerElements, final LogMetaData metaData) {
        try {
            final List<Integer> numericColIndexes = metaData.getNumericColumnIndexes();
            if (numericColIndexes == null || numericColIndexes.size() == 0) {
                return Boolean.FALSE;
            }
            for (Integer numericColIndex : numericColIndexes) {
                final LogLineElement element = logLine.getElements().get(numericColIndex);
                if (NumericDetective.doDetect(element.getContent())) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isNumericMatch(): " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Counts a match when TimestampDetective.doDetect returns non-null for the configured
     * timestamp column.
     */
    private static boolean isTimeStampMatch(MultiElementLogLine logLine, final LogElementType[] headerElements, final LogMetaData metaData) {
        try {
            final int tsIndex = metaData.getTimeStampColumnIndex();
            if (tsIndex == -1) {
                return Boolean.FALSE;
            }
            final LogLineElement element = logLine.getElements().get(tsIndex);
            if (TimestampDetective.doDetect(element.getContent()) != null) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isTimeStampMatch(): " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }
}
