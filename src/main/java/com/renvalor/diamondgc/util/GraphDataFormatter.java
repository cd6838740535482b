/*
 * Decides which GC events to thin out of a chart and formats the kept events as JavaScript
 * data-point text. init must run before maskEvent. It stores the total event count, the heap
 * statistics and a mask ratio from computeMaskEventCount, and it resets the young-GC counter that
 * maskEvent advances across calls. Young events are masked only when the total exceeds
 * GC_EVENTS_THRESHOLD. Even then, events that report metaspace or perm-gen sizes, a slow real time
 * or a long stop-the-world phase are kept. buildDateString and buildDataPoint produce fragments
 * such as new Date(...) calls and { x: ..., y: ... }, entries.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphDataFormatter implements IJSONDataFormatter { 
	private static final Logger s_logger = LogManager.getLogger(GraphDataFormatter.class);

    /**
     * Masking starts only when the total reported to init is greater than this count.
     */
    public static final int GC_EVENTS_THRESHOLD = 10000;
    
    private int totalGCEvents;
    /**
     * Ratio from computeMaskEventCount: about one young event in every maskCount that reach the
     * counting step is kept.
     */
    private int maskCount;
    /**
     * Counts young events that reached the counting step since the last kept one; it persists
     * across maskEvent calls until init resets it.
     */
    private long youngGCEventCount;
    private JVMHeapStats heapStats;

    /**
     * Integer division truncates before rounding, so 25000 events with 10000 allowed gives 2. A
     * zero allowedEvents throws ArithmeticException, which is logged, and the method then returns
     * 1.
     */
    public int computeMaskEventCount(int totalEventCount, int allowedEvents) {
        try {
            return Math.round((totalEventCount/allowedEvents));
        } catch (Exception e) {
            s_logger.error("Failed to computeMaskEventCount: " + ExceptionUtil.getDetails(e));
        }

        return 1;
    }

    
    @Override
	public void init(int totalGCEvents, int allowedEvents, JVMHeapStats heapStats) {
        this.totalGCEvents = totalGCEvents;
        this.maskCount = computeMaskEventCount(totalGCEvents, allowedEvents);
        
        this.heapStats = heapStats;
        this.youngGCEventCount = 0;        
    }

    @Override
	public boolean maskEvent(GCEvent gcEvent) {
        // At or below the threshold nothing is masked, whatever the event type.
        if (totalGCEvents > GC_EVENTS_THRESHOLD) {

            // don't mask events that have PermSize or MetaspaceSize metadata
            if (isPermOrMetaSpaceReported(gcEvent)) {
                return Boolean.FALSE;
            }

            // Only YOUNG events can be masked; every other type falls through to FALSE.
            if (gcEvent.getGcType() == GCEventType.YOUNG) {
                try {
                    if (gcEvent.getGcTime() != null) {
                        // don't mask event if young gc is greater than or equal to the 80th percentile
                        if (gcEvent.getGcTime().getRealTime() >= heapStats.getGCStats().getYoungGCMaxTime80Percent()) {
                            return Boolean.FALSE;
                        }

                        // don't mask event if stw time is greater than avg pause gc time
                        if (isPauseTimeHigh(gcEvent, heapStats)) {
                            return Boolean.FALSE;
                        }
                    }
                } catch (Exception e) {
                } // Do nothing

                // With maskCount 3 the counter goes 1 (masked), 2 (masked), 3 (kept, reset to 0),
                // so every third young event survives. With maskCount 0 or 1 the counter is never
                // below it, so no event is masked. Any exception in the timing checks above, such
                // as null GC stats, is swallowed and the event reaches this step.
                youngGCEventCount += 1;
                if (youngGCEventCount < this.maskCount) {
                    return Boolean.TRUE;
                } else {
                    youngGCEventCount = 0;
                }
            }
        }

        return Boolean.FALSE;
    }

    private boolean isPauseTimeHigh(GCEvent gcEvent, JVMHeapStats heapStats) {
        try {
            // A missing stats object or a negative average leaves no baseline, so the event is not
            // treated as a long pause.
            if (heapStats.getGCStats() == null ||
                heapStats.getGCStats().getPauseGCTimeStats() == null ||
                heapStats.getGCStats().getPauseGCTimeStats().getAvgTime() < 0) {
                return Boolean.FALSE;
            }

            final List<Float> pauseTimes = gcEvent.getGcTime().getPhaseSTWTimes();
            if (pauseTimes == null || pauseTimes.size() == 0) {
                return Boolean.FALSE;
            }

            float avgPauseTime = heapStats.getGCStats().getPauseGCTimeStats().getAvgTime();
            Iterator<Float> iterator = pauseTimes.iterator();
            while (iterator.hasNext()) {
                Float pauseTime = iterator.next();
                // One phase longer than the average is enough to keep the event; null entries are
                // skipped.
                if (pauseTime != null && pauseTime > avgPauseTime) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        return Boolean.FALSE;
    }

    public boolean isPermOrMetaSpaceReported(GCEvent gcEvent) {
        // don't mask events that have PermSize or MetaspaceSize metadata
        if (gcEvent == null) {
            return Boolean.FALSE;
        }

        if (gcEvent.getMetaSpaceSize() != null) {
            return Boolean.TRUE;
        }
        if (gcEvent.getPermGenSize() != null) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    @Override
	public String buildDateString(Calendar when, Boolean isAbsolute) {
        StringBuilder dateString = new StringBuilder();
        if (when == null) {
            return dateString.toString();
        }

        // Calendar.MONTH is zero-based, as the month argument of the JavaScript Date constructor
        // is; for example, the third month, day 5, 14:07:09 gives new Date(year,2,5,14,7,9).
        dateString.append("new Date(")
                  .append(when.get(Calendar.YEAR))
                  .append(',')
                  .append(when.get(Calendar.MONTH))
                  .append(',')
                  .append(when.get(Calendar.DAY_OF_MONTH))
                  .append(',')
                  .append(when.get(Calendar.HOUR_OF_DAY))
                  .append(',')
                  .append(when.get(Calendar.MINUTE))
                  .append(',')
                  .append(when.get(Calendar.SECOND))
                  .append(')')
                  ;

        return dateString.toString();
    }

    @Override
	public String buildDataPoint(String dateString, String yValue, String formatType, String causeTypeDisplayText) {
        try {
            StringBuilder builder = new StringBuilder();
            // formatType follows yValue with no separator. When StringUtil.isValid accepts the
            // cause text, it is escaped and becomes an e property in single quotes. The trailing
            // comma lets callers join points into an array body.
            builder.append("{ x: ")
                    .append(dateString)
                    .append(", y: ")
                    .append(yValue)
                    .append(formatType)
                    .append(StringUtil.isValid(causeTypeDisplayText) ? ",e:'" + escapeJavaScript(causeTypeDisplayText) + "'" : "")
                    ;
            builder.append(" },");

            return builder.toString();
        } catch (Exception e) {
            s_logger.info("Failed to buildDataPoint: " + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder().toString();
    }

    private static String escapeJavaScript(String text) {
        final StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/'
                    || c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public static final int RECLAIMED_PERCENTAGE = 10;
}
