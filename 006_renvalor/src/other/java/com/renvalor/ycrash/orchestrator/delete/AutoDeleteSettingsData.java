/*
 * Carries the auto-delete schedule as four raw strings: how long incidents and local temporary
 * data are kept, and when each cleanup job runs. Nothing is parsed or checked here; the parameter
 * names suggest days for incident retention and hours for the other values.
 */
package com.renvalor.ycrash.orchestrator.delete;

public class AutoDeleteSettingsData 
{
	private String incidentRetentionPeriod;
	private String localTempRetentionPeriod;
	private String runJobAt;
	private String runLocalTempJobAt;

	public AutoDeleteSettingsData(String incidentRetentionPeriodInDays, String localTempRetentionPeriodInHours, String runJobAtHour, String runLocalTempJobAtHour) 
	{
		this.incidentRetentionPeriod = incidentRetentionPeriodInDays;
		this.localTempRetentionPeriod = localTempRetentionPeriodInHours;
		this.runJobAt = runJobAtHour;
		this.runLocalTempJobAt = runLocalTempJobAtHour;
	}
	
	/**
	 * Leaves runLocalTempJobAt null until setRunLocalTempJobAt is called.
	 */
	public AutoDeleteSettingsData(String incidentRetentionPeriodInDays, String localTempRetentionPeriodInHours, String runJobAtHour)
	{
		this.incidentRetentionPeriod = incidentRetentionPeriodInDays;
		this.localTempRetentionPeriod = localTempRetentionPeriodInHours;
		this.runJobAt = runJobAtHour;
	}

	public String getIncidentRetentionPeriod() {
		return this.incidentRetentionPeriod;
	}

	/**
	 * The setters for the two retention fields carry an InDays or InHours suffix that the getters
	 * lack, so JavaBeans-style tools will not pair them as one property.
	 */
	public void setIncidentRetentionPeriodInDays(String incidentRetentionPeriodInDays) {
		this.incidentRetentionPeriod = incidentRetentionPeriodInDays;
	}

	public String getLocalTempRetentionPeriod() {
		return this.localTempRetentionPeriod;
	}

	public void setLocalTempRetentionPeriodInHours(String localTempRetentionPeriodInHours) {
		this.localTempRetentionPeriod = localTempRetentionPeriodInHours;
	}

	public String getRunJobAt() {
		return this.runJobAt;
	}

	public void setRunJobAt(String runJobAtHour) {
		this.runJobAt = runJobAtHour;
	}

	public String getRunLocalTempJobAt() {
		return this.runLocalTempJobAt;
	}

	public void setRunLocalTempJobAt(String runLocalTempJobAt) {
		this.runLocalTempJobAt = runLocalTempJobAt;
	}
}
