/*
 * Decides whether GCs triggered by the metadata (metaspace) threshold happen often enough to warn
 * about. process reads the run duration and per-cause GC counts from the GC log. It replaces the
 * default empty icon and "None." text only when the run lasts at least 30 minutes and metadata GCs
 * make up more than 5% of all GCs. Callers run process first and then read fireDrillIcon and
 * toContent. Each early return or caught exception leaves the defaults in place.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataThresholdHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(MetadataThresholdHTMLBuilder.class);
	private String fireDrillIcon = "";
	private String toContent = "None.";
	private Long metaDataGCcount = 0l;
	
	private static int METADATA_GC_THRESHOLD = 5;
	/**
	 * 30*60*1000 = 1,800,000 ms; shorter logs are never flagged.
	 */
	public static int MEASUREMENT_DURATION_THRESHOLD_MS = 30*60*1000;
	
	public static final String METADATA_GC_TEXT_PREFIX = "Our analysis tells that GCs are triggered because Metadata occupancy is reaching it's limits quite often. ";
	public static final String METADATA_GC_TEXT_SUFFIX = " GCs were triggered because of this reason. "
														+ "You can consider increasing the metaspace size (-XX:MaxMetaspaceSize) "
														+ "so that this GC activity can be minimzed.";
	
	public void process(GCAnalysisResult gcResult) {
		try {
			long measurementDuration = GCUtil.rawJVMDuration(gcResult.getGcLog());
			if(measurementDuration == 0) {
				return;
			}
			
			if(measurementDuration < MEASUREMENT_DURATION_THRESHOLD_MS) {
				return;
			}
			
			int totalGCCount = gcResult.getJVMHeapStats().getGCStats().getGcCount();
			// Failure counts are keyed by the cause type's string form; a missing entry means no
			// GCs had this cause.
			GCCauseData metaDataGcCauseData = gcResult.getGcLog().getFailuresCount().get(GCCauseType.METADATA_GC_THRESHOLD.toString());
			if(metaDataGcCauseData == null) {
				return;
			}
			metaDataGCcount = metaDataGcCauseData.getCount();
			if(metaDataGCcount == null || metaDataGCcount == 0) {
				return;
			}
			
			// For example, 12 metadata GCs out of 100 gives 12%, which exceeds 5 and triggers the
			// warning; exactly 5 of 100 gives 5% and does not.
			float percentage = 100*((float)(metaDataGCcount)/(float)totalGCCount);
			if(percentage <= METADATA_GC_THRESHOLD) {
				return;
			}
			
			fireDrillIcon = HTMLGCReporter.warning();
			toContent = METADATA_GC_TEXT_PREFIX+metaDataGCcount+METADATA_GC_TEXT_SUFFIX;
			s_logger.info(BusinessOppurtunity.FREQUENT_METADATA_GC_THRESHOLD.logMessage());
		} catch(Exception e) {
			s_logger.error("Failed to compute MetadataThresholdHTMLBuilder: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public String fireDrillIcon() {
		return fireDrillIcon;
	}
	
	public String toContent() {
		return toContent;
	}
}
