/*
 * Immutable set of four sizes stored exactly as passed, with no unit conversion or checks; a sum
 * over capacity would include the -1 marker unless it is skipped.
 */
package com.renvalor.diamondgc.entity;

/**
 * Metaspace / class space figures as printed by unified logging, in KB: used, capacity (-1 when
 * not printed), committed and reserved.
 */
public class UCCR {
	private long used;
	private long capacity;
	private long committed;
	private long reserved;

	public UCCR(long used, long capacity, long committed, long reserved) {
		this.used = used;
		this.capacity = capacity;
		this.committed = committed;
		this.reserved = reserved;
	}

	public long getUsed() {
		return used;
	}

	public long getCapacity() {
		return capacity;
	}

	public long getCommitted() {
		return committed;
	}

	public long getReserved() {
		return reserved;
	}
}
