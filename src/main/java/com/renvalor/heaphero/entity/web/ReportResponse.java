/*
 * All state is public mutable fields with no accessors. Every Section is created when the response
 * is built, so the section jobs write into it without null checks. PowerBroker serialises the
 * whole object with Gson as the saved web report.
 */
package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTML fragments of the performance report, one section per kind of memory waste, filled by
 * the HTML builders and shown by heap-report2_0.jsp; summariesMap keeps the reference chains the
 * type-reference page shows.
 */
public class ReportResponse {

	/**
	 * One section of the report: whether the waste was detected, its overhead and counts, and its
	 * histograms.
	 */
	public static class Section {
		/**
		 * The field names become the JSON keys of the saved report, so renaming one means reports
		 * saved under the old name no longer fill it when read back.
		 */
		public boolean isDetected;
		public String overhead;
		public String totalCount;
		public String uniqueCount;
		public String inefficientCount;
		public boolean isHistogram;
		public String histogram;
		public String typeHistogram;
		public boolean isReferencesHistogram;
		public String referencesHistogram;
	}

	/**
	 * Finalization has its own shape: a detected flag, an overhead and the object tree as HTML, in
	 * place of counts and histograms.
	 */
	public static class FinalizationSection {
		public boolean isFinalizationTreeDetected;
		public String finalizationOverhead;
		public String finalizationObjectTree;
	}

	public Section boxedNumbers = new Section();
	public Section dObjects = new Section();
	public Section dPrimitiveArrays = new Section();
	public Section dStrings = new Section();
	public Section iCollections = new Section();
	public Section iObjectArrays = new Section();
	public Section iPrimitiveArrays = new Section();
	public FinalizationSection finalizationResponse = new FinalizationSection();
	/**
	 * Filled in PowerBroker.webInvoke from builders.refChainHB once all section jobs have
	 * returned; putAll replaces any entry whose ProblemType is already present.
	 */
	public Map<ProblemType, List<ReferenceChain>> summariesMap = new HashMap<>();
}
