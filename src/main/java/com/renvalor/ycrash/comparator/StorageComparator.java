/*
 * Pairs the df entries of two incidents by file system and mount point, using each benchmark entry
 * at most once.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per file system, baseline and benchmark matched on file system and mount point; a file
 * system of one incident only has null on the other side. Null when neither has df data.
 */
public class StorageComparator {

	public static CompareTable compare(List<DFData> base, List<DFData> benchMark) {
		if (base == null && benchMark == null) {
			return null;
		}
		CompareTable table = new CompareTable();
		// Works on a copy, so removing matched entries never changes the caller's list.
		List<DFData> unmatched = benchMark != null ? new ArrayList<>(benchMark) : new ArrayList<>();
		if (base != null) {
			for (DFData baseData : base) {
				DFData match = null;
				for (DFData benchData : unmatched) {
					if (same(baseData.getFileSystem(), benchData.getFileSystem())
							&& same(baseData.getMountedOn(), benchData.getMountedOn())) {
						match = benchData;
						break;
					}
				}
				// With no match, remove(null) finds nothing and the list is unchanged.
				unmatched.remove(match);
				table.addRow(new CompareRow(baseData.getFileSystem(), new CompareData(baseData, match)));
			}
		}
		// Example: base [A on /, B on /data] and benchmark [B on /data, C on /mnt] give rows A (A,
		// null), B (B, B), then the leftover C (null, C).
		for (DFData benchData : unmatched) {
			table.addRow(new CompareRow(benchData.getFileSystem(), new CompareData(null, benchData)));
		}
		return table;
	}

	private static boolean same(String one, String other) {
		return one == null ? other == null : one.equals(other);
	}
}
