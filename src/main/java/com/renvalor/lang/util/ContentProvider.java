/*
 * The constructor ignores the page and the request and keeps no state, so getContent hands back
 * its key unchanged, null included.
 */
package com.renvalor.lang.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The texts of a page. Texts are keyed by their English wording, which is the text served; no
 * other language is shipped.
 */
public class ContentProvider {

	public ContentProvider(String page, HttpServletRequest request) {
	}

	public String getContent(String key) {
		return key;
	}
}
