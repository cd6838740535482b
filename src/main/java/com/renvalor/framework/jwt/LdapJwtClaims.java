package com.renvalor.framework.jwt;

/**
 * Claims extracted from a validated LDAP-issued JWT.
 */
public final class LdapJwtClaims {

	/**
	 * In a success instance, a field holds null when the token lacked that claim.
	 */
	private final String sub;
	private final String displayName;
	private final String userName;
	private final String email;
	private final String source;
	/** When non-empty, indicates a specific validation failure (issuer/audience mismatch, expired, etc). Other fields are empty. */
	private final String errorMessage;

	/**
	 * errorMessage is "" here, so callers detect failure by a non-empty errorMessage, not by null
	 * fields.
	 */
	public LdapJwtClaims(String sub, String displayName, String userName, String email, String source) {
		this.sub = sub;
		this.displayName = displayName;
		this.userName = userName;
		this.email = email;
		this.source = source;
		this.errorMessage = "";
	}

	/** Create instance that indicates a validation failure with the given message. */
	public LdapJwtClaims(String errorMessage) {
		// Empty strings rather than nulls, so failure instances can be read without null checks.
		this.sub = "";
		this.displayName = "";
		this.userName = "";
		this.email = "";
		this.source = "";
		this.errorMessage = errorMessage;
	}

	public String getSub() { return sub; }
	public String getDisplayName() { return displayName; }
	public String getEmail() { return email; }
	public String getSource() { return source; }
	public String getUserName() { return userName; }
	public String getErrorMessage() { return errorMessage; }
}
