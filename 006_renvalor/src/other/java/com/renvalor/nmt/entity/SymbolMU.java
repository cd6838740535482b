/*
 * Unlike its sibling types, it does not extend MU, so it holds only an arena size and count.
 */
package com.renvalor.nmt.entity;

public class SymbolMU {

	private long arenaSize;
	private int arenaCount;
	public long getArenaSize() {
		return arenaSize;
	}
	public void setArenaSize(long arenaSize) {
		this.arenaSize = arenaSize;
	}
	public int getArenaCount() {
		return arenaCount;
	}
	public void setArenaCount(int arenaCount) {
		this.arenaCount = arenaCount;
	}
	
	
}
