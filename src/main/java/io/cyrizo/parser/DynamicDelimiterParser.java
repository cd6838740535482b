/*
 * Splits raw log lines into columns by walking an ordered list of delimiters, and builds
 * table-view records in a shared CyriZo from them. init stores the raw lines and the CyriZo, and
 * fills in the header columns and timestamp format that the later steps read, so it must run
 * before parse, getTimeStamp or isNewLogStatement. parse splits each line with parseLogLine, reads
 * its timestamp with findAndSetTimeStamp, and sorts it with whereToAddLogLine into a new record, a
 * stand-alone message record, or a continuation of the last record. Each record is held back until
 * the next record starts, so continuation lines can still be added to its last element. A capacity
 * hint set at the start of parse is cleared in its finally block.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TightLogger;

import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.ComboDynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementCapacity;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleDynamicDelimiter;
import io.cyrizo.util.CyriZoUtil;

import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Splits each raw line into one column per configured delimiter, in list order, and builds
 * table-view records in the shared CyriZo. A list with a single delimiter yields no split, so
 * init and parse do nothing in that case.
 */
public class DynamicDelimiterParser implements ILogParser {

    private static final Logger s_logger = LogManager.getLogger(DynamicDelimiterParser.class);

    /**
     * Ordered delimiter list: entry i ends column i and gives that column's element type, so
     * header index, element index and list index all line up.
     */
    private List<DynamicDelimiterElementType> dynamicDelimiters;
    /**
     * rawLog and cyriZo are set only by init; copy leaves both unset on the clone.
     */
    private List<String> rawLog;
    private CyriZo cyriZo;

    /**
     * Used only by copy, which fills in the delimiter list itself.
     */
    private DynamicDelimiterParser() {
    }

    public DynamicDelimiterParser(List<DynamicDelimiterElementType> dynamicDelimiters) {
        this.dynamicDelimiters = dynamicDelimiters;
    }

    @Override
    public ILogParser copy() {
        DynamicDelimiterParser clone = new DynamicDelimiterParser();
        // The clone shares the same delimiter list object but gets no raw lines or CyriZo, so it
        // needs its own init call.
        clone.dynamicDelimiters = this.dynamicDelimiters;
        return clone;
    }

    @Override
    public void init(List<String> rawLog, CyriZo cyriZo) {
        this.rawLog = rawLog;
        this.cyriZo = cyriZo;
        if (dynamicDelimiters == null || 
             dynamicDelimiters.size() == 1){
            return;
        }
        // The header columns and the timestamp format go into cyriZo before buildMetaData runs on
        // the same cyriZo.
        detectHeaderElements (cyriZo);
        TableViewParserHelper.buildMetaData(cyriZo);
    }
    
    /**
     * NEW_LINE is a line matching the header schema; SYS_OUT is a non-matching line that starts
     * its own record with the whole text in the message column; PREV_LINE_CONTINUATION is appended
     * to the last element seen.
     */
    private enum LogLineType {NEW_LINE, SYS_OUT, PREV_LINE_CONTINUATION};

    @Override
    public void parse() {
        try{
            if (dynamicDelimiters == null ||
                dynamicDelimiters.size() == 1){
                return;
            }
            
            String rawLogLine = null;
            String prevRawLogLine = null;
            MultiElementLogLine meLogLine = null;
            MultiElementLogLine prevMeLogLine = null;
            LogLineElement lastElement = null; 
            LogLineType whereToAdd = null;
            // The hint is the header column count and is cleared again in the finally block.
            MultiElementCapacity.setElementCapacityHint(cyriZo.tableHeaderElementsSize());
            for (int counter = 0; counter < rawLog.size(); counter++){
                rawLogLine = rawLog.get(counter);
                meLogLine = new MultiElementLogLine ();
                parseLogLine(rawLogLine, meLogLine, false, counter);
                findAndSetTimeStamp(cyriZo, meLogLine, dynamicDelimiters, counter);
                try{
                    whereToAdd = whereToAddLogLine(meLogLine, cyriZo.getTableHeaderElements(), cyriZo.getMetaData(), rawLogLine, prevRawLogLine);
                    switch (whereToAdd){
                        case NEW_LINE:
                            // For a schema-matching line, its last column becomes the target for
                            // any continuation lines that follow.
                            lastElement = meLogLine.getLastElement();
                        break;
                        case SYS_OUT:
                            // The blank record has one element per header column, and the whole
                            // raw line goes into the message column, which then takes any
                            // continuations.
                            meLogLine = createLogLineConfirmingSchema(cyriZo, new MultiElementLogLine()); 
                            lastElement = mapSysOutStatement(cyriZo, meLogLine, rawLogLine);
                        break;
                        case PREV_LINE_CONTINUATION:
                            // A continuation with no earlier record, such as a first line that
                            // does not match the schema, gets a blank record that is added at
                            // once, because it never passes through prevMeLogLine.
                            if (lastElement == null){
                                meLogLine = createLogLineConfirmingSchema(cyriZo, new MultiElementLogLine());
                                lastElement = meLogLine.getElements().get(cyriZo.getMetaData().getMessageColumnIndex());
                                cyriZo.addTableViewRecord(meLogLine);
                            }
                            // The target element belongs to the record that is held back or was
                            // just added, so the text lands in that record.
                            lastElement.addStatement(rawLogLine);
                            cyriZo.incProcessedLineCount();
                            TableViewParserHelper.messageHighlight(lastElement, rawLogLine, meLogLine, cyriZo);
                        break;
                    }
                    // A record is added only when the next record starts. For lines A (new), B
                    // (continuation), C (new): at A prevMeLogLine is still null; at B the text of
                    // B goes onto A's last element; at C, A is added and highlighted with its raw
                    // line, and C is held back.
                    if (whereToAdd == LogLineType.NEW_LINE ||
                            whereToAdd == LogLineType.SYS_OUT){
                        cyriZo.addTableViewRecord(prevMeLogLine);
                        TableViewParserHelper.highlightLogLine(prevRawLogLine, prevMeLogLine, cyriZo);
                        prevMeLogLine = meLogLine;
                        prevRawLogLine = rawLogLine;
                    }
                } catch (Exception e){
                    // A failing line is only logged; the held-back record and the continuation
                    // target stay as they were, and the loop moves on.
                    s_logger.error("Failed to add logLine: " + rawLogLine + ", " +ExceptionUtil.getBriefDetails(e));
                }
            }
            // After a new or stand-alone last line, meLogLine is the same object as prevMeLogLine,
            // so the held-back record is added here. After a trailing continuation, or when rawLog
            // is empty, the else branch adds prevMeLogLine.
            if (whereToAdd == LogLineType.NEW_LINE ||
                    whereToAdd == LogLineType.SYS_OUT){
                cyriZo.addTableViewRecord(meLogLine);
                TableViewParserHelper.highlightLogLine(rawLogLine, meLogLine, cyriZo);
             } else{
                cyriZo.addTableViewRecord(prevMeLogLine);
                TableViewParserHelper.highlightLogLine(prevRawLogLine, prevMeLogLine, cyriZo);
            }
            // Access-log statistics are built only after every record has been added.
            AccessLogParserHelper.buildAccessLogStats(cyriZo);
        } catch (Exception e){
            s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
        } finally{
            // These run even when parsing throws, so totals, duration and the capacity hint are
            // always handled.
            TableViewParserHelper.computeTotalStatements(cyriZo);
            TableViewParserHelper.computeDuration(cyriZo);
            MultiElementCapacity.clear();
        }
    }

    @Override
    public boolean isNewLogStatement(String rawLogLine, String prevRawLogLine){
        try{
            MultiElementLogLine meLogLine = new MultiElementLogLine ();
            parseLogLine(rawLogLine, meLogLine, false, -1);
            findAndSetTimeStamp(cyriZo, meLogLine, dynamicDelimiters, -1);
            LogLineType whereToAdd = whereToAddLogLine(meLogLine, cyriZo.getTableHeaderElements(), cyriZo.getMetaData(), rawLogLine, prevRawLogLine);
            // Only a schema-matching line counts, so stand-alone and continuation lines both
            // return false.
            return (whereToAdd == LogLineType.NEW_LINE? true : false);
        } catch (Exception e){
            s_logger.error("Failed in isNewLogStatement: " + ExceptionUtil.getDetails(e));
            return false;
        }
    }
    
    /**
     * Each delimiter searches from where the previous one ended and adds exactly one element. A
     * combo delimiter runs its single delimiters on a scratch line and joins their texts into one
     * element. For "[ts] msg" with SQUARE_BRACKET_END, TAB, EOL the columns are "[ts]", "" and "
     * msg".
     */
    protected void parseLogLine(String rawLogLine, MultiElementLogLine meLogLine, boolean tillTimeStampOnly, int counter) {
        try{
            int prevEndIndex =0;
            int endIndex =0;
            DynamicDelimiterElementType dynamicDelimiterElementType = null;
            for (Iterator iterator = dynamicDelimiters.iterator(); iterator.hasNext();){
                dynamicDelimiterElementType = (DynamicDelimiterElementType)iterator.next();
                DynamicDelimiter dynamicDelimiter = dynamicDelimiterElementType.getDynamicDelimiter();
                if (dynamicDelimiter instanceof SingleDynamicDelimiter){
                    endIndex = parseLogLine(rawLogLine, meLogLine, (SingleDynamicDelimiter)dynamicDelimiter, endIndex);
                } else{
                    MultiElementLogLine tmpMeLogLine = new MultiElementLogLine();
                    for (SingleDynamicDelimiter singleDynamicDelimiter : ((ComboDynamicDelimiter)dynamicDelimiter).getSingleDelimiters()){
                        endIndex = parseLogLine(rawLogLine, tmpMeLogLine, singleDynamicDelimiter, endIndex);
                        // Stops the combo at the first single delimiter that is not found; the
                        // reset below then rewinds the position.
                        if (endIndex == -1){
                            break;
                        }
                    }
                    StringBuilder content = new StringBuilder();
                    for (LogLineElement element : tmpMeLogLine.getElements()){
                        content.append(element.getContent());
                    }
                    meLogLine.addElement(new LogLineElement(content.toString()));
                }
                // A delimiter that is not found gives an empty column and does not advance the
                // position, so the next delimiter searches from the same place.
                if (endIndex == -1){
                    endIndex = prevEndIndex; 
                }
                prevEndIndex = endIndex;
                // Stops after the timestamp column only when asked; the calls shown here all pass
                // false.
                if (tillTimeStampOnly &&
                    LogElementType.TIMESTAMP == dynamicDelimiterElementType.getElementType()){
                    break;
                }
            }
        } catch (Exception e){
            TightLogger.logError(s_logger, "Failed to build logLine elements: " + rawLogLine + ", " + ExceptionUtil.getBriefDetails(e), counter);
        }
    }
    
    /**
     * Returns the exclusive end index just past the delimiter, or -1 when it is not found, and
     * adds one element spanning from the start to that end.
     */
    protected int parseLogLine(String rawLogLine, MultiElementLogLine meLogLine, SingleDynamicDelimiter dynamicDelimiter, int endIndex) {
        try{
            int startIndex = endIndex;
            switch (dynamicDelimiter){
                case SQUARE_BRACKET_END:
                    // The closing bracket is kept in the column, so "[ts] x" gives "[ts]" and the
                    // next column starts at the space.
                    endIndex = rawLogLine.indexOf(']', startIndex);
                    if (endIndex != -1){
                        endIndex++;
                    }
                break;
                case EOL:
                    // Takes the rest of the line, however much of it is left.
                    endIndex = rawLogLine.length();
                break;
                case TAB:
                    // The tab is kept at the end of the column.
                    endIndex = rawLogLine.indexOf('\t', startIndex);
                    if (endIndex != -1){
                        endIndex++;
                    }
                break;
                case CONSECUTIVE_SPACES:
                    // Finds the first space and then skips the whole run of spaces, so "ab   cd"
                    // gives "ab   " and ends at 5. With no space at all, the column runs to the
                    // end of the line.
                    for (; endIndex < rawLogLine.length(); endIndex++){
                        if (rawLogLine.charAt(endIndex) == ' '){
                            for (; endIndex < rawLogLine.length() && rawLogLine.charAt(endIndex) == ' ';
                                     endIndex++){
                            }
                            break;
                        }
                    }
                break;
                default:
                    // Steps past spaceCount spaces: with 2 on "a b c" the ends are 2 and then 4,
                    // giving "a b ". If too few spaces are found the end is -1 and the column is
                    // empty; a count of 0 gives an empty column and no advance.
                    int spaceCount = dynamicDelimiter.getSpaceCount();
                    int lastSpaceIndex = startIndex;
                    int count = 0;
                    for (; count < spaceCount; count++){
                        endIndex = rawLogLine.indexOf(' ', lastSpaceIndex);
                        if (endIndex == -1){
                            break;
                        }
                        endIndex++;
                        lastSpaceIndex = endIndex;
                    }
                break;
            }
            String content = null;
            try{
                // An end of -1 makes substring throw, so the column becomes empty and the element
                // count still matches the header.
                content = rawLogLine.substring(startIndex, endIndex);
            } catch (Exception e){
                content = new String();
            }
            LogLineElement logLineElement = new LogLineElement(content);
            meLogLine.addElement(logLineElement);
        } catch (Throwable e){
        }
        return endIndex;
    }

    private void detectHeaderElements(CyriZo cyriZo) {
       LogElementType[] headerElements = extractHeaderElements (cyriZo, dynamicDelimiters);
       cyriZo.setTableHeaderElements(headerElements);
    }
    
    /**
     * One header entry per delimiter, in list order. For a TIMESTAMP entry, its metadata holds the
     * primary format, and SECONDARY_FORMATS maps that to a secondary format.
     */
    private LogElementType[] extractHeaderElements(CyriZo cyriZo, List<DynamicDelimiterElementType> dynamicDelimiters) {
        LogElementType[] headerElements = new LogElementType[dynamicDelimiters.size()];
        int counter = 0;
        for (DynamicDelimiterElementType dynamicDelimiterElementType : dynamicDelimiters){
            headerElements[counter++] = dynamicDelimiterElementType.getElementType();
            if (dynamicDelimiterElementType.getElementType() == LogElementType.TIMESTAMP){
                String primaryTimeStampFormat = dynamicDelimiterElementType.getMetadata();
                String secondaryTimeStampFormat = TimestampDetective.SECONDARY_FORMATS.get(primaryTimeStampFormat);
                cyriZo.getMetaData().setTimeStampFormat(primaryTimeStampFormat, secondaryTimeStampFormat);
            }
        }
        return headerElements;
     }
    
    /**
     * A schema match gives NEW_LINE. Otherwise isAdditionalStatement chooses between continuation
     * and stand-alone, and an exception falls back to continuation.
     */
    private static LogLineType whereToAddLogLine(MultiElementLogLine logLine, LogElementType[] headerElements, LogMetaData metaData, String rawLogLine, String prevLogLine) {
        try{
            if (SchemaMatcher.lineantSchemaMatch(logLine, headerElements, metaData)){
               return LogLineType.NEW_LINE;
           }
            return TableViewParserHelper.isAdditionalStatement(rawLogLine, prevLogLine)? LogLineType.PREV_LINE_CONTINUATION : LogLineType.SYS_OUT;
        } catch (Exception e){
            s_logger.error("Failed ine whereToAddLogLine: " + ExceptionUtil.getDetails(e));
        }
        return LogLineType.PREV_LINE_CONTINUATION;
    }
     
    /**
     * Only the message column gets a fresh element; every other column holds the shared
     * EMPTY_ELEMENT, so text must only be added to the message column. If an exception occurs, the
     * partly filled line is still returned.
     */
    public static MultiElementLogLine createLogLineConfirmingSchema (CyriZo cyriZo, MultiElementLogLine newLogLine){
        try{
            int elementsLen = cyriZo.getTableHeaderElements().length;
            int counter = 0;
            for (; counter < elementsLen; counter++){
                if (cyriZo.getMetaData().getMessageColumnIndex() == counter){
                    newLogLine.addElement(new LogLineElement());
                } else{
                    newLogLine.addElement(LogLineElement.EMPTY_ELEMENT);
                }
            }
        } catch (Exception e){
            s_logger.error("Failed in createLogLineConfirmingSchema: " + ExceptionUtil.getBriefDetails(e));
        }
        return newLogLine;
    }
    
    /**
     * The line must already have a message column, as one from createLogLineConfirmingSchema does,
     * or set fails on the index.
     */
    public static LogLineElement mapSysOutStatement (CyriZo cyriZo, MultiElementLogLine meLogLine, String rawLogLine){
        int msgIndx = cyriZo.getMetaData().getMessageColumnIndex();
        LogLineElement recentElement = new LogLineElement (rawLogLine);
        meLogLine.getElements().set(msgIndx, recentElement);
        return recentElement;
    }

    @Override
    public LocalDateTime getTimeStamp(String rawLogLine){
        try{
            MultiElementLogLine meLogLine = new MultiElementLogLine();
            // Builds every column, not just up to the timestamp, and reads cyriZo set by init.
            parseLogLine(rawLogLine, meLogLine, false, -1);
            return findAndSetTimeStamp(cyriZo, meLogLine, dynamicDelimiters, -1);
        } catch (Exception e){
            s_logger.error("Failed to extract timestamp from: " + rawLogLine + ", exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    
    /**
     * The column index doubles as an index into the delimiter list, because each delimiter adds
     * exactly one element. Bracketed columns have their brackets stripped, and all others are
     * trimmed; an exception gives null.
     */
    private static String trimTimeStampString (String timeStampString, int timeStampIndex, List<DynamicDelimiterElementType> dynamicDelimiters){
        try{
            if (dynamicDelimiters == null){
                return timeStampString.trim();
            }
            DynamicDelimiterElementType ddElementType = dynamicDelimiters.get(timeStampIndex);
            if (ddElementType.getDynamicDelimiter() == SingleDynamicDelimiter.SQUARE_BRACKET_END){
                return CyriZoUtil.stripBrackets(timeStampString); 
            }
            return timeStampString.trim();
        } catch (Exception e){
            s_logger.error("Failed to trimTimeStampString from: " + timeStampString + ", exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    
    /**
     * Returns null without flagging the line when no format is set, there is no timestamp column,
     * or the line has too few columns. Only a failed parse or an exception flags it.
     */
    public static LocalDateTime findAndSetTimeStamp(CyriZo cyriZo, MultiElementLogLine meLogLine, List<DynamicDelimiterElementType> dynamicDelimiters, int counter) {
        String timeStampString = null;
        String timeFormat = null;
        try{
            LogMetaData metaData = cyriZo.getMetaData();
            timeFormat = metaData.getTimeStampFormat();
            if (timeFormat == null){
                return null;
            }
            int timeStampIndex = metaData.getTimeStampColumnIndex();
            if (timeStampIndex == -1){
                return null;
            }
            if (timeStampIndex >= meLogLine.getElements().size()){
                return null;
            }
            timeStampString = meLogLine.getElements().get(timeStampIndex).getContent();
            timeStampString = trimTimeStampString (timeStampString, timeStampIndex, dynamicDelimiters);
            return parseTimeStampString(timeStampString, meLogLine, metaData, counter);
        } catch (Exception e){
            // Marks the line so later steps can tell its timestamp could not be read.
            meLogLine.setTimeStampParsingFailed(true);
            TightLogger.logError(s_logger, "Failed to extract timestamp " + " timeStampString: " + timeStampString + ", timeFormatter: " + timeFormat, counter);
            return null;
        }
    }
    
    /**
     * Tries the primary formatter and then the secondary one, if set; the first success is stored
     * on the line. If both fail, the line is flagged and the error is logged, throttled by
     * counter.
     */
    private static LocalDateTime parseTimeStampString(String timeStampString, MultiElementLogLine meLogLine, LogMetaData metaData, int counter){
        try{
            LocalDateTime timeStamp = LocalDateTime.parse(timeStampString, metaData.getTimeStampFormatter());
            meLogLine.setTimeStamp(timeStamp);
            return timeStamp;
        } catch (Exception e){
        }
        if (metaData.getTimeStampFormatterSecondary() != null){
            try{
                LocalDateTime timeStamp = LocalDateTime.parse(timeStampString, metaData.getTimeStampFormatterSecondary());
                meLogLine.setTimeStamp(timeStamp);
                return timeStamp;
            }catch (Exception e){
            }
        }
        meLogLine.setTimeStampParsingFailed(true);
        TightLogger.logError(s_logger, "Failed to extract timestamp " + " timeStampString: " + timeStampString, counter);
        return null;
    }

}
