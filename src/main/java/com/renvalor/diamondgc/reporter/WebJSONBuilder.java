/*
 * Turns a parsed GC log into JavaScript object-literal text for scatter charts. The keys are
 * unquoted, so the output is not strict JSON. The point builders share one x-axis routine: take
 * the first event with a valid timestamp, ask an IJSONDataFormatter for date strings, fall back to
 * the last accepted date string, or number the kept events 1, 2, 3 when dates are unusable. The
 * formatter's init must run before its maskEvent calls, and masked events are skipped. The series
 * builders at the end wrap points produced by HTMLGCReporter into series objects and join them
 * with commas. Most failures are caught and logged, and the method then returns an empty string or
 * drops a single point.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.diamondgc.util.IJSONDataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods; the shared state is the logger and the two public, non-final
 * thresholds, which any caller can change for every later call.
 */
public class WebJSONBuilder {

    /**
     * The logger is obtained for HTMLGCReporter.class, so these messages appear under that class's
     * logger name.
     */
    private static final Logger s_logger = LogManager.getLogger(HTMLGCReporter.class);
    /**
     * Passed to the formatter's init by the detailed toGCJSON; because it is non-final, changing
     * it affects every later chart built in the same JVM.
     */
    public static int NON_CRITICAL_GRAPHS_EVENTS = 3000;
    /**
     * Passed to the formatter's init by toHeapUsageJSON, so heap charts and per-metric charts can
     * be configured with different event limits.
     */
    public static int CRITICAL_GRAPHS_EVENTS = 10000;
    /**
     * Marker type used by the single-generation series in buildGCDurationJSON.
     */
    public static final String TRIANGLE = "triangle";
    /**
     * Marker colour for full collections, used by buildLegendText, buildGCDurationJSON and
     * buildSingleGenJSON.
     */
    public static final String FULL_GC_COLOR = "#FF0000";

    /**
     * Returns the stall points as concatenated objects, each ending in a comma, for a caller to
     * wrap in "dataPoints: [ ]". A stall that throws is logged and skipped; an outer failure
     * returns "".
     */
    public static String toAllocationStallJSON(final GCLog gcLog, final TimeUnitType tu) {

        try {

            // Return an empty string early if the log has no allocation stalls.
            if(gcLog.getAllocationStalls() == null || gcLog.getAllocationStalls().size() == 0) {
                return "";
            }


            // A fresh formatter is used, and neither init nor maskEvent is called here, so no
            // stall is masked; every non-null stall that converts without error becomes a point.
            IJSONDataFormatter dataFormatter = new GraphDataFormatter();
            final StringBuilder builder = new StringBuilder();

            for(SimpleEvent allocationStallEvent : gcLog.getAllocationStalls()) {
                if(allocationStallEvent != null) {

                    try {

                        final GCEventCalendar gcWhen = allocationStallEvent.getGcEventWhen();
                        // Whether the date is absolute is read from each stall's own calendar, not
                        // from the log's first timestamped event as the heap and metric builders
                        // do.
                        final Boolean isAbsolute = gcWhen.getDateFormat() == GCEventDateFormat.ABSOLUTE ? Boolean.TRUE : Boolean.FALSE;
                        // The y value is the stall's real time converted into the chart's time
                        // unit tu.
                        final String yValue = String.valueOf(TimeUnitType.normalize(allocationStallEvent.getGCTime().getRealTime(), tu));
                        final String dateString = dataFormatter.buildDateString(gcWhen.getWhen(), isAbsolute);
                        final String affectedThread = allocationStallEvent.getAffectedThread();

                        builder.append("{ x: ").append(dateString).append(", y: ").append(yValue);
                        builder.append(", markerSize: \"12\"");
                        builder.append(", markerType: \"triangle\"");
                        // The regex removes characters outside its class, including spaces and
                        // quotes, so a thread name cannot close the quoted name. Example: Worker
                        // "A" 1 becomes WorkerA1. A null thread name throws, and the stall is
                        // skipped.
                        builder.append(", name: \"").append("Allocation Stall - " + affectedThread.replaceAll("[^a-zA-Z0-9-()]", "")).append("\"");
                        builder.append(" },");
                    } catch (Exception e) {
                        s_logger.error("Failed to build toAllocationStallJSON: " + ExceptionUtil.getDetails(e));
                    }
                }
            }

            // Each point keeps its trailing comma; the enclosing array literal is expected to
            // tolerate it.
            return builder.toString();

        }catch(Exception e) {
            s_logger.error("Failed to build toAllocationStallJSON: " + ExceptionUtil.getDetails(e));
        }

        return "";
    }

    /**
     * Convenience overload that supplies a new GraphDataFormatter.
     */
    public static String toHeapUsageJSON(final GCLog gcLog, final boolean isStartHeapSize, final BytesFormatter.Format preferedFormat, final JVMHeapStats heapStats){
        return toHeapUsageJSON(gcLog, isStartHeapSize, new GraphDataFormatter(), preferedFormat, heapStats);
    }

    /**
     * Emits one point per unmasked event that has an overall size. The y value is the start or end
     * heap size in preferedFormat, and the x value comes from the shared date-or-counter routine.
     */
    public static String toHeapUsageJSON(final GCLog gcLog, final boolean isStartHeapSize, final IJSONDataFormatter dataBuilder, final BytesFormatter.Format preferedFormat, final JVMHeapStats heapStats){

        // A null log or an empty event list yields "", not an empty array.
        if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        final List<GCEvent> gcEvents = gcLog.getGcEvents();
        int counter = 0;
        // A negative index means no event has a usable timestamp, and each value derived from it
        // below then becomes null.
        final int validDateEvent = GCUtil.firstValidTimeStampEventCounter(gcLog);
        GCEventDateFormat lastValidDateFormat = validDateEvent >= 0 ? gcEvents.get(validDateEvent).getWhenFormat() : null;
        Calendar lastValidDate = validDateEvent >= 0 ? gcEvents.get(validDateEvent).getWhen() : null;
        GCEventDateFormat currentDateFormat = null;
        // This absolute-or-relative flag, taken from the first timestamped event, is reused for
        // every event, so the whole series uses a single date mode.
        final Boolean isWhenAbsolute = validDateEvent >= 0 ? gcEvents.get(validDateEvent).isWhenAbsolute() : null;
        // The first event's date string decides the x-axis mode once. If the formatter gives a
        // valid string, timestamps are used; otherwise each kept event is numbered with the
        // counter.
        String dateString = buildDateString(dataBuilder, lastValidDate, isWhenAbsolute);
        String lastValidDateString = dateString;
        final boolean isDateStringParsed = StringUtil.isValid(dateString);
        Float heapSize = null;
        final int totalGCEvents = (gcEvents != null) ? gcEvents.size() : 0;
        // init receives the event count, the critical threshold and the heap stats before the loop
        // makes any maskEvent call.
        dataBuilder.init(totalGCEvents, CRITICAL_GRAPHS_EVENTS, heapStats);

        for (GCEvent gcEvent : gcEvents) {
            try{
                // Masked events are skipped before the counter is incremented, so counter-based x
                // values number only the events that are kept.
                if(dataBuilder.maskEvent(gcEvent)) {
                    continue; 
                }

                // Reset on each pass so that an event without an overall size emits no point
                // instead of repeating the previous event's size.
                heapSize = null;
                if(gcEvent.getOverallSize() != null) {
                    Long rawHeapSize = null;
                    if(isStartHeapSize) {
                        rawHeapSize = gcEvent.getOverallSize().getStartHeapSize();
                    }else {
                        rawHeapSize = gcEvent.getOverallSize().getEndHeapSize();
                    }

                    // The raw byte count is converted into the caller's unit (preferedFormat)
                    // before plotting.
                    heapSize = BytesFormatter.convertTo(rawHeapSize, preferedFormat);
                }

                // An event whose date format differs from the last accepted format reuses the last
                // accepted date string. Example: with formats A, A, B, A, the third event is
                // plotted at the second event's x value, and the fourth updates the stored date.
                if(isDateStringParsed) {
                    dateString = buildDateString(dataBuilder, gcEvent.getWhen(), isWhenAbsolute);
                    currentDateFormat = gcEvent.getWhenFormat();

                    //valid date format
                    if(StringUtil.isValid(dateString)) { 

                        //event does not contain date info so need to take the last valid date string
                        if(lastValidDateFormat != currentDateFormat) {
                            dateString = lastValidDateString;

                        }else {
                            //update the last valid date
                            lastValidDateString = dateString;
                            lastValidDateFormat = currentDateFormat;
                        }
                    }else {
                        // The formatter gave no usable string for this event, so the point reuses
                        // the last accepted x value.
                        dateString = lastValidDateString;
                    }
                }else {
                    // Counter mode: the x values are 1, 2, 3 … in the order of the kept events.
                    counter++;
                    dateString = String.valueOf(counter);
                }


                // Only events with a heap size are written. Each point ends with a comma for the
                // enclosing array.
                if(heapSize != null) {
                    builder.append("{ x: ").append(dateString).append(", y: ").append(heapSize);
                    // The first GC cause is written as field e in single quotes, after escaping,
                    // so the tooltip template can refer to it as {e}.
                    builder.append((gcEvent.getFirstGCCauseType() != null) ? ",e:\'"+escapeJSString(gcEvent.getFirstGCCauseTypeDisplayText())+"\'" : "");
                    // Marker and legend fields are appended, each already beginning with a comma.
                    builder.append(buildLegendText(gcLog, gcEvent));
                    builder.append(" },");
                }
            }catch(Exception e) {
                // A failing event is logged and dropped, and the loop continues with the next one.
                s_logger.error("Failed to write: " +gcEvent+ ", because: " + ExceptionUtil.getDetails(e));
            }
        }

        return builder.toString();
    }

    private static String escapeJSString(final String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.' || c == ',' || c == '(' || c == ')') {
                sb.append(c);
            } else {
                // A char is at most 0xFFFF, so %04x always produces exactly four lowercase hex
                // digits. A surrogate pair is escaped as two separate escapes.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Returns marker and legend fields that start with ", " so they can be spliced into an object
     * literal. A null event gives an empty builder. The subtype, when set, takes precedence over
     * the event type, and gcLog is read only when there is no subtype.
     */
    public static StringBuilder buildLegendText(final GCLog gcLog, final GCEvent gcEvent) {

        final StringBuilder builder = new StringBuilder();

        if(gcEvent == null) {
            return builder;
        }


        if(gcEvent.getGCEventSubType() != null) {
            // A FULL_GC subtype gets a 12-size triangle; any other subtype gets a 6-size square.
            // In both cases the colour comes from the subtype.
            if(gcEvent.getGCEventSubType() == GCEventSubType.FULL_GC) {
                builder.append(", markerSize: \"12\"");
                builder.append(", markerType: \"triangle\"");
            }else {
                builder.append(", markerSize: \"6\"");
                builder.append(", markerType: \"square\"");
            }

            // The legend label is the subtype's string form.
            builder.append(", legendText: \"" +gcEvent.getGCEventSubType()+ "\"");
            builder.append(", markerColor: \"" +gcEvent.getGCEventSubType().getMarkerColor()+ "\"");

            return builder;
        }
        if(gcEvent.getGcEventType() == GCEventType.YOUNG) {
            // Young events from G1 logs in the Java 9 multi-line format get an empty legend label;
            // other young events are labelled "Young". All young events are drawn as 3-size
            // squares.
            if(gcLog.isG1GCLog() && gcLog.isJava9MultiLineGCLog()) {
                builder.append(", legendText: \"\"");
            }else {
                builder.append(", legendText: \"Young\"");
            }
            builder.append(", markerType: \"square\"");
            builder.append(", markerSize: \"3\"");
        }else {

            // Any event type other than YOUNG is drawn as a red 12-size triangle, labelled "Full"
            // unless the log is single-generation, in which case the label is empty.
            final String legendText = (gcLog.isSingleGeneration()) ? "" : "Full";
            builder.append(", legendText: \"" +legendText+ "\"");
            builder.append(", markerType: \"triangle\"");
            builder.append(", markerColor: \"" +FULL_GC_COLOR+ "\"");
            builder.append(", markerSize: \"12\"");
        }

        return builder;
    }

    /**
     * Heap-after-GC points: false selects each event's end heap size.
     */
    public static String toHeapUsageAfterGCJSON(final GCLog gcLog, final BytesFormatter.Format preferedFormat, final JVMHeapStats heapStats){
        return toHeapUsageJSON(gcLog, Boolean.FALSE.booleanValue(), preferedFormat, heapStats);
    }

    /**
     * Heap-before-GC points: true selects each event's start heap size.
     */
    public static String toHeapUsageBeforeGCJSON(final GCLog gcLog, final BytesFormatter.Format preferedFormat, final JVMHeapStats heapStats){
        return toHeapUsageJSON(gcLog, Boolean.TRUE.booleanValue(), preferedFormat, heapStats);
    }

    /**
     * With no formatter this returns an empty string instead of delegating, so the callers'
     * validity check fails and they fall back to counter mode.
     */
    public static String buildDateString(final IJSONDataFormatter dataBuilder, final Calendar when, final Boolean isAbsolute) {
        if(dataBuilder == null) {
            return new StringBuilder().toString(); 
        }

        return dataBuilder.buildDateString(when, isAbsolute);
    }

    //TODO: Refactor GC JSON.....Complex query
    public static String toGCJSON(final GCLog gcLog, final GCEventType gcEventType, final HTMLGCReporter.DataType dataType, final String formatType, final BytesFormatter.Format yAxisScale, final JVMHeapStats heapStats) {
        // Uses a fresh GraphDataFormatter, no subtype and a null time unit.
        return toGCJSON(gcLog, gcEventType, dataType, formatType, yAxisScale, new GraphDataFormatter(), heapStats, null, null);
    }

    //TODO: Refactor toGCJSON()
    public static String toGCJSON(final GCLog gcLog, final GCEventType gcEventType, final HTMLGCReporter.DataType dataType, final String formatType, final BytesFormatter.Format yAxisScale, final JVMHeapStats heapStats, final GCEventSubType gcEventSubType) {
        // Same as the overload above, but also forwards the subtype.
        return toGCJSON(gcLog, gcEventType, dataType, formatType, yAxisScale, new GraphDataFormatter(), heapStats, gcEventSubType, null);
    }

    //TODO: Refactor toGCJSON()
    public static String toGCJSON(final GCLog gcLog, final GCEventType gcEventType, final HTMLGCReporter.DataType dataType, final String formatType, final BytesFormatter.Format yAxisScale, final IJSONDataFormatter dataBuilder, final JVMHeapStats heapStats, final GCEventSubType gcEventSubType, final TimeUnitType tu) {
        // Emits points for the single metric chosen by dataType, keeping only events of
        // gcEventType, or all events when gcEventType is null. When every emitted value parses to
        // zero, or nothing is emitted, the result is "".
        final StringBuilder builder = new StringBuilder();
        final List<GCEvent> gcEvents = (gcLog != null) ? gcLog.getGcEvents() : null;

        // A null log or an empty event list yields "".
        if (gcLog == null || gcEvents == null || gcEvents.size() == 0) {
            return builder.toString();
        }

        final int validDateEvent = GCUtil.firstValidTimeStampEventCounter(gcLog);
        GCEventDateFormat lastValidDateFormat = validDateEvent >= 0 ? gcEvents.get(validDateEvent).getWhenFormat() : null;
        Calendar lastValidDate = validDateEvent >= 0 ? gcEvents.get(validDateEvent).getWhen() : null;
        final Boolean isWhenAbsolute = validDateEvent >= 0 ? gcEvents.get(validDateEvent).isWhenAbsolute() : null;
        GCEventDateFormat currentDateFormat = null;
        String dateString = buildDateString(dataBuilder, lastValidDate, isWhenAbsolute);
        String lastValidDateString = dateString;
        final boolean isDateStringParsed = StringUtil.isValid(dateString);
        // Starts as true and is ANDed with isZero for each emitted value, so it stays true when no
        // point is emitted at all.
        boolean isAllDataZero = Boolean.TRUE;
        // Only the first failing event of a call is logged, which keeps the log short for large
        // event lists.
        boolean isErrorReported = Boolean.FALSE;
        int counter = 0;
        final int totalGCEvents = (gcEvents != null) ? gcEvents.size() : 0;
        // dataBuilder must not be null: it is called here, before the per-event try block. The
        // non-critical threshold is used for these charts.
        dataBuilder.init(totalGCEvents, NON_CRITICAL_GRAPHS_EVENTS, heapStats);

        for (GCEvent gcEvent : gcEvents) {
            try {
                if(dataBuilder.maskEvent(gcEvent)) {
                    continue; 
                }

                // Same x-axis fallback as toHeapUsageJSON: a mismatched date format or an invalid
                // date string reuses the last accepted value, and counter mode numbers the kept
                // events.
                if(isDateStringParsed) {
                    dateString = buildDateString(dataBuilder, gcEvent.getWhen(), isWhenAbsolute);
                    currentDateFormat = gcEvent.getWhenFormat();

                    //valid date format
                    if(StringUtil.isValid(dateString)) { 

                        //event does not contain date info so need to take the last valid date string
                        if(lastValidDateFormat != currentDateFormat) {
                            dateString = lastValidDateString;

                        }else {
                            //update the last valid date
                            lastValidDateString = dateString;
                            lastValidDateFormat = currentDateFormat;
                        }
                    }else {
                        dateString = lastValidDateString;
                    }
                }else {
                    //do not use event timestamp
                    counter++;
                    dateString = String.valueOf(counter);
                }
                // These per-event values are reset on every pass, so a case that sets nothing
                // leaves yValue empty and emits no point.
                String yValue = "";
                String causeTypeDisplayText = null;
                // When a case fills this list, each phase value becomes its own point, and all of
                // them share this event's x value.
                List<String> yValues = new ArrayList<String>();
                boolean isDataPointError = Boolean.FALSE;


                switch (dataType) {
                case REAL_TIME:
                    // Real time is read without a null check on the GC time; when it is missing
                    // the call throws, and the catch block drops the event.
                    yValue = String.valueOf(TimeUnitType.normalize(gcEvent.getGcTime().getRealTime(), tu));
                    causeTypeDisplayText = gcEvent.getFirstGCCauseTypeDisplayText();
                    break;
                case STW_TIME:
                    if (gcEvent.getGcTime() == null) {
                        isDataPointError = Boolean.TRUE;
                    }

                    // The error flag short-circuits this test, so a null GC time is never
                    // dereferenced. Example: an STW time of 0 with no phase list marks the event
                    // as an error, and no point is emitted.
                    if (!isDataPointError && ((gcEvent.getGcTime().getSTWTime() == null || gcEvent.getGcTime().getSTWTime() <= 0))
                            && gcEvent.getGcTime().getPhaseSTWTimes() == null) {
                        isDataPointError = Boolean.TRUE;
                    }

                    if (!isDataPointError) {
                        List<Float> phasesSTWTimes = gcEvent.getGcTime().getPhaseSTWTimes();
                        // Per-phase STW times, when present, take precedence over the event's
                        // single STW total.
                        if (phasesSTWTimes != null && phasesSTWTimes.size() > 0) {
                            for (Float phaseSTWTime: phasesSTWTimes) {
                                yValues.add(String.valueOf(TimeUnitType.normalize(phaseSTWTime, tu)));
                            }
                        } else {
                            yValue = String.valueOf(TimeUnitType.normalize(gcEvent.getGcTime().getSTWTime(), tu));
                        }

                        causeTypeDisplayText = gcEvent.getFirstGCCauseTypeDisplayText();
                    }
                    break;
                case SYS_TIME:
                    if (gcEvent.getGcTime() == null) {
                        isDataPointError = Boolean.TRUE;
                    }

                    if (!isDataPointError) {
                        // Per-phase sys times come from the event detail, while only the GC time
                        // was checked for null; a missing detail throws and drops the event.
                        final List<Float> phasesSysTimes = gcEvent.getGCEventDetail().sysTimeAllPhases();
                        if (phasesSysTimes != null && phasesSysTimes.size() > 0) {
                            for (Float phaseSysTime: phasesSysTimes) {
                                yValues.add(String.valueOf(TimeUnitType.normalize(phaseSysTime, tu)));
                            }
                        } else {
                            yValue = String.valueOf(TimeUnitType.normalize(gcEvent.getGcTime().getSysTime(), tu));
                        }
                    }
                    break;
                case USR_TIME:
                    if (gcEvent.getGcTime() == null) {
                        isDataPointError = Boolean.TRUE;
                    }

                    if (!isDataPointError) {
                        // Same rule as sys time: the per-phase user times are read from the event
                        // detail, and the GC time's user total is used only when there are no
                        // phase values.
                        final List<Float> phasesUsrTimes = gcEvent.getGCEventDetail().usrTimeAllPhases();
                        if (phasesUsrTimes != null && phasesUsrTimes.size() > 0) {
                            for (Float phaseUsrTime: phasesUsrTimes) {
                                yValues.add(String.valueOf(TimeUnitType.normalize(phaseUsrTime, tu)));
                            }
                        } else {
                            yValue = String.valueOf(TimeUnitType.normalize(gcEvent.getGcTime().getUserTime(), tu));
                        }
                    }
                    break;
                case RECLAIMED_BYTES:
                    // A negative reclaimed size is treated as an error and skipped; a zero size is
                    // still plotted.
                    if (gcEvent.getRelcaimedBytes() < 0) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getRelcaimedBytes(), yAxisScale));
                    }
                    break;
                case PERMGEN_ALLOCATED:
                    if (gcEvent.getPermGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getAllocatedSize(), yAxisScale));
                    }
                    break;
                case PERMGEN_BEFORE_GC:
                    if (gcEvent.getPermGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getStartHeapSize(), yAxisScale));
                    }
                    break;
                case PERMGEN_AFTER_GC:
                    if (gcEvent.getPermGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPermGenSize().getEndHeapSize(), yAxisScale));
                    }
                    break;
                case METASPACE_ALLOCATED:
                    // When the log carries committed and used metaspace values, the committed
                    // value is plotted; otherwise the plain allocated size is used.
                    if (gcLog.isMetaspaceUCCRPresent()) {
                        if (gcEvent.getMetaSpaceUCCR() == null) {
                            isDataPointError = Boolean.TRUE;
                        } else {
                            yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceUCCR().getCommitted(), yAxisScale));
                        }
                    } else {
                        if (gcEvent.getMetaSpaceSize() == null) {
                            isDataPointError = Boolean.TRUE;
                        } else {
                            yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getAllocatedSize(), yAxisScale));
                        }
                    }
                    break;
                case METASPACE_BEFORE_GC:
                    if (gcEvent.getMetaSpaceSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getStartHeapSize(), yAxisScale));
                    }
                    break;
                case METASPACE_AFTER_GC:
                    // Uses the end size when the plain metaspace size exists, and otherwise falls
                    // back to the used value from the committed/used record.
                    if ((gcEvent.getMetaSpaceSize() == null) && (gcEvent.getMetaSpaceUCCR() == null)) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        if (gcEvent.getMetaSpaceSize() != null) {
                            yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceSize().getEndHeapSize(), yAxisScale));
                        } else if (gcEvent.getMetaSpaceUCCR() != null) {
                            yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getMetaSpaceUCCR().getUsed(), yAxisScale));
                        }
                    }
                    break;
                case YOUNGGEN_ALLOCATED:
                    if (gcEvent.getYoungGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getYoungGenSize().getAllocatedSize(), yAxisScale));
                    }
                    break;
                case YOUNGGEN_BEFORE_GC:
                    if (gcEvent.getYoungGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getYoungGenSize().getStartHeapSize(), yAxisScale));
                    }
                    break;
                case YOUNGGEN_AFTER_GC:
                    if (gcEvent.getYoungGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo((gcEvent.getYoungGenSize().getEndHeapSize()), yAxisScale));
                    }
                    break;
                case OLDGEN_ALLOCATED:
                    if (gcEvent.getOldGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getOldGenSize().getAllocatedSize(), yAxisScale));
                    }
                    break;
                case OLDGEN_BEFORE_GC:
                    if (gcEvent.getOldGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getOldGenSize().getStartHeapSize(), yAxisScale));
                    }
                    break;
                case OLDGEN_AFTER_GC:
                    if (gcEvent.getOldGenSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo((gcEvent.getOldGenSize().getEndHeapSize()), yAxisScale));
                    }
                    break;
                case ALLOCATION_RATE:
                    // The plotted value is each event's created-objects size in the y-axis unit;
                    // no division by elapsed time happens here.
                    if (gcEvent.getCreatedObjectsSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getCreatedObjectsSize(), yAxisScale));
                    }
                    break;
                case PROMOTION_RATE:
                    // As with allocation, each event's promoted-objects size is plotted directly
                    // in the y-axis unit.
                    if (gcEvent.getPromotedObjectsSize() == null) {
                        isDataPointError = Boolean.TRUE;
                    } else {
                        yValue = String.valueOf(BytesFormatter.convertTo(gcEvent.getPromotedObjectsSize(), yAxisScale));
                    }
                    break;
                // Data types without a case leave yValue empty, so no point is written.
                default:
                    break;
                }

                // The type filter is applied after the value is computed, so an event of another
                // type can still throw and count as the first reported error.
                if (!isDataPointError && ((gcEventType == null) || (gcEvent.getGcEventType() == gcEventType))){
                    // Phase values take precedence; yValue is used only when the list is empty.
                    // Blank strings are skipped.
                    if (yValues.size() > 0) {
                        for (String yValue2: yValues) {
                            if (StringUtil.isValid(yValue2)) {
                                // isZero("0.0") is true, and isZero("0.5") is false, which clears
                                // the flag for the rest of the call.
                                isAllDataZero = (isAllDataZero) && isZero(yValue2);
                                builder.append(dataBuilder.buildDataPoint(dateString, yValue2, formatType, causeTypeDisplayText));
                            }
                        }
                    } else if (StringUtil.isValid(yValue)) {
                        isAllDataZero = (isAllDataZero) && isZero(yValue);
                        builder.append(dataBuilder.buildDataPoint(dateString, yValue, formatType, causeTypeDisplayText));
                    }
                }
            }catch(Exception e) {
                // The flag is set before logging, so later failures in this call are dropped
                // silently.
                if(isErrorReported == Boolean.FALSE) {
                    isErrorReported = Boolean.TRUE;
                    s_logger.error("Failed to build JSON String: " + gcEvent + ", because: " + ExceptionUtil.getBriefDetails(e));
                }
            }
        }

        // When the all-zero flag is still set, the points already built are discarded and "" is
        // returned.
        return (isAllDataZero) ? new StringBuilder().toString() : builder.toString();
    }

    /**
     * Parses the value as a Float. Text that fails to parse is treated as non-zero, and "-0.0"
     * counts as zero.
     */
    public static boolean isZero(final String value) {
        try {
            if(Float.valueOf(value).floatValue() == 0.0f) {return Boolean.TRUE;}
        }catch(Exception e) {/*ignore*/}

        return Boolean.FALSE;
    }

    /**
     * Chooses the duration unit from the pause-time stats when the GC stats say a pause summary
     * exists, and otherwise from the overall GC stats. Any exception, including missing stats,
     * gives SECOND.
     */
    public static TimeUnitType durationTimeUnit(final GCAnalysisResult result) {
        try {
            if(result.getJVMHeapStats().getGCStats().isPauseGCDurationSummary()) {
                return pauseGCDurationTimeUnit(result);
            }

            return GCDurationTimeUnit(result);
        }catch(Exception e) {
            return TimeUnitType.SECOND;
        }
    }

    private static TimeUnitType GCDurationTimeUnit(final GCAnalysisResult result) {

        try {
            final GCStats gcStats = result.getJVMHeapStats().getGCStats();
            // The unit is derived from the average and maximum GC times; a failure while reading
            // them falls back to SECOND.
            return TimeUnitType.computeTimeUnits(gcStats.getGcAvgTime(), gcStats.getGCMaxTime());

        }catch(Exception e) {
            return TimeUnitType.SECOND;
        }
    }

    private static TimeUnitType pauseGCDurationTimeUnit(final GCAnalysisResult result) {

        try {
            final GCTimeStats pauseGCTimeStats = result.getJVMHeapStats().getGCStats().getPauseGCTimeStats();

            // Same as above, but the average and maximum are taken from the pause-time stats.
            return TimeUnitType.computeTimeUnits(pauseGCTimeStats.getAvgTime(), pauseGCTimeStats.getMaxTime());
        }catch(Exception e) {
            return TimeUnitType.SECOND;
        }
    }

    /**
     * Checks at most the first 100 events and returns true as soon as one has a cause type. If
     * there are fewer events, all of them are checked. An exception is logged, and the method
     * returns false.
     */
    public static boolean isGCCauseTypePresent(final GCAnalysisResult result){
        try {
            List<GCEvent> gcEvents = result.getGcLog().getGcEvents();
            final int maxEventsCounter = Math.min(gcEvents.size(), 100);

            for(int counter = 0; counter < maxEventsCounter; counter++) {
                final String gcCauseType = gcEvents.get(counter).getFirstGCCauseType();

                if(gcCauseType != null) {return Boolean.TRUE;}
            }

        }catch(Exception e) {
            s_logger.error("Failed to do isGCCauseTypePresent: " + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }

    public static String causeType(final GCAnalysisResult result) {
        // The " - {e}" suffix adds a placeholder for each point's e field to the tooltip template;
        // it is empty when no cause was found.
        return (isGCCauseTypePresent(result)) ? " - {e}" : "";
    }

    //TODO: major refactoring
    public static String buildGCDurationJSON(final GCAnalysisResult result, final TimeUnitType tu) {

        // Returns series objects, each followed by a comma, with the allocation-stall series
        // appended only when the pause-time graph is not shown. Any failure is logged, and "" is
        // returned.
        try {
            final HTMLGCReporter reporter = new HTMLGCReporter();
            // When the reporter's x-axis format is a single space, {x} is left out of the
            // tooltips.
            final String xAxis = reporter.toXaxisFormat(result.getGcLog()).equals(" ") ? "" : ", {x}";
            final String causeType = causeType(result);
            String gcAllocationStall = "";

            if(!HTMLGCReporter.displayPauseTimeGraph(result)) {
                gcAllocationStall = buildAllocationStallMetrics(result, tu, reporter, xAxis);
            }

            // Single-generation logs get one red-triangle "GC event" series. If that series has no
            // points, only the stall text is returned, and it may be "".
            if(result.getGcLog().isSingleGeneration()) {
                String gcDurationPause = reporter.toGCDurationJSON(result.getGcLog(), result.getJVMHeapStats(), null, tu);
                if(StringUtil.isValid(gcDurationPause)) {
                    return  "{" +
                            "        	type: \"scatter\", " +
                            " 	name: \"GC event\"," +
                            " 	markerType: \"" + TRIANGLE + "\"," +
                            " 	markerColor: \"" + FULL_GC_COLOR + "\"," +
                            " 	markerSize: \"12\"," +
                            "    xValueFormatString: \"hh:mm:ss tt\"," +
                            " 	toolTipContent: \"<span><strong>{name} " + causeType + "</strong></span><br/><strong> Duration</strong></span> {y} " + tu.getText() + xAxis+ "\"," +
                            "	showInLegend: true, " +  
                            " 	dataPoints: [" + gcDurationPause +""+
                            "	]" +
                            "}	," +
                            gcAllocationStall;
                }else {
                    return gcAllocationStall;
                }
            }

            // Otherwise the result is a Young GC series and a Full GC series, each built from the
            // reporter's duration points, followed by the stall series. A series may have an empty
            // dataPoints array.
            return  "{" +
                    "        	type: \"scatter\", " +
                    " 	markerType: \"square\"," +
                    "    xValueFormatString: \"hh:mm:ss tt\"," +
                    " 	toolTipContent: \"<span><strong>{name} " + causeType + "</strong></span><br/><strong> Duration</strong></span> {y} " + tu.getText() + xAxis+ "\"," +
                    "	name: \"Young GC\", "+
                    "  color: \"#15B0A7\","+
                    "	showInLegend: true, " +
                    " 	dataPoints: [" + reporter.toYoungGCDurationJSON(result.getGcLog(), result.getJVMHeapStats(), tu) +
                    "	]" +  
                    "}	," +
                    "{" +
                    "        	type: \"scatter\", " +
                    "    	name: \"Full GC\", "+
                    "  xValueFormatString: \"hh:mm:ss tt\"," +
                    " 	markerType: \"triangle\"," +
                    "	showInLegend: true," +
                    " 	toolTipContent: \"<span><strong>{name} " + causeType + "</strong></span><br/><strong> Duration</strong></span> {y} " + tu.getText() + xAxis+ "\"," +
                    "	dataPoints: [" + reporter.toFullGCDurationJSON(result.getGcLog(), result.getJVMHeapStats(), tu) +
                    "	]" +	
                    "}		," + gcAllocationStall;
        }catch(Exception e) {
            s_logger.error("Failed to buildGCDurationJSON(): " + ExceptionUtil.getDetails(e));
        }

        return "";
    }

    public static String buildGCPauseDurationJSON(final GCAnalysisResult result, final TimeUnitType tu) {
        try {
            // Unlike buildGCDurationJSON, this always appends buildAllocationStallMetrics; when
            // that returns "", the result ends with a bare comma.
            final HTMLGCReporter reporter = new HTMLGCReporter();
            final String xAxis = reporter.toXaxisFormat(result.getGcLog()).equals(" ") ? "" : ", {x}";
            final String causeType = causeType(result);

            // Single-generation logs use one series from toGCPauseDurationJSON, and the stall text
            // alone when that series has no points.
            if (result.getGcLog().isSingleGeneration()) {
                final String gcPauseJson = reporter.toGCPauseDurationJSON (result.getGcLog(), result.getJVMHeapStats(), null, tu);
                if (StringUtil.isValid(gcPauseJson)) {
                    return buildSingleGenJSON(gcPauseJson, causeType, tu, xAxis) + "," +
                            buildAllocationStallMetrics(result, tu, reporter, xAxis);
                } else {
                    return buildAllocationStallMetrics(result, tu, reporter, xAxis);
                }
            }

            final StringBuilder sb = new StringBuilder();
            // Young, full and stall series are joined in that order, separated by commas.
            sb.append(buildYoungGCJSON(reporter, result, tu, causeType, xAxis)).append(",")
            .append(buildFullGCJSON(reporter, result, tu, causeType, xAxis)).append(",")
            .append(buildAllocationStallMetrics(result, tu, reporter, xAxis));
            return sb.toString();

        }catch(Exception e) {
            s_logger.error("Failed to buildGCPauseDurationJSON(): " + ExceptionUtil.getDetails(e));
        }

        return "";
    }

    /**
     * Wraps the given points into a red-triangle "GC Event" series whose tooltip shows the pause
     * duration in tu's text; an exception is logged and "" is returned.
     */
    private static String buildSingleGenJSON(final String dataPoints, final String causeType, final TimeUnitType tu, final String xAxis) {
        try{
            final StringBuilder sb = new StringBuilder();
            sb.append("{ type: \"scatter\", ")
            .append("name: \"GC Event\", ")
            .append("markerType: \"triangle\", ")
            .append("markerColor: \"" + FULL_GC_COLOR + "\", ")
            .append("markerSize: \"12\", ")
            .append("xValueFormatString: \"hh:mm:ss tt\", ")
            .append("toolTipContent: \"<span><strong>{name} ").append(causeType).append("</strong></span><br/><strong> Pause Duration</strong></span> {y} ").append(tu.getText()).append(xAxis).append("\", ")
            .append("showInLegend: true, ")
            .append("dataPoints: [").append(dataPoints).append("] }");
            return sb.toString();
        }catch(Exception e) {
            s_logger.error("Failed to get the json response from buildSingleGenJSON :" +ExceptionUtil.getBriefDetails(e));
        }
        return "";
    }

    /**
     * Builds the teal square "Young GC" series from the reporter's young pause points; an
     * exception is logged and "" is returned.
     */
    private static String buildYoungGCJSON(final HTMLGCReporter reporter, final GCAnalysisResult result, final TimeUnitType tu, final String causeType, final String xAxis) {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("{ type: \"scatter\", ")
            .append("markerType: \"square\", ")
            .append("xValueFormatString: \"hh:mm:ss tt\", ")
            .append("toolTipContent: \"<span><strong>{name} ").append(causeType).append("</strong></span><br/><strong> Pause Duration</strong></span> {y} ").append(tu.getText()).append(xAxis).append("\", ")
            .append("name: \"Young GC\", ")
            .append("color: \"#15B0A7\", ")
            .append("showInLegend: true, ")
            .append("dataPoints: [").append(reporter.toYoungGCPauseDurationJSON(result.getGcLog(), result.getJVMHeapStats(), tu)).append("] }");
            return sb.toString();
        }catch(Exception e) {
            s_logger.error("Failed to get the json response from buildYoungGCJSON :" +ExceptionUtil.getBriefDetails(e));
        }
        return "";
    }

    /**
     * Builds the triangle "Full GC" series from the reporter's full pause points; no colour is set
     * here, so the chart's default applies.
     */
    private static String buildFullGCJSON(final HTMLGCReporter reporter, final GCAnalysisResult result, final TimeUnitType tu, final String causeType, final String xAxis) {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("{ type: \"scatter\", ")
            .append("name: \"Full GC\", ")
            .append("markerType: \"triangle\", ")
            .append("xValueFormatString: \"hh:mm:ss tt\", ")
            .append("toolTipContent: \"<span><strong>{name} ").append(causeType).append("</strong></span><br/><strong> Pause Duration</strong></span> {y} ").append(tu.getText()).append(xAxis).append("\", ")
            .append("showInLegend: true, ")
            .append("dataPoints: [").append(reporter.toFullGCPauseDurationJSON(result.getGcLog(), result.getJVMHeapStats(), tu)).append("] }");
            return sb.toString();
        }catch(Exception e) {
            s_logger.error("Failed to get the json response from buildFullGCJSON :" +ExceptionUtil.getBriefDetails(e));
        }
        return "";
    }

    /**
     * Returns "" when the stall graph is not to be shown, or when any exception occurs, which is
     * ignored without logging. The points come from the reporter's toAllocationStallJSON, not from
     * this class's method of the same name.
     */
    public static String buildAllocationStallMetrics(final GCAnalysisResult result, final TimeUnitType tu, final HTMLGCReporter reporter, final String xAxis) {
        try {
            if(!HTMLGCReporter.displayAllocationStallGraph(result)) {return "";}

            StringBuilder allocationStall = new StringBuilder();
            allocationStall.append("{        ")
            .append("type: \"scatter\", ")    
            .append("markerType: \"triangle\", ")
            .append("xValueFormatString: \"hh:mm:ss tt\", ")
            .append("toolTipContent: \"<span><strong>{name}</strong><br/>{y} ").append(tu.getText()).append(xAxis).append("\",")
            .append("name: \"\u200BAllocation Stall Event\",")
            .append("color: \"#ff9933\",")
            .append("showInLegend: true, ")
            .append("dataPoints: [").append(reporter.toAllocationStallJSON(result.getGcLog(), tu)).append("]")	
            .append("}");

            return allocationStall.toString();
        }catch(Exception e) {
            //ignore
        }

        return "";
    }
}
