/*
 * Two text figures for the API answer, one header's size and the size of all headers; both stay
 * null until set, and neither is derived here.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * The API summary of object headers.
 */
public class ObjectsHeaderSummary {

	private String headerSize;
	private String allHeadersSize;

	public String getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(String headerSize) {
		this.headerSize = headerSize;
	}

	public String getAllHeadersSize() {
		return allHeadersSize;
	}

	public void setAllHeadersSize(String allHeadersSize) {
		this.allHeadersSize = allHeadersSize;
	}
}
