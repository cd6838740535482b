/*
 * Holds one row of a comparison table: a label and the pair of values.
 */
package com.renvalor.ycrash.entity.compare;

/**
 * One row of a comparison: its label and the two values.
 */
public class CompareRow {

	/**
	 * May be null, as in the single-row thread section.
	 */
	private String label;
	private CompareData data;

	public CompareRow() {
	}

	public CompareRow(String label, CompareData data) {
		this.label = label;
		this.data = data;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public CompareData getData() {
		return data;
	}

	public void setData(CompareData data) {
		this.data = data;
	}
}
