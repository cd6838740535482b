/*
 * Puts both incidents' heap results side by side in a single unlabeled row.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;

/**
 * One row with the heap figures of both incidents; null when neither has them.
 */
public class HeapComparator {

	public static CompareTable compare(YCrashHeapResult base, YCrashHeapResult benchMark) {
		if (base == null && benchMark == null) {
			return null;
		}
		CompareTable table = new CompareTable();
		// The results go in as given; one missing side is stored as null.
		table.addRow(new CompareRow(null, new CompareData(base, benchMark)));
		return table;
	}
}
