/*
 * Turns a parsed GC analysis into pieces of an HTML report page: flags that decide which charts
 * appear, chart axis formats and JSON series, heap-size table rows, memory-problem notices,
 * command-line flag markup and formatted pause-time figures. Most series methods pass a DataType
 * and an optional event type to WebJSONBuilder. Heap-related series take their y-axis unit from a
 * per-instance cache, so they all share one unit. The x-axis format and zone offset are cached per
 * instance as well, which means a caller that renders several logs needs one instance per log.
 * Many methods catch exceptions, log them and return an empty string, false, kb or null, so
 * missing data hides a single section rather than failing the page. Overloads that take a
 * GCRuntimeProfile swap in runtime-specific labels and texts, and most of them fall back to fixed
 * defaults when the profile or a label is null.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.OverAllocatedMemoryDetector;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The only instance state is the three caches below. Static members need no instance, and the
 * instance methods read or fill those caches.
 */
public class HTMLGCReporter {

    /**
     * Shared by every method in the class, at error level for caught failures and at info level
     * for opportunity notices and peak-over-allocated notes.
     */
    private static final Logger s_logger = LogManager.getLogger(HTMLGCReporter.class);

    /**
     * A single-space string. computeXAxisFormat returns the DateFormat enum constant of the same
     * name, not this string.
     */
    public static final String HIDE_VALUES = " ";

    public static final String COMMAND_START_X = "-X";

    public static final String COMMAND_START_D = "-D";

    /**
     * Separator that getCommandLineTags passes to String.split. Although split takes a regular
     * expression, space and dash have no special meaning there, so the text is matched literally.
     */
    public static final String SPACE_DASH = " -";

    /**
     * Chart date pattern strings. The format actually returned by toXaxisFormat comes from the
     * DateFormat enum through getCanvasJSFormat, not from these constants.
     */
    public static final String MMM_D_HH_mm = "MMM D, HH:mm";

    public static final String hh_mm_ss = "hh:mm:ss";

    public static final String hh_mm_ss_tt = "hh:mm:ss tt";

    public static final String hh_mm_tt = "hh:mm tt";

    public static final String DAY_hh_mm_tt = "day D' hh:mm tt";

    public static final String MONTH_DAY = "'mo' M day D";

   /**
    * Request parameter name read by isPrinterFriendly.
    */
   public static final String IS_PRINTER_FRIENDLY = "isPrinterFriendly";

    /**
     * These three caches fill on first use and never reset. Later calls return the first result
     * even if a different GCLog is passed, so one instance serves one log.
     */
    private String cachedXaxisFormat;

    /**
     * Once computed, an empty string is also stored here, and because it is non-null it counts as
     * a cached answer on later calls.
     */
    private String cachedTimeZone;

    /**
     * Read through toHeapSizeYAxisScale by every heap, young, old, reclaimed and rate series
     * method, so whichever of them runs first fixes the unit for all the others.
     */
    private BytesFormatter.Format cachedHeapSizeYAxisScale;

    /**
     * Only a parameter equal to "true", ignoring case, yields true. A null request, a missing or
     * invalid value, or any failure yields false.
     */
    public static boolean isPrinterFriendly(HttpServletRequest request) {
        try {
            if (request == null) {
                return Boolean.FALSE;
            }
            // A request without the parameter returns null here, and StringUtil.isValid then sends
            // control to the false return at the end.
            String isPrinterFriendly = request.getParameter(IS_PRINTER_FRIENDLY);
            if (StringUtil.isValid(isPrinterFriendly)) {
                // Boolean.valueOf gives true only for "true" in any letter case, so values such as
                // "yes" or "1" yield false.
                return Boolean.valueOf(isPrinterFriendly);
            }
        } catch (Exception e) {
            // A failure from getParameter is caught and logged, and control then falls through to
            // the false return below.
            s_logger.error("failed to compute isPrinterFriendly" + ": " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }


    /**
     * Any failure reaching the GC stats, such as a null result or null stats, logs and yields
     * false.
     */
    public static boolean displayPauseTimeGraph(GCAnalysisResult result) {
        try {
            // This only guards the chain of getters. The decision itself is the stats object's own
            // pause-graph flag.
            return result.getJVMHeapStats().getGCStats().isPauseGCDurationGraph();
        } catch (Exception e) {
            s_logger.error("failed to compute displayPauseTimeGraph" + ": " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }


    /**
     * Shows the reclaimed-bytes chart only when the total reclaimed size is positive, so zero
     * hides it. A broken chain of getters is caught and yields false.
     */
    public static boolean displayReclaimedBytesGraph(GCAnalysisResult result) {
        try {
            return result.getJVMHeapStats().getGCStats().getTotalReclaimedSize() > 0L;
        } catch (Exception e) {
            s_logger.error("failed to compute displayReclaimedBytesGraph" + ": " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }


    public static boolean displayAPGraph(GCAnalysisResult result) {
        try {
            // A null or zero allocated size hides the allocation graph.
            Long allocatedObjectsSize = result.getJVMHeapStats().getTotalCreatedObjectsSize();
            if (allocatedObjectsSize != null && allocatedObjectsSize > 0L) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            // Reached only when a getter in the chain throws. A null or zero size skips both the
            // return and the log and falls to the false return below.
            s_logger.error("failed to compute displayAPGraph" + ": " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }


    /**
     * A null stall list and an empty one both hide the graph. A null result or log throws inside
     * the try, and the catch turns that into false.
     */
    public static boolean displayAllocationStallGraph(GCAnalysisResult result) {
        try {
            // Shown only when the log has at least one allocation stall.
            return (result.getGcLog().getAllocationStalls() != null && result.getGcLog().getAllocationStalls().size() > 0);
        } catch (Exception e) {
            s_logger.error("failed to compute displayAllocationStallGraph" + ": " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }


    /**
     * Cached per instance. Only the first GCLog passed in determines the result.
     */
    public String toXaxisFormat(GCLog gcLog) {
        // The cache is not keyed on the log, so a second log passed to the same instance gets the
        // first log's format.
        if (cachedXaxisFormat != null) {
            return cachedXaxisFormat;
        }
        // computeXAxisFormat does not return null in the code shown, but if getCanvasJSFormat did,
        // the cache would stay null and the next call would compute again.
        DateFormat dateFormat = computeXAxisFormat(gcLog);
        cachedXaxisFormat = dateFormat.getCanvasJSFormat();
        return cachedXaxisFormat;
    }


    /**
     * Picks the chart x-axis date format from the log's JVM duration. An empty event list gives
     * HIDE_VALUES. A duration ending in " hrs" goes to getDateFormat, and any other valid duration
     * gives hh_mm_ss_tt. A duration that fails to parse falls back to HIDE_VALUES through the
     * catch.
     */
    public static DateFormat computeXAxisFormat(GCLog gcLog) {
        // This read happens before the try, so a null log throws to the caller here instead of
        // falling back to HIDE_VALUES.
        List<GCEvent> gcEvents = gcLog.getGcEvents();
        if (gcEvents == null || gcEvents.size() == 0) {
            return DateFormat.HIDE_VALUES;
        }

        try {
            // GCUtil derives the duration text from the whole log. Only whether it ends in " hrs"
            // is inspected here, along with the number before that suffix.
            String durationString = GCUtil.toJVMDuration(gcLog);
            if (StringUtil.isValid(durationString)) {

                if (durationString.endsWith(" hrs")) {
                    // Strips the " hrs" suffix, so "100 hrs" yields "100". A non-integer remainder
                    // makes Integer.valueOf throw later, and the catch below turns that into
                    // HIDE_VALUES.
                    String noOfHrs =
                            durationString.substring(0, durationString.length() - " hrs".length());

                    // Only the first event decides whether timestamps are absolute.
                    Boolean isAbsoluteFormat = gcLog.getGcEvents().get(0).isWhenAbsolute();
                    // For example, a relative log with "50 hrs" returns hh_mm_tt, while an
                    // absolute log returns MMM_D_HH_mm for any number of hours.
                    return getDateFormat(isAbsoluteFormat, noOfHrs);
                } else {
                    // Any valid duration without the " hrs" suffix gets time-of-day labels that
                    // include seconds.
                    return DateFormat.hh_mm_ss_tt;
                }
            }

        } catch (Exception e) {
            // Only the brief exception details are logged here, unlike most other catches in the
            // class, which log the full details.
            s_logger.error("Failed to figure XaxisFormat: " + ExceptionUtil.getBriefDetails(e));
        }

        // Reached both after a caught failure and when the duration text is not valid according to
        // StringUtil.isValid.
        return DateFormat.HIDE_VALUES;
    }

    /**
     * Absolute timestamps always use MMM_D_HH_mm, whatever the span. For relative ones, more than
     * 720 hours (30 days) gives MMM_D, and more than 72 hours (3 days) gives DAY_hh_mm_tt.
     * Anything else gives hh_mm_tt. For example, 100 hours maps to DAY_hh_mm_tt. Exactly 720 hours
     * falls into the 3-day branch. A null flag unboxes to a NullPointerException.
     */
    public static DateFormat getDateFormat(Boolean isAbsoluteFormat, String noOfHrs) {
        if (isAbsoluteFormat) {
            return DateFormat.MMM_D_HH_mm;
        }
        // The text must be a plain integer. For example, "800" parses to 800, and "1.5" throws
        // NumberFormatException to the caller.
        Integer noOfHrsInt = Integer.valueOf(noOfHrs);
        // 800 is greater than 720, so it returns MMM_D. Values from 73 to 720 reach the next test.
        if (noOfHrsInt > 30 * 24) {
            return DateFormat.MMM_D;
        }
        // For example, 72 is not greater than 72, so exactly three days falls through to hh_mm_tt,
        // as do all smaller and negative values.
        if (noOfHrsInt > 3 * 24) {
            return DateFormat.DAY_hh_mm_tt;
        }
        return DateFormat.hh_mm_tt;
    }

    /**
     * Returns "UTC" followed by the first event's zone string, when that event is absolute and has
     * one. Otherwise it returns "". An empty event list returns "" without caching, so a later
     * call recomputes. Other outcomes are cached.
     */
    public String toZoneOffset(GCLog gcLog) {
        try {
            if (cachedTimeZone != null) {
                return cachedTimeZone;
            }
            // A null event list makes the iterator call throw. The catch then returns "" and
            // caches nothing.
            List<GCEvent> gcEvents = gcLog.getGcEvents();
            Iterator<GCEvent> iterator = gcEvents.iterator();
            if (!iterator.hasNext()) {
                return "";
            }
            // Only the first event is read. Zone strings on later events never affect the result.
            GCEvent gcEvent = iterator.next();
            if (gcEvent.isWhenAbsolute() && StringUtil.isValid(gcEvent.getTimeZoneStr())) {
                // For example, a zone string of "-07:00" becomes "UTC-07:00". A relative first
                // event, or one without a valid zone string, caches "" instead.
                cachedTimeZone = "UTC" + gcEvent.getTimeZoneStr();
            } else {
                cachedTimeZone = "";
            }
            return cachedTimeZone;
        } catch (Exception e) {
            // The message includes the log's string form, so whatever GCLog prints appears in the
            // error log.
            s_logger.error("Failed to get timeZone: " + gcLog + ", because: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * The scale comes from the end heap size of the first event with a valid overall size. An
     * empty or null log, an index outside the list, or any other failure leaves kb. Whatever is
     * chosen, kb included, is cached for later calls.
     */
    public BytesFormatter.Format toHeapSizeYAxisScale(GCLog gcLog) {
        try {
            if (cachedHeapSizeYAxisScale != null) {
                return cachedHeapSizeYAxisScale;
            }
            // Even this early exit stores kb, so passing a non-empty log later to the same
            // instance still returns kb.
            if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
                cachedHeapSizeYAxisScale = BytesFormatter.Format.kb;
                return cachedHeapSizeYAxisScale;
            }

            List<GCEvent> gcEvents = gcLog.getGcEvents();
            // GCUtil picks the index of the first event whose overall size is usable. A negative
            // or too-large index makes get throw, and the catch leaves the cache empty for the
            // fallback below.
            int validOverallEventSizeCounter = GCUtil.firstValidOverallHeapSizeIndex(gcLog);
            Long endHeapSize = gcEvents.get(validOverallEventSizeCounter).getOverallSize().getEndHeapSize();
            // preferedFormat chooses the unit from this one end heap size, so all heap series are
            // scaled by the size of that single early event.
            cachedHeapSizeYAxisScale = BytesFormatter.preferedFormat(endHeapSize);
        } catch (Exception e) {
            s_logger.error("Failed to get toHeapSizeYAxisScale: " + gcLog + ", because: " + ExceptionUtil.getDetails(e));
        }

        // After a normal pass the cache is already set and this test is skipped. After a caught
        // failure it stores kb, so the failure result is cached too.
        if (cachedHeapSizeYAxisScale == null) {
            cachedHeapSizeYAxisScale = BytesFormatter.Format.kb;
        }
        return cachedHeapSizeYAxisScale;
    }

    /**
     * Not cached, unlike the heap scale, so each call re-reads the log. An index outside the list
     * throws and is caught, giving kb.
     */
    public BytesFormatter.Format toPermSizeYAxisScale(GCLog gcLog) {
        try {
            // Each of these cases returns kb without logging, unlike the failures below.
            if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
                return BytesFormatter.Format.kb;
            }

            List<GCEvent> gcEvents = gcLog.getGcEvents();
            // The index comes from the perm-specific lookup, which can select a different event
            // than the one used for the heap scale.
            int validOverallEventSizeCounter = GCUtil.firstValidPermSize(gcLog);
            // The perm gen's own end size sets the unit, so the perm graph can use a different
            // unit from the heap graphs.
            Long endHeapSize = gcEvents.get(validOverallEventSizeCounter).getPermGenSize().getEndHeapSize();
            return BytesFormatter.preferedFormat(endHeapSize);
        } catch (Exception e) {
            s_logger.error("Failed to get toPermSizeYAxisScale: " + gcLog + ", because: " + ExceptionUtil.getDetails(e));
        }
        // Reached only after a caught failure. Every successful path returns inside the try.
        return BytesFormatter.Format.kb;
    }

    /**
     * Uses metaspace capacity when UCCR data is present, and the end size otherwise. An index of
     * -1 from the size lookup becomes 0 bytes before formatting. A null size, or any failure,
     * gives kb.
     */
    public BytesFormatter.Format toMetaspaceYAxisScale(GCLog gcLog) {
        try {
            if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
                return BytesFormatter.Format.kb;
            }

            List<GCEvent> gcEvents = gcLog.getGcEvents();
            int validOverallEventSizeCounter;
            Long size = null;
            // The UCCR branch has no -1 guard. A -1 index makes get throw there, and the catch
            // returns kb, while the other branch turns -1 into 0 bytes.
            if (gcLog.isMetaspaceUCCRPresent()) {
                validOverallEventSizeCounter = GCUtil.firstValidMetaspaceUCCR(gcLog);
                // This uses the capacity of the first valid UCCR entry rather than a used size, so
                // the axis fits the reserved amount.
                size = gcEvents.get(validOverallEventSizeCounter).getMetaSpaceUCCR().getCapacity();
            } else {
                validOverallEventSizeCounter = GCUtil.firstValidMetaspaceSize(gcLog);
                // For example, an index of -1 yields 0 bytes, which preferedFormat then formats
                // like any other size.
                size = validOverallEventSizeCounter == -1 ? 0L : gcEvents.get(validOverallEventSizeCounter).getMetaSpaceSize().getEndHeapSize();
            }

            // A null capacity or end size skips formatting and falls through to the kb return
            // without logging anything.
            if (size != null) {
                return BytesFormatter.preferedFormat(size);
            }
        } catch (Exception e) {
            s_logger.error("Failed to get toMetaspaceYAxisScale: " + ExceptionUtil.getDetails(e));
        }
        return BytesFormatter.Format.kb;
    }

    /**
     * Selects which per-event value WebJSONBuilder emits as a graph series.
     */
    public enum DataType {
        /**
         * The four time values go with a TimeUnitType in the duration methods below, and every
         * other value goes with a BytesFormatter format.
         */
        REAL_TIME, STW_TIME, SYS_TIME, USR_TIME, RECLAIMED_BYTES,
        PERMGEN_ALLOCATED, PERMGEN_BEFORE_GC, PERMGEN_AFTER_GC,
        METASPACE_ALLOCATED, METASPACE_BEFORE_GC, METASPACE_AFTER_GC,
        YOUNGGEN_ALLOCATED, YOUNGGEN_BEFORE_GC, YOUNGGEN_AFTER_GC,
        OLDGEN_ALLOCATED, OLDGEN_BEFORE_GC, OLDGEN_AFTER_GC,
        ALLOCATION_RATE, PROMOTION_RATE
    }

    public String toAllocationStallJSON(GCLog gcLog, TimeUnitType tu) {
        // Only forwards to WebJSONBuilder. The time unit scales the stall values there.
        return WebJSONBuilder.toAllocationStallJSON(gcLog, tu);

    }

    /**
     * A null event type plots all events. The subtype and time unit narrow and scale the series.
     */
    public String toGCDurationJSON(GCLog gcLog, JVMHeapStats heapStats, GCEventSubType gcEventSubType, TimeUnitType tu) {
        // Each call builds a new GraphDataFormatter, so no formatter instance is shared between
        // series.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.REAL_TIME, "", null, new GraphDataFormatter(), heapStats, gcEventSubType, tu);
    }

    public String toGCPauseDurationJSON(GCLog gcLog, JVMHeapStats heapStats, GCEventSubType gcEventSubType, TimeUnitType tu) {
        // Differs from toGCDurationJSON only in STW_TIME, so it plots the stop-the-world time of
        // each event rather than its real time.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.STW_TIME, "", null, new GraphDataFormatter(), heapStats, gcEventSubType, tu);
    }

    public String toUsrTimeJSON(GCLog gcLog, JVMHeapStats heapStats, GCEventSubType gcEventSubType, TimeUnitType tu) {
        // Same call as the real-time series but with user CPU time per event. Both filters are
        // passed through unchanged.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.USR_TIME, "", null, new GraphDataFormatter(), heapStats, gcEventSubType, tu);
    }

    public String toSysTimeJSON(GCLog gcLog, JVMHeapStats heapStats, GCEventSubType gcEventSubType, TimeUnitType tu) {
        // Same call as the real-time series but with system CPU time per event.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.SYS_TIME, "", null, new GraphDataFormatter(), heapStats, gcEventSubType, tu);
    }

    public String toYoungGCDurationJSON(GCLog gcLog, JVMHeapStats heapStats, TimeUnitType tu) {
        // A null subtype is passed, so the young event type alone filters the points and no
        // subtype narrowing applies.
        return WebJSONBuilder.toGCJSON(gcLog, GCEventType.YOUNG, DataType.REAL_TIME, "", null, new GraphDataFormatter(), heapStats, null, tu);
    }

    public String toYoungGCPauseDurationJSON(GCLog gcLog, JVMHeapStats heapStats, TimeUnitType tu) {
        // Pause-time counterpart of the young series, with the same young-only filter and no
        // subtype.
        return WebJSONBuilder.toGCJSON(gcLog, GCEventType.YOUNG, DataType.STW_TIME, "", null, new GraphDataFormatter(), heapStats, null, tu);
    }

    public String toFullGCDurationJSON(GCLog gcLog, JVMHeapStats heapStats, TimeUnitType tu) {
        // Appends a markerSize of 12 to the series options, so full GC points render larger than
        // young GC points.
        return WebJSONBuilder.toGCJSON(gcLog, GCEventType.FULL, DataType.REAL_TIME, ", markerSize: \"12\"", null, new GraphDataFormatter(), heapStats, null, tu);
    }

    public String toFullGCPauseDurationJSON(GCLog gcLog, JVMHeapStats heapStats, TimeUnitType tu) {
        // Pause-time counterpart of the full GC series, with the same larger markers so it stays
        // visually distinct next to young points.
        return WebJSONBuilder.toGCJSON(gcLog, GCEventType.FULL, DataType.STW_TIME, ", markerSize: \"12\"", null, new GraphDataFormatter(), heapStats, null, tu);
    }


    /**
     * Reclaimed, young, old and rate series share the cached heap scale, so their y-axis units
     * match the heap graphs.
     */
    public String toGCReclaimedJSON(GCLog gcLog, JVMHeapStats heapStats) {
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.RECLAIMED_BYTES, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String toYoungGCReclaimedJSON(GCLog gcLog, JVMHeapStats heapStats) {
        // The same reclaimed-bytes series limited to young events, in the shared heap unit.
        return WebJSONBuilder.toGCJSON(gcLog, GCEventType.YOUNG, DataType.RECLAIMED_BYTES, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String toFullGCReclaimedJSON(GCLog gcLog, JVMHeapStats heapStats) {
        // Full-GC reclaimed points also get the larger markers, matching the full GC duration
        // series.
        return WebJSONBuilder.toGCJSON(gcLog, GCEventType.FULL, DataType.RECLAIMED_BYTES, ", markerSize: \"12\"", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    /**
     * Perm and metaspace series take the caller's byte format instead of the cached heap scale.
     */
    public String permGenAllocatedJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.PERMGEN_ALLOCATED, "", bytesFormat, heapStats);
    }

    public String permGenBeforeGCJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
        // Nothing here checks whether the log has perm data. The format argument is passed
        // straight through.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.PERMGEN_BEFORE_GC, "", bytesFormat, heapStats);
    }

    public String permGenAfterGCJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.PERMGEN_AFTER_GC, "", bytesFormat, heapStats);
    }

    public String metaSpaceAllocatedJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
        // A caller would normally pass toMetaspaceYAxisScale output here, but any format is
        // accepted.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.METASPACE_ALLOCATED, "", bytesFormat, heapStats);
    }

    public String metaSpaceBeforeGCJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.METASPACE_BEFORE_GC, "", bytesFormat, heapStats);
    }

    public String metaSpaceAfterGCJSON(GCLog gcLog, BytesFormatter.Format bytesFormat, JVMHeapStats heapStats) {
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.METASPACE_AFTER_GC, "", bytesFormat, heapStats);
    }

    public String youngGenAllocatedJSON(GCLog gcLog, JVMHeapStats heapStats) {
        // The first of these heap methods to run on an instance fixes the unit through the cache,
        // and every later one reuses it.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.YOUNGGEN_ALLOCATED, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String youngGenBeforeGCJSON(GCLog gcLog, JVMHeapStats heapStats) {
        // The value is held in a local before returning, with no other processing.
        String json = WebJSONBuilder.toGCJSON(gcLog, null, DataType.YOUNGGEN_BEFORE_GC, "", toHeapSizeYAxisScale(gcLog), heapStats);
        return json;
    }

    public String youngGenAfterGCJSON(GCLog gcLog, JVMHeapStats heapStats) {
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.YOUNGGEN_AFTER_GC, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String oldGenAllocatedJSON(GCLog gcLog, JVMHeapStats heapStats) {
        // Old-generation series use the same heap unit as young ones, so both can be drawn on
        // matching axes.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.OLDGEN_ALLOCATED, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String oldGenBeforeGCJSON(GCLog gcLog, JVMHeapStats heapStats) {
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.OLDGEN_BEFORE_GC, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String oldGenAfterGCJSON(GCLog gcLog, JVMHeapStats heapStats) {
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.OLDGEN_AFTER_GC, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String allocationRateJSON(GCLog gcLog, JVMHeapStats heapStats) {
        // The allocation-rate series is given the heap byte unit as well.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.ALLOCATION_RATE, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String promotionRateJSON(GCLog gcLog, JVMHeapStats heapStats) {
        // The promotion-rate series uses the same heap byte unit as the allocation rate.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.PROMOTION_RATE, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }

    public String overallReclaimedJSON(GCLog gcLog, JVMHeapStats heapStats) {
        // Passes the same arguments as toGCReclaimedJSON, so both return the same series for the
        // same log and stats.
        return WebJSONBuilder.toGCJSON(gcLog, null, DataType.RECLAIMED_BYTES, "", toHeapSizeYAxisScale(gcLog), heapStats);
    }


    /**
     * Returns false only when all young and old current and peak sizes are 0.
     */
    public boolean isHeapAllocationGraph(JVMHeapStats heapStats) {
        // For example, young 0 with a young peak of 256 MB already returns true. There is no catch
        // here, so an exception from a getter reaches the caller.
        if (heapStats.getYoungGenSize() == 0L &&
                heapStats.getPeakYoungGenSize() == 0L &&
                heapStats.getOldGenSize() == 0L &&
                heapStats.getPeakOldGenSize() == 0L &&
                heapStats.getOldGenSize() == 0L &&
                heapStats.getPeakOldGenSize() == 0L
        ) {
            return Boolean.FALSE;
        } else
            return Boolean.TRUE;
    }

    /**
     * One Heap row when metaspace is absent or 0. Otherwise it adds Heap, Metaspace and a Total
     * row. For example, 512 MB heap plus 64 MB metaspace totals 576 MB. Any failure returns "".
     */
    public String toSingleGenJVMHeapStats(JVMHeapStats heapStats) {
        try {
            StringBuilder builder = new StringBuilder();
            // The null check comes first, so a missing metaspace size selects the single Heap row
            // instead of throwing.
            if (heapStats.getMetaSpaceSize() != null && heapStats.getMetaSpaceSize() > 0L) {
                builder.append("<tr><td>")
                        .append("Heap ").append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize()))).append("</td></tr>");
                builder.append("<tr><td>")
                        .append("Metaspace ").append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getMetaSpaceSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))).append("</td></tr>");
                // The current total and the peak total are summed separately. For example, peaks
                // of 600 MB and 70 MB show 670 MB in the peak column.
                builder.append("<tr><td>")
                        .append("Total ").append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getMetaSpaceSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize()))).append("</td></tr>");
                return builder.toString();
            } else {
                // Without metaspace there is no Total row. The Heap row alone carries the overall
                // current and peak sizes.
                builder.append("<tr><td>")
                        .append("Heap ").append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize()))).append("</td></tr>");
                return builder.toString();
            }
        } catch (Exception e) {
            // The message and the details are joined with no separator.
            s_logger.error("Failed to build JVM Heap Size HTML" +  ExceptionUtil.getDetails(e));
        }
        // Reached only after a caught failure, for example a null heapStats, because both branches
        // return inside the try.
        return "";
    }


    // Overloaded method using GCRuntimeProfile for runtime-specific terminology
    public String toSingleGenJVMHeapStats(JVMHeapStats heapStats, GCRuntimeProfile profile) {
        try {
            StringBuilder builder = new StringBuilder();
            // A null profile or a null label falls back to the fixed English word, so the other
            // parts of the profile are never read.
            String heapLabel = (profile != null && profile.getHeapLabel() != null) ? profile.getHeapLabel() : "Heap";
            String metaLabel = (profile != null && profile.getMetaspaceLabel() != null) ? profile.getMetaspaceLabel() : "Metaspace";

            if (heapStats.getMetaSpaceSize() != null && heapStats.getMetaSpaceSize() > 0L) {
                // A space is appended after the label, matching the "Heap " text of the overload
                // without a profile.
                builder.append("<tr><td>")
                        .append(heapLabel).append(" </td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize()))).append("</td></tr>");
                builder.append("<tr><td>")
                        .append(metaLabel).append(" </td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getMetaSpaceSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))).append("</td></tr>");
                // The Total label is fixed and is not taken from the profile.
                builder.append("<tr><td>")
                        .append("Total </td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getMetaSpaceSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize()))).append("</td></tr>");
                return builder.toString();
            } else {
                // Same single-row layout as the profile-free overload, with only the label
                // swapped.
                builder.append("<tr><td>")
                        .append(heapLabel).append(" </td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize()))).append("</td></tr>");
                return builder.toString();
            }
        } catch (Exception e) {
            s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
        }
        return "";
    }


    /**
     * Builds the young, old, humongous, perm, metaspace and total rows of the heap table. Each
     * section closes its cells and then appends "</tr><tr><td>" to open the next row, so any
     * section added here has to keep that pattern. Only the final total row closes with
     * "</td></tr>". If heapStats is null, or anything throws, the result is "".
     */
    public String toJVMHeapStats(JVMHeapStats heapStats, HttpServletRequest request, ContentProvider cp) {
        try {
            StringBuilder builder = new StringBuilder();
            if (heapStats == null) {
                return "";
            }
            // The young and old rows are always emitted, even when every size is 0. Labels go
            // through the ContentProvider.
            builder.append("<tr><td>")
                    .append(cp.getContent("Young Generation")).append("</td><td>")
                    .append(String.valueOf(BytesFormatter.toString(heapStats.getYoungGenSize()))).append("</td><td>")
                    .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakYoungGenSize()))).append("</td>")

                    .append("</tr><tr><td>")
                    .append(cp.getContent("Old Generation")).append("</td><td>")
                    .append(String.valueOf(BytesFormatter.toString(heapStats.getOldGenSize()))).append("</td><td>")
                    .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOldGenSize()))).append("</td>");
            builder.append("</tr><tr><td>");
            // A peak above the allocated size is only logged. It never changes the rendered
            // values.
            if (heapStats.getYoungGenSize() < heapStats.getPeakYoungGenSize()) {
                s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - Young");
            }

            // Peak checks compare current with peak for each generation and only log. The table
            // still shows both values as they are.
            if (heapStats.getOldGenSize() < heapStats.getPeakOldGenSize()) {
                s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - old");
            }

            //Humongous
            if (heapStats.getHumongousGenSize() > 0 || heapStats.getPeakHumongousGenSize() > 0) {
                builder.append(cp.getContent("Humongous")).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getHumongousGenSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakHumongousGenSize()))).append("</td>");

                builder.append("</tr><tr><td>");
            }

            //Perm Gen
            if (heapStats.getPermGenSize() > 0) {
                builder.append(cp.getContent("Perm Generation")).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPermGenSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakPermGenSize()))).append("</td>");

                builder.append("</tr><tr><td>");
                if (heapStats.getPermGenSize() < heapStats.getPeakPermGenSize()) {
                    s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - perm");
                }
            }

            //MetaSpace
            if (heapStats.getMetaSpaceSize() != null && heapStats.getMetaSpaceSize() > 0) {
                builder.append(cp.getContent("Meta Space")).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getMetaSpaceSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))).append("</td>");

                builder.append("</tr><tr><td>");
                if (heapStats.getMetaSpaceSize() < heapStats.getPeakMetaSpaceSize()) {
                    s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - meta");
                }
            }

            //Overall
            if (heapStats.getMetaSpaceSize() != null && heapStats.getMetaSpaceSize() > 0) {
                builder.append(cp.getContent("Young + Old + Meta space")).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getMetaSpaceSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize())));
                if ((heapStats.getOverallSize() + heapStats.getMetaSpaceSize()) < (heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize())) {
                    s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - total (meta)");

                }
            } else {
                //Overall
                if (heapStats.getPermGenSize() > 0) {
                    // With perm present, the label names all three regions and the sum below
                    // includes the perm size.
                    builder.append(cp.getContent("Young + Old + Perm")).append("</td><td>");
                } else {
                    // The fixed "Total " label bypasses the ContentProvider, unlike the other
                    // labels.
                    builder.append("Total </td><td>");
                }

                // Perm is added even when it is 0, so the total then equals the overall size. For
                // example, 512 MB overall with no perm shows 512 MB.
                builder.append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getPermGenSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize() + heapStats.getPeakPermGenSize())));
                if ((heapStats.getOverallSize() + heapStats.getPermGenSize()) < (heapStats.getPeakOverallSize() + heapStats.getPeakPermGenSize())) {
                    s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - total (perm)");
                }
            }
            // This is the only place that closes the last cell and row. Every path through the
            // branches above relies on it.
            builder.append("</td>")
                    .append("</tr>");

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    // Overloaded method using GCRuntimeProfile for runtime-specific terminology
    public String toJVMHeapStats(JVMHeapStats heapStats, HttpServletRequest request, ContentProvider cp, GCRuntimeProfile profile) {
        try {
            StringBuilder builder = new StringBuilder();
            if (heapStats == null) {
                return "";
            }
            
            // Use profile labels if provided, otherwise fall back to ContentProvider
            String youngLabel = (profile != null && profile.getYoungGenLabel() != null) ? profile.getYoungGenLabel() : cp.getContent("Young Generation");
            String oldLabel = (profile != null && profile.getOldGenLabel() != null) ? profile.getOldGenLabel() : cp.getContent("Old Generation");
            String permLabel = (profile != null && profile.getPermGenLabel() != null) ? profile.getPermGenLabel() : cp.getContent("Perm Generation");
            String metaLabel = (profile != null && profile.getMetaspaceLabel() != null) ? profile.getMetaspaceLabel() : cp.getContent("Meta Space");
            
            builder.append("<tr><td>")
                    .append(youngLabel).append("</td><td>")
                    .append(String.valueOf(BytesFormatter.toString(heapStats.getYoungGenSize()))).append("</td><td>")
                    .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakYoungGenSize()))).append("</td>")

                    .append("</tr><tr><td>")
                    .append(oldLabel).append("</td><td>")
                    .append(String.valueOf(BytesFormatter.toString(heapStats.getOldGenSize()))).append("</td><td>")
                    .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOldGenSize()))).append("</td>");
            // This leaves a row open whose first cell is the next section's label, the same
            // pattern as in the other overload.
            builder.append("</tr><tr><td>");
            if (heapStats.getYoungGenSize() < heapStats.getPeakYoungGenSize()) {
                s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - Young");
            }

            if (heapStats.getOldGenSize() < heapStats.getPeakOldGenSize()) {
                s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - old");
            }

            //Humongous
            if (heapStats.getHumongousGenSize() > 0 || heapStats.getPeakHumongousGenSize() > 0) {
                // The humongous label always comes from the ContentProvider, because the profile
                // has no label for this region.
                builder.append(cp.getContent("Humongous")).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getHumongousGenSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakHumongousGenSize()))).append("</td>");

                builder.append("</tr><tr><td>");
            }

            //Perm Gen
            if (heapStats.getPermGenSize() > 0) {
                builder.append(permLabel).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPermGenSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakPermGenSize()))).append("</td>");

                builder.append("</tr><tr><td>");
                if (heapStats.getPermGenSize() < heapStats.getPeakPermGenSize()) {
                    s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - perm");
                }
            }

            //MetaSpace
            if (heapStats.getMetaSpaceSize() > 0) {
                builder.append(metaLabel).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getMetaSpaceSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize()))).append("</td>");

                builder.append("</tr><tr><td>");
                if (heapStats.getMetaSpaceSize() < heapStats.getPeakMetaSpaceSize()) {
                    s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - meta");
                }
            }

            //Overall
            if (heapStats.getMetaSpaceSize() > 0) {
                // The total label is joined from the three chosen labels, for example "Young
                // Generation + Old Generation + Meta Space" when no profile labels are set.
                builder.append(youngLabel).append(" + ").append(oldLabel).append(" + ").append(metaLabel).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getMetaSpaceSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize())));
                if ((heapStats.getOverallSize() + heapStats.getMetaSpaceSize()) < (heapStats.getPeakOverallSize() + heapStats.getPeakMetaSpaceSize())) {
                    s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - total (meta)");

                }
            } else {
                //Overall
                if (heapStats.getPermGenSize() > 0) {
                    // The perm total label is built the same way, from the young, old and perm
                    // labels.
                    builder.append(youngLabel).append(" + ").append(oldLabel).append(" + ").append(permLabel).append("</td><td>");
                } else {
                    // The fixed "Total " label is used here too when neither metaspace nor perm is
                    // present.
                    builder.append("Total </td><td>");
                }

                builder.append(String.valueOf(BytesFormatter.toString(heapStats.getOverallSize() + heapStats.getPermGenSize()))).append("</td><td>")
                        .append(String.valueOf(BytesFormatter.toString(heapStats.getPeakOverallSize() + heapStats.getPeakPermGenSize())));
                if ((heapStats.getOverallSize() + heapStats.getPermGenSize()) < (heapStats.getPeakOverallSize() + heapStats.getPeakPermGenSize())) {
                    s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE.logMessage() + " - total (perm)");
                }
            }
            // Closes the last cell and row for both branches, as in the overload without a
            // profile.
            builder.append("</td>")
                    .append("</tr>");

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    public static final String ALERT_TAG = "";

    public static final String ALERT_TAG_END = "";

    @Deprecated
    public static final String OOM =
            "Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption.";

    @Deprecated
    public static final String OOM_METASPACE =
            "Our analysis tells that your application is suffering from memory leak in metaspace region. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption.";

    /**
     * Leading images for notice blocks. The fatal icon heads the leak notices and the warning icon
     * heads the over-allocation notice.
     */
    public static final String ERROR_ICON =
            "<img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\"  style=\"height:40px; display:inline;\">";

    public static final String WARNING_ICON =
            "<img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\">";

    public static final String FATAL_ICON =
            "<img src=\"assets/globally-shared/images/icon-fatal.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\">";

    /**
     * Returns the danger image only for a memory leak, and "" otherwise.
     */
    public static String toHighCPUIcon(GCAnalysisResult result) {
        StringBuilder builder = new StringBuilder();
        // It uses danger(), not FATAL_ICON, so this image differs from the one shown in the leak
        // notice of toHighCPUContent.
        if (result.isMemoryLeak()) {
            builder.append(danger());
        }
        return builder.toString();
    }

    /**
     * This field is static but not final, and toHighCPUContent reads it at call time, so a
     * reassignment changes later output.
     */
    public static String OOM_HTML =
            "Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption.";

    // ML Analysis
    public static final String OVER_ALLOCATED_MEM_PREFIX =
            "Our Machine Learning algorithms predict that your application's heap size is over-allocated by ";
    public static final String OVER_ALLOCATED_MEM_SUFFIX =
            " compared to the actual need. Reducing the heap size can lower overall computing costs and enhance application performance. Please note that this is a prediction and may not be accurate; proper validation is recommended before implementing any changes.";

    /**
     * Values matched by getFormattedDate, ignoring case, to pick the start or end timestamp.
     */
    public static final String TYPE_START = "start";

    public static final String TYPE_END = "end";


    /**
     * A memory leak gives the fatal icon block with the OOM text and widget, and logs the
     * opportunity. Otherwise it gives the no-leak note.
     */
    public String toHighCPUContent(GCAnalysisResult result, HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        if (result.isMemoryLeak()) {
            // The opportunity is logged on every call that finds a leak, so rendering the same
            // result twice logs it twice.
            s_logger.info(BusinessOppurtunity.MEMORY_LEAK.logMessage());
            builder
                    .append("<div id=\"memory-leak-gc\">")

                    .append("<span class='iconImage'>")
                    .append(FATAL_ICON)
                    .append("</span>")

                    .append("<span class='iconText'>")

                    .append(OOM_HTML + BusinessOppurtunity.MEMORY_LEAK.widget(request))
                    .append("</span>")
                    .append("</div>");

            return builder.toString();
        }

        // The no-leak text carries no icon and is returned as plain markup with a line break.
        builder
                .append("No major memory leaks.")
                .append(newLine())
                .append("(<b>Note:</b> " +
                        "there are <a target=\"_blank\" href=\"https://files.example/2014/12/outofmemoryerror2.pdf\"><u>8 flavours of OutOfMemoryErrors</u></a>. " +
                        "With GC Logs you can diagnose only 5 flavours of them(Java heap space, GC overhead limit exceeded, Requested array size exceeds VM limit, " +
                        "Permgen space, Metaspace). " +
                        "So in other words, your application could be still suffering from memory leaks, but need other tools to diagnose them, not just GC Logs.)");
        return builder.toString();
    }

    // Overloaded method using GCRuntimeProfile for runtime-specific error messages
    public String toHighCPUContent(GCAnalysisResult result, HttpServletRequest request, GCRuntimeProfile runtimeProfile) {
        StringBuilder builder = new StringBuilder();
        // A null profile falls back to the JAVA runtime profile, so the texts and widget below
        // always come from some profile.
        GCRuntimeProfile profile = (runtimeProfile != null) ? runtimeProfile : GCRuntimeProfile.of(com.renvalor.framework.entity.Runtime.JAVA);

        if (result.isMemoryLeak()) {
            s_logger.info(BusinessOppurtunity.MEMORY_LEAK.logMessage());
            // The profile's leak text and widget take the place of OOM_HTML and the
            // BusinessOppurtunity widget used by the overload above.
            String oomText = profile.getOomText();
            builder
                    .append("<div id=\"memory-leak-gc\">")

                    .append("<span class='iconImage'>")
                    .append(FATAL_ICON)
                    .append("</span>")

                    .append("<span class='iconText'>")

                    .append(oomText + profile.memoryLeakWidget().widget(request))
                    .append("</span>")
                    .append("</div>");

            return builder.toString();
        }

        // The no-leak output is the profile's intro text, a line break and its note text.
        builder
                .append(profile.getNoMemoryLeakIntroText())
                .append(newLine())
                .append(profile.getNoMemoryLeakNoteText());
        return builder.toString();
    }

    /**
     * The profile follows the result's runtime. When the result or its runtime is null, it falls
     * back to JAVA.
     */
    public String toMetaSpaceMemoryLeakContent(GCAnalysisResult result, HttpServletRequest request) {
        // Automatically detect runtime from result
        GCRuntimeProfile profile = (result != null && result.getRuntime() != null) 
                ? GCRuntimeProfile.of(result.getRuntime()) 
                : GCRuntimeProfile.of(com.renvalor.framework.entity.Runtime.JAVA);
        // Delegates once the profile is chosen, so both overloads give the same HTML for the same
        // profile.
        return toMetaSpaceMemoryLeakContent(result, request, profile);
    }

    public String toMetaSpaceMemoryLeakContent(GCAnalysisResult result, HttpServletRequest request, GCRuntimeProfile runtimeProfile) {
        StringBuilder builder = new StringBuilder();
        // A null profile falls back to the JAVA runtime profile. The leak branch uses the
        // profile's metaspace OOM text and widget.
        GCRuntimeProfile profile = (runtimeProfile != null) ? runtimeProfile : GCRuntimeProfile.of(com.renvalor.framework.entity.Runtime.JAVA);
        
        // The result must not be null here. The one-argument overload accepts a null result when
        // choosing a profile, but this call would then throw with no catch.
        if (result.isMetaSpaceMemoryLeak()) {
            s_logger.info(BusinessOppurtunity.MEMORY_LEAK_METASPACE.logMessage());
            builder
                    .append("<div id=\"memory-leak-gc\">")
                    .append("<span class='iconImage'>")
                    .append(FATAL_ICON)
                    .append("</span>")
                    .append("<span class='iconText'>")
                    .append(profile.getOomMetaspaceText() + profile.metaspaceMemoryLeakWidget().widget(request))
                    .append("</span>")
                    .append("</div>");
            return builder.toString();
        }
        // The no-leak text is fixed and is not taken from the profile, unlike the leak branch.
        builder
                .append("No Memory leak in MetaSpace region.");
        return builder.toString();
    }
    
    /**
     * Always renders the over-allocation warning and logs it. Deciding whether to show it is left
     * to the caller. The percentage comes from OverAllocatedMemoryDetector.
     */
    public String toOverAllocatedMemoryContent(GCAnalysisResult result, HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        // The notice is logged on every call, so each render logs once.
        s_logger.info(BusinessOppurtunity.OVER_ALLOCATED_MEMORY.logMessage());
        builder
                .append("<div id=\"sys-time-gc\">")

                .append("<span class='iconImage'>")
                .append(WARNING_ICON)
                .append("</span>")

                .append("<span class='iconText'>")
                .append(OVER_ALLOCATED_MEM_PREFIX)
                .append(OverAllocatedMemoryDetector.computePercentage(result))
                .append(OVER_ALLOCATED_MEM_SUFFIX)
                .append(BusinessOppurtunity.OVER_ALLOCATED_MEMORY.widget(request))
                .append("</span>")
                .append("</div>");

        return builder.toString();
    }

    // Overloaded method using GCRuntimeProfile for runtime-specific error messages
    public String toOverAllocatedMemoryContent(GCAnalysisResult result, HttpServletRequest request, GCRuntimeProfile profile) {
        StringBuilder builder = new StringBuilder();
        // The profile must not be null, because this line calls it with no fallback and no catch.
        s_logger.info(profile.memoryOverAllocated().logMessage());
        builder
                .append("<div id=\"sys-time-gc\">")

                .append("<span class='iconImage'>")
                .append(WARNING_ICON)
                .append("</span>")

                .append("<span class='iconText'>")
                .append(OVER_ALLOCATED_MEM_PREFIX)
                .append(OverAllocatedMemoryDetector.computePercentage(result))
                .append(OVER_ALLOCATED_MEM_SUFFIX)
                .append(profile.memoryOverAllocated().widget(request))
                .append("</span>")
                .append("</div>");

        return builder.toString();
    }

    /**
     * A null flag is treated as false.
     */
    public String toFrequentGCContent(Boolean isFrequentFullGC) {
        StringBuilder builder = new StringBuilder();
        if (isFrequentFullGC != null && isFrequentFullGC) {
            // The frequent case appends a warning icon and a line break after the text.
            builder
                    .append("Full GCs are happening quite frequently in the application!! It will affect application's performance.")
                    .append(smallWarning())
                    .append(newLine());
            return builder.toString();
        }
        // This plain text has no icon or line break.
        builder
                .append("Full GCs are not happening frequently");
        return builder.toString();
    }

    /**
     * Null or empty input gives "". Each listed solution appends one line, so duplicates repeat
     * lines, and values without a case append nothing.
     */
    public String toFrequentGCSolutionContent(List<DiamondSolutionProvider.Solution> solutions) {
        StringBuilder builder = new StringBuilder();
        if (solutions == null || solutions.size() == 0) {
            return builder.toString();
        }
        for (DiamondSolutionProvider.Solution solution : solutions) {
            // A null element would make the switch throw, and nothing here catches it, so every
            // element must be non-null.
            switch (solution) {
                case INC_OLD_GEN:
                    builder.append("Consider increasing your Old Generation Size")
                            .append(smallRecommendation())
                            .append(newLine());
                    break;

                case INC_PERM_GEN:
                    builder.append("Consider increasing your Perm Generation Size")
                            .append(smallRecommendation())
                            .append(newLine());
                    break;

                // As the last case, this needs no break, because nothing follows it in the switch.
                case HEAP_DUMP_ANALYSIS:
                    builder.append("Do heap dump analysis. If you need assistance in doing heap analysis, reach to us. We can solve can memory problems")
                            .append(smallRecommendation())
                            .append(newLine());
            }
        }
        return builder.toString();
    }

    /**
     * Returns "" for a null log, null flags or no raw strings. Every raw string appends its own
     * spans into one builder.
     */
    public static String getCommandLineString(GCLog gcLog) {
        // One builder collects the spans of every raw string, so the output is one run of spans
        // with no separators between strings.
        StringBuilder builder = new StringBuilder();
        try {

            if (gcLog == null) {
                return builder.toString();
            }

            CommandLineFlags commandLineFlags = gcLog.getCommandLineFlags();
            if (commandLineFlags == null) {
                // A missing flags object is logged at info, not at error, and gives an empty
                // result.
                s_logger.info("Commandlineflags is null");
                return builder.toString();
            }

            List<String> rawStrings = commandLineFlags.getRawStrings();
            if (rawStrings == null || rawStrings.size() == 0) {
                return builder.toString();
            }

            for (String rawString : rawStrings) {
                // Each raw string is split and appended independently, so a flag that spans two
                // raw strings is never joined.
                getCommandLineTags(rawString, builder);
            }

        } catch (Exception e) {
            // A failure partway through keeps the spans already appended, because the builder is
            // read after the catch.
            s_logger.error("Failed to get the command line arguments " + ExceptionUtil.getBriefDetails(e));
        }
        return builder.toString();
    }

    public static void getCommandLineTags(String commandLine, StringBuilder builder) {
        // Null or invalid lines add nothing to the builder.
        if (!StringUtil.isValid(commandLine)) {
            return;
        }
        // The split pattern " -" removes the leading dash from every flag after the first, so
        // later parts get "-" prepended again and the first part keeps its own. For example,
        // "-Xmx2g -XX:+UseG1GC" splits into "-Xmx2g" and "XX:+UseG1GC" and renders as two spans,
        // "-Xmx2g" and "-XX:+UseG1GC". Empty parts, such as the one produced by a leading " -",
        // are skipped.
        String[] parts = commandLine.split(SPACE_DASH);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) {
                continue;
            }
            // For example, "java -Xmx2g" splits into "java" and "Xmx2g" and renders as "java" and
            // "-Xmx2g", because only the first part keeps its text unchanged.
            if (i == 0) {
                builder.append("<span class = \"lables-string\">").append(escapeHtml(parts[i])).append("</span>");
            } else {
                // The dash is added outside escapeHtml, since it needs no escaping.
                builder.append("<span class = \"lables-string\">").append("-").append(escapeHtml(parts[i])).append("</span>");
            }
        }
    }

    /**
     * Escapes the five HTML-significant characters and copies the rest unchanged. The text must
     * not be null.
     */
    private static String escapeHtml(String text) {
        // The capacity is only a size hint. Escaped text can grow longer, and the builder then
        // expands.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            // A null text throws at text.length(), which is why callers pass String.valueOf
            // results or strings that have already been checked.
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns null, not "", when there are no misc properties or on any failure, including a null
     * log or null flags. Rows follow the map's iteration order, with each key and value escaped.
     */
    public static String getCommandLineOthers(GCLog gcLog) {
        try {
            // A null log or null flags throws here, and the catch below turns that into a null
            // return.
            Map<String, String> otherProperties = gcLog.getCommandLineFlags().getMiscProperties();
            if (otherProperties == null || otherProperties.size() == 0) {
                return null;
            }

            StringBuilder builder = new StringBuilder();
            // Each key is looked up again with get. String.valueOf turns a null value into the
            // text "null".
            for (String key : otherProperties.keySet()) {
                // Every row ends with a line break, including the last one.
                builder.append(escapeHtml(String.valueOf(key))).append("=").append(escapeHtml(String.valueOf(otherProperties.get(key)))).append(newLine());
            }
            return builder.toString();
        } catch (Exception e) {
            //ignore
        }
        // Callers must handle null here, unlike getCommandLineString, which returns an empty
        // string.
        return null;
    }


    /**
     * The stat is in seconds and is normalized to the requested unit before formatting. Any
     * failure yields "".
     */
    public static String youngGCAvgTime(GCAnalysisResult result, TimeUnitType tu) {
        try {
            float youngGCAvgTimeInSeconds = result.getJVMHeapStats().getGCStats().getYoungGCAvgTime();
            return DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(youngGCAvgTimeInSeconds, tu));
        } catch (Exception e) {
            // Failures return "" silently with no log, unlike most other catches in the class.
            return "";
        }
    }

    /**
     * Full-GC average pause, converted from seconds to the requested unit, with "" on any failure.
     */
    public static String fullGCAvgTime(GCAnalysisResult result, TimeUnitType tu) {
        try {
            float fullGCAvgTimeInSeconds = result.getJVMHeapStats().getGCStats().getFullGCAvgTime();
            return DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(fullGCAvgTimeInSeconds, tu));
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Total young-GC time, converted and formatted the same way as the averages.
     */
    public static String youngGCCumulativeTime(GCAnalysisResult result, TimeUnitType tu) {
        try {
            float youngGCCumTimeInSeconds = result.getJVMHeapStats().getGCStats().getYoungGCCumulativeTime();
            return DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(youngGCCumTimeInSeconds, tu));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Total full-GC time, with the same conversion and the same silent "" on failure.
     */
    public static String fullGCCumulativeTime(GCAnalysisResult result, TimeUnitType tu) {
        try {
            float fullGCCumTimeInSeconds = result.getJVMHeapStats().getGCStats().getFullGCCumulativeTime();
            return DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(fullGCCumTimeInSeconds, tu));
        } catch (Exception e) {
            return "";
        }
    }

    /*
      ==========================================================================================================================
        HTML Tag formatters
      ==========================================================================================================================
      */

    public static String newLine() {
        // Line break used between report fragments.
        return "<br/>";
    }

    /**
     * The strong helpers emit pre tags, while the emphasis helpers emit bold tags.
     */
    protected String endStrong() {
        // Returns a closing pre tag, despite the method name.
        return "</pre>";
    }

    protected String startStrong() {
        return "<pre>";
    }

    protected String endEmphasis() {
        return "</b>";
    }

    protected String startEmphasis() {
        return "<b>";
    }


    /**
     * Gives the same markup as recommendation().
     */
    protected String smallRecommendation() {
        return "<img src=\"assets/images/recommendation.jpg\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Recommendation\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    protected String recommendation() {
        return "<img src=\"assets/images/recommendation.jpg\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Recommendation\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    /**
     * Gives the same markup as smallWarning(), except that this one is static.
     */
    public static String warning() {
        return "<img src=\"assets/images/warning.png\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    /**
     * Gives the same markup as smallDanger().
     */
    public static String danger() {
        return "<img src=\"assets/images/fire-anim.gif\" " +
                "data-toggle=\"tooltip\" data-placement=\"top\" title=\"Serious problem discovered\" " +
                "alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    protected String smallWarning() {
        return "<img src=\"assets/images/warning.png\" data-toggle=\"tooltip\" data-placement=\"top\" title=\"Warning\" alt=\"warning\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    public static String smallDanger() {
        return "<img src=\"assets/images/fire-anim.gif\" " +
                "data-toggle=\"tooltip\" data-placement=\"top\" title=\"Serious problem discovered\" " +
                "alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;\">";
    }

    /*
      ==========================================================================================================================
        Report Data Fetching
      ==========================================================================================================================
      */

    public GCReport getReportData(HttpServletRequest request, String filePath) {
        GCReport gcReportDatas = null;
        GCReport gcReport = new GCReport();
        try {
            // String.replace changes every occurrence of the text. For example,
            // "/data/shared/x.log" becomes "/data/archived/x.log", and "unshared" would become
            // "unarchived".
            filePath = filePath.replace("shared", "archived");
            // The report is looked up with the rewritten path as its key.
            gcReportDatas = new GCReportDAO().selectReportById(filePath);
            if (gcReportDatas != null) {
                return gcReportDatas;
            } else {
                // A missing report gives a new empty GCReport, not null.
                return gcReport;
            }
        } catch (Exception e) {
            // A null filePath throws in replace before any lookup. The id is then -1, and the
            // catch returns null because gcReportDatas is still unset.
            int id = gcReportDatas != null ?
                    gcReportDatas.getId() : -1;
            s_logger.error("Failed to get the report data - " + id + ", due to " + ExceptionUtil.getDetails(e));
            return gcReportDatas;
        }
    }

    /**
     * Formats the start or end timestamp as yyyy-MM-dd in the JVM default time zone. The type is
     * matched without regard to case. Any other type, a null log or a null timestamp gives "". A
     * new formatter is built per call, so no SimpleDateFormat state is shared between threads.
     */
    public String getFormattedDate(GCAnalysisResult result, String type) {
        // A null result throws here, and the catch returns "".
        try {
            if (result.getGcLog() == null) {
                return "";
            }
            // Only the date is shown and no time of day.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            if (TYPE_START.equalsIgnoreCase(type)) {
                if (result.getGcLog().getStartTimeStamp() == null) {
                    return "";
                }
                // getWhen must return a non-null Calendar. Its zone is ignored, because formatting
                // uses the default zone, so the date shown can differ by a day from the calendar's
                // own fields.
                Calendar calStartTimeStamp = result.getGcLog().getStartTimeStamp().getWhen();
                Date startDateTimeStamp = calStartTimeStamp.getTime();
                return formatter.format(startDateTimeStamp);
            } else if (TYPE_END.equalsIgnoreCase(type)) {
                if (result.getGcLog().getEndTimeStamp() == null) {
                    return "";
                }
                Calendar calEndTimeStamp = result.getGcLog().getEndTimeStamp().getWhen();
                Date endDateTimeStamp = calEndTimeStamp.getTime();
                return formatter.format(endDateTimeStamp);
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the formatted date for - " + type + " datetime, due to " + ExceptionUtil.getDetails(e));
            return "";
        }
        // Reached for any type other than start or end, including null, because equalsIgnoreCase
        // returns false for null.
        return "";
    }

    /**
     * Inserts the string as given. getCommandLineString output is already escaped markup, so
     * escaping it again would show entities literally.
     */
    public static String buildHTMLBuilderCommandLineString(String commandLineString) {
        if (StringUtil.isValid(commandLineString)) {
            return "<div class = \"label-string-div\"><p class = \"label-string-p\">" + commandLineString + "</p></div>";
        } else {
            // Shown when the flag markup is null or not valid, for example a log without
            // command-line flags.
            return "<p>Not reported in the log.</p>";
        }
    }

}
