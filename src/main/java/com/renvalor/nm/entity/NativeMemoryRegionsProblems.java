/*
 * Holds one region's name with its reserved and committed sizes kept as strings, so any units or
 * formatting travel inside the text and nothing here parses or checks them.
 */
package com.renvalor.nm.entity;

public class NativeMemoryRegionsProblems {
	private String regionName;
	private String reservedSize;
	private String committedSize;
	public String getRegionName() {
		return regionName;
	}
	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
	public String getReservedSize() {
		return reservedSize;
	}
	public void setReservedSize(String reservedSize) {
		this.reservedSize = reservedSize;
	}
	public String getCommittedSize() {
		return committedSize;
	}
	public void setCommittedSize(String committedSize) {
		this.committedSize = committedSize;
	}
	
	
}
