/*
 * Holds one kernel or system log entry with its time, its type and its text.
 */
package com.renvalor.ycrash.entity.dmesg;

import com.renvalor.common.entity.OSType;

/**
 * One kernel ring buffer (or Windows system event) entry.
 */
public class DmesgData {

	/**
	 * Set only by the constructor, since there is no setter.
	 */
	private OSType osType;
	/**
	 * Kept as text, not as a parsed time.
	 */
	private String timeStamp;
	private String entryType;
	private String description;
	/**
	 * False unless it is set; the other fields start null.
	 */
	private boolean rawData;

	public DmesgData(OSType osType) {
		this.osType = osType;
	}

	public OSType getOsType() {
		return osType;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getEntryType() {
		return entryType;
	}

	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRawData() {
		return rawData;
	}

	public void setRawData(boolean rawData) {
		this.rawData = rawData;
	}
}
