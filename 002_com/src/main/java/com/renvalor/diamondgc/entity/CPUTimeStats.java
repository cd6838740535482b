package com.renvalor.diamondgc.entity;

/**
 * User, sys and total CPU time (seconds) the GC threads used over the whole log.
 */
public class CPUTimeStats {
	private final float totalUsrTime;
	private final float totalSysTime;
	private final float totalCPUTime;

	public CPUTimeStats(float totalUsrTime, float totalSysTime, float totalCPUTime) {
		this.totalUsrTime = totalUsrTime;
		this.totalSysTime = totalSysTime;
		this.totalCPUTime = totalCPUTime;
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
