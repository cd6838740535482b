/*
 * Sorts GC-cause rows by raw total time, largest first, in the caller's list itself, and returns
 * that same list. compare always yields descending order.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.util.ExceptionUtil;

import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCCauseStatsSorter implements Comparator<GCCauseDisplayData> {
	public enum Order {
		DESCENDING 
	}

	public static final Logger s_logger = LogManager.getLogger(GCCauseStatsSorter.class);
	private Order order;

	public GCCauseStatsSorter(Order sortOrder) {
		this.order = sortOrder;
	}

	public static List<GCCauseDisplayData> sort(List<GCCauseDisplayData> gcCauseStats) {
		try {
			GCCauseStatsSorter sorter = new GCCauseStatsSorter(Order.DESCENDING);
			// List.sort reorders the given list, so callers holding it see the new order.
			gcCauseStats.sort(sorter);

			return gcCauseStats;
		} catch (Exception e) {
			s_logger.error("Failed in sort:" + ExceptionUtil.getBriefDetails(e));
		}

		// Reached only on failure, for example a null list.
		return null;
	}

	@Override
	public int compare(GCCauseDisplayData gcCause1, GCCauseDisplayData gcCause2) {
		// Totals 5 and 9: compare(5, 9) returns 1, so 9 sorts ahead of 5; equal totals keep their
		// relative order, since List.sort is stable.
		if (gcCause2.getRawTotalTime() == gcCause1.getRawTotalTime()) {
			return 0;
		}
		return (gcCause2.getRawTotalTime() > gcCause1.getRawTotalTime() ? 1 : -1);
	}
}
