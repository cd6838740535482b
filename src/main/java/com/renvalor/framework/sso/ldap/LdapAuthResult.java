/*
 * Immutable outcome of an LDAP login attempt, built only through two factory methods, so that a
 * success carries user details and a failure carries an error code and message, never both.
 */
package com.renvalor.framework.sso.ldap;

public final class LdapAuthResult {

	private final boolean success;
	private final LdapUserDetails userDetails;
	private final String errorCode;
	private final String errorMessage;

	/**
	 * The constructor is private, so the flag cannot disagree with the payload; the unused side of
	 * each result is always null.
	 */
	private LdapAuthResult(boolean success, LdapUserDetails userDetails, String errorCode, String errorMessage) {
		this.success = success;
		this.userDetails = userDetails;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public static LdapAuthResult success(LdapUserDetails userDetails) {
		return new LdapAuthResult(true, userDetails, null, null);
	}

	public static LdapAuthResult failure(String errorCode, String errorMessage) {
		return new LdapAuthResult(false, null, errorCode, errorMessage);
	}

	public boolean isSuccess() {
		return success;
	}

	public LdapUserDetails getUserDetails() {
		return userDetails;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
