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
import io.cyrizo.entity.LogLevel;
import io.cyrizo.parser.LogErrorFinder;

import org.junit.jupiter.api.Test;

/** The rules the log analysis rests on: what a column is and what an error is. */
class LogParsingRulesTest {

    @Test
    void columnDetectives() {
        assertEquals("yyyy-MM-dd HH:mm:ss.SSS", TimestampDetective.doDetect("2026-12-14 16:13:17.561"));
        assertNull(TimestampDetective.doDetect("Processing"));
        assertNull(TimestampDetective.SECONDARY_FORMATS.get(null));
        assertEquals(LogLevel.WARN, LogLevelDetective.doDetect("WARN"));
        assertNull(LogLevelDetective.doDetect("order"));

        assertTrue(ClassNameDetective.doDetect("com.acme.OrderService"));
        assertTrue(ClassNameDetective.doDetect("com.acme.OrderService charge"));
        assertFalse(ClassNameDetective.doDetect("server.log"));
        assertFalse(ClassNameDetective.doDetect("d.log..2022_05_03.zip"));
        assertTrue(MethodNameDetective.doDetect("charge"));
        assertTrue(MethodNameDetective.doDetect("lambda$main$0()"));
        assertFalse(MethodNameDetective.doDetect("charge order"));
        assertFalse(MethodNameDetective.doDetect("9lives"));
    }

    @Test
    void whatCountsAsAnError() {
        assertNotNull(LogErrorFinder.findErrorPattern("java.lang.IllegalStateException: Payment gateway timeout",
                LogLevel.ERROR, "app.log"));
        assertNull(LogErrorFinder.findErrorPattern("java.lang.IllegalStateException: Payment gateway timeout",
                LogLevel.DEBUG, "app.log"));
        assertNull(LogErrorFinder.findErrorPattern("Processing order 5", LogLevel.INFO, "app.log"));
        assertTrue(LogErrorFinder.isSeriousError("java.lang.OutOfMemoryError: Java heap space"));
        assertFalse(LogErrorFinder.isSeriousError("java.lang.IllegalStateException: Payment gateway timeout"));
    }
}
