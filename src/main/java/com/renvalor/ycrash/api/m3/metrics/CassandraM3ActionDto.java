/*
 * Adds an action and its reasons, both plain strings, to the common M3 row fields.
 */
package com.renvalor.ycrash.api.m3.metrics;

/**
 * An M3 action and its reasons.
 */
public class CassandraM3ActionDto extends M3MetricsCommonDataDto {

	private String action;
	private String reasons;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getReasons() {
		return reasons;
	}

	public void setReasons(String reasons) {
		this.reasons = reasons;
	}
}
