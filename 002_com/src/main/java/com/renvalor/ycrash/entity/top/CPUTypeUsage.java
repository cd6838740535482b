package com.renvalor.ycrash.entity.top;

public class CPUTypeUsage {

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
}
