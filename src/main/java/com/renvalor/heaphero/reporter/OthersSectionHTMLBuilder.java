/*
 * Fills the headline counts of the API answer from one HelperUtil and from the heap's thread stack
 * table; the web report is left as it is.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.HelperUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * The overall figures of the API answer: heap size, classes, objects, threads and the share of
 * memory wasted.
 */
public class OthersSectionHTMLBuilder extends BaseHTMLBuilder {

	public OthersSectionHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	@Override
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
			ProblemPrinter rcaReport, HttpServletRequest request) {
		if (apiResponse == null) {
			return;
		}
		HelperUtil helper = new HelperUtil(hs, generator);
		// Runs first, on the same helper that later supplies the wasted memory percentage; keep
		// both calls on one instance and in this order.
		helper.computeWastedMemory();
		apiResponse.setTotalSize(helper.heapSize());
		apiResponse.setClassCount(helper.classCount());
		apiResponse.setObjectCount(helper.objectCount());
		// The thread count is the number of entries in the heap's thread stack table, not a
		// HelperUtil figure.
		apiResponse.setThreadCount(hs.heap.threadStacksTable.size());
		apiResponse.setWastedMemoryPercentage(helper.getWastedMemoryPercentage());
	}
}
