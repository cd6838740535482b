package com.renvalor.framework.entity;

/**
 * LDAP connection and JWT configuration.
 */
public class LdapConfig {

	/**
	 * Host name as configured; no default is applied here.
	 */
	private String ldapServer;
	/**
	 * Unlike the expiry and timeouts, the port has no fallback in this class, so callers must
	 * handle null.
	 */
	private Integer ldapPort; // Null when not set
	private String clientSearch;
	private String bindFormat;
	private String groupFilter;
	private Integer tokenExpiry; // seconds; null when not set: callers use 900
	/** HMAC secret for signing LDAP JWTs. Null when not set. */
	private String jwtSecret;
	private String jwtIssuer;
	private String jwtAudience;
	private String jwtSource;
	/** LDAP connection timeout in milliseconds. Null: use default 5000. */
	private Integer connectTimeoutMs;
	/** LDAP read timeout in milliseconds. Null: use default 5000. */
	private Integer readTimeoutMs;

	public LdapConfig() {
	}

	public String getLdapServer() {
		return ldapServer;
	}

	public void setLdapServer(String ldapServer) {
		this.ldapServer = ldapServer;
	}

	public Integer getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(Integer ldapPort) {
		this.ldapPort = ldapPort;
	}

	public String getClientSearch() {
		return clientSearch;
	}

	public void setClientSearch(String clientSearch) {
		this.clientSearch = clientSearch;
	}

	public String getBindFormat() {
		return bindFormat;
	}

	public void setBindFormat(String bindFormat) {
		this.bindFormat = bindFormat;
	}

	public String getGroupFilter() {
		return groupFilter;
	}

	public void setGroupFilter(String groupFilter) {
		this.groupFilter = groupFilter;
	}

	/**
	 * Token expiry in seconds. When null or not positive returns 900 (default). Callers must use this method for token lifetime.
	 */
	public int getTokenExpiry() {
		// Zero and negatives fall back too: 0 or -60 gives 900, while 1800 stays 1800.
		return tokenExpiry != null && tokenExpiry > 0 ? tokenExpiry : 900;
	}

	public void setTokenExpiry(Integer tokenExpiry) {
		this.tokenExpiry = tokenExpiry;
	}

	/**
	 * Raw value; the token service resolves the secret through YcSSOConfigLoader rather than
	 * reading this field directly.
	 */
	public String getJwtSecret() {
		return jwtSecret;
	}

	public void setJwtSecret(String jwtSecret) {
		this.jwtSecret = jwtSecret;
	}

	/**
	 * When set, generated tokens carry it and validation requires an exact, case-sensitive match.
	 * When unset, neither happens.
	 */
	public String getJwtIssuer() {
		return jwtIssuer;
	}

	public void setJwtIssuer(String jwtIssuer) {
		this.jwtIssuer = jwtIssuer;
	}

	public String getJwtAudience() {
		return jwtAudience;
	}

	/**
	 * When set, generated tokens carry it as a single-entry audience and validation requires it
	 * among the token's audiences.
	 */
	public void setJwtAudience(String jwtAudience) {
		this.jwtAudience = jwtAudience;
	}

	public String getJwtSource() {
		return jwtSource;
	}

	/**
	 * Written into tokens as the source claim and returned on validation, but never checked.
	 */
	public void setJwtSource(String jwtSource) {
		this.jwtSource = jwtSource;
	}

	/**
	 * LDAP connection timeout in milliseconds. When null or not positive returns 5000 (default).
	 */
	public int getConnectTimeoutMs() {
		// 0 or a negative gives 5000, as for the read timeout.
		return connectTimeoutMs != null && connectTimeoutMs > 0 ? connectTimeoutMs : 5000;
	}

	public void setConnectTimeoutMs(Integer connectTimeoutMs) {
		this.connectTimeoutMs = connectTimeoutMs;
	}

	/**
	 * LDAP read timeout in milliseconds. When null or not positive returns 5000 (default).
	 */
	public int getReadTimeoutMs() {
		return readTimeoutMs != null && readTimeoutMs > 0 ? readTimeoutMs : 5000;
	}

	public void setReadTimeoutMs(Integer readTimeoutMs) {
		this.readTimeoutMs = readTimeoutMs;
	}

}
