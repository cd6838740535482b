/*
 * Wraps a baseline and a benchmark HDSub result into a CompareTable for side-by-side display. The
 * single static method puts the pair into one CompareRow, with null on whichever side is missing.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.heap.HDSub;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubComparator {
	private static final Logger s_logger = LogManager.getLogger(HDSubComparator.class);
	public static CompareTable compare(HDSub baselineHDSubResult, HDSub benchMarkHDSubResult){

		CompareTable table = new CompareTable();
		CompareRow row = new CompareRow();
		try {
			// Both sides null gives null rather than an empty table, so callers must null-check.
			// The three branches below are mutually exclusive, so at most one row is added.
			if( baselineHDSubResult == null && benchMarkHDSubResult == null) return null;
			if(baselineHDSubResult != null && benchMarkHDSubResult == null) {
				row.setData(new CompareData(baselineHDSubResult, null));
				table.addRow(row);
			}
			if(benchMarkHDSubResult != null && baselineHDSubResult == null) {
				row.setData(new CompareData(null, benchMarkHDSubResult));
				table.addRow(row);
			}
			if(baselineHDSubResult != null && benchMarkHDSubResult != null) {
				row.setData(new CompareData(baselineHDSubResult, benchMarkHDSubResult));
				table.addRow(row);
			}
		} catch(Exception e) {
			s_logger.error("Failed to compare hd sub: " + ExceptionUtil.getDetails(e));
		}
		
		return table;
	}
	
	
}
