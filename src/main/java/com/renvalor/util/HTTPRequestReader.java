/*
 * Reads a servlet request's whole body as text and turns an I/O failure into an unchecked
 * exception.
 */
package com.renvalor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the body of a request as text.
 */
public class HTTPRequestReader {

	public static String readRequestBody(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = request.getReader();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets a trailing newline, so "a\r\nb" comes back as "a\nb\n".
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to read the request body", e);
		}
		return sb.toString();
	}
}
