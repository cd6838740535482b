/*
 * Extends MU with a thread count, reserved and committed stack sizes, and its own arena size and
 * count, kept apart from the inherited MU counters.
 */
package com.renvalor.nmt.entity;

public class ThreadMU extends MU {

	private int threadCount;
	private long stackReserved;
	private long stackCommitted;
	
	/**
	 * These arena fields match those on CompilerMU but are separate, because both classes extend
	 * MU directly.
	 */
	private long arenaSize;
	private int arenaCount;
	
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	public long getStackReserved() {
		return stackReserved;
	}
	public void setStackReserved(long stackReserved) {
		this.stackReserved = stackReserved;
	}
	public long getStackCommitted() {
		return stackCommitted;
	}
	public void setStackCommitted(long stackCommitted) {
		this.stackCommitted = stackCommitted;
	}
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
