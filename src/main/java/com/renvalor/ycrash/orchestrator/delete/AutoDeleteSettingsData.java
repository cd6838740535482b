/*
 * Holds auto-delete settings as unparsed strings: retention periods and run times for the incident
 * job and the local temp job, plus a retention period for M3 samples. Each field carries Jackson's
 * NON_NULL inclusion, so unset fields are left out when the object is serialized to JSON. The
 * shorter constructors therefore produce JSON holding only the settings they were given.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.fasterxml.jackson.annotation.JsonInclude;

public class AutoDeleteSettingsData {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String incidentRetentionPeriod;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String localTempRetentionPeriod;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String runJobAt;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String runLocalTempJobAt;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String m3SamplesRetentionPeriod;

	/**
	 * Gives Jackson an empty instance to fill through the setters when reading JSON.
	 */
	public AutoDeleteSettingsData() {
	}

	public AutoDeleteSettingsData(String incidentRetentionPeriod, String localTempRetentionPeriod, String runJobAt,
			String runLocalTempJobAt, String m3SamplesRetentionPeriod) {
		this.incidentRetentionPeriod = incidentRetentionPeriod;
		this.localTempRetentionPeriod = localTempRetentionPeriod;
		this.runJobAt = runJobAt;
		this.runLocalTempJobAt = runLocalTempJobAt;
		this.m3SamplesRetentionPeriod = m3SamplesRetentionPeriod;
	}

	/**
	 * runLocalTempJobAt and m3SamplesRetentionPeriod stay null here and are omitted from
	 * serialized output.
	 */
	public AutoDeleteSettingsData(String incidentRetentionPeriod, String localTempRetentionPeriod, String runJobAt) {
		this.incidentRetentionPeriod = incidentRetentionPeriod;
		this.localTempRetentionPeriod = localTempRetentionPeriod;
		this.runJobAt = runJobAt;
	}

	/**
	 * Only the incident retention period is set; every other field stays null and is omitted.
	 */
	public AutoDeleteSettingsData(String incidentRetentionPeriod) {
		this.incidentRetentionPeriod = incidentRetentionPeriod;
	}

	public String getIncidentRetentionPeriod() {
		return incidentRetentionPeriod;
	}

	public void setIncidentRetentionPeriod(String incidentRetentionPeriod) {
		this.incidentRetentionPeriod = incidentRetentionPeriod;
	}

	public String getLocalTempRetentionPeriod() {
		return localTempRetentionPeriod;
	}

	public void setLocalTempRetentionPeriod(String localTempRetentionPeriod) {
		this.localTempRetentionPeriod = localTempRetentionPeriod;
	}

	public String getRunJobAt() {
		return runJobAt;
	}

	public void setRunJobAt(String runJobAt) {
		this.runJobAt = runJobAt;
	}

	public String getRunLocalTempJobAt() {
		return runLocalTempJobAt;
	}

	public void setRunLocalTempJobAt(String runLocalTempJobAt) {
		this.runLocalTempJobAt = runLocalTempJobAt;
	}

	public String getM3SamplesRetentionPeriod() {
		return m3SamplesRetentionPeriod;
	}

	public void setM3SamplesRetentionPeriod(String m3SamplesRetentionPeriod) {
		this.m3SamplesRetentionPeriod = m3SamplesRetentionPeriod;
	}

}
