/*
 * Keeps BaseHTMLBuilder's empty build, so running it changes neither the web report nor the API
 * answer; it only carries the heap statistics and generator.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;

/**
 * Section builder of the large objects of a heap dump; the large classes section
 * (LargeClassesHTMLBuilder) is what fills the answer.
 */
public class LargeObjectsHTMLBuilder extends BaseHTMLBuilder {

	public LargeObjectsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}
}
