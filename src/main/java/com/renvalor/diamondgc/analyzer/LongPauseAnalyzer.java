/*
 * Collects every GC pause that meets or exceeds the pause time limit from a log's events.
 * Stop-the-world times are used when the stats show at least one pause; otherwise each event's
 * real time is used. The stats and threshold come from setters, and the app name for the limit
 * comes from the request given to the constructor.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class LongPauseAnalyzer extends BaseDiamondGCAnalyzer {
    public static long PAUSE_TIME_LIMIT_DANGER_SEC = 60;

    private GCStats gcStats;
    private GCThreshold threshold;
    private HttpServletRequest request;

    public LongPauseAnalyzer() {

    }

    public LongPauseAnalyzer(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Returns null for a null log or a null event list. Otherwise it returns a list that may be
     * empty, where one event can contribute several entries.
     */
    @Override
    public List<Float> doAnalyze(GCLog gcLog, HttpServletRequest currentRequest) {

        if (gcLog == null) {
            return null;
        }

        List<GCEvent> gcEvents = gcLog.getGcEvents();
        if (gcEvents == null) {
            return null;
        }

        // STW mode needs pause stats with a count above zero; missing stats fall back to real
        // time.
        boolean useSTWTime = Boolean.FALSE;
        if (gcStats != null && gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
            useSTWTime = Boolean.TRUE;
        }

        List<Float> longPauses = new ArrayList<>();
        // app name comes from the request given at construction
        float pauseTimeLimit = getPauseTimeLimit(gcLog, threshold, YCUtil.appName(request), currentRequest);

        for (GCEvent gcEvent : gcEvents) {
            GCTime gcTime = gcEvent.getGcTime();
            if (gcTime == null) {
                continue;
            }

            float actualTime = 0.0f;
            // When an event has per-phase STW times, each phase is compared on its own and the
            // event's overall STW time is not checked.
            if (useSTWTime) {
                // get the times of all STW phases
                List<Float> phasesSTWTimes = gcEvent.getGcTime().getPhaseSTWTimes();
                if (phasesSTWTimes != null && phasesSTWTimes.size() > 0) {
                    // check all the STW phase times
                    for (Float phaseSTWTime : phasesSTWTimes) {
                        if (phaseSTWTime >= pauseTimeLimit) {
                            longPauses.add(phaseSTWTime);
                        }
                    }
                    continue;
                } else {
                    // A missing STW time counts as 0.0, which is reported only if the limit is
                    // zero or negative.
                    actualTime = (gcTime.getSTWTime() != null) ? gcTime.getSTWTime().floatValue() : 0.0f;
                }
            } else {
                actualTime = gcTime.getRealTime();
            }

            if (actualTime >= pauseTimeLimit) {
                longPauses.add(actualTime);
            }
        }

        return longPauses;
    }

    /**
     * A configured threshold wins only when it is greater than 0.0; otherwise the
     * GC_MAX_PAUSE_TIME threshold for the app name and request is used.
     */
    public static float getPauseTimeLimit(GCLog gcLog, GCThreshold gcThreshold, String appName, HttpServletRequest request) {
        if (gcThreshold != null && gcThreshold.getPauseTimeLimit() > 0.0f)
            return gcThreshold.getPauseTimeLimit();

        if (gcLog != null && gcLog.isSingleGeneration()) {
            return Threshold.GC_MAX_PAUSE_TIME.value(appName, request);
        }

        return Threshold.GC_MAX_PAUSE_TIME.value(appName, request);
    }

    public void setGCStats(GCStats gcStats) {
        this.gcStats = gcStats;
    }

    public void setThreshold(GCThreshold threshold) {
        this.threshold = threshold;
    }

}
