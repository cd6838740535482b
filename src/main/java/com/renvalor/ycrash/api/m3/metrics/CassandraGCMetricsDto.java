/*
 * Carries one GC sample's throughput, pause time and object creation rate as strings on top of the
 * common M3 fields; the validator requires all three to be non-null.
 */
package com.renvalor.ycrash.api.m3.metrics;

public class CassandraGCMetricsDto extends M3MetricsCommonDataDto {
	
	private String throughput;
	
	private String pauseTime;
	
	private String objectCreationRate;

	public String getThroughput() {
		return throughput;
	}

	public void setThroughput(String throughput) {
		this.throughput = throughput;
	}

	public String getPauseTime() {
		return pauseTime;
	}

	public void setPauseTime(String pauseTime) {
		this.pauseTime = pauseTime;
	}

	public String getObjectCreationRate() {
		return objectCreationRate;
	}

	public void setObjectCreationRate(String objectCreationRate) {
		this.objectCreationRate = objectCreationRate;
	}
}
