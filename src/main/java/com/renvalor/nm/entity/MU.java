/*
 * Holds one memory usage record as mutable fields: reserved and committed totals, their mmap
 * counterparts, a malloc size and count, and an arena size. Each accessor reads or writes its
 * field directly with no validation, so any value not set stays zero. Subclasses such as
 * CompilerMU extend it with extra figures.
 */
package com.renvalor.nm.entity;

public class MU {

	private long reserved;

	private long committed;

	private long mmapReserved;

	private long mmapCommitted;

	/**
	 * Set apart from mallocCount below, and nothing here keeps the two consistent.
	 */
	private long mallocSize;

	private int mallocCount;

	/**
	 * From the "(arena=...)" line of the sections that have one.
	 */
	private long arenaSize;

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

	public long getMmapReserved() {
		return mmapReserved;
	}

	public void setMmapReserved(long mmapRserved) {
		this.mmapReserved = mmapRserved;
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

	public long getArenaSize() {
		return arenaSize;
	}

	public void setArenaSize(long arenaSize) {
		this.arenaSize = arenaSize;
	}

}
