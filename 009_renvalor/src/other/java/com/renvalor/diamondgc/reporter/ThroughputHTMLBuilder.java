/*
 * Rates how much of the JVM run went to garbage collection and, when that share is high enough,
 * prepares a warning or danger message with an icon and a severity. process takes GC time from
 * jstat metrics first, then from pause statistics, then from the cumulative GC time, and divides
 * it by the raw JVM duration in milliseconds. The results stay in fields that the accessors read
 * afterwards, so process must run first; SafePointHTMLBuilder reads the severity to pick its own
 * icon.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThroughputHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(ThroughputHTMLBuilder.class);

	/**
	 * The empty icon, "None." and a null severity remain when the run is too short, the GC share
	 * is low, or process fails.
	 */
	private String fireDrillIcon = "";
	private Severity severity;
	private String toThroughputContent = "None.";
	private float gcTimePercentage;
	private static int WARNING_THROUGHPUT_THRESHOLD = 5;
	private static int DANGER_THROUGHPUT_THRESHOLD = 10;
	public static int MEASUREMENT_DURATION_THRESHOLD_MS = 5 * 60 * 1000;//5 minutes
	
	public static final String THROUGHPUT_TEXT_PREFIX = "Our analysis tells that your application is "
			+ "spending too much time on GC. <b>";
	
	/**
	 * The warning threshold is concatenated when the class initializes, so the text shows the
	 * value it had then.
	 */
	public static final String THROUGHPUT_TEXT_SUFFIX = "% </b> of time is spent on GC. Too much GC activity degrades"
			+ " response time + consumes CPU. It's ideal to keep GC time under <b>" + WARNING_THROUGHPUT_THRESHOLD
			+ "%</b>.";

	public static final String DUMMY = "______________" + HTMLGCReporter.newLine();

	public void process(GCAnalysisResult gcResult, HttpServletRequest request) {
		try {
			long rawJVMDuration = GCUtil.rawJVMDuration(gcResult.getGcLog());
			if (rawJVMDuration == 0) {
				return;
			}

			if ((gcResult.getJVMHeapStats() == null) || (gcResult.getJVMHeapStats().getGCStats() == null)) {
				return;
			}
			double gcTime = 0d;
			GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();

			JStatMetrics jstatMetrics = gcResult.getGcLog().getJstatMetrics();

			if ((jstatMetrics != null) && (jstatMetrics.computeTotalGCTime() > 0.0)) {
				// Each source is scaled by 1000 into milliseconds to match rawJVMDuration, which
				// is checked against a millisecond threshold.
				gcTime = jstatMetrics.computeTotalGCTime() * 1000.0f;

			} else if ((gcStats.getPauseGCTimeStats() != null) && (gcStats.getPauseGCTimeStats().getCount()>0)) {
                gcTime = gcStats.getPauseGCTimeStats().getTotalTime() * 1000.0f;
			} else {
				gcTime = gcStats.getGcCumulativeTime() * 1000f;
			}

			// Example: 30 s of GC over a 400000 ms run gives 30000 / 400000 * 100 = 7.5%, which is
			// above 5 and not above 10, so the result is WARNING.
			gcTimePercentage = (float) (((float)gcTime / rawJVMDuration) * 100f);

			// The percentage is stored before this check, so getGCTimePercentage reports it even
			// for runs under five minutes that get no message.
			if (rawJVMDuration < MEASUREMENT_DURATION_THRESHOLD_MS) {
            	return;
            }

            if (gcTimePercentage <= WARNING_THROUGHPUT_THRESHOLD) {
            	return;
            }

			if (gcTimePercentage > DANGER_THROUGHPUT_THRESHOLD) {
				fireDrillIcon = HTMLGCReporter.danger();
				severity = Severity.DANGER;
			} else {
				fireDrillIcon = HTMLGCReporter.warning();
				severity = Severity.WARNING;
			}

			toThroughputContent = THROUGHPUT_TEXT_PREFIX + DataFormatter.decimalFormat(gcTimePercentage) + THROUGHPUT_TEXT_SUFFIX
					+ HTMLGCReporter.newLine()
					+ BusinessOppurtunity.POOR_THROUGHPUT.widget(request);
			
			s_logger.error(BusinessOppurtunity.POOR_THROUGHPUT.logMessage());

		} catch (Exception e) {
			s_logger.error("Failed to compute throughput: " + ExceptionUtil.getDetails(e));
		}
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
