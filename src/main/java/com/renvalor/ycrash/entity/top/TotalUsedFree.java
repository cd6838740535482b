/*
 * Immutable figures set once through a constructor. The three-argument form fills buffCache and
 * buffers with 0, so a 0 there can also mean the source format had no such column.
 */
package com.renvalor.ycrash.entity.top;

/**
 * Memory or swap figures of one top snapshot, in bytes.
 */
public class TotalUsedFree {

	private double total;
	private double used;
	private double free;
	private double buffCache;
	private double buffers;

	public TotalUsedFree(double total, double used, double free) {
		this(total, used, free, 0, 0);
	}

	public TotalUsedFree(double total, double used, double free, double buffCache, double buffers) {
		this.total = total;
		this.used = used;
		this.free = free;
		this.buffCache = buffCache;
		this.buffers = buffers;
	}

	public double getTotal() {
		return total;
	}

	public double getUsed() {
		return used;
	}

	public double getFree() {
		return free;
	}

	public double getBuffCache() {
		return buffCache;
	}

	public double getBuffers() {
		return buffers;
	}
}
