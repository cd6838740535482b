/*
 * Wraps both incidents' kernel data in one unlabeled comparison row.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;

/**
 * One row with the kernel data of both incidents; null when neither has it.
 */
public class KernelComparator {

	public static CompareTable compare(KernelData base, KernelData benchMark) {
		if (base == null && benchMark == null) {
			return null;
		}
		CompareTable table = new CompareTable();
		// Either side may be null when only one incident carries kernel data.
		table.addRow(new CompareRow(null, new CompareData(base, benchMark)));
		return table;
	}
}
