/*
 * Holds paired string constants for LDAP authentication failures: each code is a fixed identifier
 * equal to its own constant name, and the constant after it is a short user-facing message.
 */
package com.renvalor.framework.sso.ldap;

public final class LdapAuthErrorCodes {

	/**
	 * The private constructor keeps this class a constant holder that cannot be instantiated from
	 * outside.
	 */
	private LdapAuthErrorCodes() {
	}

	public static final String LDAP_INVALID_CREDENTIALS = "LDAP_INVALID_CREDENTIALS";
	public static final String MSG_INVALID_CREDENTIALS = "Invalid username or password.";

	public static final String LDAP_USER_NOT_FOUND = "LDAP_USER_NOT_FOUND";
	public static final String MSG_USER_NOT_FOUND = "User not found or not authorized.";

	public static final String LDAP_ACCOUNT_DISABLED = "LDAP_ACCOUNT_DISABLED";
	public static final String MSG_ACCOUNT_DISABLED = "Account is disabled.";

	public static final String LDAP_PASSWORD_EXPIRED = "LDAP_PASSWORD_EXPIRED";
	public static final String MSG_PASSWORD_EXPIRED = "Password has expired.";

	public static final String LDAP_SERVER_UNAVAILABLE = "LDAP_SERVER_UNAVAILABLE";
	public static final String MSG_SERVER_UNAVAILABLE = "Authentication service is temporarily unavailable.";

	public static final String LDAP_CONFIG_INVALID = "LDAP_CONFIG_INVALID";
	public static final String MSG_CONFIG_INVALID = "LDAP authentication is not configured or configuration is invalid.";

	public static final String LDAP_JWT_SECRET_MISSING = "LDAP_JWT_SECRET_MISSING";
	public static final String MSG_JWT_SECRET_MISSING = "JWT signing secret is not configured.";

	/**
	 * Unlike the others, this code has no LDAP_ prefix and its message constant drops the REQUEST_
	 * part, so match it with its message by position, not by name.
	 */
	public static final String REQUEST_VALIDATION_FAILED = "REQUEST_VALIDATION_FAILED";
	public static final String MSG_VALIDATION_FAILED = "Invalid request.";

	/**
	 * The message says the credential check passed, so this code fits only a failure that happens
	 * after the user was verified.
	 */
	public static final String LDAP_TOKEN_GENERATION_FAILED = "LDAP_TOKEN_GENERATION_FAILED";
	public static final String MSG_TOKEN_GENERATION_FAILED =
			"Authentication succeeded but failed to generate token. Please contact administrator.";

	public static final String LDAP_AUTH_FAILED = "LDAP_AUTH_FAILED";
	public static final String MSG_AUTH_FAILED = "Authentication failed.";
}
