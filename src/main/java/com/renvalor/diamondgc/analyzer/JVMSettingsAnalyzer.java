/*
 * Builds a list of JVM-settings recommendations for one GC analysis result. The static find
 * methods read the throughput and long-pause problems from the result. They then configure an
 * analyzer instance with heap stats, GC cause stats and those two flags, and store whatever
 * analyze returns on the result. doAnalyze first checks the collector type and command-line flags.
 * Only when the log spans at least 6 whole hours does it go on to suggest resizing generations,
 * using young GC decision points and peak-usage percentages. doAnalyze reads heapStats and
 * gcCauseStats straight from the fields, so the setters must run before analyze is called.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.solution.RecommendationBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.Pair;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JVMSettingsAnalyzer extends BaseDiamondGCAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(JVMSettingsAnalyzer.class);

	private JVMHeapStats heapStats;
	private List<GCCauseDisplayData> gcCauseStats;
	private HttpServletRequest request;

	private boolean isPoorGCThroughput;
	private boolean isLongPause;

	/**
	 * Derives both problem flags from the result's problem set; a null problem set counts as
	 * neither problem.
	 */
	public static void find(GCAnalysisResult result, HttpServletRequest request) {
		boolean isPoorGCThroughput = (result.getGCProblems() != null)
				&& result.getGCProblems().contains(GCProblemType.THROUGHPUT_SUFFERING);
		boolean isLongPause = (result.getGCProblems() != null) && result.getGCProblems().contains(GCProblemType.LONG_PAUSE);
		find(result, request, isPoorGCThroughput, isLongPause);
	}

	public static void find(GCAnalysisResult result, HttpServletRequest request, boolean isPoorGCThroughput,
			boolean isLongPause) {
		// Any exception, including one thrown during analysis, is logged and no recommendations
		// are added.
		try {
			// An existing non-empty recommendation list means this result was already analyzed, so
			// a repeat call adds nothing.
			if (result.getJvmHeapSizeRecommendations().size() > 0) {
				return;
			}

			JVMSettingsAnalyzer jvmHeapSizeAnalyzer = new JVMSettingsAnalyzer();
			jvmHeapSizeAnalyzer.setHeapStats(result.getJVMHeapStats());
			jvmHeapSizeAnalyzer.setGCCauseStats(result.getGcCauseStats());
			jvmHeapSizeAnalyzer.setRequest(request);
			jvmHeapSizeAnalyzer.setPoorGCThroughput(isPoorGCThroughput);
			jvmHeapSizeAnalyzer.setLongPause(isLongPause);

			// The raw List cast is needed because analyze returns Object, while doAnalyze builds a
			// List of Recommendation.
			result.addJVMHeapSizeRecommendations((List) jvmHeapSizeAnalyzer.analyze(result.getGcLog(), request));
		} catch (Exception e) {
			s_logger.error("Failed to do analysis: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * True when the percentage DataFormatter.percentage computes from peakSize and genSize is
	 * strictly below PEAK_LIMIT_PERCENTAGE. A null generation size, or a result of -1.0, means the
	 * percentage can't be judged, so the answer is false. For example, a percentage of 45 returns
	 * true, while 60 returns false because the comparison is strict.
	 */
	public boolean canLower(Long genSize, Long peakSize) {
		if (genSize == null)
			return Boolean.FALSE;
		float peakPercentage = DataFormatter.percentage(peakSize, genSize);
		if (peakPercentage == -1.0f)
			return Boolean.FALSE;
		return (peakPercentage < PEAK_LIMIT_PERCENTAGE);
	}

	public final static int PEAK_LIMIT_PERCENTAGE = 60;
	/**
	 * Labels passed to buildHeapRecommendation to name the area whose size could be lowered.
	 */
	public final static String YOUNG_GENERATION = "Young Generation";
	public final static String OLD_GENERATION = "Old Generation";
	public final static String PERM_GENERATION = "Perm Generation";
	public final static String METASPACE = "Metaspace";
	public final static String OVERALL_HEAP = "Heap";

	/**
	 * Flag names looked up in the log's command-line flags; CONCURRENT_GC_THREADS and
	 * PARALLEL_GC_THREADS are read for their values rather than just their presence.
	 */
	public final static String USE_STRING_DEDUPLICATION = "UseStringDeduplication";
	public final static String USE_GCLOG_FILE_ROTATION = "UseGCLogFileRotation";
	public final static String USE_CMS = "UseConcMarkSweepGC";
	public final static String USE_COMPRESSED_OOPS = "UseCompressedOops";
	public final static String USE_PARALLEL_GC = "UseParallelGC";
	public final static String USE_PARALLEL_OLD_GC = "UseParallelOldGC";
	public final static String CONCURRENT_GC_THREADS = "ConcGCThreads";
	public final static String PARALLEL_GC_THREADS = "ParallelGCThreads";
	public final static String NEW_SIZE = "NewSize";
	public final static String SURVIVOR_RATIO = "SurvivorRatio";

	@Override
	public Object doAnalyze(GCLog gcLog, HttpServletRequest request) {
		List<Recommendation> recommendations = new ArrayList<>();

		// For G1, string deduplication is suggested only if the flag is absent, but the important
		// G1 arguments are added for every G1 log.
		if (gcLog.isG1GCLog()) {
			if (!CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_STRING_DEDUPLICATION)) {
				recommendations.add(RecommendationBuilder.stringDeDupG1GC(request));
				s_logger.info(BusinessOppurtunity.STRING_DEDUPLICATION.logMessage());
			}

			recommendations.add(RecommendationBuilder.importantG1arguments(request));
			s_logger.info(BusinessOppurtunity.IMPORTANT_G1_ARGUMENTS.logMessage());
		}

		if (gcLog.isZGCLog()) {
			if (!CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_STRING_DEDUPLICATION)) {
				recommendations.add(RecommendationBuilder.stringDeDupZGC(request));
				s_logger.info(BusinessOppurtunity.STRING_DEDUPLICATION.logMessage());
			}

			recommendations.add(RecommendationBuilder.IMPORTANT_ZGC_ARGUMENTS);
			s_logger.info(BusinessOppurtunity.IMPORTANT_ZGC_ARGUMENTS.logMessage());
		}

		// Either parallel collector flag is enough to add the parallel GC argument advice.
		if (CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_PARALLEL_GC)
				|| CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_PARALLEL_OLD_GC)) {
			recommendations.add(RecommendationBuilder.IMPORTANT_PARALLEL_GC_ARGUMENTS);
			s_logger.info(BusinessOppurtunity.IMPORTANT_PARALLEL_GC_ARGUMENTS.logMessage());
		}

		// CMS is detected either from the flag or from the log format itself.
		if (CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_CMS) || gcLog.isCMSGCLog()) {
			recommendations.add(RecommendationBuilder.cmsDeprecated(request));
			s_logger.info(BusinessOppurtunity.CMS_DEPRECATED.logMessage());
		}

		if (CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_GCLOG_FILE_ROTATION)) {
			recommendations.add(RecommendationBuilder.gcLogFileRotation(request));
			s_logger.info(BusinessOppurtunity.USE_GCLOG_FILE_ROTATION.logMessage());
		}

		if (CommandLineFlags.contains(gcLog.getCommandLineFlags(), USE_COMPRESSED_OOPS)) {
			recommendations.add(RecommendationBuilder.compressedOOps(request));
			s_logger.info(BusinessOppurtunity.USE_COMPRESSED_OOPS.logMessage());
		}

		// Each thread-count flag is checked on its own, so a log with low values for both flags
		// gets two recommendations.
		validateGCThreadCount(gcLog.getCommandLineFlags(), recommendations, CONCURRENT_GC_THREADS);
		validateGCThreadCount(gcLog.getCommandLineFlags(), recommendations, PARALLEL_GC_THREADS);

		if (isInitAndMaxSizeDifferent(gcLog.getCommandLineFlags())) {
			recommendations.add(RecommendationBuilder.initialMaxHeapsize(request));
			s_logger.info(BusinessOppurtunity.INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS.logMessage());
		}

		// Under G1, any explicit young or old size, NewSize, or SurvivorRatio setting triggers the
		// generation-configured advice.
		if (gcLog.isG1GCLog()) {
			CommandLineFlags cmdLineFlags = gcLog.getCommandLineFlags();
			if (cmdLineFlags != null && (cmdLineFlags.getConfiguredYoungGenSize() != null
					|| cmdLineFlags.getConfiguredOldGenSize() != null
					|| CommandLineFlags.contains(gcLog.getCommandLineFlags(), NEW_SIZE)
					|| CommandLineFlags.contains(gcLog.getCommandLineFlags(), SURVIVOR_RATIO))) {
				recommendations.add(RecommendationBuilder.G1_GEN_CONFIGURED);
				s_logger.info(BusinessOppurtunity.G1_GENERATIONAL_SPACE_CONFIGURED.logMessage());
			}
		}

		// Generation sizing advice needs at least 6 hours of log. A duration such as "12 hrs"
		// yields 12 from the text before the first space and continues. "5 hrs", or any duration
		// not ending in " hrs", returns the recommendations gathered so far.
		String duration = GCUtil.toJVMDuration(gcLog);
		if (!duration.endsWith(" hrs"))
			return recommendations;

		int endIndex = duration.indexOf(" ");
		int durationInHours = Integer.valueOf(duration.substring(0, endIndex));
		if (durationInHours < 6)
			return recommendations;

		// Once set, this flag stops any later young-size change advice and, for non-G1 logs, the
		// young and old lower-size advice.
		boolean isGenAlterationRecommended = Boolean.FALSE;

		// The checks are ordered. Frequent young GCs, or a young generation under a third of the
		// heap, lead to advice to increase the young size. Only if neither holds does a high young
		// pause share lead to advice to decrease it. At most one of the three is added.
		if (isPoorGCThroughput) {
			Pair<Boolean, Boolean> youngGCDecissionPoints = getYoungGCDecissionPoints(gcLog);

			// young GCs running frequently: increase young gen size
			if (youngGCDecissionPoints.el1) {
				recommendations.add(RecommendationBuilder.gcThroughputIncreaseYoungGenSize(gcLog.isG1GCLog()));
				isGenAlterationRecommended = Boolean.TRUE;
			} else if (isYoungGenLessThanOneThird()) {
				recommendations.add(RecommendationBuilder.gcThroughputIncreaseYoungGenSize(gcLog.isG1GCLog()));
				isGenAlterationRecommended = Boolean.TRUE;
			} else if (youngGCDecissionPoints.el0) {
				recommendations.add(RecommendationBuilder.gcThroughputDecreaseYoungGenSize(gcLog.isG1GCLog()));
				isGenAlterationRecommended = Boolean.TRUE;
			}
		}

		// The long-pause path runs only when throughput gave no resize advice, and it can only
		// suggest decreasing the young size.
		if (!isGenAlterationRecommended && isLongPause) {
			Pair<Boolean, Boolean> youngGCDecissionPoints = getYoungGCDecissionPoints(gcLog);

			if (youngGCDecissionPoints.el0) {
				recommendations.add(RecommendationBuilder.gcPauseDecreaseYoungGenSize(gcLog.isG1GCLog()));
				isGenAlterationRecommended = Boolean.TRUE;
			}
		}

		// The flag isn't updated inside this block, so a non-G1 log can get both the young and the
		// old lower-size recommendations.
		if (!gcLog.isG1GCLog()) {
			if (!isGenAlterationRecommended && canLower(heapStats.getYoungGenSize(), heapStats.getPeakYoungGenSize())) {
				float youngPeakPercentage = DataFormatter.percentage(heapStats.getPeakYoungGenSize(),
						heapStats.getYoungGenSize());
				recommendations.add(RecommendationBuilder.buildHeapRecommendation(YOUNG_GENERATION, youngPeakPercentage));
				s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
			}

			if (!isGenAlterationRecommended && canLower(heapStats.getOldGenSize(), heapStats.getPeakOldGenSize())) {
				float oldGenPeakPercentage = DataFormatter.percentage(heapStats.getPeakOldGenSize(),
						heapStats.getOldGenSize());
				recommendations.add(RecommendationBuilder.buildHeapRecommendation(OLD_GENERATION, oldGenPeakPercentage));
				s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
			}
		}

		// Perm, metaspace and overall heap are checked for every collector, whatever the resize
		// flag says.
		if (canLower(heapStats.getPermGenSize(), heapStats.getPeakPermGenSize())) {
			float permGenPeakPercentage = DataFormatter.percentage(heapStats.getPeakPermGenSize(),
					heapStats.getPermGenSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(PERM_GENERATION, permGenPeakPercentage));
			s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}

		// Metaspace lowering is skipped whenever any GC was caused by the metadata GC threshold,
		// since that cause points to pressure on metaspace.
		if (canLower(heapStats.getMetaSpaceSize(), heapStats.getPeakMetaSpaceSize()) && !isMetaDataGCThreshold()) {
			float metaSpacePercentage = DataFormatter.percentage(heapStats.getPeakMetaSpaceSize(),
					heapStats.getMetaSpaceSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(METASPACE, metaSpacePercentage));
			s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}

		if (canLower(heapStats.getOverallSize(), heapStats.getPeakOverallSize())) {
			float overallPeakPercentage = DataFormatter.percentage(heapStats.getPeakOverallSize(),
					heapStats.getOverallSize());
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(OVERALL_HEAP, overallPeakPercentage));
			s_logger.info(BusinessOppurtunity.LOWER_GEN_SIZE.logMessage());
		}

		return recommendations;
	}

	/**
	 * True only when both initial and maximum heap are configured and their long values differ.
	 * For example, 536870912 against 2147483648 gives true. A missing value, or an exception,
	 * gives false.
	 */
	private boolean isInitAndMaxSizeDifferent(CommandLineFlags clFlags) {
		try {
			if (clFlags.getConfiguredInitialHeapSize() == null)
				return Boolean.FALSE;
			if (clFlags.getConfiguredOverallSize() == null)
				return Boolean.FALSE;
			if (clFlags.getConfiguredInitialHeapSize().longValue() != clFlags.getConfiguredOverallSize().longValue())
				return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed in isInitAndMaxSizeSame(): " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Adds a recommendation when the parsed value of the flag is below 5: a value of 4 adds one,
	 * while 5 adds none. An absent flag adds nothing. A parse failure is logged and also adds
	 * nothing.
	 */
	protected static void validateGCThreadCount(CommandLineFlags commandLineFlags, List<Recommendation> recommendations,
			String flag) {
		try {
			String property = CommandLineFlags.extractFlag(commandLineFlags, flag);
			if (property != null) {
				String flagValue = CommandLineFlags.extractFlagValue(property);
				int intValue = Integer.valueOf(flagValue);
				if (intValue < 5) {
					recommendations.add(RecommendationBuilder.buildGCThreadCountRecommendation(property));
					s_logger.info(BusinessOppurtunity.GC_THREADS_LESS.logMessage());
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to validate GC Thread count: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Compares the enum constant's name with the string cause type held by each display row; a
	 * null or empty list returns false.
	 */
	private boolean isMetaDataGCThreshold() {
		if (gcCauseStats == null || gcCauseStats.size() == 0) {
			return Boolean.FALSE;
		}

		for (GCCauseDisplayData gcCauseDisplayData : gcCauseStats) {
			if (GCCauseType.METADATA_GC_THRESHOLD.name().equals(gcCauseDisplayData.getoGCCauseType()))
				return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Uses integer division. A young size of 300 against an overall size of 1000 compares 300 <
	 * 333 and returns true. A null size fails on unboxing, is logged, and returns false.
	 */
	private boolean isYoungGenLessThanOneThird() {
		try {
			long youngGenSize = heapStats.getYoungGenSize();
			long overallSize = heapStats.getOverallSize();
			return (youngGenSize < (overallSize / 3));
		} catch (Exception e) {
			s_logger.error("Failed in isYoungGenLessThanOneThird(): " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * Public, static and not final, so callers can change it for every instance. It is compared
	 * strictly against the young GC interval from whichever stats source applies.
	 */
	public static long YOUNG_GC_FREQUENCY_THRESHOLD = 5l;

	/**
	 * Returns el0, which is true when young GC pause time is more than half of total GC pause
	 * time. It also returns el1, which is true when the young GC interval is below
	 * YOUNG_GC_FREQUENCY_THRESHOLD. For example, 30 of 50 total is above 25, so el0 is true. Stats
	 * sources are tried in a fixed order. If none yields data, or an exception occurs, both values
	 * are false.
	 */
	public Pair<Boolean, Boolean> getYoungGCDecissionPoints(GCLog gcLog) {
		try {
			// Subtype stats are used only when more than one subtype exists; the total pause time
			// comes from the combined subtype stats.
			if (heapStats.getGcSubTypesStats() != null && heapStats.getGcSubTypesStats().size() > 1) {
				Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats = heapStats.getGcSubTypesStats();

				GCSubTypeStats subTypeStats = gcSubTypesStats.get(GCEventSubType.YOUNG_GC);
				float totalYoungGCPauseTime = subTypeStats.getTotalTime();

				GCSubTypeStats totalGCSubTypeStats = heapStats.getTotalGCSubTypeStats();
				float totalGCPauseTime = totalGCSubTypeStats.getTotalTime();

				boolean isYoungGCPauseTimeHigh = totalYoungGCPauseTime > (totalGCPauseTime / 2);
				boolean isYoungGCRunningFrequently = subTypeStats.getInterval() < YOUNG_GC_FREQUENCY_THRESHOLD;

				return new Pair(isYoungGCPauseTimeHigh, isYoungGCRunningFrequently);

			} else if (heapStats.getPhasesStats() != null) {
				Collection<GCTimeStats> gcTimeStatsCollection = heapStats.getPhasesStats().values();
				for (GCTimeStats gcTimeStats : gcTimeStatsCollection) {
					if (gcTimeStats.getGCPhase().isYoungGC()) {
						float totalYoungGCPauseTime = gcTimeStats.getTotalTime();
						float totalGCPauseTime = heapStats.getGCStats().getPauseGCTimeStats().getTotalTime();
						boolean isYoungGCPauseTimeHigh = totalYoungGCPauseTime > (totalGCPauseTime / 2);
						boolean isYoungGCRunningFrequently = gcTimeStats.getAvgTimeIntervalLong() < YOUNG_GC_FREQUENCY_THRESHOLD;

						return new Pair(isYoungGCPauseTimeHigh, isYoungGCRunningFrequently);
					}
				}

			} else {
				// The last fallback uses the cumulative young and overall GC times from GCStats.
				GCStats gcStats = heapStats.getGCStats();
				if (gcStats != null) {
					float totalYoungGCPauseTime = gcStats.getYoungGCCumulativeTime();
					float totalGCPauseTime = gcStats.getGcCumulativeTime();

					boolean isYoungGCPauseTimeHigh = totalYoungGCPauseTime > (totalGCPauseTime / 2);
					boolean isYoungGCRunningFrequently = gcStats.getTotalYoungGCInterval() < YOUNG_GC_FREQUENCY_THRESHOLD;

					return new Pair(isYoungGCPauseTimeHigh, isYoungGCRunningFrequently);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in isTotalYoungGCPauseTimeHigh: " + ExceptionUtil.getDetails(e));
		}

		return new Pair(Boolean.FALSE, Boolean.FALSE);
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setGCCauseStats(List<GCCauseDisplayData> gcCauseStats) {
		this.gcCauseStats = gcCauseStats;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public boolean isPoorGCThroughput() {
		return isPoorGCThroughput;
	}

	public void setPoorGCThroughput(boolean isPoorGCThroughput) {
		this.isPoorGCThroughput = isPoorGCThroughput;
	}

	public boolean isLongPause() {
		return isLongPause;
	}

	public void setLongPause(boolean isLongPause) {
		this.isLongPause = isLongPause;
	}
}
