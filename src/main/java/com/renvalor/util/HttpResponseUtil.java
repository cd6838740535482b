/*
 * Writes a text body to a servlet response as UTF-8 and picks the content type from the accept
 * type.
 */
package com.renvalor.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

import com.renvalor.framework.api.AcceptType;

/**
 * Writes a text answer to a response.
 */
public class HttpResponseUtil {

	public static void writeResponse(HttpServletResponse response, String content) {
		// A null accept type is not JSON, so this overload always answers text/plain.
		writeResponse(response, content, null);
	}

	/** JSON answers are sent as application/json, others as text/plain; both UTF-8. */
	public static void writeResponse(HttpServletResponse response, String content, AcceptType acceptType) {
		// Charset and type are set before getWriter(), since the writer takes its encoding from
		// the response when it is obtained.
		response.setCharacterEncoding("UTF-8");
		response.setContentType(acceptType == AcceptType.JSON ? "application/json" : "text/plain");
		try {
			response.getWriter().write(content == null ? "" : content);
			response.getWriter().flush();
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to write the response", e);
		}
	}
}
