/*
 * Tests the rules the log analysis rests on, each called directly without the orchestrator. The
 * detectives decide whether a token is a timestamp, level, class name or method name,
 * LogErrorFinder decides what is an error, and LogParserFactory picks a parser. The parse helper
 * follows the order the parsers need: find picks the parser, init hands it the lines and a fresh
 * CyriZo, and parse fills that CyriZo.
 */
package io.cyrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.cyrizo.detective.ClassNameDetective;
import io.cyrizo.detective.LogLevelDetective;
import io.cyrizo.detective.MethodNameDetective;
import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.LogLevel;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.parser.ILogParser;
import io.cyrizo.parser.JSONLogParser;
import io.cyrizo.parser.LogErrorFinder;
import io.cyrizo.parser.LogParserFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the log analysis rests on: what a column is and what an error is. */
class LogParsingRulesTest {

    @Test
    void columnDetectives() {
        // A timestamp detective returns the matching pattern string, or null when the token is not
        // a timestamp.
        assertEquals("yyyy-MM-dd HH:mm:ss.SSS", TimestampDetective.doDetect("2026-12-14 16:13:17.561"));
        assertNull(TimestampDetective.doDetect("Processing"));
        // Looking up a null format must give null rather than throw.
        assertNull(TimestampDetective.SECONDARY_FORMATS.get(null));
        assertEquals(LogLevel.WARN, LogLevelDetective.doDetect("WARN"));
        assertNull(LogLevelDetective.doDetect("order"));

        assertTrue(ClassNameDetective.doDetect("com.acme.OrderService"));
        // A class name followed by another word still counts, but file names such as server.log
        // and dotted archive names do not.
        assertTrue(ClassNameDetective.doDetect("com.acme.OrderService charge"));
        assertFalse(ClassNameDetective.doDetect("server.log"));
        assertFalse(ClassNameDetective.doDetect("d.log..2022_05_03.zip"));
        assertTrue(MethodNameDetective.doDetect("charge"));
        // Synthetic lambda names with $ and a trailing () are accepted, while a space or a leading
        // digit makes a token no method name.
        assertTrue(MethodNameDetective.doDetect("lambda$main$0()"));
        assertFalse(MethodNameDetective.doDetect("charge order"));
        assertFalse(MethodNameDetective.doDetect("9lives"));
    }

    @Test
    void whatCountsAsAnError() {
        assertNotNull(LogErrorFinder.findErrorPattern("java.lang.IllegalStateException: Payment gateway timeout",
                LogLevel.ERROR, "app.log"));
        // The same exception text logged at DEBUG is not an error, so the level decides as well as
        // the text.
        assertNull(LogErrorFinder.findErrorPattern("java.lang.IllegalStateException: Payment gateway timeout",
                LogLevel.DEBUG, "app.log"));
        assertNull(LogErrorFinder.findErrorPattern("Processing order 5", LogLevel.INFO, "app.log"));
        // An OutOfMemoryError counts as serious, while an IllegalStateException is an error but
        // not a serious one.
        assertTrue(LogErrorFinder.isSeriousError("java.lang.OutOfMemoryError: Java heap space"));
        assertFalse(LogErrorFinder.isSeriousError("java.lang.IllegalStateException: Payment gateway timeout"));
    }

    private static CyriZo parse(List<String> lines) {
        ILogParser parser = LogParserFactory.find(lines);
        CyriZo cyriZo = new CyriZo();
        parser.init(lines, cyriZo);
        parser.parse();
        return cyriZo;
    }

    @Test
    void jsonLinesAfterAHeaderLineBecomeRows() {
        // The first line is a plain header, yet the JSON parser is chosen and only the two JSON
        // lines become rows.
        List<String> lines = List.of("order-service log export",
                "{\"time\":\"2026-12-14 16:13:17\",\"level\":\"INFO\",\"message\":\"Processing order 1\"}",
                "{\"time\":\"2026-12-14 16:13:18\",\"level\":\"ERROR\",\"message\":\"Failed to charge order 1\"}");
        assertTrue(LogParserFactory.find(lines) instanceof JSONLogParser);
        assertEquals(2, parse(lines).tableRecordsCount());
    }

    @Test
    void columnsOfShortAndLeadingContinuationLines() {
        // The fourth line has only a timestamp and a level, fewer tokens than the other lines.
        CyriZo cyriZo = parse(List.of("2026-12-14 16:13:17 INFO main Processing order 1",
                "2026-12-14 16:13:18 WARN main Slow response for order 1",
                "2026-12-14 16:13:19 INFO worker Processing order 2",
                "2026-12-14 16:13:20 INFO",
                "2026-12-14 16:13:21 INFO main Processing order 3"));
        List<LogLineElement> shortLine = cyriZo.getTableViewRecords().get(3).getElements();
        // Element 0 is the timestamp; no later column of the short line may repeat the date, so
        // its tokens are not shifted into the wrong columns.
        for (LogLineElement element : shortLine.subList(1, shortLine.size())) {
            assertFalse(element.getContent().contains("2026-12-14"), shortLine.toString());
        }

        // stack frames before the first record, in a log whose last column is a number, not a message
        parse(List.of("\tat OrderService.charge(OrderService.java:5)",
                "2026-12-14 16:13:17 INFO 200", "2026-12-14 16:13:18 INFO 201", "2026-12-14 16:13:19 WARN 404"));
        // This is checked after the parse above: the leading stack frame has no record to join,
        // and it must not be attached to the shared empty element.
        assertNull(LogLineElement.EMPTY_ELEMENT.getAdditionalStatements());
    }
}
