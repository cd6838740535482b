/*
 * Records one error line found in an application log: the organisation id and name, app, log file,
 * the pattern that matched, the raw line and when it occurred, plus a last-updated time. The
 * no-argument constructor leaves every field at its default. The full constructor sets every field
 * but lastUpdatedTime, which stays null until its setter is called.
 */
package com.renvalor.ycrash.entity.applog;

import java.time.LocalDateTime;
import java.util.Date;

public class LogError {
	private int orgId;
	private String org;
	private String app;
	private String logFile;
	private String rawLogLine;
	private String matchPattern;
	private LocalDateTime occurredAt;
	private Date lastUpdatedTime;

	public LogError() {
	}

	/**
	 * Takes matchPattern before rawLogLine, both Strings, so swapped arguments compile silently.
	 * occurredAt is a zone-less LocalDateTime, unlike the java.util.Date used for lastUpdatedTime.
	 */
	public LogError(int orgId, String org, String app, String logFile, String matchPattern, String rawLogLine, LocalDateTime occuredAt) {
        this.setOrgId(orgId);
		this.org = org;
		this.app = app;
		this.logFile = logFile;
		this.matchPattern = matchPattern;
		this.rawLogLine = rawLogLine;
		this.occurredAt = occuredAt;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getMatchPattern() {
		return matchPattern;
	}

	public void setMatchPattern(String matchPattern) {
		this.matchPattern = matchPattern;
	}

	public LocalDateTime getOccurredAt() {
		return occurredAt;
	}

	public void setOccurredAt(LocalDateTime occuredAt) {
		this.occurredAt = occuredAt;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public Date getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(Date lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public String getRawLogLine() {
		return rawLogLine;
	}

	public void setRawLogLine(String rawLogLine) {
		this.rawLogLine = rawLogLine;
	}

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }
}
