/*
 * Mutable holder of six counters: reserved and committed totals, their mmap counterparts, and a
 * malloc size with a malloc count, all exposed through plain getters and setters.
 */
package com.renvalor.nmt.entity;

public class MU {

	private long reserved;
	private long committed;
	private long mmapRserved;
	private long mmapCommitted;
	private long mallocSize;
	/**
	 * The sizes are long but this count is an int, so its range ends at Integer.MAX_VALUE.
	 */
	private int mallocCount;
	
	public long getReserved() {
		return reserved;
	}
	public void setReserved(long reserved) {
		this.reserved = reserved;
	}
	public long getCommitted() {
		return committed;
	}
	public void setCommitted(long committed) {
		this.committed = committed;
	}
	public long getMmapRserved() {
		return mmapRserved;
	}
	public void setMmapRserved(long mmapRserved) {
		this.mmapRserved = mmapRserved;
	}
	public long getMmapCommitted() {
		return mmapCommitted;
	}
	public void setMmapCommitted(long mmapCommitted) {
		this.mmapCommitted = mmapCommitted;
	}
	public long getMallocSize() {
		return mallocSize;
	}
	public void setMallocSize(long mallocSize) {
		this.mallocSize = mallocSize;
	}
	public int getMallocCount() {
		return mallocCount;
	}
	public void setMallocCount(int mallocCount) {
		this.mallocCount = mallocCount;
	}
	
	
	
	
}
