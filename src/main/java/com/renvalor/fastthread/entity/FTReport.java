/*
 * Carries one report's stored fields as a plain bean with a no-argument constructor and a getter
 * and setter for each field. No method does anything beyond reading or writing its field. Ints
 * start at zero, booleans at false and references at null until set.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.ReportType;

import java.util.Date;

/**
 * One row of ft_report: a thread dump report a user ran (web or API), with its summary.
 */
public class FTReport {

	/**
	 * Zero until setId is called.
	 */
	private int id;
	private int userId;
	private String fileName;
	private String filePath;
	private ReportType reportType;
	private String status;
	/**
	 * A count of problems, not a list of them.
	 */
	private int problems;
	/**
	 * The three totals are separate fields, and nothing here checks them against each other.
	 */
	private int totalThreadCount;
	private int totalThreadGroups;
	private int totalThreadDumps;
	private String origin;
	/**
	 * The getters return the stored Date object itself, so changing a returned date changes the
	 * report.
	 */
	private Date uploadedDate;
	private Date lastUpdated;
	/**
	 * Read through getReportActive rather than an is-prefixed getter, so bean introspection sees a
	 * property named reportActive.
	 */
	private boolean reportActive;
	private String sideEffects;
	/**
	 * Exposed through getIsFM and setIsFM, so bean introspection names the property isFM.
	 */
	private boolean isFM;
	/**
	 * Stored as one string that this class does not parse.
	 */
	private String tags;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public ReportType getReportType() {
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getProblems() {
		return problems;
	}

	public void setProblems(int problems) {
		this.problems = problems;
	}

	public int getTotalThreadCount() {
		return totalThreadCount;
	}

	public void setTotalThreadCount(int totalThreadCount) {
		this.totalThreadCount = totalThreadCount;
	}

	public int getTotalThreadGroups() {
		return totalThreadGroups;
	}

	public void setTotalThreadGroups(int totalThreadGroups) {
		this.totalThreadGroups = totalThreadGroups;
	}

	public int getTotalThreadDumps() {
		return totalThreadDumps;
	}

	public void setTotalThreadDumps(int totalThreadDumps) {
		this.totalThreadDumps = totalThreadDumps;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public Date getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(Date uploadedDate) {
		this.uploadedDate = uploadedDate;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public boolean getReportActive() {
		return reportActive;
	}

	public void setReportActive(boolean reportActive) {
		this.reportActive = reportActive;
	}

	public String getSideEffects() {
		return sideEffects;
	}

	public void setSideEffects(String sideEffects) {
		this.sideEffects = sideEffects;
	}

	public boolean getIsFM() {
		return isFM;
	}

	public void setIsFM(boolean isFM) {
		this.isFM = isFM;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
