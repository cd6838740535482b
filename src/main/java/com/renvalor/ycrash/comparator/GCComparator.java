/*
 * Builds a one-row comparison of two incidents' GC analyses.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;

/**
 * One row with the GC figures of both incidents; null when neither has a GC analysis.
 */
public class GCComparator {

	public static CompareTable compare(GCEasyJSONResponse base, GCEasyJSONResponse benchMark) {
		if (base == null && benchMark == null) {
			return null;
		}
		CompareTable table = new CompareTable();
		// Each present response is wrapped in a YCrashGCResult, a missing one stays null, and the
		// row has no label; e.g. base only gives (result, null).
		table.addRow(new CompareRow(null, new CompareData(base != null ? new YCrashGCResult(base) : null,
				benchMark != null ? new YCrashGCResult(benchMark) : null)));
		return table;
	}
}
