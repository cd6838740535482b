/*
 * Static readers for a report page request: the numeric id parameter and the report stored in the
 * HTTP session.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.web.ReportResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads what a report page asks for: the "id" parameter and the report kept in the session under
 * hdJsonResponse.
 */
public class ResponseExtractor {

	public static final String HD_JSON_RESPONSE = "hdJsonResponse";

	public static Integer getRequestId(HttpServletRequest request) {
		// Integer.valueOf throws NumberFormatException when id is missing or not a whole number.
		return Integer.valueOf(request.getParameter("id"));
	}

	public static ReportResponse getWebResponse(HttpServletRequest request) {
		return (ReportResponse) request.getSession().getAttribute(HD_JSON_RESPONSE);
	}
}
