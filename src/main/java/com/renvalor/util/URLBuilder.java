/*
 * Rebuilds this application's absolute base URL and the current request's path from servlet
 * request data.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds URLs of this application from a request.
 */
public class URLBuilder {

	/** scheme://host[:port]/contextPath, without a trailing '/'. */
	public static String urlPrefix(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder(request.getScheme()).append("://").append(request.getServerName());
		int port = request.getServerPort();
		boolean defaultPort = ("http".equalsIgnoreCase(request.getScheme()) && port == 80)
				|| ("https".equalsIgnoreCase(request.getScheme()) && port == 443);
		if (port > 0 && !defaultPort) {
			sb.append(':').append(port);
		}
		return sb.append(request.getContextPath()).toString();
	}

	/** The request's path and query string (what follows the host), e.g. "/ctx/page.jsp?a=1". */
	public static String urlSuffix(HttpServletRequest request) {
		String query = request.getQueryString();
		// getRequestURI carries no query string, so the query is appended when it is non-blank.
		return request.getRequestURI() + (StringUtil.isValid(query) ? "?" + query : "");
	}
}
