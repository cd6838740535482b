package com.renvalor.lang.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The texts of a page. Texts are keyed by their English wording, which is the text served; no
 * other language is shipped.
 */
public class ContentProvider {

	private final String page;

	public ContentProvider(String page, HttpServletRequest request) {
		this.page = page;
	}

	public String getPage() {
		return page;
	}

	public String getContent(String key) {
		return key;
	}
}
