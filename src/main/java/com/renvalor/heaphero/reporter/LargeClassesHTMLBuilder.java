/*
 * Lists up to ten classes from the object histogram, filtered by the generator's minimum reported
 * size, and puts each one's name, formatted size and percent text into the API answer as its
 * largeObjects list.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The classes whose objects take the most memory, for the API answer (largeObjects).
 */
public class LargeClassesHTMLBuilder extends BaseHTMLBuilder {

	private static final int MAX_CLASSES = 10;

	public LargeClassesHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	@Override
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder,
			ProblemPrinter rcaReport, HttpServletRequest request) {
		// Web-only reports pass no API answer, and this section writes nothing to the web report,
		// so it stops here.
		if (apiResponse == null) {
			return;
		}
		List<ObjectType> largest = new ArrayList<>();
		for (ClassStats cs : hs.objHistogram().sortedByClassStatsMetrics(generator.minReportedSize, cs -> cs.size)) {
			// Stops at MAX_CLASSES in the order the histogram returns them: 25 qualifying classes
			// give 10 entries, 4 give 4, and none gives an empty list that is still set.
			if (largest.size() >= MAX_CLASSES) {
				break;
			}
			ObjectType type = new ObjectType();
			type.setName(cs.clazz.humanFriendlyName);
			type.setSize(BytesFormatter.toStringInputInBytes(cs.size));
			type.setPercentage(generator.f.percentText(cs.size));
			largest.add(type);
		}
		apiResponse.setLargeObjects(largest);
	}
}
