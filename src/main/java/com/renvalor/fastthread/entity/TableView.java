/*
 * Builds rows lazily: the first addThread for an id sizes the row from dumpCount, and later calls
 * fill slots in that row.
 */
package com.renvalor.fastthread.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each thread (by unique id, in order of first sight) with its attributes in every dump; a slot
 * stays null for a dump the thread is not in.
 */
public class TableView {

	private Map<String, TVAttributes[]> data = new LinkedHashMap<>();

	public void addThread(String uniqueId, int dumpId, TVAttributes attributes, int dumpCount) {
		TVAttributes[] row = data.get(uniqueId);
		if (row == null) {
			// dumpCount is read only here, so later calls cannot grow a row. dumpId must lie
			// between 0 and dumpCount - 1, or the store throws ArrayIndexOutOfBoundsException.
			row = new TVAttributes[dumpCount];
			data.put(uniqueId, row);
		}
		row[dumpId] = attributes;
	}

	public Map<String, TVAttributes[]> getData() {
		return data;
	}
}
