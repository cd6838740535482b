/*
 * Sorts in descending order by swapping the arguments to Float.compare; NaN counts as highest, so
 * such rows come first.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Comparator;

/**
 * Orders task rows by CPU usage, highest first.
 */
public class CPUSorter implements Comparator<TaskTableRow> {

	@Override
	public int compare(TaskTableRow row1, TaskTableRow row2) {
		return Float.compare(row2.getCpu(), row1.getCpu());
	}
}
