/*
 * Each constant carries a label for display; WEB's label differs from its name, while API's
 * matches it.
 */
package com.renvalor.diamondgc.entity;

/**
 * How a report was requested: through the web upload or the REST API.
 */
public enum ReportType {
	WEB("Web"), API("API");

	private final String displayText;

	ReportType(String displayText) {
		this.displayText = displayText;
	}

	public String getDisplayText() {
		return displayText;
	}
}
