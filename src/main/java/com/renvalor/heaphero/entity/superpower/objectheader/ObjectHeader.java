/*
 * The object headers section of the performance report, filled in SuperPowerParser.parse from
 * HelperUtil and wrapped as a single-row page.
 */
package com.renvalor.heaphero.entity.superpower.objectheader;

import java.util.List;

/**
 * The object headers section: header size per object, all headers together and the top classes.
 */
public class ObjectHeader {

	private boolean detected;
	/**
	 * headerSize is per object and allHeaderSize is the total; both are text from HelperUtil and
	 * neither is derived from the other here.
	 */
	private String headerSize;
	private String allHeaderSize;
	/**
	 * Rows for the top classes, each a TopObjectHeader.
	 */
	private List<TopObjectHeader> topObjectHeaders;

	public boolean isDetected() {
		return detected;
	}

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	public String getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(String headerSize) {
		this.headerSize = headerSize;
	}

	public String getAllHeaderSize() {
		return allHeaderSize;
	}

	public void setAllHeaderSize(String allHeaderSize) {
		this.allHeaderSize = allHeaderSize;
	}

	public List<TopObjectHeader> getTopObjectHeaders() {
		return topObjectHeaders;
	}

	public void setTopObjectHeaders(List<TopObjectHeader> topObjectHeaders) {
		this.topObjectHeaders = topObjectHeaders;
	}
}
