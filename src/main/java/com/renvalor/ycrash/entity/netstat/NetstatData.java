/*
 * Keeps the parsed netstat tables in the order they are added.
 */
package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;

/**
 * A netstat capture: one table per heading found.
 */
public class NetstatData {

	/**
	 * Starts empty, and the getter returns this live list.
	 */
	private List<NetstatTable> netstatTables = new ArrayList<>();

	public List<NetstatTable> getNetstatTables() {
		return netstatTables;
	}

	public void addNetstatTable(NetstatTable netstatTable) {
		netstatTables.add(netstatTable);
	}
}
