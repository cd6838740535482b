/*
 * Turns the timestamp at the head of a GC log line into a GCEventCalendar, with parse choosing a
 * reader by TimestampType. Absolute stamps are read with SimpleDateFormat in the JVM default zone,
 * or with java.time in the stamp's own offset. Any zone suffix is kept only as text. Relative
 * stamps, in seconds or milliseconds, become calendars by adding the offset to a base taken from
 * the shared GCLog: the last time before the relative clock dropped back near zero, the log's
 * initial timestamp, the first event's time, or midnight on Jan 1 of the current year. Most
 * readers log and return null when a line does not fit.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Parses GC event timestamps of the supported log formats
public class UniversalTimestampParser {
  private static final Logger s_logger = LogManager.getLogger(UniversalTimestampParser.class);
  /**
   * Separator after the timestamp in classic, Android and unified lines; the text before its first
   * occurrence is taken as the stamp.
   */
  public static final String COLON_SPACE = ": ";

  /**
   * The result for a relative stamp depends on events already stored in gcLog, and that reader may
   * also update gcLog. IBM_OLD and DOTNET ignore gcLog. An unlisted type throws
   * UnsupportedOperationException.
   */
  public static GCEventCalendar parse(TimestampType type, String line, GCLog gcLog) {
    switch (type) {
      case CLASSIC:
        return classicTimeStamp(line, gcLog);

      case UNIFIED:
        return unifiedTimestamp(line, gcLog);
      case ANDROID:
        return androidTimestamp(line, gcLog);
      case IBM:
        return IBMTimestamp(line, gcLog);
      case IBM_OLD:
        return IBMOldTimestamp(line);
      case COMPACT:
        return compactTimestamp(line, gcLog);
      case NODE_JS:
        return nodeJSTimeStamp(line, gcLog);
      case DOTNET:
        return dotNetTimestamp(line);
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * A .NET event timestamp such as "2023-05-01T10:00:00.1234567+00:00" (ISO-8601 with offset), kept
   * to the millisecond with the offset as the time zone text.
   */
  public static GCEventCalendar dotNetTimestamp(String text) {
    try {
      // Any parse failure, including text with no offset, lands in the catch and yields null.
      java.time.OffsetDateTime time = java.time.OffsetDateTime.parse(text.trim());
      // The calendar takes the stamp's own offset as its zone, unlike the SimpleDateFormat readers
      // below, which use the JVM default zone.
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(time.getOffset()));
      cal.setTimeInMillis(time.toInstant().toEpochMilli());
      // The zone text drops the colon from the offset id, so +05:30 becomes +0530, and the UTC id
      // Z becomes +0000.
      return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, time.getOffset().getId().replace(":", "").replace("Z", "+0000"));
    } catch (Exception e) {
      s_logger.error("Failed to parse the .NET timestamp: " + text + ", because: " + ExceptionUtil.getBriefDetails(e));
      return null;
    }
  }

  // Get the timestamp portion of the current line then parse it
  public static GCEventCalendar classicTimeStamp(String currentLine, GCLog gcLog) {
    // Declared outside the try so that the catch can test it for CMS.
    String dateString = null;
    try {
      int startIndex = 0;
      // The stamp normally ends at the first ': '. With none, a bracketed head such as '[12.345s]'
      // gives 12.345; otherwise the text up to ' [' is used.
      int endIndex = currentLine.indexOf(COLON_SPACE);
      if (endIndex == -1) {
        // Timestamp in brackets, e.g. [12.345s]
        endIndex = currentLine.indexOf("s]");
        if (currentLine.startsWith("[") && endIndex != -1) {
          startIndex = 1;
          dateString = getDateString(currentLine, startIndex, endIndex);
          return parseTimeStampString(dateString, currentLine, gcLog);
        }
        // If ' [' is also missing, endIndex is -1 and getDateString returns null for it.
        endIndex = currentLine.indexOf(" [");
      }
      dateString = getDateString(currentLine, startIndex, endIndex);
      if (!StringUtil.isValid(dateString)) {
        return null;
      }
      // Everything up to a ')' is cut off; failing that, one leading double quote is dropped,
      // leaving the bare stamp.
      startIndex = dateString.indexOf(")");
      if (startIndex != -1) {
        dateString = dateString.substring(startIndex + 1);
      } else if (dateString.indexOf("\"") == 0) {
        dateString = dateString.substring(1);
      }
      return parseTimeStampString(dateString, currentLine, gcLog);
    }
    catch (Exception e) {
      // Only a stamp containing CMS gets a second try, which searches the line for its first
      // digit.
      if (dateString != null && dateString.contains("CMS")) {
        return classicCMSTimestampMiddle(currentLine, gcLog);
      }
      s_logger.error("Failed to build the Calendar object for: " + ExceptionUtil.getBriefDetails(e));
    }
    return null;
  }

  /**
   * Logs and returns null instead of throwing when the indexes are out of range, including an
   * endIndex of -1 from a failed search.
   */
  public static String getDateString(String currentLine, int startIndex, int endIndex) {
    try {
      return currentLine.substring(startIndex, endIndex);
    } catch (StringIndexOutOfBoundsException e) {
      s_logger.error("Getting string index out of bounds exception:" + currentLine);
    } catch (Exception e) {
      s_logger.error("Failed in getDateString:" + ExceptionUtil.getBriefDetails(e));
    }
    return null;
  }
  // Parse the middle portion of the CMS Concurrent Phase event
  private static GCEventCalendar classicCMSTimestampMiddle(String currentLine, GCLog gcLog) {
    try {
      // The search starts at index 4, so the first four characters are never part of the stamp. A
      // line with no digit from there runs past its end and ends in the catch with null.
      int startIndex = 4;
      while (!Character.isDigit(currentLine.charAt(startIndex))) { // Find the first digit
        startIndex++;
      }
      // The stamp runs from that digit to the next ': '. With none, substring gets -1 and throws,
      // again giving null.
      int endIndex = currentLine.indexOf(COLON_SPACE, startIndex);
      String dateString = currentLine.substring(startIndex, endIndex);
      return parseTimeStampString(dateString, currentLine, gcLog);
    } catch (Exception e) {
      s_logger.error("Failed to build the classicCMSTimestampMiddle for: " + currentLine + ", because: " + ExceptionUtil.getBriefDetails(e));
      return null;
    }
  }

  /**
   * Chooses the reader from the trimmed text: a 'T' means ISO date-time; otherwise a space means
   * 'yyyy-MM-dd HH:mm:ss'; otherwise it is a plain relative number such as 12.345. Failures inside
   * the try are logged here and yield null.
   */
  public static GCEventCalendar parseTimeStampString(String dateString, String currentLine, GCLog gcLog) throws Exception {
    if (!StringUtil.isValid(dateString)) {
      return null;
    }
    try {
      dateString = dateString.trim();
      if(dateString.indexOf('T') != -1) {
        return parseTimeStampAbsoluteFormat(dateString, currentLine, gcLog);
      } else if(dateString.indexOf(' ') != -1) {
        return parseTimeStampAbsoluteFormat2(dateString, currentLine, gcLog);
      } else {
        return parseTimeStampRelativeFormat(dateString, currentLine, gcLog);
      }
    } catch (ParseException e) {
      s_logger.error("Getting Parse Exception while parsing the " + currentLine);
    } catch (Exception e) {
      s_logger.error("Failed in parseTimeStampString:" + ExceptionUtil.getBriefDetails(e));
    }
    return null;
  }

  /**
   * Each pattern length minus its two quote characters gives the length of matching stamp text: 19
   * at seconds precision and 23 with milliseconds.
   */
  public static final int YYYY_MM_DD_T_HH_MM_SS_LEN = "yyyy-MM-dd'T'HH:mm:ss".length() - 2;
  public static final int YYYY_MM_DD_T_HH_MM_SS_SSS_LEN = "yyyy-MM-dd'T'HH:mm:ss.SSS".length() - 2;

  public static final String YYYY_MM_DD_T_HH_MM_SS_SSS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  public static final String YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";
  public static GCEventCalendar parseTimeStampAbsoluteFormat(String dateString, String currentLine, GCLog gcLog) throws Exception {
    // When the first stored event was relative, the log stays relative. The number between the
    // first and second ': ' of the line is used, e.g. 0.123 in '<ISO stamp>: 0.123: [GC'. A line
    // without a second ': ' makes substring throw to the caller.
    if (isFirstEventRelativeFormat(gcLog)) {
      // Use the relative timestamp that follows the absolute one
      int firstColonIndex = currentLine.indexOf(COLON_SPACE);
      int secondColonIndex = currentLine.indexOf(COLON_SPACE, firstColonIndex + COLON_SPACE.length());
      String relativeDateString = currentLine.substring(firstColonIndex + COLON_SPACE.length(), secondColonIndex);
      return parseTimeStampRelativeFormat(relativeDateString, currentLine, gcLog);
    } else {
      SimpleDateFormat formatter = null;
      int formatterLength = 0;
      // Text longer than 19 characters is taken to carry milliseconds.
      if (dateString != null && dateString.length() > YYYY_MM_DD_T_HH_MM_SS_LEN) {
        formatter = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS_SSS);
        formatterLength = YYYY_MM_DD_T_HH_MM_SS_SSS_LEN;
      } else {
        formatter = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
        formatterLength = YYYY_MM_DD_T_HH_MM_SS_LEN;
      }
      // A first dash before index 4, or no dash at all (-1), means no four-digit year leads the
      // text, so null is returned.
      if (dateString.indexOf("-") < 4) {
        // 1st check if the date format is having 4 digit year in front (2017-05-30T16:11:17.539-0700)
        return null;
      }

      Calendar cal = Calendar.getInstance();
      // The pattern has no zone field and DateFormat.parse stops where the pattern ends. Any
      // offset suffix is therefore ignored, and the time is read in the JVM default zone.
      cal.setTime(formatter.parse(dateString));

      // The text past the parsed part is kept as zone text. For a 28-character stamp with
      // milliseconds ending in -0700, substring(23) gives -0700; a 19-character stamp gives an
      // empty string.
      String timeZoneStr = dateString.substring(formatterLength);
      GCEventDateFormat whenFormat = GCEventDateFormat.ABSOLUTE;
      cal.getTime(); // forces the calendar fields to be computed
      return new GCEventCalendar(cal, whenFormat, timeZoneStr);
    }
  }

  public static GCEventCalendar parseTimeStampAbsoluteFormat2(String dateString, String currentLine, GCLog gcLog) throws Exception {
    // Reached for stamps that have a space but no 'T'. The text is read in the JVM default zone,
    // and no zone text is kept.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Calendar cal = Calendar.getInstance();
    cal.setTime(formatter.parse(dateString));
    cal.getTime(); // forces the calendar fields to be computed
    return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, null);
  }

  /**
   * A decimal comma is handled by a second try, so 12,345 becomes 12.345. If that also fails,
   * NumberFormatException reaches the caller.
   */
  public static Double getDoubleValueOf(String string) {
    try {
      return Double.valueOf(string);
    } catch (NumberFormatException e) {
      string = string.replace(",", ".");
    }
    return Double.valueOf(string);
  }

  /**
   * Treats the value as seconds unless it ends in 'm'.
   */
  public static GCEventCalendar parseTimeStampRelativeFormat(String dateString, String currentLine, GCLog gcLog) {
      return parseTimeStampRelativeFormat(dateString, currentLine, gcLog, Boolean.FALSE);
  }

  /**
   * The GCLog supplies the base the offset is added to, and it is updated when the clock is seen
   * to restart.
   */
  public static GCEventCalendar parseTimeStampRelativeFormat(String dateString, String currentLine, GCLog gcLog,
      boolean isInputTimeInMilli) {
    Calendar cal = null;
    GCEventDateFormat whenFormat = null;
    String timeZoneStr = null;
    boolean isMilliSecondsUnit = Boolean.FALSE;
    // A trailing 'm' marks milliseconds and is stripped before the number is read.
    if (dateString.endsWith("m")) {
      isMilliSecondsUnit = Boolean.TRUE;
      dateString = dateString.substring(0, dateString.length() - 1);
    }
    if (isInputTimeInMilli) {
      isMilliSecondsUnit = Boolean.TRUE;
    }
    double relativeTime = getDoubleValueOf(dateString);
    // Parse format is in seconds but can be in millis too
    if (isMilliSecondsUnit) {
      relativeTime = relativeTime / 1000;
    }
    // The value is split into whole seconds and rounded milliseconds: 12.3456 gives 12 and 346,
    // and 1500m gives 1.5, so 1 and 500.
    int seconds = (int) relativeTime;
    int milliseconds = (int) Math.round((relativeTime - seconds) * 1000);

    List<GCEvent> gcEvents = gcLog.getGcEvents();
    // The restart check needs a stamp of at most 0.3 s, more than five stored events and parsing
    // still in progress. The last stored event's time then becomes the new base, replacing any
    // earlier one.
    if (relativeTime <= 0.3 && gcEvents != null && gcEvents.size() > 5 && !gcLog.isParsingComplete()) {
      // We had parsed more than 5 events and "when" column is close to 0 while parsing is in progress
      // => log of same JVM spans across multiple files
      gcLog.setNewLogInSameFile(Boolean.TRUE);
      gcLog.setPrevLogFileLastTimeStamp(gcEvents.get(gcEvents.size() - 1).getWhen());
    }
    
    whenFormat = GCEventDateFormat.RELATIVE;
    // Bases are tried in order: last time before a restart, the log's initial timestamp, the first
    // event's time, then Jan 1. Nothing in this class clears the flag once set, so later stamps
    // keep using that base. This branch leaves the format RELATIVE and the zone text null.
    if (gcLog.isNewLogInSameFile()) {
      cal = (Calendar) gcLog.getPrevLogFileLastTimeStamp().clone();
      cal.add(Calendar.SECOND, seconds);
      cal.add(Calendar.MILLISECOND, milliseconds);
    } else if (gcLog.getInitialTimeStamp() != null) {
      // The initial timestamp's zone text is carried over, and the result counts as absolute.
      cal = (Calendar) gcLog.getInitialTimeStamp().getWhen().clone();
      cal.add(Calendar.SECOND, seconds);
      cal.add(Calendar.MILLISECOND, milliseconds);
      whenFormat = GCEventDateFormat.ABSOLUTE;
      timeZoneStr = gcLog.getInitialTimeStamp().getTimeZoneStr();
    } else if (isFirstEventAbsoluteFormat(gcLog)) {
      // Relative format but first event is absolute format
      // Build date from first event values
      GCEvent firstEvent = gcEvents.get(0);
      // gcEvents is non-empty here because isFirstEventAbsoluteFormat returned true, so
      // getPrevEvent below returns the last event, not null.
      cal = (Calendar) firstEvent.getWhen().clone();
      cal.add(Calendar.SECOND, seconds);
      cal.add(Calendar.MILLISECOND, milliseconds);
      whenFormat = GCEventDateFormat.ABSOLUTE;

      GCEvent prevEvent = getPrevEvent(gcLog);
      // Except for the Zing unified parser, a result more than an hour after the previous event
      // gives null. For example, a first event at 10:00:00 plus 7300 s is 12:01:40, which is 5500
      // s after a previous event at 10:30:00.
      if (prevEvent.getWhen() != null && gcLog.getParserType() != GCParserType.ZingGCUnifiedParser) {
        // for a valid GC log, no GC event should be more than an hour apart..
        // If we go beyond hour difference...it means relative time is getting misunderstood
        // as absolute
        long timeDiff = cal.getTimeInMillis() - prevEvent.getWhen().getTimeInMillis();
        // Only a forward gap is checked; a result earlier than the previous event is kept.
        if (timeDiff > ONE_HR_IN_MILLISECONDS) {
          return null;
        }
      }
    } else {
      // Relative format but no previous absolute format, so adding Jan 1
      cal = Calendar.getInstance();
      // The year comes from the current date and the zone from the JVM default. Setting SECOND to
      // 3725 with 500 ms rolls over to 01:02:05.500 on that day.
      cal.set(Calendar.MONTH, 0); // Jan
      cal.set(Calendar.DAY_OF_MONTH, 1); // 1
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, milliseconds);

      // Seconds beyond a minute roll over into the following minutes, hours and days
      cal.set(Calendar.SECOND, (int) relativeTime);
    }
    cal.getTime(); // forces the calendar fields to be computed
    // whenFormat stays RELATIVE only in the restart and Jan 1 branches.
    return new GCEventCalendar(cal, whenFormat, timeZoneStr);
  }

  /**
   * Returns the last stored event, or null when the list is null or empty.
   */
  public static GCEvent getPrevEvent(GCLog gcLog) {
    List<GCEvent> gcEvents = gcLog.getGcEvents();
    if (gcEvents == null || gcEvents.size() == 0) {
      return null;
    }
    return gcEvents.get(gcEvents.size() - 1);
  }

  /**
   * True only when the last stored event exists and its format is ABSOLUTE.
   */
  public static boolean isPrevEventAbsoluteFormat(GCLog gcLog) {
    GCEvent prevEvent = getPrevEvent(gcLog);
    if ((prevEvent != null) && (prevEvent.getWhenFormat() != null)
        && (prevEvent.getWhenFormat() == GCEventDateFormat.ABSOLUTE)) {
      return true;
    }
    return false;
  }

  /**
   * Looks only at the first stored event; returns false for a null or empty list.
   */
  public static boolean isFirstEventAbsoluteFormat(GCLog gcLog) {
    List<GCEvent> gcEvents = gcLog.getGcEvents();
    if (gcEvents == null || gcEvents.size() == 0) {
      return Boolean.FALSE;
    }
    GCEvent firstEvent = gcEvents.get(0);

    if ((firstEvent != null) && (firstEvent.getWhenFormat() != null)
        && (firstEvent.getWhenFormat() == GCEventDateFormat.ABSOLUTE)) {
      return true;
    }
    return false;
  }

  /**
   * Also returns false for a null gcLog, so parseTimeStampAbsoluteFormat goes straight to absolute
   * parsing without one.
   */
  public static boolean isFirstEventRelativeFormat(GCLog gcLog) {
    if (gcLog == null) {
      return Boolean.FALSE;
    }
    List<GCEvent> gcEvents = gcLog.getGcEvents();
    if (gcEvents == null || gcEvents.size() == 0) {
      return Boolean.FALSE;
    }
    GCEvent firstEvent = gcEvents.get(0);

    if ((firstEvent != null) && (firstEvent.getWhenFormat() != null)
        && (firstEvent.getWhenFormat() == GCEventDateFormat.RELATIVE)) {
      return true;
    }
    return false;
  }

  /**
   * Largest forward gap allowed between a relative stamp anchored on the first event and the
   * previous event.
   */
  public static final int ONE_HR_IN_MILLISECONDS = 3600000;
  public static final TimeZone s_GMT_timezone = TimeZone.getTimeZone("GMT");

  /**
   * Markers that bound the Node.js stamp in lines like the samples below.
   */
  public static final String BRACKET_SPACE = "] ";
  public static final int BRACKET_SPACE_LEN = BRACKET_SPACE.length();
  public static final String MS_COLON = " ms:";
  public static final String TIMESTAMP = "timestamp=\"";

  // Sample: 2015-05-22T17:44:32.685Z 9441 WARN - [app.default.86] 40.568 ms:
  // Sample: 2015-05-22T16:31:33.010Z 26823 WARN - [app.default.28] 51624697.306 ms: Scavenge
  // 15092.9 (29916.0) -> 9349.1 (29916.0) MB, 59.5 / 20.4 ms [allocation failure].
  public static GCEventCalendar nodeJSTimeStamp(String currentLine, GCLog gcLog) {
    try {
      // The number between '] ' and ' ms:' in the samples is in milliseconds, so TRUE is passed.
      // 40.568 becomes 0.040568 s, which is 0 s and 41 ms and small enough to trigger the restart
      // check.
      String timeStampString = ParserUtil.plough(currentLine, BRACKET_SPACE, BRACKET_SPACE_LEN, MS_COLON);
      return parseTimeStampRelativeFormat(timeStampString, currentLine, gcLog, Boolean.TRUE);
    }
    catch (Exception e) {
      s_logger.error("Failed to build nodeJS Calendar object for: " + currentLine + ", because: " + ExceptionUtil.getBriefDetails(e));
      return null;
    }
  }

  // Sample:  04-14 05:34:11.859  24206  5143 I GCoops  : 2089508
  public static GCEventCalendar androidTimestamp(String currentLine, GCLog gcLog) {
    try {
      // In the sample the first ': ' comes after the tag, because the colons in the time are
      // followed by digits. DateFormat.parse stops after the milliseconds and ignores the numbers
      // and tag that follow.
      int dateEndIndex = currentLine.indexOf(COLON_SPACE);
      if(dateEndIndex == -1) {
        return null;
      }
      String dateString = currentLine.substring(0, dateEndIndex);

      // Date format is Month-Date Hours:Minutes:Sec.Millis, the year is taken from the current date
      SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
      Calendar cal = Calendar.getInstance();
      // The year is read before setTime because the pattern has no year field. The parsed value
      // carries the epoch year, so the current year is put back.
      int year = cal.get(Calendar.YEAR);
      cal.setTime(formatter.parse(dateString));
      cal.set(Calendar.YEAR, year);
      cal.getTime(); // forces the calendar fields to be computed
      return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, null);
    }
    catch (Exception e) {
      s_logger.error("Failed to parseTimestamp: " + ExceptionUtil.getDetails(e));
      return null;
    }
  }

  public static GCEventCalendar compactTimestamp(String currentLine, GCLog gcLog) {
    try {
      // The absolute form is tried first. Any failure, such as a missing closing '][' that makes
      // substring throw, falls through to the relative form in the catch.
      int beginIndex = currentLine.indexOf(" ][");
      if (beginIndex == -1) {
          return null;
      }
      beginIndex += " ][".length();

      // Absolute timestamp between " ][" and "][", e.g. Sat Apr  9 13:50:56 2016
      int endIndex = currentLine.indexOf("][", beginIndex);
      String dateString = currentLine.substring(beginIndex, endIndex);

      // Day and month names are read in the JVM default locale, and the time in the default zone.
      SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
      Calendar cal = Calendar.getInstance();
      cal.setTime(formatter.parse(dateString));
      return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, null);
    } catch (Exception e) {
      // Relative format: parse the seconds that follow the YC#/OC# tag
      int beginIndex = currentLine.indexOf("YC#");
      if (beginIndex == -1) {
        beginIndex = currentLine.indexOf("OC#");
      }
      if (beginIndex == -1) {
        return null;
      }
      // The seconds run from the next '] ' after the tag up to the next '-'.
      beginIndex = currentLine.indexOf(BRACKET_SPACE, beginIndex) + BRACKET_SPACE_LEN;
      int endIndex = currentLine.indexOf("-", beginIndex);
      String dateString = currentLine.substring(beginIndex, endIndex);
      double relativeTime = getDoubleValueOf(dateString);
      int seconds = (int) relativeTime;
      int milliseconds = (int) Math.round((relativeTime - seconds) * 1000);

      // Relative time close to 0 after earlier events => a new log started in the same file
      if (seconds <= 1) {
        // Unlike the relative reader above, this check uses whole seconds of at most 1 and more
        // than one stored event, and it ignores whether parsing is complete.
        List<GCEvent> gcEvents = gcLog.getGcEvents();
        if (gcEvents != null && gcEvents.size() > 1) {
          gcLog.setNewLogInSameFile(Boolean.TRUE);
          gcLog.setPrevLogFileLastTimeStamp(gcEvents.get(gcEvents.size() - 1).getWhen());
        }
      }
      
      // Every path here marks the result absolute, including the Jan 1 fallback. The restart base
      // carries no zone text.
      GCEventDateFormat whenFormat = GCEventDateFormat.ABSOLUTE;
      Calendar cal = null;
      String timeZoneString = null;
      if (gcLog.isNewLogInSameFile()) {
        cal = (Calendar) gcLog.getPrevLogFileLastTimeStamp().clone();
        cal.add(Calendar.SECOND, seconds);
        cal.add(Calendar.MILLISECOND, milliseconds);
      } else if (gcLog.getInitialTimeStamp() != null) {
        cal = (Calendar) gcLog.getInitialTimeStamp().getWhen().clone();
        cal.add(Calendar.SECOND, seconds);
        cal.add(Calendar.MILLISECOND, milliseconds);
        timeZoneString = gcLog.getInitialTimeStamp().getTimeZoneStr();
      } else {
        // Relative format but no previous absolute format, so adding Jan 1
        cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, 0); // Jan
        cal.set(Calendar.DAY_OF_MONTH, 1); // 1
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, milliseconds);

        // Seconds beyond a minute roll over into the following minutes, hours and days
        cal.set(Calendar.SECOND, (int) relativeTime);
        cal.getTime(); // forces the calendar fields to be computed
      }
      return new GCEventCalendar(cal, whenFormat, timeZoneString);
    }
  }

  // Parses a relative time in seconds, offset from startTime when one is given
  public static GCEventCalendar hpTimestamp(String element, GCLog gcLog, GCEventCalendar startTime) {
    try {
      // Without startTime the offset lands on midnight Jan 1 of the current year and is marked
      // RELATIVE. With startTime it is added to a copy of startTime and marked ABSOLUTE. The zone
      // text is empty in both cases, and any failure gives null.
      double relativeTime = getDoubleValueOf(element);
      int seconds = (int) relativeTime;
      int milliseconds = (int) Math.round((relativeTime - seconds) * 1000);
      GCEventDateFormat format = null;
      Calendar cal = null;
      if(startTime == null) {
        format = GCEventDateFormat.RELATIVE;
        cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, 0); // Jan
        cal.set(Calendar.DAY_OF_MONTH, 1); // 1
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, milliseconds);
        // Seconds beyond a minute roll over into the following minutes, hours and days
        cal.set(Calendar.SECOND, (int) relativeTime);
        return new GCEventCalendar(cal, format, "");
      }
      format = GCEventDateFormat.ABSOLUTE;
      // Cloning leaves the calendar of startTime unchanged.
      cal = (Calendar) startTime.getWhen().clone();
      cal.add(Calendar.MILLISECOND, milliseconds);
      cal.add(Calendar.SECOND, seconds);

      cal.getTime(); // forces the calendar fields to be computed
      return new GCEventCalendar(cal, format, "");
    } catch (Exception e) {
      s_logger.error("Failed to parseTimestamp: " + element + ". Because: " + ExceptionUtil.getDetails(e));
      return null;
    }
  }

  public final static int TIMESTAMP_LEN = "timestamp=\"".length();
  public static final String IBM_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  public static final String IBM_TIMESTAMP_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
  public static final String TIMESTAMP2 = "timestamp=\"";
  public static GCEventCalendar IBMTimestamp(String currentLine, GCLog gcLog) {
    try {
      // The value between timestamp=" and the next quote goes to the absolute reader. A log whose
      // first event was relative takes that reader's ': ' path instead.
      String calendarString = ParserUtil.plough(currentLine, TIMESTAMP2, TIMESTAMP_LEN, "\"");
      return parseTimeStampAbsoluteFormat(calendarString, currentLine, gcLog);
    } catch (Exception e) {
      s_logger.error("Failed to parseTimestamp: " + currentLine + ". Because: " + ExceptionUtil.getDetails(e));
      return null;
    }
  }



  public final static int TIMESTAMP2_LEN = TIMESTAMP2.length();
  public static GCEventCalendar IBMOldTimestamp(String currentLine) {
    try {
      if(!StringUtil.isValid(currentLine)) {
        return null;
      }
      // Uses the same timestamp=" marker as IBMTimestamp but reads the older month-name form, with
      // month names in the default locale and the time in the default zone.
      String timeStampString = ParserUtil.plough(currentLine, TIMESTAMP2, TIMESTAMP2_LEN, "\"");
      // Date format is Month Date Hours:Minutes:Sec Year
      SimpleDateFormat formatter = new SimpleDateFormat("MMM dd HH:mm:ss yyyy");
      Calendar cal = Calendar.getInstance();
      cal.setTime(formatter.parse(timeStampString));
      return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, null);
    } catch (Exception e) {
      s_logger.error("Failed to parseTimestamp in the line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
      return null;
    }
  }


  public static GCEventCalendar unifiedTimestamp(String line, GCLog gcLog) {
    try {
      // Three layouts are tried in turn. First, an 's][' within the first 20 characters marks a
      // leading relative stamp, so '[12.345s][info]' gives 12.345.
      int endIndex = line.indexOf("s][");
      if(endIndex != -1 && endIndex < 20) {
        String dateString =  line.substring(1, endIndex);
        return parseTimeStampRelativeFormat(dateString, line, gcLog);
      }

      // Next, the first bracketed text is used when it contains a 'T', as an ISO date-time;
      // otherwise parsing continues below.
      endIndex = line.indexOf("]", 1);
      if(endIndex != -1) {
        int startIndex = line.indexOf("[");
        String dateString =  line.substring(startIndex + 1, endIndex);
        if(dateString.indexOf('T') != -1) {
          return parseTimeStampAbsoluteFormat(dateString, line, gcLog);
        }
      }
      // Last, the text before ': [' is the stamp. If ParserUtil.ploughBeforeLastIndex returns a
      // value for it with ': ' and 2, that value is parsed as absolute. Otherwise the whole prefix
      // is read as relative, e.g. 12.345 from '12.345: [GC'.
      endIndex = line.indexOf(": [");
      if (endIndex == -1) {
        return null;
      }

      String dateString = line.substring(0, endIndex);
      String absoluteString = ParserUtil.ploughBeforeLastIndex(dateString, COLON_SPACE, 2);
      if(absoluteString != null) {
        return parseTimeStampAbsoluteFormat(absoluteString, line, gcLog);
      }
      return parseTimeStampRelativeFormat(dateString, line, gcLog);
    } catch (Exception e) {
      s_logger.error("Failed to parseTimestamp: " + ExceptionUtil.getDetails(e));
      return null;
    }
  }
}
