/*
 * Each constant carries the readable title that title() returns, for example "Limit Exceeded" for
 * LIMIT_EXCEEDED.
 */
package com.renvalor.util;

/**
 * Titles of error messages; "title_@_message" separates the title from the text on error pages.
 */
public enum ErrorTitle {

	LIMIT_EXCEEDED("Limit Exceeded");

	private final String title;

	ErrorTitle(String title) {
		this.title = title;
	}

	public String title() {
		return title;
	}
}
