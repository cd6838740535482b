/*
 * Pairs one CPU category with its percentage. compareTo passes the arguments to Float.compare in
 * reverse, so a sort yields descending usage.
 */
package com.renvalor.ycrash.entity.top;

/**
 * Ordered by usage, largest first.
 */
public class CPUTypeUsage implements Comparable<CPUTypeUsage> {

	private CPUType cpuType;
	private float usage;

	public CPUTypeUsage(CPUType cpuType, float usage) {
		this.cpuType = cpuType;
		this.usage = usage;
	}

	public CPUType getCpuType() {
		return cpuType;
	}

	public void setCpuType(CPUType cpuType) {
		this.cpuType = cpuType;
	}

	public float getUsage() {
		return usage;
	}

	public void setUsage(float usage) {
		this.usage = usage;
	}

	@Override
	public int compareTo(CPUTypeUsage other) {
		// For example, usages 3.0 and 70.5 sort as 70.5 first, then 3.0.
		return Float.compare(other.usage, this.usage);
	}
}
