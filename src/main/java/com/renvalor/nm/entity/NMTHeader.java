/*
 * Immutable pair of strings fixed in the constructor and only read afterwards through the two
 * getters; either one may be null.
 */
package com.renvalor.nm.entity;

/**
 * Column header of the NMT report tables: the region title and its help text.
 */
public class NMTHeader {

	private final String title;
	private final String helpTextNMTReport;

	public NMTHeader(String title, String helpTextNMTReport) {
		this.title = title;
		this.helpTextNMTReport = helpTextNMTReport;
	}

	public String getTitle() {
		return title;
	}

	public String getHelpTextNMTReport() {
		return helpTextNMTReport;
	}
}
