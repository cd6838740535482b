/*
 * Extends MU with a thread count plus stack reserved and committed sizes held as longs, unlike the
 * float sizes in ReservedCommitted; unset values read as 0.
 */
package com.renvalor.nm.entity;

public class ThreadMU extends MU {
	private int threadCount;
	private long stackReserved;
	private long stackCommitted;
	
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

}
