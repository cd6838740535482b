/*
 * Turns raw log lines split by a fixed delimiter token into table records held on the shared
 * CyriZo object. init stores the lines and the CyriZo, samples up to 200 lines to vote on each
 * column's element type and on the timestamp format, and then builds the metadata. So init must
 * run before parse or getTimeStamp. parse walks the lines while holding one record open, so that
 * following lines without the delimiter can be appended to its last element before
 * analyzeAndRecord finalizes it.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.ColumnDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementCapacity;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.StaticDelimiter;
import io.cyrizo.entity.StaticDelimiterType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticDelimiterParser implements  ILogParser {
    private static final Logger s_logger = LogManager.getLogger(StaticDelimiterParser.class);

    private StaticDelimiterType delimiterType;

    /**
     * Detection expects elementsPerLine + 1 pieces per line, and mapConfirmingStatement keeps that
     * many columns.
     */
    private int elementsPerLine = -1;

    /**
     * cyriZo and rawLog stay null until init assigns them.
     */
    private CyriZo cyriZo;
    private List<String> rawLog;

    /**
     * Used by copy, which fills in the delimiter settings itself.
     */
    private StaticDelimiterParser() {
    }

    public StaticDelimiterParser(StaticDelimiter delimiter) {
        this.delimiterType = delimiter.getStaticdelimiterType();
        this.elementsPerLine = delimiter.getElementsCount();
    }

    @Override
    public ILogParser copy() {
        // The clone receives the delimiter settings but no log lines or CyriZo, so it needs its
        // own init before parsing.
        StaticDelimiterParser clone = new StaticDelimiterParser();
        clone.delimiterType = delimiterType;
        clone.elementsPerLine = elementsPerLine;
        return clone;
    }

    @Override
    public void init(List<String> rawLog, CyriZo cyriZo ) {
        this.rawLog = rawLog;
        this.cyriZo = cyriZo;
        // Header elements and timestamp format are set on cyriZo before the metadata is built
        // from it.
        detectHeaderElements(rawLog, delimiterType, elementsPerLine, cyriZo);
        TableViewParserHelper.buildMetaData(cyriZo );
    }

    @Override
    public LocalDateTime getTimeStamp(String rawLogLine) {
        try {
            // String.split treats the token string as a regular expression.
            String rawElements[] = rawLogLine.split(delimiterType.tokenString());

            LogMetaData metaData = cyriZo.getMetaData();
            int timeStampIndex = metaData.getTimeStampColumnIndex();
            if(timeStampIndex==-1) {
                return null;
            }

            // An index beyond the pieces of this line, or text that does not match the formatter,
            // throws, and the catch below returns null.
            String timeStampString = rawElements[ metaData.getTimeStampColumnIndex() ].trim();
            LocalDateTime timeStamp = LocalDateTime.parse(timeStampString, metaData.getTimeStampFormatter());
            return  timeStamp;
        } catch (Exception e) {
            s_logger.error("Failed to get timestamp from: " + rawLogLine + ", exception: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    @Override
    public void parse() {
        long startTime = System.currentTimeMillis();
        try {
            s_logger.info("Time taken to identify header elements: " + (System.currentTimeMillis() - startTime) + " (ms)");

            // recentElement receives continuation lines, meLogLine is the record still waiting to
            // be finalized, and counter numbers the records as they are finalized.
            LogLineElement recentElement = null;
            MultiElementLogLine meLogLine=null;
            String prevRawLogLine =null;
            int counter=0;
            // The hint is set from the detected header size and cleared in the finally block.
            MultiElementCapacity.setElementCapacityHint( cyriZo.tableHeaderElementsSize() );
            for(String rawLogLine: rawLog ) {
                try {
                    boolean isSysOutStatement = Boolean.FALSE;
                    String rawElements[] = rawLogLine.split(delimiterType.tokenString());
                    // A line without the delimiter splits into at most one piece, because split
                    // drops trailing empty strings.
                    if (rawElements.length <=1  ) {
                        // A continuation needs an earlier element, so a delimiter-less first line
                        // is always mapped as a sysout statement.
                        if (recentElement!=null &&  TableViewParserHelper.isAdditionalStatement(rawLogLine,prevRawLogLine) ) {
                            recentElement.addAdditionalStatement(rawLogLine);
                            continue;
                        }
                        isSysOutStatement = Boolean.TRUE;
                    }

                    // Finalizes the previous record once the next new statement is known. On the
                    // first line meLogLine is null, so nothing is recorded but counter still
                    // advances, and the first record gets 1. The raw text passed is the last line
                    // seen, which is the record's own line or its last continuation line.
                    analyzeAndRecord(cyriZo, meLogLine, prevRawLogLine,counter++);
                    meLogLine = new MultiElementLogLine();
                    if(isSysOutStatement) {
                        // A sysout line first gets a record shaped by the schema, and then the
                        // whole line is mapped into it.
                        DynamicDelimiterParser.createLogLineConfirmingSchema(cyriZo, meLogLine);
                        recentElement = DynamicDelimiterParser.mapSysOutStatement(cyriZo, meLogLine, rawLogLine);
                    } else {
                        recentElement = mapConfirmingStatement(meLogLine, rawElements);
                    }
                } catch(Exception e) {
                    // A failing line is only logged, and finally still makes it the previous line
                    // for the next one.
                    s_logger.error("Failed to parse " + rawLogLine + " due to: " + ExceptionUtil.getDetails(e)  );
                } finally {
                    prevRawLogLine=rawLogLine;
                }

            }
            // Flushes the last open record. With an empty log meLogLine is still null, so nothing
            // is added.
            analyzeAndRecord(cyriZo, meLogLine, null, counter++);
        } catch (Exception e) {
            s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e) );
        } finally {
            // Totals and duration are computed even when parsing failed part way.
            TableViewParserHelper.computeTotalStatements(cyriZo);
            TableViewParserHelper.computeDuration(cyriZo);
            MultiElementCapacity.clear();
            s_logger.error("Time taken to parse: " + (System.currentTimeMillis() - startTime) + " (ms)");
        }
    }

    /**
     * The first elementsPerLine + 1 pieces each become an element, and further pieces are joined
     * onto the last one with the token string between them. For example, with elementsPerLine 2
     * and pieces a, b, c, d, the elements are a, b and c followed by the token and d. Returns the
     * last element, or null when there are no pieces.
     */
    protected LogLineElement mapConfirmingStatement(MultiElementLogLine meLogLine, String[] rawElements) {
        int elementCount=0;
        LogLineElement recentElement = null;
        for(String rawElement: rawElements ) {
            if (elementCount++ <= elementsPerLine) {
                recentElement = new LogLineElement( rawElement );
                meLogLine.addElement(recentElement);
            } else {
                recentElement.addContent(delimiterType.tokenString());
                recentElement.addContent(rawElement) ;
            }
        }
        return recentElement;
    }

    /**
     * Sets the timestamp, sets the log level from the header elements and applies highlighting
     * before the record is added. A null record makes the call a no-op.
     */
    protected static void analyzeAndRecord(CyriZo cyriZo, MultiElementLogLine meLogLine, String rawLogLine, int counter) {
        if (meLogLine==null) {
            return;
        }
        DynamicDelimiterParser.findAndSetTimeStamp(cyriZo, meLogLine, null, counter);
        SchemaMatcher.findAndSetLogLevel(meLogLine, cyriZo.getTableHeaderElements(), cyriZo.getMetaData() );
        TableViewParserHelper.highlightLogLine(rawLogLine, meLogLine, cyriZo);
        cyriZo.addTableViewRecord(meLogLine);
    }

    /**
     * Samples at most the first 200 lines. Any exception is logged, and steps not yet done leave
     * CyriZo unchanged.
     */
    protected static void detectHeaderElements(List<String> rawLog, StaticDelimiterType delimiter, int elementsPerLine, CyriZo cyriZo) {
        try {
            int rowSize = Math.min(rawLog.size(), 200);
            int colSize = elementsPerLine + 1;
            LogElementType logElementsMatrix[][] = new LogElementType[rowSize][colSize];
            String logLine;
            List<String> timeStampFormats = new ArrayList<>();

            for (int row = 0; row < rowSize; row++) {
                logLine = rawLog.get(row);
                String[] lineElements = logLine.split(delimiter.tokenString());
                // Rows with a different piece count are nulled so that they cast no vote for any
                // column.
                if (lineElements.length != colSize) {
                    logElementsMatrix[row] = null;
                    continue;
                }

                int col = 0;
                for (String rawElement : lineElements) {
                    LogElementType logElementType = ColumnDetective.find(rawElement);
                    logElementsMatrix[row][col++] = logElementType;
                    // Each timestamp cell adds one detected format, so a line with two timestamp
                    // cells counts twice.
                    if(logElementType == LogElementType.TIMESTAMP) {
                        rawElement = rawElement.trim();
                        String timeStampFormat = TimestampDetective.doDetect(rawElement);
                        timeStampFormats.add(timeStampFormat);
                    }
                }
            }
            // Each column takes the type found most often across the valid rows.
            LogElementType logHeaderElements[] = new LogElementType[colSize];
            for (int col = 0; col < colSize; col++) {
                logHeaderElements[col] = findLogElementType(logElementsMatrix, col);
            }
            cyriZo.setTableHeaderElements(logHeaderElements);
            // Yields null when no timestamp cell was seen.
            String primaryTimeStampFormat = findHighestOccurrence(timeStampFormats);
            String secondaryTimeStampFormat = TimestampDetective.SECONDARY_FORMATS.get(primaryTimeStampFormat);
            cyriZo.getMetaData().setTimeStampFormat(primaryTimeStampFormat, secondaryTimeStampFormat);
        } catch (Exception e) {
            s_logger.error("Failed to detectHeaderElements: " + ExceptionUtil.getDetails(e) );
        }

    }

    /**
     * Counts each string and returns the most frequent one. For example, [x, y, x] returns x.
     * Because the test is strictly greater, a tie goes to whichever entry the HashMap iterates
     * first. An empty list returns null.
     */
    public static String findHighestOccurrence(List<String> strings) {
        try {
            // Create a HashMap to keep track of each string's count
            Map<String, Integer> countMap = new HashMap<>();
            // Populate the HashMap with the counts of each string
            for (String str : strings) {
                countMap.put(str, countMap.getOrDefault(str, 0) + 1);
            }

            // Find the string with the highest occurrence count
            String highestOccurrenceString = null;
            int highestOccurrenceCount = 0;
            for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                if (entry.getValue() > highestOccurrenceCount) {
                    highestOccurrenceString = entry.getKey();
                    highestOccurrenceCount = entry.getValue();
                }
            }

            return highestOccurrenceString;
        } catch(Exception e) {
            s_logger.error("Failed to findHighestOccurence: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }


    /**
     * Tallies the column's types over the non-null rows and returns the most common. When no row
     * was valid the map is empty and UNKNOWN is returned. Ties fall to HashMap iteration order.
     */
    private static LogElementType findLogElementType(LogElementType[][] logElementsMatrix, int col) {
        Map<LogElementType, AtomicInteger> map = new HashMap<>();
        for (int row = 0; row < logElementsMatrix.length; row++) {
            if (logElementsMatrix[row] != null) {
                LogElementType logElementType = logElementsMatrix[row][col];
                AtomicInteger value = map.get(logElementType);
                if (value == null) {
                    map.put(logElementType, new AtomicInteger(1) );
                } else {
                    value.incrementAndGet();
                }
            }
        }
        int max = -1;
        LogElementType maxLogElementType = LogElementType.UNKNOWN;
        for (LogElementType logElementType : map.keySet()) {
            AtomicInteger value = map.get(logElementType);
            if ( max < value.intValue() ) {
                max = value.intValue();
                maxLogElementType = logElementType;
            }
        }
        return maxLogElementType;
    }

    @Override
    public boolean isNewLogStatement(String rawLogLine,String prevRawLogLine) {
        String rawElements[] = rawLogLine.split(delimiterType.tokenString());
        if (rawElements.length <=1  ) {
            return false;
        }
        return Boolean.TRUE;
    }

}
