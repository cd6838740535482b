/*
 * A raw vmstat table kept as strings: the header column names in order, and one string list per
 * data row. It also records the class of the parser that produced it.
 */
package com.renvalor.ycrash.entity.vmstat;

import java.util.ArrayList;
import java.util.List;

/**
 * vmstat output as its header columns and the rows of values under them.
 */
public class VMStatData {

	private Class<?> vmStatParserType;
	private List<String> headerElements;
	private List<List<String>> rows;

	public Class<?> getVmStatParserType() {
		return vmStatParserType;
	}

	public void setVmStatParserType(Class<?> vmStatParserType) {
		this.vmStatParserType = vmStatParserType;
	}

	public List<String> getHeaderElements() {
		return headerElements;
	}

	public void setHeaderElements(List<String> headerElements) {
		this.headerElements = headerElements;
	}

	/**
	 * A null-safe count that is 0 before any header is set.
	 */
	public int headerElementsSize() {
		return headerElements == null ? 0 : headerElements.size();
	}

	public List<List<String>> getRows() {
		return rows;
	}

	public void addRow(List<String> row) {
		// rows stays null until the first row is added, so vmstat output with no rows leaves
		// getRows returning null.
		if (rows == null) {
			rows = new ArrayList<>();
		}
		rows.add(row);
	}
}
