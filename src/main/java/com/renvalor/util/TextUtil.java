/*
 * Stateless helpers for building page URLs under the servlet context path and for preparing text
 * shown in pages or reports: masking, escaping, trimming, cleaning and small checks. For null
 * input each method returns null, false or its input unchanged instead of throwing.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Text helpers for pages and reports.
 */
public class TextUtil {

	/** The context path followed by '/', to which page names are appended. */
	public static String getUrlPrefix(HttpServletRequest request) {
		String contextPath = request != null ? request.getContextPath() : null;
		// For example, the context "/app" gives "/app/", and the root context "" gives "/".
		return (contextPath == null ? "" : contextPath) + "/";
	}

	/** A page name ("x.jsp", "/x.jsp" or "./x") made absolute under the context path; full URLs stay as they are. */
	public static String getURLWithPrefix(HttpServletRequest request, String url) {
		if (url == null) {
			return getUrlPrefix(request);
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		// Only one leading "./" or "/" is dropped, so "/x.jsp" and "./x.jsp" both give
		// "/app/x.jsp" under the context "/app".
		if (url.startsWith("./")) {
			url = url.substring(2);
		} else if (url.startsWith("/")) {
			url = url.substring(1);
		}
		return getUrlPrefix(request) + url;
	}

	/**
	 * Masks the given percentage of the value's characters, from its end, with '*'. A null
	 * percentage (masking switched off) or an empty value leaves it as it is.
	 */
	public static String getMaskData(String key, String value, HttpServletRequest request, Double maskPercentage) {
		if (maskPercentage == null || value == null || value.isEmpty() || maskPercentage <= 0) {
			return value;
		}
		// Percentages above 100 are capped and rounding is up. "abcdefgh" at 25% masks ceil(2.0) =
		// 2 characters, giving "abcdef**"; at 30% it masks ceil(2.4) = 3, giving "abcde***".
		int masked = (int) Math.ceil(value.length() * Math.min(maskPercentage, 100d) / 100d);
		StringBuilder sb = new StringBuilder(value.substring(0, value.length() - masked));
		for (int i = 0; i < masked; i++) {
			sb.append('*');
		}
		return sb.toString();
	}

	public static String escapeJSON(String text) {
		return text == null ? null : StringEscapeUtils.escapeJson(text);
	}

	public static String replaceLastStringOccurance(String text, String target, String replacement) {
		if (text == null || target == null) {
			return text;
		}
		int index = text.lastIndexOf(target);
		if (index < 0) {
			return text;
		}
		// For example, "a.b.c" with "." and "-" gives "a.b-c".
		return text.substring(0, index) + replacement + text.substring(index + target.length());
	}

	/** true for a (signed, optionally decimal) number. */
	public static boolean isNumeric(String text) {
		// Surrounding blanks are ignored: "-12" and "+3.5" pass, while ".5", "1." and "1e3" do
		// not.
		return text != null && text.trim().matches("[-+]?\\d+(\\.\\d+)?");
	}

	/** Cuts the text to the length; with addDots, "..." marks the cut. */
	public static String trimStr(String text, int length, Boolean addDots) {
		if (text == null || text.length() <= length) {
			return text;
		}
		return text.substring(0, length) + (Boolean.TRUE.equals(addDots) ? "..." : "");
	}

	public static String removeHTML(String text) {
		// Removes everything from '<' to the next '>' but keeps the text between tags, so
		// "<b>x</b>" gives "x".
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}

	public static String removeNonAlphanumeric(String text) {
		// Only ASCII letters and digits remain, so accented letters are removed too.
		return text == null ? null : text.replaceAll("[^A-Za-z0-9]", "");
	}

	/** The part of an e-mail address before '@'. */
	public static String getNameFromEmail(String email) {
		if (email == null) {
			return null;
		}
		int index = email.indexOf('@');
		// Cuts at the first '@'; text without '@' is returned whole.
		return index < 0 ? email : email.substring(0, index);
	}

	/** Escapes the characters that have a meaning in HTML (&, <, >, quotes). */
	public static String encodeSpecialCharacters(String text) {
		return text == null ? null : StringEscapeUtils.escapeHtml4(text);
	}
}
