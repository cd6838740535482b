/*
 * Returns a new list of report table rows ordered by average CPU or by memory. One order value
 * picks both the sort key and the direction.
 */
package com.renvalor.ycrash.report;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the rows of the top report table by their average CPU or memory.
 */
public class TopTableSorter {

	public static enum Order {
		CPU_ASCENDING, CPU_DESCENDING, MEM_ASCENDING, MEM_DESCENDING
	}

	public static List<TaskTableRow> sort(Order order, List<TaskTableRow> rows) {
		// Sorts a copy, so the caller's list keeps its order.
		List<TaskTableRow> sorted = new ArrayList<>(rows);
		boolean isCpu = order == Order.CPU_ASCENDING || order == Order.CPU_DESCENDING;
		// The key is chosen once from the order, so every comparison uses the same field.
		Comparator<TaskTableRow> comparator = Comparator.comparing((TaskTableRow row) -> isCpu ? row.getCpu() : row.getMemory());
		// A descending order reuses the same key comparator reversed.
		sorted.sort(order == Order.CPU_ASCENDING || order == Order.MEM_ASCENDING ? comparator : comparator.reversed());
		return sorted;
	}
}
