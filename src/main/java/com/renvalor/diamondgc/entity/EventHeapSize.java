/*
 * Carries the before, after and capacity figures of one region as nullable Longs, which parsers
 * may fill in later through the setters.
 */
package com.renvalor.diamondgc.entity;

/**
 * Size of a memory region around one GC event, in KB: used before (start), used after (end) and
 * the capacity (allocated). Any of them may be null when the log does not print it.
 */
public class EventHeapSize {
	/**
	 * Null means the log line did not carry this figure; it does not mean zero.
	 */
	private Long startHeapSize;
	private Long endHeapSize;
	private Long allocatedSize;

	public EventHeapSize(Long startHeapSize, Long endHeapSize, Long allocatedSize) {
		this.startHeapSize = startHeapSize;
		this.endHeapSize = endHeapSize;
		this.allocatedSize = allocatedSize;
	}

	public Long getStartHeapSize() {
		return startHeapSize;
	}

	public void setStartHeapSize(Long startHeapSize) {
		this.startHeapSize = startHeapSize;
	}

	public Long getEndHeapSize() {
		return endHeapSize;
	}

	public void setEndHeapSize(Long endHeapSize) {
		this.endHeapSize = endHeapSize;
	}

	public Long getAllocatedSize() {
		return allocatedSize;
	}

	public void setAllocatedSize(Long allocatedSize) {
		this.allocatedSize = allocatedSize;
	}

	@Override
	public String toString() {
		// A missing value prints as null, e.g. 1024K->null(2048K); with all three set it reads
		// 1024K->512K(2048K).
		return startHeapSize + "K->" + endHeapSize + "K(" + allocatedSize + "K)";
	}
}
