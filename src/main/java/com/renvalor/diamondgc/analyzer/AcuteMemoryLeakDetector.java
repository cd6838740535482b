/*
 * Flags an acute memory leak by fitting a normalized linear regression of post-GC heap size
 * against event time and comparing the normalized slope to a fixed threshold. doAnalyze first
 * rules out logs spanning six hours or less. It then defers when the shared result, set through
 * setResult, already reports a heap leak, a metaspace leak or frequent full GC, and it needs at
 * least ten events. The two getters return Double.MIN_VALUE as a sentinel for unreadable events,
 * and doAnalyze drops those events before fitting.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.AcuteMemoryLeakStats;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.ml.NormalizedLinearRegression;

import java.util.Arrays;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcuteMemoryLeakDetector extends BaseDiamondGCAnalyzer {
   private final static Logger s_logger = LogManager.getLogger(AcuteMemoryLeakDetector.class);

   /**
    * Earlier analysis outcome consulted to suppress this report; it is dereferenced for any log
    * longer than six hours, so setResult must be called before doAnalyze.
    */
   private GCAnalysisResult result;

   @Override
   public AcuteMemoryLeakStats doAnalyze(GCLog gcLog, HttpServletRequest request) {
      long jvmDurationMs = GCUtil.rawJVMDuration(gcLog);

      // Logs covering 6 hours or less are too short for the analysis
      if (jvmDurationMs <= 21600000L) {
         // The third flag set here separates the short-log case from the deferred case in the next
         // branch.
         return new AcuteMemoryLeakStats(null, Boolean.FALSE, Boolean.TRUE);
      } else if (result.isMemoryLeak() || result.isMetaSpaceMemoryLeak() || result.getIsFrequentFullGC()) {
         // If it is already reporting heap or metaspace or frequent FullGC, report only that
         return new AcuteMemoryLeakStats(null, Boolean.FALSE, Boolean.FALSE);
      } else {
         // Minimum 10 data points for predictive analytics
         if (gcLog.getGcEvents().size() < 10) {
            // The four-argument form with its last flag set marks too few data points; the same
            // return is reused when fewer than two events survive filtering.
            return new AcuteMemoryLeakStats(null, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
         }
         int eventCount = gcLog.getGcEvents().size();
         double[] timeStamp = new double[eventCount];
         double[] heapSizeAfterGC = new double[eventCount];
         // valid is both the count of usable events and the next write index, so kept pairs are
         // packed at the front of both arrays and stay aligned; for example, ten events with event
         // 3 lacking a timestamp fill indices 0 to 8 and leave valid at 9.
         int valid = 0;
         for (int i = 0; i < eventCount; i++) {
            double timeStampValue = getTimeStamp(gcLog, i);
            double heapSizeAfterGCValue = getHeapSizeAfterGC(gcLog, i);
            if (timeStampValue != Double.MIN_VALUE && heapSizeAfterGCValue != Double.MIN_VALUE) {
               timeStamp[valid] = timeStampValue;
               heapSizeAfterGC[valid] = heapSizeAfterGCValue;
               valid++;
            }
         }
         if (valid < 2) {
            s_logger.warn("Not enough valid GC data to compute slope.");
            return new AcuteMemoryLeakStats(null, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
         }

         // Trimming removes the unfilled zero tail so it is not fitted as points at time 0 with
         // heap 0.
         timeStamp = Arrays.copyOf(timeStamp, valid);
         heapSizeAfterGC = Arrays.copyOf(heapSizeAfterGC, valid);
         
         NormalizedLinearRegression nlrModel = new NormalizedLinearRegression(timeStamp, heapSizeAfterGC);
         double slope = nlrModel.getNormalizedSlope();
         s_logger.info("Normalized Slop Value: "+slope);
         // The fitted model is returned on both sides of the threshold, and only the leak flag
         // differs.
         if ( slope > 3.421282) {
            return new AcuteMemoryLeakStats(nlrModel, Boolean.TRUE, Boolean.FALSE);
         }
         return new AcuteMemoryLeakStats(nlrModel, Boolean.FALSE, Boolean.FALSE);
      }
   }

   /**
    * Returns the event time in milliseconds, or Double.MIN_VALUE if it is not available.
    */
   public double getTimeStamp(GCLog gcLog, int index) {
      try {
         Calendar eventTime = gcLog.getGcEvents().get(index).getWhen();
         if (eventTime == null) {
            return Double.MIN_VALUE;
         }
         return eventTime.getTimeInMillis();
      } catch (Exception e) {
         // Any failure, such as an index out of range or a null event, maps to the sentinel.
         return Double.MIN_VALUE;
      }
   }

   /**
    * Returns the overall heap size after the GC event, or Double.MIN_VALUE if it is not available.
    */
   public double getHeapSizeAfterGC(GCLog gcLog, int index) {
      try {
         // A null overall size or event raises an exception here, which the catch turns into the
         // sentinel.
         return (float) gcLog.getGcEvents().get(index).getOverallSize().getEndHeapSize();
      } catch (Exception e) {
         return Double.MIN_VALUE;
      }
   }

   public void setResult(GCAnalysisResult result) {
      this.result = result;
   }
}
