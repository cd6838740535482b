/*
 * Places both incidents' top analyses in one unlabeled comparison row.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

/**
 * One row with the top analyses of both incidents; null when neither has one.
 */
public class ProcessesComparator {

	public static CompareTable compare(TopAnalysisResult base, TopAnalysisResult benchMark) {
		if (base == null && benchMark == null) {
			return null;
		}
		CompareTable table = new CompareTable();
		// A side with no analysis is stored as null; the other side is kept as given.
		table.addRow(new CompareRow(null, new CompareData(base, benchMark)));
		return table;
	}
}
