/*
 * Keeps the comparison rows of one section in insertion order.
 */
package com.renvalor.ycrash.entity.compare;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one section of the comparison report.
 */
public class CompareTable {

	/**
	 * Starts empty, and getRows hands out this live list.
	 */
	private List<CompareRow> rows = new ArrayList<>();

	public List<CompareRow> getRows() {
		return rows;
	}

	public void addRow(CompareRow row) {
		rows.add(row);
	}
}
