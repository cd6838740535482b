/*
 * Builds the thread section of a comparison from the thread results of two incidents.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;

/**
 * One row with the thread figures of both incidents; null when neither has them.
 */
public class ThreadComparator {

	/**
	 * Either side may be null and goes into the row as it is; the label stays null because this
	 * section holds just one row.
	 */
	public static CompareTable compare(YCrashThreadResult base, YCrashThreadResult benchMark) {
		if (base == null && benchMark == null) {
			return null;
		}
		CompareTable table = new CompareTable();
		table.addRow(new CompareRow(null, new CompareData(base, benchMark)));
		return table;
	}
}
