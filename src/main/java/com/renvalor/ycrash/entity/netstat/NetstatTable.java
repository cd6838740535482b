/*
 * Collects the rows under one netstat heading in the order they are added.
 */
package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows under one netstat heading.
 */
public class NetstatTable {

	private List<NetstatRow> netstatRows = new ArrayList<>();

	public List<NetstatRow> getNetstatRows() {
		return netstatRows;
	}

	public void addNetstatRow(NetstatRow netstatRow) {
		// Null rows are dropped without an error.
		if (netstatRow != null) {
			netstatRows.add(netstatRow);
		}
	}
}
