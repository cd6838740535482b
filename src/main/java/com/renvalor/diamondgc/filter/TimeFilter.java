/*
 * Narrows a GC log to a time window, either on its parsed event list or on its raw text lines. A
 * TimeFilterInput chooses between an explicit start/end window and a trailing period that ends at
 * the last timestamp. The trailing form derives a start with computeStartTime and then calls the
 * window overloads with a null end. Both bounds are strict, so an event exactly on a bound is
 * dropped. The GCLog overloads change the given log in place, while the line overloads build a new
 * list of kept lines.
 */
package com.renvalor.diamondgc.filter;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.parser.UniversalTimestampParser;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeFilter {
    private static final Logger s_logger = LogManager.getLogger(TimeFilter.class);

    /**
     * Dispatches on the filter type. A null input, a type with no case, or any exception
     * (including a null filter type, which makes the switch throw) leaves the log unchanged.
     */
    public static GCLog filter(GCLog gcLog, TimeFilterInput tfInput) {
        try {
            if (tfInput == null) {
                return gcLog;
            }

            switch (tfInput.getTimeFilterType()) {
                case START_END_TIME:
                    return filter(gcLog, tfInput.getStartTime(), tfInput.getEndTime());
                case BEFORE_END_TIME:
                    return filter(gcLog, tfInput.getTimePeriod(), tfInput.getTimeUnit());
            }
        } catch (Exception e) {
            s_logger.error("Failed to filter: " + e);
        }

        return gcLog;
    }

    /**
     * Same dispatch as the GCLog version, but every fallback path returns the original lines.
     */
    public static List<String> filter(GCLog gcLog, List<String> lines, TimeFilterInput tfInput) {
        try {
            if (tfInput == null) {
                return lines;
            }

            switch (tfInput.getTimeFilterType()) {
                case START_END_TIME:
                    return filter(gcLog, lines, tfInput.getStartTime(), tfInput.getEndTime());
                case BEFORE_END_TIME:
                    return filter(gcLog, lines, tfInput.getTimePeriod(), tfInput.getTimeUnit());
            }
        } catch (Exception e) {
            s_logger.error("Failed to filter: " + e);
        }

        return lines;
    }

    /**
     * Starts from the last timestamp, converted through GCUtil, and subtracts the period. For
     * example, last event 10:00:00 with period 5 and MINUTE gives 09:55:00. DAY is turned into
     * hours, so 2 days subtracts 48 hours. A unit with no case leaves the start at the last
     * timestamp.
     */
    public static Calendar computeStartTime(GCEventCalendar lastTimestamp, int timePeriod, TimeUnitType tu) {
        Calendar starTime = GCUtil.getTimeZoneAddedWhen(lastTimestamp);

        switch (tu) {
            case MILLISECOND:
                starTime.add(Calendar.MILLISECOND, timePeriod * -1);          //end time - timePeriod
                break;
            case SECOND:
                starTime.add(Calendar.SECOND, timePeriod * -1);
                break;
            case MINUTE:
                starTime.add(Calendar.MINUTE, timePeriod * -1);
                break;
            case HOUR:
                starTime.add(Calendar.HOUR, timePeriod * -1);
                break;
            case DAY:
                starTime.add(Calendar.HOUR, 24 * timePeriod * -1);
                break;
        }

        return starTime;
    }

    public static GCLog filter(GCLog gcLog, int timePeriod, TimeUnitType tu) {
        GCEventCalendar lastTimestamp = GCUtil.lastGCEventTimeStamp(gcLog);

        // With no last timestamp there is nothing to measure back from, so the log is returned as
        // is.
        if (lastTimestamp == null) {
            return gcLog;
        }

        Calendar starTime = computeStartTime(lastTimestamp, timePeriod, tu);

        // A null end selects the start-only branch, so only events strictly after the computed
        // start are kept.
        return filter(gcLog, starTime, null);
    }

    public static List<String> filter(GCLog gcLog, List<String> lines, int timePeriod, TimeUnitType tu) {
        // The last timestamp is taken from the lines themselves, with the log passed in as well.
        GCEventCalendar lastTimestamp = GCUtil.lastTimeStamp(lines, gcLog);

        if (lastTimestamp == null) {
            return lines;
        }

        Calendar starTime = computeStartTime(lastTimestamp, timePeriod, tu);

        // As in the GCLog version, a null end keeps only lines dated strictly after the start.
        return filter(gcLog, lines, starTime, null);
    }

    public static GCLog filter(GCLog gcLog, Calendar startTime, Calendar endTime) {
        try {
            if (gcLog == null) {
                return null;
            }

            List<GCEvent> gcEvents = gcLog.getGcEvents();
            if (gcEvents == null) {
                return gcLog;
            }

            List<GCEvent> filteredEvents = new ArrayList<>();

            if (startTime == null && endTime == null) {
                return gcLog;                 //Nothing to filter
            }

            // Stays false unless at least one event is kept. When nothing matches, the log ends up
            // with an empty event list and a false flag.
            boolean isFiltered = Boolean.FALSE;                            //filtered flag
            boolean isEndTimeFilter = (startTime == null && endTime != null);                 //(-)endTime
            boolean isStartTimeFilter = (startTime != null && endTime == null);               //startTime(+)
            boolean isBothFilter = (startTime != null && endTime != null);                    //startTime(+)endTime


            for (GCEvent gcEvent : gcEvents) {
                // Events with no time cannot be placed in the window, so they are dropped.
                if (gcEvent == null || gcEvent.getWhen() == null) {
                    continue;
                }

                // Events go through the same GCUtil conversion that computeStartTime applies to
                // its anchor.
                Calendar gcEventTime = GCUtil.getTimeZoneAddedWhen(gcEvent.getGcEventWhen());
                if (isEndTimeFilter && gcEventTime.before(endTime)) {                    //(-)endTime
                    filteredEvents.add(gcEvent);
                    isFiltered = Boolean.TRUE;
                } else if (isStartTimeFilter && gcEventTime.after(startTime)) {           //startTime(+)
                    filteredEvents.add(gcEvent);
                    isFiltered = Boolean.TRUE;
                } else if (isBothFilter && gcEventTime.after(startTime) && gcEventTime.before(endTime)) {        //startTime(+)endTime
                    filteredEvents.add(gcEvent);
                    isFiltered = Boolean.TRUE;
                }
            }

            // The setters run only after the whole loop. An exception during the loop is caught
            // below and leaves the log's original events in place.
            gcLog.setLogFiltered(isFiltered);
            gcLog.setGcEvents(filteredEvents);
        } catch (Exception e) {
            s_logger.error("Failed to filter: " + ExceptionUtil.getDetails(e));
        }

        return gcLog;
    }

    public static List<String> filter(GCLog gcLog, List<String> lines, Calendar startTime, Calendar endTime) {
        // Created before the try block, so if an exception occurs the lines collected so far are
        // returned.
        List<String> filteredEvents = new ArrayList<>();
        try {
            if (lines == null) {
                return null;
            }

            if (startTime == null && endTime == null) {
                return lines;                 //Nothing to filter
            }

            boolean isEndTimeFilter = (startTime == null && endTime != null);                 //(-)endTime
            boolean isStartTimeFilter = (startTime != null && endTime == null);               //startTime(+)
            boolean isBothFilter = (startTime != null && endTime != null);                    //startTime(+)endTime

            boolean isFirstEvent = Boolean.FALSE;
            for (String line : lines) {
                if (line == null)
                    continue;

                // Each line is parsed with the log's timestamp type, so gcLog must be non-null
                // once any non-null line is reached. Otherwise the exception is caught and the
                // list built so far is returned.
                GCEventCalendar when = UniversalTimestampParser.parse(gcLog.getTimestampType(), line, gcLog);
                // Lines with no parseable timestamp are kept whatever the window, so undated lines
                // stay in the output next to the kept dated lines.
                if (when == null) {
                    filteredEvents.add(line);
                    continue;
                }

                Calendar gcEventTime = GCUtil.getTimeZoneAddedWhen(when);
                // The three branches match those of the GCLog overload, with the same exclusive
                // bounds.
                if (isEndTimeFilter && gcEventTime.before(endTime)) {                    //(-)endTime
                    if (!isFirstEvent) {
                        isFirstEvent = Boolean.TRUE;
                    }
                    filteredEvents.add(line);
                } else if (isStartTimeFilter && gcEventTime.after(startTime)) {           //startTime(+)
                    if (!isFirstEvent) {
                        isFirstEvent = Boolean.TRUE;
                    }
                    filteredEvents.add(line);
                } else if (isBothFilter && gcEventTime.after(startTime) && gcEventTime.before(endTime)) {        //startTime(+)endTime
                    if (!isFirstEvent) {
                        isFirstEvent = Boolean.TRUE;
                    }
                    filteredEvents.add(line);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to filter: " + ExceptionUtil.getDetails(e));
        }

        return filteredEvents;
    }
}
