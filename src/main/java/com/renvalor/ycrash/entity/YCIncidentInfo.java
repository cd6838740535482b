/*
 * Flat record of one incident's listing data: app, host, tags, file path, summary, creation time
 * and time zone. Equality, hashing and toString use the same ten fields, leaving out createdAt,
 * timezone and isProblematicIncident, and contains offers a case-insensitive text search over five
 * of the string fields for filtering.
 */
package com.renvalor.ycrash.entity;

import java.time.LocalDateTime;
import java.util.Objects;

public class YCIncidentInfo {
	
    private int incidentId;
    private String ou;
    private String yearMonth;
    private String timestamp;
    private String appname;
    private String hostname;
    private String tags;
    private boolean hideIncident;
    private String filepath;
    private String summary;
    /**
     * Stored here but excluded from equals, hashCode and toString, like timezone and
     * isProblematicIncident.
     */
    private LocalDateTime createdAt;
    private String timezone;
    private boolean isProblematicIncident;
    
    
    public YCIncidentInfo() {}
    
	/**
	 * incidentId is not a parameter and stays 0 until setIncidentId is called.
	 */
	public YCIncidentInfo(String ou, String yearMonth, String timestamp, String appname, String hostname, String tags,
			boolean hideIncident, String filepath, String summary, LocalDateTime createdAt, String timezone,
			boolean isProblematicIncident) {
		this.ou = ou;
		this.yearMonth = yearMonth;
		this.timestamp = timestamp;
		this.appname = appname;
		this.hostname = hostname;
		this.tags = tags;
		this.hideIncident = hideIncident;
		this.filepath = filepath;
		this.summary = summary;
		this.createdAt = createdAt;
		this.timezone = timezone;
		this.isProblematicIncident = isProblematicIncident;
	}

	public int getIncidentId() {
		return incidentId;
	}
	public void setIncidentId(int incidentId) {
		this.incidentId = incidentId;
	}
	public String getOu() {
		return ou;
	}
	public void setOu(String ou) {
		this.ou = ou;
	}
	public String getYearMonth() {
		return yearMonth;
	}
	public void setYearMonth(String yearMonth) {
		this.yearMonth = yearMonth;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public boolean isHideIncident() {
		return hideIncident;
	}
	public void setHideIncident(boolean hideIncident) {
		this.hideIncident = hideIncident;
	}
	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public LocalDateTime getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(LocalDateTime createdAt) {
		this.createdAt = createdAt;
	}
	public String getTimezone() {
		return timezone;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	public boolean isProblematicIncident() {
		return isProblematicIncident;
	}
	public void setProblematicIncident(boolean isProblematicIncident) {
		this.isProblematicIncident = isProblematicIncident;
	}


	/**
	 * Must cover the same fields as equals; two records differing only in createdAt, timezone or
	 * the problematic flag are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(appname, filepath, hideIncident, hostname, incidentId, ou, summary, tags, timestamp,
				yearMonth);
	}
	@Override
	public boolean equals(Object obj) {
		// Same instance first, then an exact class match rather than instanceof, so a subclass
		// instance never equals a YCIncidentInfo.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		YCIncidentInfo other = (YCIncidentInfo) obj;
		return Objects.equals(appname, other.appname) && Objects.equals(filepath, other.filepath)
				&& hideIncident == other.hideIncident && Objects.equals(hostname, other.hostname)
				&& incidentId == other.incidentId && Objects.equals(ou, other.ou)
				&& Objects.equals(summary, other.summary) && Objects.equals(tags, other.tags)
				&& Objects.equals(timestamp, other.timestamp) && Objects.equals(yearMonth, other.yearMonth);
	}
	@Override
	public String toString() {
		// Lists the same ten fields that equality uses.
		return "YCIncidentInfo [incidentId=" + incidentId + ", ou=" + ou + ", yearMonth=" + yearMonth + ", timestamp="
				+ timestamp + ", appname=" + appname + ", hostname=" + hostname + ", tags=" + tags + ", hideIncident="
				+ hideIncident + ", filepath=" + filepath + ", summary=" + summary + "]";
	}
	
	/**
	 * Lower-cases both sides and returns true on the first field containing the text; ou,
	 * yearMonth and timestamp are not searched. Example: "PAY" matches an appname of
	 * "payments-api". An empty text matches whenever any searched field is non-null.
	 */
	public boolean contains(String text) {
		text = text.toLowerCase();
		if(appname!=null && appname.toLowerCase().contains(text)) {
			return Boolean.TRUE;
		}
		if(hostname!=null && hostname.toLowerCase().contains(text)) {
			return Boolean.TRUE;
		}
		if(tags!=null && tags.toLowerCase().contains(text)) {
			return Boolean.TRUE;
		}
		if(filepath!=null && filepath.toLowerCase().contains(text)) {
			return Boolean.TRUE;
		}
		if(summary!=null && summary.toLowerCase().contains(text)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public String getDate() {
		// ISO date form from LocalDate, year-month-day with the time part dropped.
		return this.createdAt.toLocalDate().toString();
	}
}
