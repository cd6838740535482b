/*
 * Turns per-cause GC statistics, held in the log's failures-count map keyed by cause name, into
 * display rows and recommendations, and also produces small HTML fragments for a GC causes
 * section. doAnalyze returns null when the log has no causes. When any cause carries a positive
 * total time, it builds timed rows from the map and from gcStats, which must be set through
 * setGCStats beforehand, and stores recommendations for getRecommendations. Otherwise it builds
 * count-only rows ending in a Total row and leaves recommendations untouched. getGcStatsContainer
 * sizes a chart container from the row count, and buildHTMLBuilderGcStatsAnalyzer substitutes a
 * placeholder paragraph when the log has no causes.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.GCCauseHTMLBuilder;
import com.renvalor.diamondgc.solution.RecommendationBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.ui.helptext.HelpTextGCCauses;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCCauseStatsAnalyzer extends BaseDiamondGCAnalyzer {
   private final static Logger s_logger = LogManager.getLogger(GCCauseStatsAnalyzer.class);
   private GCStats gcStats;
   /**
    * Stays null until doAnalyze takes the timed path; the untimed path does not reset it, so a
    * value from an earlier call remains.
    */
   private List<Recommendation> recommendations;
   public static final int GC_PERCENT_THRESHOLD = 3;
   public static final String NOT_APPLICABLE = "n/a";

   public List<Recommendation> getRecommendations() {
      return recommendations;
   }

   public void setGCStats(GCStats gcStats) {
      this.gcStats = gcStats;
   }

   public static boolean noFailures(GCLog gcLog) {
      // A null log, a null map and an empty map all count as having no failures.
      return gcLog == null || gcLog.getFailuresCount() == null || gcLog.getFailuresCount().size() == 0;
   }

   public static boolean isTimePresent(GCLog gcLog) {
      // Stops at the first cause with positive total time; any exception, such as a null map or
      // entry, is swallowed and reported as no time present.
      try {
         for (String key : gcLog.getFailuresCount().keySet()) {
            if (gcLog.getFailuresCount().get(key).getTotalTime() > 0) {
               return Boolean.TRUE;
            }
         }
      } catch (Exception e) {
      }
      return Boolean.FALSE;
   }

   @Override
   public List<GCCauseDisplayData> doAnalyze(GCLog gcLog, HttpServletRequest request) {
      if (noFailures(gcLog)) {
         return null;
      }
      if( isTimePresent(gcLog) ) {
         List<GCCauseDisplayData> gcCauseStats = buildGCCauseDisplayData(gcLog, gcStats);
         recommendations = gcCauseRecommendations(gcCauseStats, gcLog);
         return gcCauseStats;
      } else {
         return buildGCCauseDisplayDataNoTimes(gcLog, gcStats);
      }
   }

   public static List<Recommendation> gcCauseRecommendations(List<GCCauseDisplayData> gcCauseStats, GCLog gcLog) {
      List<Recommendation> recommendations = new ArrayList<>();
      if (gcCauseStats == null || gcCauseStats.size() == 0) {
         return recommendations;
      }

      // Sorting first means recommendations are added in the sorter's order.
      gcCauseStats = GCCauseStatsSorter.sort(gcCauseStats);
      for (GCCauseDisplayData gcCauseData : gcCauseStats) {
         try {
            // Aggregate rows carry no single cause and are skipped.
            if ("Others".equals(gcCauseData.getGcCauseType()) || "Total".equals(gcCauseData.getGcCauseType())) {
               continue;
            }
            boolean isRecommend = Boolean.FALSE;
            // The raw cause key from getoGCCauseType, not the display text, is matched; an unknown
            // key gives a null enum and empty solution and description.
            String gcCauseType = gcCauseData.getoGCCauseType();
            GCCauseType gcCauseTypeEnum = GCCauseType.lineantValueOf(gcCauseType);
            String solution = gcCauseTypeEnum != null ? gcCauseTypeEnum.getSolution(gcLog) : "";
            String description = gcCauseTypeEnum != null ? gcCauseTypeEnum.getDescription() : "";
            // Metadata GC threshold and System.gc causes are recommended even with an empty
            // solution; any other cause is recommended only when its solution is valid.
            if (gcCauseType.equals(GCCauseType.METADATA_GC_THRESHOLD.name())
                        || gcCauseType.equals(GCCauseType.SYSTEM_GC.name())) {
               isRecommend = Boolean.TRUE;
            } else if (gcCauseType != null && StringUtil.isValid(solution)) {
               isRecommend = Boolean.TRUE;
            }
            if (isRecommend) {
               Recommendation recommendation = RecommendationBuilder.buildGCCauseRecommendation(gcCauseData, description, solution);
               recommendations.add(recommendation);
            }
         } catch (Exception e) {
            s_logger.error("Failed to build the recommendation: " + gcCauseData);
         }
      }
      return recommendations;
   }

   public static String readableTime(String actual) {
      // Only the exact string "0" is replaced by n/a; other formatted times pass through
      // unchanged.
      if ("0".equals(actual)) {
         return NOT_APPLICABLE;
      }
      return actual;
   }

   // assumes, gcLog.getFailuresCount() != null 
   public static List<GCCauseDisplayData> buildGCCauseDisplayData(GCLog gcLog, GCStats gcStats) {
      // The first pass only sums total times across all causes to build the percentage
      // denominator.
      Iterator<String> iterator = gcLog.getFailuresCount().keySet().iterator();
      long totalCountGCCauseData = 0;
      float totalTotalTimeInGCCauseParsing = 0;
      float totalTotalTime = 0;
      float totalAvgTime = 0;
      float maxMaxTime = 0;
      float totalPercentage = 0;
      while (iterator.hasNext()) {
         String key = iterator.next();
         GCCauseData gcCauseData = gcLog.getFailuresCount().get(key);
         totalTotalTimeInGCCauseParsing += gcCauseData.getTotalTime();
      }

      // The denominator is the larger of the cause-summed time and the stats cumulative time,
      // which counts as zero when gcCount is 0. For example, causes summing to 2.0 against stats
      // of 2.5 give a cause with 0.5 a share of 0.5*100/2.5 = 20%. doAnalyze calls this only when
      // some cause has positive time, so the denominator is then positive.
      float totalTimeInRegularParsing = gcStats.getGcCount() > 0 ? gcStats.getGcCumulativeTime() : 0;
      totalTotalTime = Math.max(totalTotalTimeInGCCauseParsing, totalTimeInRegularParsing);

      List<GCCauseDisplayData> displayDatas = new ArrayList<GCCauseDisplayData>();
      iterator = gcLog.getFailuresCount().keySet().iterator();
      GCParserType parserType = gcLog.getParserType();
      // Only .NET-parsed logs look up help text; for others the fallback description is the key
      // itself.
      boolean isDotParser = (parserType == GCParserType.DotNetGCParser) ? true : false;
      while (iterator.hasNext()) {
         try {
            String key = iterator.next();
            GCCauseData gcCauseData = gcLog.getFailuresCount().get(key);
            float avgTime = gcCauseData.computeAvgTime();
            totalCountGCCauseData += gcCauseData.getCount();
            totalAvgTime += avgTime;
            if (maxMaxTime < gcCauseData.getMaxTime()) {
               maxMaxTime = gcCauseData.getMaxTime();
            }
            // Each percentage is rounded by DataFormatter before being stored.
            float percentage = DataFormatter.decimalFormat(gcCauseData.getTotalTime() * 100 / (totalTotalTime));
            totalPercentage += percentage;
            String helpText = key;
            if (isDotParser) {
               helpText = HelpTextGCCauses.getHelptext(key);
            }

            GCCauseType gcCauseType = GCCauseType.lineantValueOf(key);
            String displayText = gcCauseType != null ? gcCauseType.getDisplayText() : key;
            // A known cause type supplies its own description; otherwise the help text from above
            // is used.
            String description = gcCauseType != null ? gcCauseType.getDescription() : helpText;
            // Average, max and total times are scaled by 1000 before prettyTime, and the raw total
            // time is also passed unformatted.
            GCCauseDisplayData aDisplayData = new GCCauseDisplayData(key, displayText, description, gcCauseData.getCount(),
                        readableTime(DataFormatter.prettyTime(avgTime * 1000)), readableTime(DataFormatter.prettyTime(gcCauseData.getMaxTime() * 1000)),
                        readableTime(DataFormatter.prettyTime(gcCauseData.getTotalTime() * 1000)), percentage,
                        gcCauseData.getTotalTime());
            displayDatas.add(aDisplayData);
         } catch (Exception e) {
         }
      }
      return displayDatas;
   }

   // assumes, gcLog.getFailuresCount() != null 
   public static List<GCCauseDisplayData> buildGCCauseDisplayDataNoTimes(GCLog gcLog, GCStats gcStats) {
      Iterator<String> iterator = gcLog.getFailuresCount().keySet().iterator();
      long totalCountGCCauseData = 0;
      List<GCCauseDisplayData> displayDatas = new ArrayList<GCCauseDisplayData>();
      iterator = gcLog.getFailuresCount().keySet().iterator();
      while (iterator.hasNext()) {
         try {
            String key = iterator.next();
            GCCauseData gcCauseData = gcLog.getFailuresCount().get(key);
            gcCauseData.computeAvgTime();
            totalCountGCCauseData += gcCauseData.getCount();

            GCCauseType gcCauseType = GCCauseType.lineantValueOf(key);
            String displayText = gcCauseType != null ? gcCauseType.getDisplayText() : key;
            String description = gcCauseType != null ? gcCauseType.getDescription() : key;
            // The count-only constructor leaves every time and percentage field unset.
            GCCauseDisplayData aDisplayData = new GCCauseDisplayData(key, displayText, description, gcCauseData.getCount());
            displayDatas.add(aDisplayData);
         } catch (Exception e) {
         }
      }

      try {
         // Sorting happens before the Total row is appended, so Total always ends the list. Its
         // count sums every processed cause's events; for example, causes with 5 and 3 events give
         // 8. If sorting or building the Total row fails, the whole result becomes null.
         displayDatas = GCCauseHTMLBuilder.sortNoTime(displayDatas);
         GCCauseDisplayData totalDisplayData = new GCCauseDisplayData(null, "Total", null, totalCountGCCauseData);

         displayDatas.add(totalDisplayData);
         return displayDatas;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * builds <div class="col-md-4 col-sm-12"> <div id='failureCountGraphContainer' style="height: '+ heightGraph + 'px; width: 100%; border: 7px solid #696969;"></div> </div>"
    * or an empty string when there is no GC cause data with times.
    *
    * @param result
    */

   public static String getGcStatsContainer(GCAnalysisResult result) {
      try {
         // The container is emitted only for logs with causes, positive times and computed rows;
         // otherwise, or on any exception, the result is an empty string.
         if (noFailures(result.getGcLog()) || !isTimePresent( result.getGcLog() ) || result.getGcCauseStats() == null) {
            return "";
         }
         // Six or more rows get a 400px-tall chart and fewer rows get 300px.
         int height = result.getGcCauseStats().size() >= 6 ? 400 : 300;
         return new StringBuilder()
                     .append("<div class=\"col-md-4 col-sm-12\">")
                     .append("<div id='failureCountGraphContainer' style=\"height: ").append(height)
                     .append("px; width: 100%; border: 7px solid #696969;\"></div>")
                     .append("</div>")
                     .toString();
      } catch (Exception e) {
         s_logger.error("Failed in getHeight : {}", ExceptionUtil.getBriefDetails(e));
         return "";
      }
   }

   /**
    * Returns the given GC cause content, or a "Not reported in the log." paragraph when the log has no GC causes.
    */
   public static String buildHTMLBuilderGcStatsAnalyzer(GCLog gclog, String gcCauseContent) {
      // When causes exist the supplied content is returned as given, and the placeholder replaces
      // it only for logs without causes.
      if (!noFailures(gclog)) {
         return gcCauseContent;
      }

      gcCauseContent = "<p>Not reported in the log.</p>";
      return gcCauseContent;
   }
}
