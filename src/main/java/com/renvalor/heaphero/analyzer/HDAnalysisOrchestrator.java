/*
 * Builds the summary figures for one heap dump. Its HeapStats is shared by a HelperUtil and by the
 * ReportGenerator handed to that helper, and the helper's results are copied into a new
 * HDAnalysisResult together with the dump's file name.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.HelperUtil;

/**
 * Turns a heap dump read for the first version of the report into its figures.
 */
public class HDAnalysisOrchestrator {

	public HDAnalysisResult orchestrate(HeapDump heapDump) {
		HeapStats hs = heapDump.getStats();
		HelperUtil helper = new HelperUtil(hs, new ReportGenerator(hs, hs.flags));
		// Runs before any setter below, so the wasted-memory percentage is read only after this
		// computation.
		helper.computeWastedMemory();
		HDAnalysisResult result = new HDAnalysisResult();
		result.setFileName(heapDump.getFileName());
		result.setHeapSize(helper.heapSize());
		result.setObjectCount(helper.objectCount());
		result.setClassCount(helper.classCount());
		result.setWastedMemoryPercentage(helper.getWastedMemoryPercentage());
		return result;
	}
}
