/*
 * Detects whether a parsed log table looks like a web access log and, if so, tags its HTTP status
 * and request-line columns and builds per-status counts and grouped error entries.
 * buildAccessLogStats first gates on metadata, then samples up to the first 100 rows to pick
 * columns where more than 90% of values look like status codes or request lines. The chosen
 * indexes go into the header-type array and the metadata, which the two stats builders then read
 * back, so detection must run before them. The column finders and stats builders catch their own
 * exceptions, so a failure yields -1 or leaves stats unset rather than propagating.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.LogMetaData;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessLogParserHelper {
    private static final Logger s_logger = LogManager.getLogger(AccessLogParserHelper.class);

    public static void buildAccessLogStats(CyriZo cyriZo) {

        // Tables rejected by the gate get no column tagging and no stats at all.
        if (!basicAccessLogCheck(cyriZo)) return;

        LogElementType[] logElementTypes = cyriZo.getTableHeaderElements();
        LogMetaData logMetaData = cyriZo.getMetaData();

        // The index stored here is what buildHTTPStatusCodeStats and buildErrorAnalytics read
        // later; -1 means no column passed the 90% test.
        int httpColIndex = findHTTPStatusCodeColumn(cyriZo);
        if (httpColIndex != -1) {
            logElementTypes[httpColIndex] = LogElementType.HTTP_STATUS;
            logMetaData.setHttpStatusColumnIndex(httpColIndex);
            logMetaData.setIsAccessLog(Boolean.TRUE);
        }

        // Only columns typed MESSAGE or UNKNOWN are candidates for the request line.
        int requeLineColIndex = findRequestLineColumn(cyriZo);
        if (requeLineColIndex != -1) {
            logElementTypes[requeLineColIndex] = LogElementType.REQUEST_LINE;
            logMetaData.setRequestLineColumnIndex(requeLineColIndex);
            logMetaData.setIsAccessLog(Boolean.TRUE);
        }

        // Status stats need only the status column, while error analytics also need the
        // request-line column.
        buildHTTPStatusCodeStats(cyriZo);

        buildErrorAnalytics(cyriZo);
    }

    /**
     * Requires a timestamp column and a numeric-column list, and rejects any table where a class
     * name, log level or thread column was detected.
     */
    protected static boolean basicAccessLogCheck(CyriZo cyriZo) {

        LogMetaData metaData = cyriZo.getMetaData();
        if (metaData.getTimeStampColumnIndex() == -1) return Boolean.FALSE;
        if (metaData.getNumericColumnIndexes() == null) return Boolean.FALSE;
        if (metaData.getClassNameColumnIndex() != -1) return Boolean.FALSE;
        if (metaData.getLogLevelColumnIndex() != -1) return Boolean.FALSE;
        if (metaData.getThreadColumnIndex() != -1) return Boolean.FALSE;

        return Boolean.TRUE;
    }

    protected static int findHTTPStatusCodeColumn(CyriZo cyriZo) {
        try {
            List<Integer> numericColIndexes = cyriZo.getMetaData().getNumericColumnIndexes();
            if (numericColIndexes == null) return -1;

            // Caps the sample at 100 rows, e.g. 40 processed lines scans 40. With zero lines the
            // ratio below is 0/0, which is NaN, so no column is chosen. A record list shorter than
            // the count throws and is caught as -1.
            long linesToScan = Math.min(cyriZo.getTotalProcessedLines(), 100);
            int httpStatusCodeCount;
            MultiElementLogLine meLine;
            for (Integer numericColIndex : numericColIndexes) {
                httpStatusCodeCount = 0;
                for (int line=0;line<linesToScan;line++) {
                    meLine = cyriZo.getTableViewRecords().get(line);
                    // A row with fewer elements than the column index throws, which ends the whole
                    // search with -1.
                    if (isHTTPStatusCode(meLine.getElements().get(numericColIndex))) httpStatusCodeCount++;
                }
                // The match must be strictly above 90%, and the first numeric column to pass wins.
                // With 100 rows, 90 matches gives 0.9f, which as a double is just under 0.9 and
                // fails, while 91 matches passes.
                if ((float) httpStatusCodeCount / linesToScan > 0.9) return numericColIndex;
            }
            return -1;
        } catch (Exception e) {
            s_logger.error("Failed in findHTTPStatusCodeColumn(): " + ExceptionUtil.getBriefDetails(e));
            return -1;
        }
    }

    /**
     * Accepts only trimmed content of exactly three digits in 100 to 599: " 404 " passes, while
     * "4040" and "099" fail.
     */
    protected static boolean isHTTPStatusCode(LogLineElement logLineElement) {
        try {
            if (logLineElement == null || !StringUtil.isValid(logLineElement.getContent())) return Boolean.FALSE;

            String content = logLineElement.getContent().trim();
            if (content.length() != 3) return Boolean.FALSE;
            if(!content.chars().allMatch(Character::isDigit)) return Boolean.FALSE;

            int code = Integer.parseInt(content);
            return code >= 100 && code <= 599;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    private static int findRequestLineColumn(CyriZo cyriZo) {
        try {
            long linesToScan = Math.min(cyriZo.getTotalProcessedLines(), 100);

            MultiElementLogLine meLine;
            // Starts at -1 and is incremented for every header entry, skipped ones included, so it
            // always equals the position in the header array.
            int colIndex = -1;
            for (LogElementType logElementType : cyriZo.getTableHeaderElements()) {
                colIndex++;
                if (logElementType == LogElementType.MESSAGE || logElementType == LogElementType.UNKNOWN) {
                    int requestLineCount = 0;
                    for (int line=0;line<linesToScan;line++) {
                        meLine = cyriZo.getTableViewRecords().get(line);
                        if (isRequestLine(meLine.getElements().get(colIndex))) requestLineCount++;
                    }
                    if((float) requestLineCount / linesToScan > 0.9) return colIndex;
                }
            }
            return -1;
        } catch (Exception e) {
            s_logger.error("Failed in findRequestLineColumn(): " + ExceptionUtil.getDetails(e));
            return -1;
        }
    }

    /**
     * For example "\"GET /index.html HTTP/1.1\"" has its quotes stripped and splits into three
     * tokens, so it passes; a request with a space in its path gives more tokens and fails. A lone
     * quote character satisfies both startsWith and endsWith, and the substring then throws, which
     * is caught as false.
     */
    protected static boolean isRequestLine(LogLineElement logLineElement) {
        try {
            if (logLineElement == null || !StringUtil.isValid(logLineElement.getContent())) return Boolean.FALSE;

            String content = logLineElement.getContent().trim();
            if ((content.startsWith("\"") && content.endsWith("\"")) ||
                    (content.startsWith("'") && content.endsWith("'"))) {
                content = content.substring(1, content.length() - 1);
            }

            String[] tokens = content.split("\\s+");
            if (tokens.length != 3) return Boolean.FALSE;

            String method = tokens[0];
            String resource = tokens[1];
            String protocol = tokens[2];

            // Basic validation
            if (!isHttpMethod(method)) return Boolean.FALSE;
            if (!resource.startsWith("/")) return Boolean.FALSE;
            // Any token beginning with HTTP is accepted, e.g. HTTP/1.0 or HTTP/2.
            if (!protocol.startsWith("HTTP")) return Boolean.FALSE;
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    private static boolean isHttpMethod(String method) {
        return switch(method) {
            // Matching is case-sensitive, so "get" is not a method.
            case "GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS", "TRACE", "CONNECT" -> Boolean.TRUE;
            default -> Boolean.FALSE;
        };
    }

    /**
     * Counts raw, untrimmed cell contents, so "200" and " 200" become separate keys. Rows 200,
     * 200, 404 give {"HTTP 200": 2, "HTTP 404": 1}, which is stored through setLogLevelStats.
     */
    private static void buildHTTPStatusCodeStats(CyriZo cyriZo) {
        try {
            int httpColIndex = cyriZo.getMetaData().getHttpStatusColumnIndex();
            if(httpColIndex == -1) return;

            List<MultiElementLogLine> meLogLines = cyriZo.getTableViewRecords();
            Map<String, Integer> statusCodeStats = new ConcurrentHashMap<>();

            for (MultiElementLogLine meLogLine : meLogLines) {
                // Rows too short to hold the status column are skipped instead of failing.
                if (meLogLine.getElements() != null && meLogLine.getElements().size() != 0
                        && meLogLine.getElements().size() > httpColIndex) {
                    String statusCode = meLogLine.getElements().get(httpColIndex).getContent();
                    if(!StringUtil.isValid(statusCode)) continue;
                    statusCodeStats.merge(statusCode, 1, Integer::sum);
                }
            }

            // Add "HTTP " prefix to each status code
            Map<String, Integer> prefixedStats = new ConcurrentHashMap<>();
            for (Map.Entry<String, Integer> entry : statusCodeStats.entrySet()) {
                String prefixedKey = "HTTP " + entry.getKey();
                prefixedStats.put(prefixedKey, entry.getValue());
            }

            cyriZo.getTableViewLogAnalytics().setLogLevelStats(prefixedStats);
        } catch (Exception e) {
            s_logger.error("Failed in buildHTTPStatusCodeStats(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Groups rows with status 400 to 599 by request line plus code and adds them into the map
     * returned by getTopErrorAnalytics, so a key already there has its count increased rather than
     * being replaced.
     */
    private static void buildErrorAnalytics(CyriZo cyriZo) {
        try {
            int httpColIndex = cyriZo.getMetaData().getHttpStatusColumnIndex();
            if(httpColIndex == -1) return;

            int requestLineColIndex = cyriZo.getMetaData().getRequestLineColumnIndex();
            if (requestLineColIndex == -1) return;

            List<MultiElementLogLine> meLogLines = cyriZo.getTableViewRecords();

            Map<String,List<ErrorAnalytics>> errorAnalytics = cyriZo.getTableViewLogAnalytics().getTopErrorAnalytics();

            // Process lines where content interesting
            for (MultiElementLogLine meLogLine : meLogLines) {
                // Each row has its own catch, so one bad row, such as a non-numeric status, is
                // skipped without stopping the loop.
                try {
                    if (meLogLine.getElements() != null && meLogLine.getElements().size() != 0
                            && meLogLine.getElements().size() > httpColIndex
                            && meLogLine.getElements().size() > requestLineColIndex) {

                        String statusCode = meLogLine.getElements().get(httpColIndex).getContent();
                        if(!StringUtil.isValid(statusCode)) continue;

                        String requestLine = meLogLine.getElements().get(requestLineColIndex).getContent();
                        if(!StringUtil.isValid(requestLine)) continue;

                        Integer code = Integer.parseInt(statusCode.trim());
                        if(code != null && code >= 400 && code <= 599) {
                            // Only the display text drops the protocol, e.g. "GET /api HTTP/1.1"
                            // becomes "GET /api". The key below keeps the full request line, so
                            // the same path under different protocol versions stays in separate
                            // groups.
                            String cleanedRequest = requestLine.replaceAll("\\s+HTTP/\\d(\\.\\d)?", "").trim();
                            String compositeKey = requestLine + " $$ " + code;
                            String reasonPhrase = getHttpReasonPhrase(code);
                            // For example 404 on "GET /api HTTP/1.1" yields "GET /api — HTTP
                            // Status 404 (Not Found)".
                            String formattedLine =
                                    cleanedRequest + " \u2014 HTTP Status " + code +
                                            ((reasonPhrase != null && !reasonPhrase.isEmpty()) ? " (" + reasonPhrase + ")" : "");
                            String httpStatus = "HTTP " + code;

                            boolean serious = code >= 500;

                            // Each key's list holds a single entry: the first occurrence creates
                            // it with count 1 and later ones increment it.
                            List<ErrorAnalytics> list =
                                    errorAnalytics.computeIfAbsent(compositeKey, k -> new ArrayList<>(1));

                            if (list.isEmpty()) {
                                list.add(new ErrorAnalytics(1, Collections.singletonList(formattedLine), serious));
                            } else {
                                ErrorAnalytics ea = list.get(0);
                                ea.incrementCount();
                                if (serious) ea.setSerious(true);
                            }
                        }
                    }
                } catch (Exception e){
                    // Do nothing
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in buildErrorAnalytics(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Codes not listed return an empty string, so the formatted line omits the parenthesised
     * phrase, e.g. 418 gives "… HTTP Status 418".
     */
    private static String getHttpReasonPhrase(int code) {
        return switch (code) {
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 408 -> "Request Timeout";
            case 429 -> "Too Many Requests";
            case 500 -> "Internal Server Error";
            case 501 -> "Not Implemented";
            case 502 -> "Bad Gateway";
            case 503 -> "Service Unavailable";
            case 504 -> "Gateway Timeout";
            default -> "";
        };
    }
}
