/*
 * Fills the API answer's object headers summary with the size of one object header and the total
 * size of all headers, both taken from a HelperUtil over the same statistics.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectsHeaderSummary;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.HelperUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * The object headers summary of the API answer: the header of one object and of all of them.
 */
public class ObjectHeaderHTMLBuilder extends BaseHTMLBuilder {

	public ObjectHeaderHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	@Override
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
			ProblemPrinter rcaReport, HttpServletRequest request) {
		// Nothing goes into the web report, so a web-only build does no work at all.
		if (apiResponse == null) {
			return;
		}
		// A new helper per call; the two figures are read from it in turn and stored together in
		// one summary.
		HelperUtil helper = new HelperUtil(hs, generator);
		ObjectsHeaderSummary summary = new ObjectsHeaderSummary();
		summary.setHeaderSize(helper.objectHeaderSize());
		summary.setAllHeadersSize(helper.totalSizeOfObjectHeaders());
		apiResponse.setObjectsHeaderSummary(summary);
	}
}
