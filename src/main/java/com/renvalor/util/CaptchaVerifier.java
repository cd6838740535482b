/*
 * verify builds a form-encoded POST of the secret, the user's answer and, when known, the client
 * address. It sends that with a fresh HttpClient and reads the boolean "success" from the JSON
 * reply. Every failure path logs and returns false, so callers only need the boolean.
 */
package com.renvalor.util;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Verifies a reCAPTCHA answer with the verification service. The service URL comes from
 * -DcaptchaVerifyURL (default: the public reCAPTCHA service) and the secret from
 * -DcaptchaSecretKey. Without a secret, or when the service can't be reached or says no, the
 * answer is not verified.
 */
public class CaptchaVerifier {

	private static final Logger s_logger = LogManager.getLogger(CaptchaVerifier.class);

	public static final String VERIFY_URL = "captchaVerifyURL";
	public static final String SECRET_KEY = "captchaSecretKey";
	public static final String DEFAULT_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

	public static boolean verify(String gRecaptchaResponse, HttpServletRequest request) {
		String secret = System.getProperty(SECRET_KEY);
		// Checked before any network call, so a missing answer or an unset secret costs no
		// request.
		if (!StringUtil.isValid(gRecaptchaResponse) || !StringUtil.isValid(secret)) {
			return false;
		}
		try {
			StringBuilder form = new StringBuilder("secret=").append(URLEncoder.encode(secret, StandardCharsets.UTF_8))
					.append("&response=").append(URLEncoder.encode(gRecaptchaResponse, StandardCharsets.UTF_8));
			// remoteip is left out for a null request or an address that StringUtil.isValid
			// rejects.
			if (request != null && StringUtil.isValid(request.getRemoteAddr())) {
				form.append("&remoteip=").append(URLEncoder.encode(request.getRemoteAddr(), StandardCharsets.UTF_8));
			}
			// Ten seconds to connect and ten for the whole exchange bound how long the calling
			// request can wait here.
			HttpRequest post = HttpRequest.newBuilder(URI.create(System.getProperty(VERIFY_URL, DEFAULT_VERIFY_URL)))
					.timeout(Duration.ofSeconds(10)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
					.send(post, HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 is logged and treated as not verified, without reading the
			// body.
			if (response.statusCode() != 200) {
				s_logger.error("Captcha verification answered " + response.statusCode());
				return false;
			}
			// A reply without "success" counts as false.
			return new JSONObject(response.body()).optBoolean("success", false);
		} catch (Exception e) {
			// Reached for a malformed -DcaptchaVerifyURL, timeouts, interruption and unparsable
			// JSON alike.
			s_logger.error("Failed to verify captcha: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}
}
