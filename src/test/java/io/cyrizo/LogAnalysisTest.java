/*
 * Runs CyriZoOrchestrator end to end on whole logs from the test resources and on small inline
 * logs. The tests check which view is chosen, per-level counts, grouped errors, time gaps and
 * parsed timestamps. analyze parses the lines into a CyriZo; only the first test also calls
 * postAnalysis before reading the level stats, error groups and gaps. One test changes the JVM
 * default locale and restores it in finally, because that default is shared by everything running
 * in the same JVM.
 */
package io.cyrizo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.cyrizo.detective.MiscDetector;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.entity.TimeGapLogLine;

import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A log4j2 log written by a small program (12 orders, 3 charge failures, 2 missing customers, one 2.5 s stall). */
class LogAnalysisTest {

    /**
     * Resources come from the classpath under /logs/; going through a URI turns the resource URL
     * into a Path that Files can read.
     */
    private static List<String> lines(String name) throws Exception {
        return Files.readAllLines(Path.of(LogAnalysisTest.class.getResource("/logs/" + name).toURI()));
    }

    @Test
    void logIsSplitIntoColumnsWithErrorsGroupedCountedAndTheTimeGapFound() throws Exception {
        CyriZo cyriZo = CyriZoOrchestrator.analyze(lines("order-service.log"), "order-service.log");
        CyriZoOrchestrator.postAnalysis(cyriZo);

        assertEquals(CyriZoView.TABLE_VIEW, cyriZo.getCyriZoView());
        LogAnalytics analytics = cyriZo.getTableViewLogAnalytics();
        // A table view needs at least MIN_COLUMNS columns found in each line.
        assertTrue(cyriZo.tableHeaderElementsSize() >= CyriZoOrchestrator.MIN_COLUMNS);
        Map<String, Integer> levels = analytics.getLogLevelStats();
        // These counts are fixed by the content of the resource log.
        assertEquals(3, levels.get("ERROR"));
        assertEquals(2, levels.get("WARN"));
        assertEquals(14, levels.get("INFO"));
        assertEquals(7, levels.get("DEBUG"));

        Map<String, List<ErrorAnalytics>> errors = analytics.getTopErrorAnalytics();
        // Counts are summed over every group whose key starts with the message, so the check holds
        // however the errors are split into groups.
        assertEquals(2, count(errors, "java.lang.NullPointerException: customer is null"));
        assertEquals(3, count(errors, "java.lang.IllegalStateException: Payment gateway timeout"));

        List<TimeGapLogLine> gaps = analytics.getTimeGapLog();
        assertEquals(1, gaps.size());
        // Exactly one gap is found, and it spans at least 2500 ms between the two lines around the
        // stall.
        assertTrue(Duration.between(gaps.get(0).getPrevLine().getTimeStamp(), gaps.get(0).getCurrentLine().getTimeStamp())
                .toMillis() >= 2500);
    }

    @Test
    void jsonLogIsSplitIntoItsFields() throws Exception {
        CyriZo cyriZo = CyriZoOrchestrator.analyze(lines("order-service.json.log"), "order-service.json.log");

        assertEquals(CyriZoView.TABLE_VIEW, cyriZo.getCyriZoView());
        // Every JSON line becomes one table row.
        assertEquals(26, cyriZo.tableRecordsCount());
        List<String> columns = Arrays.asList(cyriZo.getColumnNames());
        int level = columns.indexOf("level");
        int message = columns.indexOf("message");
        assertTrue(level >= 0 && message >= 0, columns.toString());
        // Rows are zero-based: row 8 is the first error, and row 9 is the INFO line that follows
        // it.
        assertEquals("ERROR", cyriZo.getTableViewRecords().get(8).getElements().get(level).getContent());
        List<LogLineElement> processing = cyriZo.getTableViewRecords().get(9).getElements();
        assertEquals("INFO", processing.get(level).getContent());
        assertEquals("Processing order 5", processing.get(message).getContent());
    }

    @Test
    void textWithoutColumnsFallsBackToTheListViewWithErrorsHighlighted() {
        // These lines have no timestamps or levels, so no columns can be found.
        List<String> log = List.of(
                "starting the batch",
                "reading input file",
                "java.lang.NullPointerException: customer is null",
                "\tat OrderService.load(OrderService.java:6)",
                "\tat OrderService.main(OrderService.java:11)",
                "batch finished");
        CyriZo cyriZo = CyriZoOrchestrator.analyze(log, "batch.out");

        assertEquals(CyriZoView.LIST_VIEW, cyriZo.getCyriZoView());
        List<SingleElementLogLine> records = cyriZo.getListViewRecords();
        // Every line stays a record of its own, stack frames included.
        assertEquals(log.size(), records.size());
        assertEquals("reading input file", records.get(1).toString());
        // The exception line is highlighted as an error, while an ordinary line has no highlight
        // at all (null).
        assertEquals(Highlight.ERROR, records.get(2).getHighlight());
        assertNull(records.get(0).getHighlight());
    }

    @Test
    void twelveHourTimestampsAreReadWithTheirAfternoonHour() {
        CyriZo cyriZo = CyriZoOrchestrator.analyze(List.of(
                "2026-12-14 01:13:17 PM\tINFO\tmain\tcom.acme.OrderService\tProcessing order 1",
                "2026-12-14 01:13:18 PM\tWARN\tmain\tcom.acme.OrderService\tProcessing order 2",
                "2026-12-14 01:13:21 PM\tERROR\tmain\tcom.acme.OrderService\tProcessing order 3"), "orders.log");

        List<MultiElementLogLine> records = cyriZo.getTableViewRecords();
        assertEquals(3, records.size());
        // 01 PM is read as hour 13, so the AM/PM marker is applied.
        assertEquals(LocalDateTime.of(2026, 12, 14, 13, 13, 17), records.get(0).getTimeStamp());
        assertEquals(LocalDateTime.of(2026, 12, 14, 13, 13, 21), records.get(2).getTimeStamp());
    }

    @Test
    void englishMonthNamesAreReadOnAServerWithAnotherLanguage() {
        Locale saved = Locale.getDefault();
        // German month abbreviations differ from English ones, so these checks pass only if
        // English month names are parsed independently of the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(MiscDetector.isAccessLogTimestamp("10/Oct/2000:13:55:36 -0700"));
            CyriZo cyriZo = CyriZoOrchestrator.analyze(List.of(
                    "Dec 14 16:13:17 host1 app[12]: INFO [main] com.acme.OrderService - Processing order 1",
                    "Dec 14 16:13:18 host1 app[12]: INFO [main] com.acme.OrderService - Processing order 2"), "syslog");
            assertEquals("MMM dd HH:mm:ss", cyriZo.getMetaData().getTimeStampFormat());
            // The syslog format has no year, so the current year is filled in; the second line's
            // 16:13:18 is checked.
            assertEquals(LocalDateTime.of(LocalDateTime.now().getYear(), 12, 14, 16, 13, 18),
                    cyriZo.getTableViewRecords().get(1).getTimeStamp());
        } finally {
            Locale.setDefault(saved);
        }
    }

    /**
     * Adds up the counts of all error groups whose key starts with the prefix.
     */
    private static int count(Map<String, List<ErrorAnalytics>> errors, String prefix) {
        return errors.entrySet().stream().filter(e -> e.getKey().startsWith(prefix))
                .flatMap(e -> e.getValue().stream()).mapToInt(ErrorAnalytics::getCount).sum();
    }
}
