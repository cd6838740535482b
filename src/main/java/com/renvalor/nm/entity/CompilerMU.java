/*
 * Adds arena size and arena count to MU through plain accessors that do no checks.
 */
package com.renvalor.nm.entity;

public class CompilerMU extends MU {

	/**
	 * This field hides MU's private arenaSize, and the getter and setter below override MU's, so
	 * they read and write this copy only.
	 */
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
