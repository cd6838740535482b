/*
 * Builds the key-performance-indicator section of a GC report as HTML: throughput, total GC CPU
 * time and a latency table. kpiContent joins three numbered badges, getting its text from
 * calculateThroughput and computeLatency. computeAvgLatency and computeMaxLatency return the same
 * latency figures as raw Float values for callers that need numbers rather than markup. Latency
 * sources are tried in a fixed order: jstat metrics first, then stop-the-world pause statistics,
 * then overall GC statistics. When none has data the result is "n/a" or null, and stats times are
 * scaled by 1000 before they are returned or formatted.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KPIHTMLBuilder {
	 private static final Logger s_logger = LogManager.getLogger(KPIHTMLBuilder.class);
	 
	 /**
	  * Tooltip icon markup placed after a KPI label; the title attribute holds the hover text, and
	  * the other *_DESC constants use the same pattern.
	  */
	 public static final String THROUGHPUT_DESC 
		= "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
				+ "title=\"Percentage of time spent in processing real transactions vs time spent in GC activity. "
				+ "Higher percentage is a good indication that GC overhead is low. One should aim for high throughput.\"></i>";
	 public static final String AVG_GC_DESC 
		= "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
				+ "title=\"This is the average amount of time taken by one single Garbage collection event to run.\"></i>";
	 public static final String MAX_GC_DESC 
		= "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
				+ "title=\"This is the maximum amount of time taken by one single Garbage collection event to run.\"></i>";
	 public static final String STW_AVG_GC_DESC 
		= "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
				+ "title=\"This is the average amount of time taken by one Stop the World GC.\"></i>";
	 public static final String STW_MAX_GC_DESC 
		= "<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
				+ "title=\"This is the maximum amount of time taken by one Stop the World GC to run.\"></i>";
	 
	 /**
	  * PREFIX_TEXT and SUFFIX_TEXT wrap each KPI's sequence number in a black badge.
	  */
	 public static final String PREFIX_TEXT = "<span class=\"badge\" style=\"background-color:#000;\">";
	 public static final String SUFFIX_TEXT = "</span>";
	 
	 /** Returns the throughput percentage, or null when no GC time is known. */
	 public static Float calculateThroughputFloat(ThroughputHTMLBuilder builder) {
		 try {
			 float gcCostPercentage = builder.getGCTimePercentage();
			 // The negated comparison also rejects NaN as well as zero and negative values, so any
			 // unusable GC percentage yields null.
			 if(!(gcCostPercentage>0)) {
				 return null;
			 }
	     	 // For example, a GC percentage of 2.5 gives 97.5, rounded to three decimal places.
	     	 return DataFormatter.decimalFormat(100-gcCostPercentage, 3);
		 } catch(Exception e) {
			 s_logger.error("Failed to calculate throughput: " + ExceptionUtil.getDetails(e));
			 return null;
		 }
	 }
	 
	 /** Returns the throughput percentage as text, or "n/a" when no GC time is known. */
	 public static String calculateThroughput(ThroughputHTMLBuilder builder) {
		try {
			float gcCostPercentage = builder.getGCTimePercentage();
			if(!(gcCostPercentage>0)) {
				return "n/a";
			}
			float throughputPercentage = DataFormatter.decimalFormat(100-gcCostPercentage, 3);
	        // For example, a GC percentage of 0.0002 gives 99.9998, which rounds to 100 at three
	        // places but stays 99.9998 at four.
	        if(throughputPercentage == 100) {
	        	// Use one more decimal place so that a tiny GC overhead isn't shown as 100%
	        	throughputPercentage = DataFormatter.decimalFormat(100-gcCostPercentage, 4);
	        }
	        // Float-to-String concatenation, so 97.5 becomes "97.5%".
	        return throughputPercentage+"%";
	     } catch(Exception e) {
	    	s_logger.error("Failed to calculate throughput: " + ExceptionUtil.getDetails(e));
	    	return "n/a";
	     }
	 }
	 
	 /**
	  * Returns the average GC time scaled by 1000. jstat metrics take precedence when the GC log
	  * carries them. A missing log or missing jstat metrics falls through to the heap GC stats.
	  * Returns null when no source has any events.
	  */
	 public static Float computeAvgLatency(GCAnalysisResult gcResult) {
	      GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();
	      JStatMetrics jstatMetrics = null;
	      if(gcResult.getGcLog() != null && gcResult.getGcLog().getJstatMetrics() != null) {
	    	  jstatMetrics = gcResult.getGcLog().getJstatMetrics();
	      }
	        
	      if(jstatMetrics != null) {
	    	   // Average is total jstat GC time divided by total jstat GC count.
	    	   float avgGCTime = jstatMetrics.computeTotalGCTime()/jstatMetrics.computeTotalGCCount();
	    	   return avgGCTime*1000;
	      } 
	      
	      // Pause (stop-the-world) stats win when at least one pause was recorded; otherwise
	      // overall GC stats are used if gcCount is positive.
	      if(gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
	    	  return gcStats.getPauseGCTimeStats().getAvgTime()*1000;
	      } else if(gcStats.getGcCount() > 0) {
	    	  return gcStats.getGcAvgTime()*1000;
	      }
	      return null;
	 }
	 
	 /**
	  * Has no jstat branch, so it can draw on pause or overall stats even when computeAvgLatency
	  * used jstat data; null when neither has events.
	  */
	 public static Float computeMaxLatency(GCAnalysisResult gcResult) {
	      GCStats gcStats = gcResult.getJVMHeapStats().getGCStats();
	      if(gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
	    	  Float maxTime = gcStats.getPauseGCTimeStats().getMaxTime()*1000;
	    	  return maxTime;
	      }else if(gcStats.getGcCount() > 0) {
	    	  Float maxTime = gcStats.getGCMaxTime()*1000;
	    	  return maxTime;
	      }
	      
	      return null;
	 }
	 
	 /** Builds the HTML table with the average and maximum GC times */
	 public static String computeLatency(GCStats gcStats, GCAnalysisResult gcResult, ContentProvider cp) {
	        StringBuilder builder = new StringBuilder();
	        // The GC log must be non-null here; a null log throws, which kpiContent catches and
	        // turns into "n/a" for the whole section.
	        JStatMetrics jstatMetrics = gcResult.getGcLog().getJstatMetrics();
	        if(jstatMetrics != null) {
	        	float avgGCTime = jstatMetrics.computeTotalGCTime()/jstatMetrics.computeTotalGCCount();
	        	builder.append("<table id='customers' class='table table-bordered table-striped'>")
	        	.append("<tr><th>")
	        	.append(cp.getContent("Avg GC Time"))
	        	.append(" ")
	        	.append(AVG_GC_DESC)
	        	.append("</th><td><b>")
	        	.append(DataFormatter.prettyTime(avgGCTime*1000))
	        	.append("</b></td></tr>")
	        	.append("<tr><th>")
	        	.append(cp.getContent("Max GC Time"))
	        	.append(" ")
	        	.append(MAX_GC_DESC)
	        	.append("</th><td><b>n/a</b></td></tr>")
	        	.append("</table>");
	        } else if(gcStats.getPauseGCTimeStats() != null && gcStats.getPauseGCTimeStats().getCount() > 0) {
	        	builder.append("<table id='customers' class='table table-bordered table-striped'>")
	        	.append("<tr><th>")
	        	.append(cp.getContent("Avg Pause GC Time"))
	        	.append(" ")
	        	.append(STW_AVG_GC_DESC)
	        	.append("</th><td><b>")
	        	.append(DataFormatter.prettyTime(gcStats.getPauseGCTimeStats().getAvgTime()*1000))
	        	.append("</b></td></tr>")
	        	.append("<tr><th>")
	        	.append(cp.getContent("Max Pause GC Time"))
	        	.append(" ")
	        	.append(STW_MAX_GC_DESC)
	        	.append("</th><td><b>")
	        	.append(DataFormatter.prettyTime(gcStats.getPauseGCTimeStats().getMaxTime()*1000))
	        	.append("</b></td></tr>")
	        	.append("</table>");
	        } else if(gcStats.getGcCount() > 0) {
	        	builder.append("<table id='customers' class='table table-bordered table-striped'>")
	        	.append("<tr><th>")
	        	.append(cp.getContent("Avg GC Time"))
	        	.append(" ")
	        	.append(AVG_GC_DESC)
	        	.append("</th><td><b>")
	        	.append(DataFormatter.prettyTime(gcStats.getGcAvgTime()*1000))
	        	.append("</b></td></tr>")
	        	.append("<tr><th>")
	        	.append(cp.getContent("Max GC Time"))
	        	.append(" ")
	        	.append(MAX_GC_DESC)
	        	.append("</th><td><b>")
	        	.append(DataFormatter.prettyTime(gcStats.getGCMaxTime()*1000))
	        	.append("</b></td></tr>")
	        	.append("</table>");
	        } else {
	        	// No source has events, so plain text replaces the table.
	        	builder.append("n/a");
	        }
	        return builder.toString();
	 }
	 
	 /**
	  * Any exception discards the partly built HTML and returns "n/a" for the whole KPI section,
	  * not just the failing item.
	  */
	 public static String kpiContent(GCAnalysisResult gcResult, JVMHeapStats jvmHeapStats, 
			 	ThroughputHTMLBuilder throughputBuilder, ContentProvider cp) {
		 StringBuilder builder = new StringBuilder();
		 try {
			GCStats gcStats = jvmHeapStats.getGCStats();
	        //append cpu time
	        String CPUTime = jvmHeapStats.getCpuTimeStats().getTotalCPUTime() != 0?DataFormatter.prettyTime(jvmHeapStats.getCpuTimeStats().getTotalCPUTime()*1000.0):"n/a";
	        builder.append(PREFIX_TEXT)
	        	   .append("1")
	        	   .append(SUFFIX_TEXT)
	        	   .append("<b> "+cp.getContent("Throughput")+cp.getContent(THROUGHPUT_DESC)+" : "+calculateThroughput(throughputBuilder)+"</b>")
	        	   .append("<br/><br/>")
		           .append(PREFIX_TEXT)
		           .append("2")
		           .append(SUFFIX_TEXT)
		           .append("<b> "+cp.getContent("CPU Time")+"<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Total CPU time consumed by Garbage collector (sum of Usr Time and Sys Time)\"></i>"+" : "+CPUTime+"</b>")
		           .append("<br/><br/>")
		           .append(PREFIX_TEXT)
		           .append("3")
		           .append(SUFFIX_TEXT)
		           .append("<b> "+cp.getContent("Latency")+": </b><br/>")
		           .append(KPIHTMLBuilder.computeLatency(gcStats, gcResult, cp))
		           .append("<br/>");
	     } catch(Exception e) {
	    	 s_logger.error("Failed to build kpiContent: " + ExceptionUtil.getDetails(e));
	    	 return "n/a";
	     }
	    return builder.toString();
	 }
}
