/*
 * Adds CPU, memory and OS type to the common M3 row fields, all as strings with no parsing or
 * units attached.
 */
package com.renvalor.ycrash.api.m3.metrics;

/**
 * Process CPU and memory held as strings.
 */
public class CassandraTopMetricsDto extends M3MetricsCommonDataDto {

	private String cpu;
	private String memory;
	private String osType;

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
