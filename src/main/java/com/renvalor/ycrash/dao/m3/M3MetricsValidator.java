/*
 * Checks incoming M3 samples before storage and reshapes their timestamps. The validate methods
 * throw RuntimeException on the first missing field and otherwise return true, so a false result
 * never occurs; the GC, thread dump and top checks all start with validateM3CommonMetrics.
 * correctDateFormat turns a timestamp whose time uses hyphens into ISO form and moves it one day
 * ahead, relying on replaceLastTwoHyphensWithColon.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.common.entity.OSType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;

public class M3MetricsValidator {

    public static boolean validateGCMetrics(String app,
                                            String host,
                                            String processId,
                                            String timestamp,
                                            String timezoneId,
                                            String throughput,
                                            String pauseTime,
                                            String objectCreationRate) {

        // Common checks run first, so a missing app, host, process ID, timestamp or timezone is
        // reported before throughput or pause time.
        validateM3CommonMetrics(app, host, processId, timestamp, timezoneId);

        if (throughput == null) {
            throw new RuntimeException("throughput is null..");
        }

        if (pauseTime == null) {
            throw new RuntimeException("pause time is null..");
        }

        if (timezoneId == null) {
            throw new RuntimeException("timezoneId is null..");
        }


        //TODO validate objectCreationRate
        return true;
    }

    public static boolean validateTDMetrics(String app,
                                            String host,
                                            String orgId,
                                            String processId,
                                            String timestamp,
                                            String timezoneId,
                                            int runnable,
                                            int timedWaiting,
                                            int waiting,
                                            int blocked,
                                            int terminated,
                                            int inNative,
                                            int newThread,
                                            int unableDetermine) {

        validateM3CommonMetrics(app, host, processId, timestamp, timezoneId);
        //TODO validate thread dump metrics
        return true;
    }

    public static boolean validateTopMetrics(String app,
                                            String host,
                                            String orgId,
                                            Long processId,
                                            String timestamp,
                                            String timezoneId,
                                            OSType osType,
                                            float cpu,
                                             float memory) {

        // String.valueOf turns a null Long into the text "null", which is why the common check
        // also rejects that string.
        validateM3CommonMetrics(app, host, String.valueOf(processId), timestamp, timezoneId);
        if (osType == null) {
            throw new RuntimeException("os type is null..");
        }

        //TODO add validation rules for cpu and memory
        return true;
    }

    /**
     * Checks run in a fixed order and only the first failure is thrown. A timestamp must contain T
     * and its date part, the text before the first T, must split on hyphens into at least three
     * parts; for example yyyy-MM-ddTHH-mm-ss passes while yyyyMMddTHHmmss fails.
     */
    private static void validateM3CommonMetrics(String app, String host, String processId, String timestamp, String timezoneId) {
        if (app == null) {
            throw new RuntimeException("app name is null");
        } else if (host == null) {
            throw new RuntimeException("host name is null");
        } else if (processId == null || "null".equals(processId)) {
            throw new RuntimeException("process id is null");
        } else if (timestamp == null) {
            throw new RuntimeException("time stamp is null");
        } else if (!timestamp.contains("T")) {
            throw new RuntimeException("time stamp is invalid");
        } else if (timezoneId == null) {
            throw new RuntimeException("timezone id is null");
        }
        String[] ts = timestamp.split("T");
        if (ts[0].split("-").length < 3) {
            throw new RuntimeException("time stamp is invalid");
        }
    }

    /**
     * Only null is rejected; empty sets and maps pass, and nothing checks that actions, reasons
     * and timestamps line up.
     */
    public static void validateActionMetrics(Set<String> actions, Map<String, Set<String>> reasons, Set<String> timestamps) {
        if (actions == null) {
            throw new RuntimeException("actions is null..");
        }
        if (reasons == null) {
            throw new RuntimeException("reasons is null..");
        }
        if (timestamps == null) {
            throw new RuntimeException("timestamp is null..");
        }
    }

    /**
     * Turns the last two hyphens of the time part, the text after the first T, into colons,
     * leaving the date's hyphens alone, so a date followed by T10-15-30 ends in T10:15:30 and
     * T10-15 becomes T10:15. With no T, ts[1] does not exist and an ArrayIndexOutOfBoundsException
     * is thrown; anything after a second T is dropped.
     */
    public static String replaceLastTwoHyphensWithColon(String timestamp) {
        String[] ts = timestamp.split("T");
        timestamp = ts[1];

        // Find the last hyphen
        int lastIndex = timestamp.lastIndexOf('-');

        if (lastIndex != -1) {
            // Replace the last hyphen with a colon
            timestamp = timestamp.substring(0, lastIndex) + ":" + timestamp.substring(lastIndex + 1);

            // Find the last hyphen again (which was the second to last initially)
            int secondLastIndex = timestamp.lastIndexOf('-');

            if (secondLastIndex != -1) {
                // Replace the second last hyphen with a colon
                timestamp = timestamp.substring(0, secondLastIndex) + ":" + timestamp.substring(secondLastIndex + 1);
            }
        }
        return ts[0] + "T" + timestamp;
    }

    /**
     * Replaces every T, not just the date-time separator, with a space.
     */
    public static String removeTFromString(String str) {
        return str.replace("T", " ");
    }
    public static String correctDateFormat(String time) {
        time = time.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(time) : time;
        System.out.println(time);
        // LocalDateTime.parse needs at least hours and minutes and LocalDate.parse needs
        // yyyy-MM-dd, otherwise DateTimeParseException is thrown; one day is added in either case.
        time = time.contains("T") ?  LocalDateTime.parse(time).plus(1, ChronoUnit.DAYS).toString() : LocalDate.parse(time).plusDays(1).toString();
        // LocalDateTime.toString omits zero seconds, so T10:15:00 comes back in the 16-character
        // HH:mm form; appending :00 restores the 19-character yyyy-MM-ddTHH:mm:ss shape, while
        // date-only and longer results are left as is.
        time = (!time.contains("T") || time.length() >= 19) ? time : time + ":00";
        System.out.println(time);
        return time;
    }
}
