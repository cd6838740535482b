/*
 * Scans a parsed GC log for runs of closely spaced full collections and reports runs of at least
 * six as ConsecutiveFullGCStats. doAnalyze walks the events in order, keeping the current run's
 * count, its events, its first event and the last full GC seen. A full GC counts only when
 * isGCTimeGreaterThanThreshold accepts it. A run breaks when the gap to the previous full GC
 * reaches getAcceptableWindowBetweenFullGC, or when enough non-full events come between, the
 * number depending on the collector. Each qualifying run becomes a ConsecutiveGCEvent, and one
 * reaching the last visited event also sets the problem-at-end flag.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.util.GCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ConsecutiveFullGCAnalyzer extends BaseDiamondGCAnalyzer
{
    /**
     * Minimum run length, compared with >=, so the sixth closely spaced full GC makes a run
     * reportable.
     */
    public static final int MAX_REPEATED_FULL_GC_COUNT = 6;

    /**
     * For non G1GC algorithms, Full GC should be spaced by atleast 10
     * minute(600000 ms) G1GC is not same, Full GC is acceptable even if they
     * are followed within the gap of 60 seconds(60000 ms)
     */
    public static final int GAP_BETWEEN_FULL_GC = 600000;
    public static final int G1_GAP_BETWEEN_FULL_GC = 60000;
    /**
     * Pause limit in seconds, compared against the event's real time; only pauses strictly above
     * it count.
     */
    public static final float FULL_GC_THRESHOLD_SEC = 0.05f;

    /**
     * Gap in milliseconds that separates runs: 60000 for G1 and IBM logs, 600000 otherwise, so
     * full GCs five minutes apart join one run on other logs but not on G1.
     */
    public int getAcceptableWindowBetweenFullGC(GCLog gcLog)
    {

        if (gcLog.isG1GCLog() || gcLog.isIBMGCLog())
        {
            return G1_GAP_BETWEEN_FULL_GC;
        }

        return GAP_BETWEEN_FULL_GC;
    }

    /**
     * Checks the time taken by GC Event to switch the Full GC state.
     * 
     * @param gcLog
     *            - GC Log
     * @param gcEvent
     *            - GC Event
     * @return true of full GC taken time exceeds acceptable threshold time.
     */
    public static boolean isGCTimeGreaterThanThreshold(GCLog gcLog, GCEvent gcEvent)
    {
        float gcTime;
        Boolean isGCHappened = false;

        if (gcEvent == null)
        {
            return Boolean.FALSE;
        }

        else
        {
            // Zing logs accept every non-null event regardless of its duration.
            if (gcLog.isZingGCLog())
            {
                return Boolean.TRUE;
            }

            // A missing time counts as zero and never passes; real time 0.08 passes, while 0.05
            // does not because the test is strict.
            if (gcEvent.getGcTime() != null)
            {
                gcTime = gcEvent.getGcTime().getRealTime();
            }
            else
            {
                gcTime = 0;
            }

            if (gcTime > FULL_GC_THRESHOLD_SEC)
            {
                return Boolean.TRUE;
            }
        }

        return isGCHappened;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renvalor.diamondgc.analyzer.BaseDiamondGCAnalyzer#doAnalyze(com.renvalor
     * .diamondgc.entity.GCLog,
     * javax.servlet.http.HttpServletRequest)
     */
    @Override
    public ConsecutiveFullGCStats doAnalyze(GCLog gcLog, HttpServletRequest httpServletRequest)
    {
        if (gcLog == null)
        {
            return null;
        }

        List<GCEvent> gcEvents = gcLog.getGcEvents();
        if (gcEvents == null)
        {
            return null;
        }

        int consecutiveFullGCCount = 0;
        int consecutiveYoungGCCount = 0;
        List<GCEvent> consecutiveFullGCEvents = new ArrayList<GCEvent>();
        GCEvent consecutiveFullGC_1stEvent = null;
        GCEvent prevFullGCEvent = null;
        Boolean isProblemAtEnd = Boolean.FALSE;
        List<ConsecutiveGCEvent> repeatedFullGCEvents = new ArrayList<ConsecutiveGCEvent>();
        boolean isLastEvent = Boolean.FALSE;

        // With an empty list this is -1 and the loop never runs, giving stats with an empty list
        // and false.
        int gcEventsToLoop = gcEvents.size() - 1;

        for (int counter = 0; counter < gcEventsToLoop; counter++)
        {
            GCEvent gcEvent = gcEvents.get(counter);
            // True on the final index the loop visits, so a run still open when scanning stops can
            // be recorded.
            isLastEvent = (counter + 1 == gcEventsToLoop);

            if (gcEvent.getGcEventType() == GCEventType.FULL
                    && isGCTimeGreaterThanThreshold(gcLog, gcEvent))
            {
                // A gap at or beyond the window closes the current run, recording it if long
                // enough, and this event becomes the new reference without being counted.
                if (prevFullGCEvent != null
                        && GCUtil.timeDiffInMs(prevFullGCEvent, gcEvent) >= getAcceptableWindowBetweenFullGC(
                                gcLog))
                {
                    if (consecutiveFullGCCount >= MAX_REPEATED_FULL_GC_COUNT)
                    {
                        repeatedFullGCEvents.add(
                                new ConsecutiveGCEvent(consecutiveFullGC_1stEvent, consecutiveFullGCEvents,
                                        consecutiveFullGCCount));
                    }
                    consecutiveFullGCCount = 0;
                    consecutiveFullGCEvents.clear();
                    prevFullGCEvent = gcEvent;
                }
                else
                {
                    // Also taken for the first accepted full GC, while prevFullGCEvent is still
                    // null.
                    consecutiveFullGCCount++;
                    // Restarting the young count means only uninterrupted non-full events can
                    // break the run.
                    consecutiveYoungGCCount = 0;
                    consecutiveFullGCEvents.add(gcEvent);
                    if (consecutiveFullGCCount == 1)
                    {
                        consecutiveFullGC_1stEvent = gcEvent;
                    }
                    // Records a qualifying run that reaches the last visited index, since no later
                    // event would close it.
                    if (isLastEvent && (consecutiveFullGCCount >= MAX_REPEATED_FULL_GC_COUNT))
                    {
                        repeatedFullGCEvents.add(
                                new ConsecutiveGCEvent(consecutiveFullGC_1stEvent, consecutiveFullGCEvents,
                                        consecutiveFullGCCount));
                        isProblemAtEnd = Boolean.TRUE;
                    }
                    prevFullGCEvent = gcEvent;
                }
            }
            else if (gcEvent.getGcEventType() != GCEventType.FULL)
            {
                // Reached only by non-full events; full GCs at or below the pause limit skip both
                // branches and leave the run untouched.
                if (consecutiveFullGCCount >= MAX_REPEATED_FULL_GC_COUNT)
                {
                    repeatedFullGCEvents.add(
                            new ConsecutiveGCEvent(consecutiveFullGC_1stEvent, consecutiveFullGCEvents,
                                    consecutiveFullGCCount));
                    consecutiveFullGCCount = 0;
                }
                consecutiveYoungGCCount++;
                // Zing resets the run after one non-full event and other logs after two in a row,
                // while G1 and IBM logs are never reset here.
                if (gcLog.isZingGCLog())
                {
                    if (consecutiveYoungGCCount >= 1)
                    {
                        consecutiveFullGCCount = 0;
                        consecutiveFullGCEvents.clear();
                    }
                }
                else if (!(gcLog.isG1GCLog() || gcLog.isIBMGCLog()))
                {
                    /*
                     * Not reset for G1GC in case of mixed collection happened
                     * more than once.
                     */
                    if (consecutiveYoungGCCount >= 2)
                    {
                        consecutiveFullGCCount = 0;
                        consecutiveFullGCEvents.clear();
                    }
                }
            }
        }
        // Returned even when nothing qualified, then with an empty list and false.
        return new ConsecutiveFullGCStats(repeatedFullGCEvents, isProblemAtEnd.booleanValue());
    }
}
