/*
 * Validates sign-up and sign-in input and manages the remember-me cookie for the servlet layer.
 * validateEmail supplies the format check that isSignInInputValid combines with
 * SecurityUtil.isSecureInput and a blank-password test. The first failing message is written into
 * the shared Response. isCorporateEmailId separates addresses on the listed public mail domains
 * from all others. addCookie, removeCookie and getCookieValue share the name REMEMBER_ME and the
 * root path, so the deletion written by removeCookie replaces the cookie that addCookie set.
 */
package com.renvalor.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.renvalor.entity.Response;

/**
 * Sign-up and sign-in helpers: input checks and the remember-me cookie.
 */
public class SignupUtil {

	public static final String GENERIC_ERROR = "Sorry, Failed to handle your request";
	public static final String REMEMBER_ME = "REMEMBER_ME";
	public static final String INVALID_EMAIL = "Please enter a valid email address";
	public static final String INVALID_PASSWORD = "Please enter your password";

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/** Domains of public mail services: addresses there are not corporate. */
	private static final Set<String> PUBLIC_MAIL_DOMAINS = new HashSet<>(Arrays.asList("gmail.com", "googlemail.com",
			"yahoo.com", "yahoo.co.in", "ymail.com", "hotmail.com", "outlook.com", "live.com", "msn.com", "aol.com",
			"icloud.com", "me.com", "mail.com", "gmx.com", "gmx.de", "protonmail.com", "proton.me", "zoho.com",
			"yandex.com", "yandex.ru", "qq.com", "163.com", "126.com", "rediffmail.com"));

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** false for an address of a public mail service (gmail.com, yahoo.com ...). */
	public static boolean isCorporateEmailId(String email) {
		if (email == null || email.indexOf('@') < 0) {
			return false;
		}
		// The domain is taken after the last '@', trimmed and lowercased, so a padded or
		// upper-case domain still matches its listed entry. Only exact entries match, so a
		// subdomain of a listed domain counts as corporate.
		String domain = email.substring(email.lastIndexOf('@') + 1).trim().toLowerCase();
		return !PUBLIC_MAIL_DOMAINS.contains(domain);
	}

	/** Checks the sign-in form; on a fault the response gets the message and status false. */
	public static boolean isSignInInputValid(String email, String password, App app, Response res) {
		// The email is checked first, so when both fields are bad only INVALID_EMAIL reaches the
		// response. On success the response is left untouched.
		if (!validateEmail(email) || !SecurityUtil.isSecureInput(email)) {
			res.setMessage(INVALID_EMAIL);
			res.setStatus(Boolean.FALSE);
			return false;
		}
		// Only a blank password is rejected here; its content is not checked.
		if (!StringUtil.isValid(password)) {
			res.setMessage(INVALID_PASSWORD);
			res.setStatus(Boolean.FALSE);
			return false;
		}
		return true;
	}

	/** Sets the remember-me cookie; a null id with age 0 deletes it. */
	public static void addCookie(HttpServletResponse response, String cookieId, int maxAgeSeconds) {
		Cookie cookie = new Cookie(REMEMBER_ME, cookieId);
		// In the servlet API a max age of 0 tells the browser to delete the cookie, and a negative
		// one keeps it only for the browser session.
		cookie.setMaxAge(maxAgeSeconds);
		// The root path sends the cookie with every request to the host. A deletion must use the
		// same name and path to replace it.
		cookie.setPath("/");
		// HttpOnly keeps the cookie out of reach of page scripts.
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}

	public static void removeCookie(HttpServletRequest request, HttpServletResponse response) {
		// A deletion is sent only when the request carries the cookie, so requests without it get
		// no extra Set-Cookie header.
		if (getCookieValue(request, REMEMBER_ME) != null) {
			addCookie(response, null, 0);
		}
	}

	/** The value of the named cookie; null when the request has none. */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		// getCookies returns null rather than an empty array when the request has no cookies.
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// The first cookie with the name wins; name must not be null, since equals is called
			// on it.
			if (name.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}
}
