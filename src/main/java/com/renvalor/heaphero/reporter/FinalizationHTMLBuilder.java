/*
 * Builds the report section about objects waiting for finalization. build checks statsHB for
 * detection and, if nothing is found, attaches an empty ObjectsWaitingFinalization to the API
 * response. Otherwise it fills the web flag, the overhead text and the object tree from
 * objectTreeHB. It then sets the API size and percentage from the retained memory of the first
 * unfinalized-object root. buildSummaryText separately returns a fixed message when no memory is
 * retained by such objects.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectsWaitingFinalization;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FinalizationHTMLBuilder extends BaseHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(FinalizationHTMLBuilder.class);
	/**
	 * Returned by buildSummaryText when unfinalizedObjsRetainedMemory is zero or negative.
	 */
	public static final String MEM_NOT_WASTED = "Memory is not wasted because of objects waiting for finalization.";
	
	public FinalizationHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Every step runs inside one try, so a failure is logged and later web and API fields stay
	 * unset.
	 */
	@Override
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			long startTime = System.currentTimeMillis();
			
			// Created first so the not-detected path can still give the API an empty object.
			ObjectsWaitingFinalization objectsWaitingFinalization = new ObjectsWaitingFinalization();
			boolean isFinalizationDetected = heapHtmlBuilder.statsHB.isFinalizationDetected();
			if(!isFinalizationDetected) {
				if(apiResponse != null) {
					apiResponse.setObjectsWaitingFinalization(objectsWaitingFinalization);
				}
				return;
			}
			webResponse.finalizationResponse.isFinalizationTreeDetected = isFinalizationDetected;
			s_logger.info("Finalization isFinalizationDetected: " + (System.currentTimeMillis() - startTime));
			
			webResponse.finalizationResponse.finalizationOverhead = heapHtmlBuilder.statsHB.finalizationOverhead();
			s_logger.info("Finalization finalizationOverhead: " + (System.currentTimeMillis() - startTime));
			
			webResponse.finalizationResponse.finalizationObjectTree = heapHtmlBuilder.objectTreeHB.buildFinalizationObjectTree();
			s_logger.info("Finalization finalizationObjectTree: " + (System.currentTimeMillis() - startTime));
			
			// Filled before being attached, so the API receives size and percentage together.
			buildApiResponse(apiResponse, objectsWaitingFinalization, heapHtmlBuilder);
			if(apiResponse != null) {
				apiResponse.setObjectsWaitingFinalization(objectsWaitingFinalization);
			}
			s_logger.info("Finalization Web HTML & API object built: " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			s_logger.error("Failed to build finalization Response : " + ExceptionUtil.getDetails(e));
		}
	}
	
	
	/**
	 * Uses only the first entry of unfinalizedObjRoots. If that list is empty, get(0) throws,
	 * build's catch logs it, and the API object is never attached.
	 */
	public void buildApiResponse( 
			HeapHeroJSONResponse apiResponse, 
			ObjectsWaitingFinalization objectsWaitingFinalization, 
			HeapHTMLBuilders heapHtmlBuilder) {
		
		if(apiResponse == null) {
			return;
		}
		
		ObjTreeNode.GCRoot root = heapHtmlBuilder.hs.unfinalizedObjRoots.get(0);
		// Retained memory across all generations is formatted both as readable bytes and as
		// percentage text through generator.f.
		long retainedMem = root.getRetainedMemForAllGens();
		String size = BytesFormatter.toStringInputInBytes(retainedMem);
		String percentageText = heapHtmlBuilder.generator.f.percentText(retainedMem);
		objectsWaitingFinalization.setSize(size);
		objectsWaitingFinalization.setPercentage(percentageText);
	}

	/**
	 * Any exception is logged and an empty string returned.
	 */
	public String buildSummaryText() {
		try {
			StringBuilder builder = new StringBuilder();
			if(hs.unfinalizedObjsRetainedMemory <=0) {
				return MEM_NOT_WASTED;
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to buildSummaryText(): " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
}
