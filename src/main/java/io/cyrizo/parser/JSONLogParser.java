/*
 * Turns a log made of JSON text into table rows, either from one JSON array or from one JSON
 * object per line, with each record's scalar values flattened into columns. init must be called
 * before parse, because parse reads the stored lines and writes into the stored CyriZo. parse
 * flattens each record with collectFields and builds the union of field names, then adds one
 * MultiElementLogLine per record. After the rows are added, buildMetaData names the columns and
 * guesses the timestamp, level, class, thread and trace id columns from the first rows, and a last
 * pass sets each row's timestamp, level and highlights and computes totals and duration.
 */
package io.cyrizo.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.ClassNameDetective;
import io.cyrizo.detective.LogLevelDetective;
import io.cyrizo.detective.ThreadNameDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.detective.TraceIdDetective;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONLogParser implements ILogParser {
    private static final Logger s_logger = LogManager.getLogger(JSONLogParser.class);
    private CyriZo cyriZo;
    private List<String> rawLog;
    
    /**
     * Caps how many leading lines isJson joins and checks when the input is not an array; for
     * example, a 1000-line log has only its first 50 lines examined.
     */
    public static final int MAX_LINES_TO_PARSE = 50;

    /**
     * Create a copy
     */
    @Override
    public ILogParser copy() {
        // The new parser has no lines or CyriZo yet, so the caller must call init on it before
        // parse.
        return new JSONLogParser();
    }

    @Override
    public void init(List<String> rawLog, CyriZo cyriZo) {
        this.rawLog = rawLog;
        this.cyriZo = cyriZo;
    }

    /**
     * Returns false for an empty or all-blank list, and for any exception thrown while checking,
     * so malformed JSON yields false rather than an error.
     */
    public static boolean isJson(List<String> rawLogLines) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String firstLine = null;

            // find first non-empty line
            for (String line : rawLogLines) {
                if (!line.trim().isEmpty()) {
                    firstLine = line.trim();
                    break;
                }
            }

            if (firstLine == null) {
                return false; // no data?
            }

            // case 1: starts with [ -> expect JSON array
            if (firstLine.startsWith("[")) {
                // An array is validated over the whole log, not just the first MAX_LINES_TO_PARSE
                // lines, and an unclosed array is rejected before Jackson reads it.
                String fullJson = String.join(System.lineSeparator(), rawLogLines).trim();

                // check if array is closed
                if (!fullJson.endsWith("]")) {
                    return false; // unfinished array -> invalid
                }

                JsonNode node = mapper.readTree(fullJson);
                return node != null;
            }

            // case 2: assume NDJSON
            // validate up to MAX_LINES_TO_PARSE lines joined together
            int linesToScan = Math.min(rawLogLines.size(), MAX_LINES_TO_PARSE);
            // Math.min keeps subList in range for short logs; for example, 3 lines give subList(0,
            // 3).
            String snippet = String.join(System.lineSeparator(), rawLogLines.subList(0, linesToScan)).trim();

            // The trimmed snippet begins with the first non-blank line, so this holds only when
            // that line starts with "{"; a parse failure here goes to the outer catch and returns
            // false without reaching the per-line loop.
            if (!snippet.isEmpty() && snippet.startsWith("{")) {
                JsonNode node = mapper.readTree(snippet);
                if (node != null) {
                    return true;
                }
            }

            // otherwise try each line of the same subset
            for (int counter = 0; counter < linesToScan; counter++) {
                // Reached when the first non-blank line is not JSON; returns true as soon as any
                // one of the scanned lines starting with "{" parses, and a bad line is skipped
                // without ending the scan.
                String trimmed = rawLogLines.get(counter).trim();
                if (!trimmed.isEmpty() && trimmed.startsWith("{")) {
                    try {
                        JsonNode node = mapper.readTree(trimmed);
                        if (node != null) {
                            return true;
                        }
                    } catch (Exception ignored) {
                        // skip malformed line
                    }
                }
            }

            return false;
        } catch (Exception e) {
            return false; // safety fallback
        }
    }

    /**
     * Flattens every record, then fills CyriZo and its metadata; an empty log or an unknown format
     * returns before anything is added, so neither metadata nor totals are set.
     */
    @Override
    public void parse() {
        ObjectMapper mapper = new ObjectMapper();
        // Keeps each key once, in the order it is first met across records; for example,
        // {"a":1,"b":2} then {"b":3,"c":4} give the columns a, b, c.
        LinkedHashSet<String> allFieldNamesSet = new LinkedHashSet<>();
        List<Map<String, String>> rawParsedData = new ArrayList<>();

        try {
            // Detect first non-empty line
            String firstLine = null;
            for (String line : rawLog) {
                if (!line.trim().isEmpty()) {
                    firstLine = line.trim();
                    break;
                }
            }

            if (firstLine == null) {
                s_logger.error("No data in log file.");
                return;
            }

            if (firstLine.startsWith("[")) {
                // case 1: JSON array
                String fullJson = String.join(System.lineSeparator(), rawLog).trim();
                if (!fullJson.endsWith("]")) {
                    s_logger.error("Incomplete JSON array detected. Skipping parse.");
                    return;
                }

                // The text starts with "[" and ends with "]", so Jackson yields an array; an
                // element that is not an object or array adds an empty map, which later becomes a
                // row of empty strings.
                ArrayNode arrayNode = (ArrayNode) mapper.readTree(fullJson);
                for (JsonNode objNode : arrayNode) {
                    Map<String, String> fieldMap = new HashMap<>();
                    collectFields(objNode, fieldMap, allFieldNamesSet);
                    rawParsedData.add(fieldMap);
                }

            } else if (firstLine.startsWith("{") || isJson(rawLog)) {
                // case 2: Line-delimited JSON
                parseJsonLines(rawLog, mapper, allFieldNamesSet, rawParsedData);

            } else {
                // Unknown log format
                s_logger.error("Unknown log format. Skipping parse.");
                // Reached when the first non-blank line starts with neither "[" nor "{" and isJson
                // finds no object it can parse.
                return;
            }

        } catch (Exception e) {
            // Rows gathered before a failure are still written to CyriZo below.
            s_logger.error("Error parsing JSON logs: " + e.getMessage());
        }

        // ---- Fill CyriZo ----
        List<String> allFieldNames = new ArrayList<>(allFieldNamesSet);

        // Every row gets one element per column in allFieldNames order, with "" for missing keys,
        // so element i always matches column i; for example, {"b":"3","c":"4"} under columns a, b,
        // c gives "", "3", "4".
        for (Map<String, String> fieldMap : rawParsedData) {
            MultiElementLogLine logLine = new MultiElementLogLine();
            List<LogLineElement> elements = new ArrayList<>();

            for (String field : allFieldNames) {
                String value = fieldMap.getOrDefault(field, "");
                elements.add(new LogLineElement(value));
            }

            logLine.setElements(elements);
            cyriZo.addTableViewRecord(logLine);
        }

        // Runs after the records are added, because the index detection reads them back from
        // cyriZo.
        buildMetaData(allFieldNames);

        // Each row's time stamp, level, highlights and error analytics, then the totals and
        // duration, as DynamicDelimiterParser does.
        List<MultiElementLogLine> logLines = cyriZo.getTableViewRecords();
        // The zero-based row index is passed as the line number.
        for (int counter = 0; counter < logLines.size(); counter++) {
            MultiElementLogLine logLine = logLines.get(counter);
            DynamicDelimiterParser.findAndSetTimeStamp(cyriZo, logLine, null, counter);
            // Depends on the header elements and metadata indexes that buildMetaData has just set.
            SchemaMatcher.findAndSetLogLevel(logLine, cyriZo.getTableHeaderElements(), cyriZo.getMetaData());
            TableViewParserHelper.highlightLogLine(logLine.toString(), logLine, cyriZo);
        }
        // Runs once, after findAndSetTimeStamp has been called for every row.
        TableViewParserHelper.computeTotalStatements(cyriZo);
        TableViewParserHelper.computeDuration(cyriZo);
    }

    /**
     * Parses each line on its own, so a malformed line is logged and skipped without losing the
     * others; blank lines go to the non-JSON branch and are logged too, and the row count can be
     * lower than the line count.
     */
    private void parseJsonLines(List<String> rawLogLines,
                                ObjectMapper mapper,
                                Set<String> allFieldNamesSet,
                                List<Map<String, String>> rawParsedData) {
        for (String line : rawLogLines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && trimmed.startsWith("{")) {
                try {
                    JsonNode node = mapper.readTree(trimmed);

                    Map<String, String> fieldMap = new HashMap<>();
                    collectFields(node, fieldMap, allFieldNamesSet);
                    rawParsedData.add(fieldMap);
                } catch (Exception e) {
                    s_logger.error("Skipping malformed JSON line: " + e.getMessage());
                }
            } else {
                s_logger.error("Skipping non-JSON line: " + line);
            }
        }
    }

    /**
     * Column names come from the union of field names, in first-seen order, which is also the
     * element order of every row.
     */
    private void buildMetaData(List<String> allFieldNames) {
        String[] columns = allFieldNames.toArray(new String[0]);
        cyriZo.setColumnNames(columns);

        figureOutColumnIndexes();
    }

    /**
     * Scans the first 20 rows and gives each role the first element index where its detector
     * matches; -1 means not found. Within one element the detectors run in a fixed order
     * (timestamp, level, class name, thread, trace id), and a match skips the rest, so one element
     * fills at most one role per row.
     */
    private void figureOutColumnIndexes() {
        int timeStampIndex = -1;
        int logLevelIndex = -1;
        int classNameIndex = -1;
        int threadIndex = -1;
        int traceIdIndex = -1;
        int msgIndex = -1;

        String primaryTimeStampFormat = null;
        String secondaryTimeStampFormat = null;

        try {
            List<MultiElementLogLine> logLines = cyriZo.getTableViewRecords();
            // Scan up to 20 lines to find column indexes
            int maxCount = Math.min(logLines.size(), 20);

            for (int counter = 0; counter < maxCount; counter++) {
                MultiElementLogLine logLine = logLines.get(counter);
                List<LogLineElement> logLineElements = logLine.getElements();

                int elementIndex = -1;
                for (LogLineElement logLineElement : logLineElements) {
                    elementIndex++;
                    String elementContent = logLineElement.getContent();

                    if (timeStampIndex == -1) {
                        // Both formats are overwritten on each element checked while no timestamp
                        // column is found, so the stored formats are those of the matching
                        // element; when none matches, the primary format stays null.
                        primaryTimeStampFormat = TimestampDetective.doDetect(elementContent);
                        secondaryTimeStampFormat = TimestampDetective.SECONDARY_FORMATS.get(primaryTimeStampFormat);
                        if (primaryTimeStampFormat != null) {
                            timeStampIndex = elementIndex;
                            continue;
                        }
                    }

                    if (logLevelIndex == -1) {
                        if (LogLevelDetective.doDetect(elementContent) != null) {
                            logLevelIndex = elementIndex;
                            continue;
                        }
                    }

                    if (classNameIndex == -1) {
                        if (ClassNameDetective.doDetect(elementContent)) {
                            classNameIndex = elementIndex;
                            continue;
                        }
                    }

                    if (threadIndex == -1) {
                        if (ThreadNameDetective.doDetect(elementContent)) {
                            threadIndex = elementIndex;
                            continue;
                        }
                    }

                    if (traceIdIndex == -1) {
                        if (TraceIdDetective.doDetect(elementContent)) {
                            traceIdIndex = elementIndex;
                        }
                    }
                }

                if (msgIndex == -1) {
                    // Set only once, from the first scanned row, to its last element index; since
                    // all rows have the same length, five columns give 4, and zero columns give
                    // -1.
                    msgIndex = logLineElements.size() - 1;
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed in figureOutTimeStampIndex() " + ExceptionUtil.getDetails(e));
        } finally {
            // Runs even after an exception, so whatever indexes were found before the failure are
            // still stored.
            LogMetaData logMetaData = cyriZo.getMetaData();
            logMetaData.setClassNameColumnIndex(classNameIndex);
            logMetaData.setLogLevelColumnIndex(logLevelIndex);
            logMetaData.setTimeStampColumnIndex(timeStampIndex);
            logMetaData.setTimeStampFormat(primaryTimeStampFormat, secondaryTimeStampFormat);
            logMetaData.setMessageColumnIndex(msgIndex);
            logMetaData.setThreadColumnIndex(threadIndex);
            logMetaData.setTraceIdColumnIndex(traceIdIndex);
        }
    }
    /**
       Recursively collects leaf-level key-value pairs into fieldMap and adds keys into fieldNameSet.
     */
    private void collectFields(JsonNode node, Map<String, String> fieldMap, Set<String> fieldNameSet) {
        // Nested keys are used without their parent's name, so equal keys share one column and the
        // value met last wins; for example, {"a":{"x":1},"b":[{"x":2}]} stores x = "2". Keys whose
        // values are objects or arrays never become columns, and empty objects or arrays add
        // nothing.
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();
                JsonNode value = entry.getValue();

                if (value.isValueNode()) {
                    // A JSON null is stored as "", just like a missing field; numbers and booleans
                    // keep their text, for example 3 becomes "3" and true becomes "true".
                    String textValue = value.isNull() ? "" : value.asText();
                    fieldMap.put(key, textValue);
                    fieldNameSet.add(key);
                } else {
                    // Nested object or array
                    collectFields(value, fieldMap, fieldNameSet);
                }
            }
        } else if (node.isArray()) {
            // For arrays, recursively handle each element.
            for (JsonNode item : node) {
                collectFields(item, fieldMap, fieldNameSet);
            }
        }
    }

    /**
     * Row timestamps for this parser are set in parse through findAndSetTimeStamp, not here.
     */
    @Override
    public LocalDateTime getTimeStamp(String logLine) {
        return null;
    }

    /**
     * Treats every line as the start of a new statement.
     */
    @Override
    public boolean isNewLogStatement(String rawLogLine, String prevRawLogLine) {
        return true;
    }

}
