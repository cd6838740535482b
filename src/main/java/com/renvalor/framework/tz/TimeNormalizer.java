package com.renvalor.framework.tz;

import com.renvalor.util.CodecUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

import javax.servlet.http.HttpServletRequest;

public class TimeNormalizer {
    /**
     * Input must be "yyyy-MM-ddTHH:mm:ss" wall time in the given zone ID. The output is Instant
     * text ending in "Z", e.g. 10:00:00 in Asia/Kolkata becomes 04:30:00Z.
     */
    public static String convertToUTCTime(String nativeDateTime, String nativeTimeZone) {
        ZonedDateTime localDateTime = LocalDateTime.parse(nativeDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
                .atZone(ZoneId.of(nativeTimeZone));
        ZonedDateTime utcDateTime = localDateTime.withZoneSameInstant(ZoneId.of("UTC"));

        String ts = utcDateTime.toInstant().toString();
        return ts;
    }

    /**
     * Reads UTC "yyyy-MM-dd HH:mm:ss" and returns the same layout as wall time in the given zone.
     * Any fraction is dropped before the shift.
     */
    public static String convertToLocalTime(String utcTime, String nativeTimeZone) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formattedUtcTime= null;
        // Over 19 characters means a fraction is present. The input formatter accepts a fraction
        // of up to nine digits, so ".5" and ".123" both parse.
        if (utcTime.length() > 19) {
            DateTimeFormatter inputFormatter = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss")
                    .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter();
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Note that the input datetime format is "yyyy-MM-dd HH:mm:ss" followed by a fraction of seconds
            LocalDateTime localDateTime = LocalDateTime.parse(utcTime, inputFormatter);
            LocalDateTime truncatedDateTime = localDateTime.truncatedTo(ChronoUnit.SECONDS);
            formattedUtcTime = truncatedDateTime.format(outputFormatter);
        } else {
             formattedUtcTime = utcTime;
        }
        LocalDateTime utcDateTime = LocalDateTime.parse(formattedUtcTime, dateTimeFormatter);
        ZonedDateTime utcZonedDateTime = utcDateTime.atZone(ZoneId.of("UTC"));
        ZonedDateTime nativeZonedDateTime = utcZonedDateTime.withZoneSameInstant(ZoneId.of(nativeTimeZone));
        String nativeTimeString = nativeZonedDateTime.format(dateTimeFormatter);

        return nativeTimeString;
    }

    /**
     * The timestamp carries hyphens in its time part ("T10-00-00") and the zone ID arrives base64
     * encoded. The result keeps the hyphenated form, shifted to UTC and without "Z", e.g. 10-00-00
     * in Asia/Kolkata gives 04-30-00.
     */
    public static String normalizeTimestamp(String timestamp, String timezoneID) throws Exception{
        // Replace the hyphens in the time component of the timestamp with colons
        String[] parts = timestamp.split("T");
        String datePart = parts[0];
        // Input without a "T" makes parts[1] throw ArrayIndexOutOfBoundsException.
        String timePart = parts[1].replace('-', ':');
        timestamp = datePart + "T" + timePart;

        timestamp = convertToUTCTime(timestamp, CodecUtil.base64Decode(timezoneID));
        // Replace the colons in the time component of the timestamp with hyphens again after UTC conversion
        parts = timestamp.split("T");
        datePart = parts[0];
        timePart = parts[1].replace(':', '-');
        timestamp = datePart + "T" + timePart;

        // Removes the trailing "Z" in the timestamp after UTC conversion
        timestamp = timestamp.replace("Z", "");

        return timestamp;
    }

    /**
     * Same conversion as normalizeTimestamp, but the zone ID is taken plain from the request.
     * Missing "ts" or "timezoneID" parameters throw.
     */
    public static String getUTCTimestamp(HttpServletRequest request){
        String timestamp = request.getParameter("ts");
        String tz = request.getParameter("timezoneID");
        // Fix the log datetime in 'timestamp'
        String [] parts = timestamp.split("T");
        // Replace hyphens in time component of timestamp with colons as per ISO8601 time format
        timestamp = parts[0]+"T"+parts[1].replace("-", ":");

        // Shift the fixed log datetime to UTC datetime
        timestamp = convertToUTCTime(timestamp, tz);

        parts = timestamp.split("T");
        // Replace colons in time component of timestamp with hyphens again
        timestamp = parts[0]+"T"+parts[1].replace(":","-");

        //removes the trailing "Z" in the timestamp.
        timestamp = timestamp.replace("Z","");
        return timestamp;
    }
}
