/*
 * Mutable record of one organisation's incident auto-delete configuration: ids, the retention and
 * schedule settings, who set it and when, and whether it is in force. Each field is read and
 * written through a plain getter and setter, with no validation.
 */
package com.renvalor.ycrash.entity.delete;

import com.renvalor.ycrash.orchestrator.delete.AutoDeleteSettingsData;

public class YCAdminIncidentDelete 
{
	private int deletIncidentId;
	private int orgId;
	/**
	 * Holds the whole settings object, with retention periods and run times, rather than a single
	 * frequency value.
	 */
	private AutoDeleteSettingsData deleteFrequency;
	private int whoConfigured;
	/**
	 * Kept as a raw string; no date parsing or format check happens here.
	 */
	private String whenConfigured;
	private boolean isActive;
	public int getDeletIncidentId() {
		return this.deletIncidentId;
	}
	public void setDeletIncidentId(int deletIncidentId) {
		this.deletIncidentId = deletIncidentId;
	}
	public int getOrgId() {
		return this.orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public AutoDeleteSettingsData getDeleteFrequency() {
		return this.deleteFrequency;
	}
	public void setDeleteFrequency(AutoDeleteSettingsData deleteFrequency) {
		this.deleteFrequency = deleteFrequency;
	}
	public int getWhoConfigured() {
		return this.whoConfigured;
	}
	public void setWhoConfigured(int whoConfigured) {
		this.whoConfigured = whoConfigured;
	}
	public String getWhenConfigured() {
		return this.whenConfigured;
	}
	public void setWhenConfigured(String whenConfigured) {
		this.whenConfigured = whenConfigured;
	}
	public boolean isActive() {
		return this.isActive;
	}
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
}
