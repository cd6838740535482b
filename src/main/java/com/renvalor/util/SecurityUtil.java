package com.renvalor.util;

import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Encoding of untrusted text for HTML/JavaScript output, and checks of untrusted input.
 */
public class SecurityUtil {

	/** Name of the CSRF token parameter/header and of the request attribute a child request carries it in. */
	public static final String CSRF_TOKEN = "yc-csrf-token";
	/** System property that switches on the tight security mode (-DtightSecurity=true). */
	public static final String TIGHT_SECURITY = "tightSecurity";

	private static final Pattern UNSAFE = Pattern.compile("[<>\"`\\u0000]|javascript:|vbscript:|data:text/html|\\bon[a-z]+\\s*=",
			Pattern.CASE_INSENSITIVE);

	public static String forHtmlContent(String text) {
		return text == null ? null : StringEscapeUtils.escapeHtml4(text);
	}

	public static String forHtmlAttribute(String text) {
		return text == null ? null : StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
	}

	public static String forJavaScript(String text) {
		return text == null ? null : StringEscapeUtils.escapeEcmaScript(text);
	}

	public static String forJavaScriptAttribute(String text) {
		return text == null ? null : forHtmlAttribute(StringEscapeUtils.escapeEcmaScript(text));
	}

	/** false when the text holds markup, quotes or script that could be injected; null is secure. */
	public static boolean isSecureInput(String text) {
		return text == null || !UNSAFE.matcher(text).find();
	}

	/** true when the installation runs in tight security mode. */
	public static boolean isTightSecure(HttpServletRequest request) {
		return Boolean.parseBoolean(System.getProperty(TIGHT_SECURITY));
	}

	/**
	 * true when the token is the request's valid CSRF token: the one a child request carries as the
	 * attribute, else the id of the caller's session.
	 */
	public static boolean isCSRFRequest(HttpServletRequest request, String token) {
		if (!StringUtil.isValid(token)) {
			return false;
		}
		Object expected = request.getAttribute(CSRF_TOKEN);
		if (expected == null) {
			HttpSession session = request.getSession(false);
			expected = session != null ? session.getId() : null;
		}
		return expected != null && expected.toString().equals(token);
	}

	/** In tight security mode, a request is refused when any parameter value is not secure input. */
	public static boolean isRequestSecure(HttpServletRequest request, HttpServletResponse response) {
		if (!isTightSecure(request)) {
			return true;
		}
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			if (!isSecureInput(entry.getKey())) {
				return false;
			}
			for (String value : entry.getValue()) {
				if (!isSecureInput(value)) {
					return false;
				}
			}
		}
		return true;
	}
}
