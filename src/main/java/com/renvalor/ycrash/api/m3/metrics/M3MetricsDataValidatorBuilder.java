/*
 * Checks that an M3 metrics DTO carries every field its type needs. setType stores the DTO, and
 * validate picks a check by its runtime type. The GC, thread-dump and top checks first run the
 * common checks (app, host, org, process ID, timestamp, timezone ID), then test their own fields;
 * the action check tests only action and reasons. A null field throws a RuntimeException naming
 * it, and a DTO that passes returns true.
 */
package com.renvalor.ycrash.api.m3.metrics;

public class M3MetricsDataValidatorBuilder {
	
	/**
	 * Set by setType; while it is null, validate returns false.
	 */
	private M3MetricsCommonDataDto m3MetricsCommonDataDto;
	
	public M3MetricsDataValidatorBuilder setType(M3MetricsCommonDataDto m3MetricsCommonDataDto) {
		this.m3MetricsCommonDataDto = m3MetricsCommonDataDto;
		// Returns this so calls chain, as in new
		// M3MetricsDataValidatorBuilder().setType(dto).validate().
		return this;
	}
	
	public boolean validate() {
		if (m3MetricsCommonDataDto instanceof CassandraGCMetricsDto) {
			return gcMetricsValidate((CassandraGCMetricsDto) m3MetricsCommonDataDto);
		} else if (m3MetricsCommonDataDto instanceof CassandraTDMetricsDto) {
			return tdMetricsValidate((CassandraTDMetricsDto) m3MetricsCommonDataDto);
		} else if (m3MetricsCommonDataDto instanceof CassandraTopMetricsDto) {
			return topMetricsValidate((CassandraTopMetricsDto) m3MetricsCommonDataDto);
		} else if (m3MetricsCommonDataDto instanceof CassandraM3ActionDto) {
			return m3ActionValidate((CassandraM3ActionDto) m3MetricsCommonDataDto);
		}
		
		// Reached for null or any other subtype, so false means an unrecognized type, never a
		// missing field.
		return false;
	}

	private boolean gcMetricsValidate(CassandraGCMetricsDto cassandraGCMetricsDto) {
		boolean status = false;
		
		validateM3CommonMetrics(cassandraGCMetricsDto);
		
		if (cassandraGCMetricsDto.getThroughput() == null) {
			throw new RuntimeException("throughput is null");
		}
		
		if (cassandraGCMetricsDto.getPauseTime() == null) {
			throw new RuntimeException("pause time is null");
		}
		
		if (cassandraGCMetricsDto.getObjectCreationRate() == null) {
			throw new RuntimeException("object creation rate is null");
		}
		
		status = true;
		
		return status;
	}
	
	private boolean tdMetricsValidate(CassandraTDMetricsDto cassandraTDMetricsDto) {
		boolean status = false;
		
		validateM3CommonMetrics(cassandraTDMetricsDto);
		
		if (cassandraTDMetricsDto.getRunnable() == null) {
			throw new RuntimeException("runnable is null");
		}
		
		if (cassandraTDMetricsDto.getTerminated() == null) {
			throw new RuntimeException("terminated is null");
		}
		
		if (cassandraTDMetricsDto.getThreadBlocked() == null) {
			throw new RuntimeException("thread blocked is null");
		}
		
		if (cassandraTDMetricsDto.getTimedWaiting() == null) {
			throw new RuntimeException("timed waiting is null");
		}
		
		if (cassandraTDMetricsDto.getUnableDetermine() == null) {
			throw new RuntimeException("unable determine is null");
		}
		
		if (cassandraTDMetricsDto.getWaiting() == null) {
			throw new RuntimeException("waiting is null");
		}
		
		status = true;
		
		return status;
	}
	
	private boolean topMetricsValidate(CassandraTopMetricsDto cassandraTopMetricsDto) {
		boolean status = false;
		
		validateM3CommonMetrics(cassandraTopMetricsDto);
		
		if (cassandraTopMetricsDto.getMemory() == null) {
			throw new RuntimeException("memory is null");
		}
		
		if (cassandraTopMetricsDto.getCpu() == null) {
			throw new RuntimeException("cpu is null");
		}
		
		// osType is required for top metrics although it is not among the common fields.
		if (cassandraTopMetricsDto.getOsType() == null) {
			throw new RuntimeException("os type is null");
		}
		
		status = true;
		
		return status;
	}
	
	/**
	 * Skips the common checks, so app, host, org and the other common fields may be null for an
	 * action.
	 */
	private boolean m3ActionValidate(CassandraM3ActionDto cassandraM3ActionDto) {
		boolean status = false;
		
		if (cassandraM3ActionDto.getAction() == null) {
			throw new RuntimeException("action is null");
		}
		
		if (cassandraM3ActionDto.getReasons() == null) {
			throw new RuntimeException("reason is null");
		}
		
		status = true;
		
		return status;
	}
	
	/**
	 * Checks run in this order and stop at the first null, so only the first missing field is
	 * reported.
	 */
	private void validateM3CommonMetrics(M3MetricsCommonDataDto m3MetricsCommonDataDto) {
		if (m3MetricsCommonDataDto.getApp() == null) {
			throw new RuntimeException("app name is null");
		}
		
		if (m3MetricsCommonDataDto.getHost() == null) {
			throw new RuntimeException("host name is null");
		}
		
		if (m3MetricsCommonDataDto.getOrg() == null) {
			throw new RuntimeException("org name is null");
		}
		
		if (m3MetricsCommonDataDto.getProcessId() == null) {
			throw new RuntimeException("proecess id is null");
		}
		
		if (m3MetricsCommonDataDto.getTimestamp() == null) {
			throw new RuntimeException("time stamp is null");
		}
		
		if (m3MetricsCommonDataDto.getTimezoneId() == null) {
			throw new RuntimeException("timezone id is null");
		}
		
	}
	
}
