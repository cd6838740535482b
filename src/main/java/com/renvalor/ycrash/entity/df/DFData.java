/*
 * Holds the figures of one file system from df output, plus the RCA report items raised against
 * it.
 */
package com.renvalor.ycrash.entity.df;

import java.util.ArrayList;
import java.util.List;

/**
 * One file system of df output. used and available are percentages; total is shown with its unit,
 * rawTotal is in KB.
 */
public class DFData {

	private String fileSystem;
	/**
	 * Text for display, while rawTotal carries the same size as a number that can be used in
	 * arithmetic.
	 */
	private String total;
	private float rawTotal;
	/**
	 * used and available are set separately; nothing here makes them add up to 100.
	 */
	private float used;
	private float available;
	private String mountedOn;
	/**
	 * Null until the first addRcaReportItem call, so getRcaReportItems can return null.
	 */
	private List<Integer> rcaReportItems;

	public String getFileSystem() {
		return fileSystem;
	}

	public void setFileSystem(String fileSystem) {
		this.fileSystem = fileSystem;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public float getRawTotal() {
		return rawTotal;
	}

	public void setRawTotal(float rawTotal) {
		this.rawTotal = rawTotal;
	}

	public float getUsed() {
		return used;
	}

	public void setUsed(float used) {
		this.used = used;
	}

	public float getAvailable() {
		return available;
	}

	public void setAvailable(float available) {
		this.available = available;
	}

	public String getMountedOn() {
		return mountedOn;
	}

	public void setMountedOn(String mountedOn) {
		this.mountedOn = mountedOn;
	}

	public List<Integer> getRcaReportItems() {
		return rcaReportItems;
	}

	/**
	 * Creates the list on first use. Duplicates are kept, so adding 3 twice stores [3, 3].
	 */
	public void addRcaReportItem(int rcaReportItem) {
		if (rcaReportItems == null) {
			rcaReportItems = new ArrayList<>();
		}
		rcaReportItems.add(rcaReportItem);
	}
}
