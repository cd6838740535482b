/*
 * Holds one organisation's incident-deletion configuration: the delete frequency, a bucket name,
 * the numeric id of whoever configured it, when it was configured (kept as a String) and whether
 * it is active. With no explicit constructor, ids start at 0, Strings at null and the flag at
 * false.
 */
package com.renvalor.ycrash.entity.delete;

public class YCAdminIncidentDelete {

	private int deletIncidentId;
	private int orgId;
	private String deleteFrequency;
	private int whoConfigured;
	private String whenConfigured;
	private String bucketName;
	private boolean isActive;

	public int getDeletIncidentId() {
		return deletIncidentId;
	}

	public void setDeletIncidentId(int deletIncidentId) {
		this.deletIncidentId = deletIncidentId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getDeleteFrequency() {
		return deleteFrequency;
	}

	public void setDeleteFrequency(String deleteFrequency) {
		this.deleteFrequency = deleteFrequency;
	}

	public int getWhoConfigured() {
		return whoConfigured;
	}

	public void setWhoConfigured(int whoConfigured) {
		this.whoConfigured = whoConfigured;
	}

	public String getWhenConfigured() {
		return whenConfigured;
	}

	public void setWhenConfigured(String whenConfigured) {
		this.whenConfigured = whenConfigured;
	}

	/**
	 * The boolean field isActive is exposed as isActive() and setActive(), so JavaBeans-style
	 * tools see a property named active.
	 */
	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
}
