/*
 * Keeps its own list of class statistics and answers ranking queries over it: the caller supplies
 * both the cut-off and the metric, so the same histogram can be ranked by any ClassStats figure.
 */
package com.renvalor.heaphero.superpower.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The class histogram of a heap dump.
 */
public class ObjHistogram {

	/**
	 * Copied from the constructor argument, so later changes to the caller's collection do not
	 * reach this list.
	 */
	private final List<ClassStats> classes;

	ObjHistogram(Collection<ClassStats> classes) {
		this.classes = new ArrayList<>(classes);
	}

	/**
	 * The classes whose metric reaches minReportedSize, largest metric first.
	 */
	public List<ClassStats> sortedByClassStatsMetrics(long minReportedSize, Function<ClassStats, Long> metric) {
		// The metric is applied again inside the comparator, so it should return the same value
		// for the same ClassStats each time. With a cut-off of 100 and metrics 50, 300 and 120,
		// the result is 300 then 120.
		return classes.stream().filter(cs -> metric.apply(cs) >= minReportedSize)
				.sorted((a, b) -> Long.compare(metric.apply(b), metric.apply(a))).collect(Collectors.toList());
	}
}
