/*
 * Holds one user's upload tracking record: four upload counters and four matching last-updated
 * timestamps, split by gc and ft and by web and API channel. Values enter through the full
 * constructor or the setters and leave through the getters, with no validation, defaulting or
 * derived logic, so any rules on counts or dates must be kept by callers.
 */
package com.renvalor.common.entity;

import java.util.Date;

public class ReportUploadTrackerData {
	/**
	 * Identifier of this tracker record; it is 0 until set, since int fields default to zero.
	 */
	private int reportUploadTrackerId;
	private int userId;
	/**
	 * Counters are plain ints with no bounds check, so negative values are accepted as given.
	 */
	private int gcWebUploadCount;
	private int gcAPIUploadCount;
	private int ftWebUploadCount;
	private int ftAPIUploadCount;
	/**
	 * Each date pairs with the counter of the same prefix and channel, and it may be null, for
	 * example after the no-argument constructor.
	 */
	private Date gcWebLastUpdated;
	private Date gcApiLastUpdated;
	private Date ftWebLastUpdated;
	private Date ftApiLastUpdated;
	
	/**
	 * Leaves every count at 0 and every date null, so setters must fill the record.
	 */
	public ReportUploadTrackerData() {
	}
	
	/**
	 * Arguments run as four counts (gc web, gc API, ft web, ft API) then four dates in the same
	 * order; swapping two int arguments still compiles.
	 */
	public ReportUploadTrackerData(int reportUploadTrackerId,int userId,int gcWebUploadCount,int gcAPIUploadCount,int ftWebUploadCount,int ftAPIUploadCount,Date gcWebLastUpdated,Date gcApiLastUpdated,Date ftWebLastUpdated,Date ftApiLastUpdated) {
		this.reportUploadTrackerId = reportUploadTrackerId;
		this.userId = userId;
		this.gcWebUploadCount=gcWebUploadCount;
		this.gcAPIUploadCount=gcAPIUploadCount;
		this.ftWebUploadCount=ftWebUploadCount;
		this.ftAPIUploadCount=ftAPIUploadCount;
		this.gcWebLastUpdated=gcWebLastUpdated;
		this.gcApiLastUpdated=gcApiLastUpdated;
		this.ftWebLastUpdated=ftWebLastUpdated;
		this.ftApiLastUpdated=ftApiLastUpdated;
	}

	public int getReportUploadTrackerId() {
		return reportUploadTrackerId;
	}

	public void setReportUploadTrackerId(int reportUploadTrackerId) {
		this.reportUploadTrackerId = reportUploadTrackerId;
	}
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public int getGcWebUploadCount() {
		return gcWebUploadCount;
	}

	public void setGcWebUploadCount(int gcWebUploadCount) {
		this.gcWebUploadCount = gcWebUploadCount;
	}

	public int getGcAPIUploadCount() {
		return gcAPIUploadCount;
	}

	public void setGcAPIUploadCount(int gcAPIUploadCount) {
		this.gcAPIUploadCount = gcAPIUploadCount;
	}

	public int getFtWebUploadCount() {
		return ftWebUploadCount;
	}

	public void setFtWebUploadCount(int ftWebUploadCount) {
		this.ftWebUploadCount = ftWebUploadCount;
	}

	public int getFtAPIUploadCount() {
		return ftAPIUploadCount;
	}

	public void setFtAPIUploadCount(int ftAPIUploadCount) {
		this.ftAPIUploadCount = ftAPIUploadCount;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so changing it changes this record.
	 */
	public Date getGcWebLastUpdated() {
		return gcWebLastUpdated;
	}

	public void setGcWebLastUpdated(Date gcWebLastUpdated) {
		this.gcWebLastUpdated = gcWebLastUpdated;
	}

	public Date getGcApiLastUpdated() {
		return gcApiLastUpdated;
	}

	public void setGcApiLastUpdated(Date gcApiLastUpdated) {
		this.gcApiLastUpdated = gcApiLastUpdated;
	}

	public Date getFtWebLastUpdated() {
		return ftWebLastUpdated;
	}

	public void setFtWebLastUpdated(Date ftWebLastUpdated) {
		this.ftWebLastUpdated = ftWebLastUpdated;
	}

	public Date getFtApiLastUpdated() {
		return ftApiLastUpdated;
	}

	public void setFtApiLastUpdated(Date ftApiLastUpdated) {
		this.ftApiLastUpdated = ftApiLastUpdated;
	}


}
