/*
 * Immutable holder that takes doubles and narrows them to float when constructed, so values summed
 * in double precision are stored with float precision. The total is passed in separately and is
 * not derived from user plus sys.
 */
package com.renvalor.diamondgc.entity;

/**
 * User, sys and total CPU time (seconds) the GC threads used over the whole log.
 */
public class CPUTimeStats {
	private final float totalUsrTime;
	private final float totalSysTime;
	private final float totalCPUTime;

	public CPUTimeStats(double totalUsrTime, double totalSysTime, double totalCPUTime) {
		this.totalUsrTime = (float) totalUsrTime;
		this.totalSysTime = (float) totalSysTime;
		this.totalCPUTime = (float) totalCPUTime;
	}

	public float getTotalUsrTime() {
		return totalUsrTime;
	}

	public float getTotalSysTime() {
		return totalSysTime;
	}

	public float getTotalCPUTime() {
		return totalCPUTime;
	}
}
