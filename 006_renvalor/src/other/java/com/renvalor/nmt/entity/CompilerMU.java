/*
 * Extends MU with an arena size and an arena count, held alongside the inherited reserve, commit,
 * mmap and malloc counters.
 */
package com.renvalor.nmt.entity;

public class CompilerMU extends MU{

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
