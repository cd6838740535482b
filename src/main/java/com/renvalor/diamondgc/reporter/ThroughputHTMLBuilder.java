/*
 * Judges how much of the JVM's run was spent stopped for GC and turns that into a severity, an
 * icon and an explanatory HTML message for the report. process first computes the stop-time
 * percentage from GC time plus allocation-stall time over the raw JVM duration. It then compares
 * that percentage with an app-specific threshold and with a fixed warning level. The result is
 * stored in instance fields that the getters expose afterwards, so each instance holds one
 * analysis and its getters are meaningful only after process has run.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.util.YCUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThroughputHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(ThroughputHTMLBuilder.class);
    private String fireDrillIcon = "";
    private Severity severity;
    /**
     * Stays "None." with a null severity and an empty icon unless process reaches a warning or
     * danger verdict.
     */
    private String toThroughputContent = "None." ;
    private float gcTimePercentage;

    /**
     * Logs shorter than this still get a percentage, but no severity verdict.
     */
    public static int MEASUREMENT_DURATION_THRESHOLD_MS = 5 * 60 * 1000 ; // 5 Minutes
    public static final String THROUGHPUT_TEXT_PREFIX = "Our analysis tells that your application is spending too much time on GC. <b>";
    public static final String THROUGHPUT_TEXT_SUFFIX = "% </b> of time is spent on GC. Too much GC activity degrades response time and increases CPU consumption. It's ideal to keep GC time under <b>"; // 5% or threshold is suffixed

    public static final String DUMMY = "______________" + HTMLGCReporter.newLine();
    /**
     * GC-time percentage at or above which a warning is raised when the danger threshold is not
     * reached.
     */
    public static final int REC_THRESHOLD = 5;
    public ThroughputHTMLBuilder() {
    }

    /**
     * Takes the first usable source in a fixed order: jstat total GC time if positive, otherwise
     * total pause time if any pauses were counted, otherwise cumulative GC time. All three are
     * scaled by 1000, so callers compare the result with the raw JVM duration. Callers must ensure
     * that the heap stats and GC stats are non-null, as process does.
     */
    public static double getGCTime(GCAnalysisResult gcResult) {
        double gcTime = 0d;
        GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();
        JStatMetrics jstatMetrics = gcResult.getGcLog().getJstatMetrics();
        if (jstatMetrics != null && jstatMetrics.computeTotalGCTime() > 0) {
            gcTime = jstatMetrics.computeTotalGCTime() * 1000;
        }
        else if (gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
            gcTime = gcStats.getPauseGCTimeStats().getTotalTime() * 1000;
        }
        else {
            gcTime = (gcStats.getGcCumulativeTime() * 1000);// multiplied by 1000 to match the number units
        }

        return gcTime;
    }

    /**
     * Returns 0 when there are no allocation-stall stats or when reading them throws, so a missing
     * figure never blocks the throughput computation.
     */
    public static double getAllocationStallTime(GCAnalysisResult gcResult)
    {
        try {
            GCTimeStats gcTimeStats = gcResult.getJVMHeapStats().getAllocationStallStats();
            if (gcTimeStats == null) {
                return 0d;
            }
            return gcTimeStats.getTotalTime() * 1000;
        } catch(Exception e) {
            s_logger.error("Failed in getAllocationStallTime(): " + ExceptionUtil.getBriefDetails(e));
        }
        return 0d;
    }

    /**
     * The runtime profile changes no figure of this section, so this is the plain process.
     */
    public void process(GCAnalysisResult gcResult, HttpServletRequest request, GCRuntimeProfile profile) {
        process(gcResult, request);
    }

    public void process(GCAnalysisResult gcResult,  HttpServletRequest request) {
        try {
            long rawJVMDuration = GCUtil.rawJVMDuration(gcResult.getGcLog());
            if (rawJVMDuration == 0) {
                return;
            }

            if (gcResult.getJVMHeapStats() == null ||
                    gcResult.getJVMHeapStats().getGCStats() == null) {
                return;
            }

            double gcTime = getGCTime(gcResult);
            double allocationStallTime = getAllocationStallTime(gcResult);
            double totalStopTime = gcTime + allocationStallTime;
            // The division is done in float and then capped at 100. For example, 30000 of GC time
            // over a duration of 600000 gives 5%.
            gcTimePercentage = 100.0f * ((float) totalStopTime / rawJVMDuration);
            gcTimePercentage = Math.min(gcTimePercentage, 100.0f);

            String appName = YCUtil.appName(request);
            Float percentageFloat = Threshold.GC_THROUGHPUT_PERCENTAGE.value(appName, request);
            // A null threshold fails on unboxing and is caught below. By then gcTimePercentage is
            // already set, but no severity is assigned.
            float percentage = (float)percentageFloat;
            // The threshold is stored as a throughput percentage, so the GC-time limit is its
            // complement. A value of 90 gives a limit of 10.
            float thresholdGCThroughput = 100.0f - percentage;

            // This check comes after the percentage is stored, so getGCTimePercentage still
            // reports a value for short runs.
            if (rawJVMDuration < MEASUREMENT_DURATION_THRESHOLD_MS) {
                return; // not enough measurement points.
            }

            if (gcTimePercentage >= thresholdGCThroughput) {
                throughtPutDanger(request, thresholdGCThroughput);
                s_logger.info(BusinessOppurtunity.POOR_THROUGHPUT.logMessage());
            } else if (gcTimePercentage >= REC_THRESHOLD){
                fireDrillIcon = HTMLGCReporter.warning();
                severity = Severity.WARNING;
                toThroughputContent = new StringBuilder(THROUGHPUT_TEXT_PREFIX)
                        .append(DataFormatter.decimalFormat(gcTimePercentage)).append(THROUGHPUT_TEXT_SUFFIX).append(REC_THRESHOLD).append("%</b>.")
                        .append(BusinessOppurtunity.POOR_THROUGHPUT.widget(request))
                        .toString();
                s_logger.info(BusinessOppurtunity.GC_THROUGHPUT_IMPROVEMENTS.logMessage());
            }
        }catch(Exception e) {
            s_logger.error("Failed to compute throughput: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Relies on gcTimePercentage having been set already, and quotes the app-derived limit in the
     * message.
     */
    public void throughtPutDanger(HttpServletRequest request, float thresholdGCThroughput)
    {
        fireDrillIcon = HTMLGCReporter.danger();
        severity = Severity.DANGER;
        toThroughputContent = new StringBuilder(THROUGHPUT_TEXT_PREFIX)
                .append(DataFormatter.decimalFormat(gcTimePercentage)).append(THROUGHPUT_TEXT_SUFFIX).append(thresholdGCThroughput).append("%</b>.")
                .append(BusinessOppurtunity.POOR_THROUGHPUT.widget(request))
                .toString();
    }
    public String fireDrillIcon() {
        return fireDrillIcon;
    }

    public String toThroughputContent() {
        return toThroughputContent;
    }

    public float getGCTimePercentage() {
        return gcTimePercentage;
    }

    public void setGcTimePercentage(float gcTimePercentage) {
        this.gcTimePercentage = gcTimePercentage;
    }

    public Severity getSeverity() {
        return severity;
    }

    protected void setSeverity(Severity severity) {
        this.severity = severity;
    }
}
