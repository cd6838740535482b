/*
 * Returns a new sorted list and leaves the caller's list in its original order; the Order value
 * picks both the figure (CPU or memory) and the direction.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts threads by their average CPU or memory use (from top output); threads without a figure
 * come last.
 */
public class ThreadResourceConsumptionSorter {

	public static enum Order {
		CPU_ASCENDING, CPU_DESCENDING, MEM_ASCENDING, MEM_DESCENDING
	}

	public static List<FThread> sort(Order order, List<FThread> threads) {
		List<FThread> sorted = new ArrayList<>(threads);
		boolean isCpu = order == Order.CPU_ASCENDING || order == Order.CPU_DESCENDING;
		Comparator<Float> values = order == Order.CPU_ASCENDING || order == Order.MEM_ASCENDING ? Comparator.naturalOrder() : Comparator.reverseOrder();
		// nullsLast wraps the direction comparator, so threads without a figure stay at the end in
		// descending order too; List.sort is stable, so ties keep their input order.
		sorted.sort(Comparator.comparing((FThread thread) -> isCpu ? thread.getAvgCPU() : thread.getAvgMemory(), Comparator.nullsLast(values)));
		return sorted;
	}
}
