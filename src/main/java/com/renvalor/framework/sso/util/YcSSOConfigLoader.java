/*
 * Loads the SSO JSON config once and caches it for the whole process, falling back from the main
 * file to the older authorized-groups file, then derives LDAP settings from it. readSSOConfig
 * fills the shared static cache, which getLdapConfig and isLdapAuthEnabled read and setTestConfig
 * replaces. validateLdapConfig and resolveLdapJwtSecret only check the LdapConfig passed to them.
 * isLdapAuthEnabled chains these steps: load, validate, then require a secret from the
 * environment, a system property or the config, in that order.
 */
package com.renvalor.framework.sso.util;

import com.renvalor.framework.entity.LdapConfig;
import com.renvalor.framework.entity.SSOConfigData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.json.LoadJsonFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class YcSSOConfigLoader {

	private static final Logger s_logger = LogManager.getLogger(YcSSOConfigLoader.class);
	private static final String SSO_CONFIG_FILE = "yc-sso-config.json";
	private static final String SSO_AUTHORIZED_GROUPS_CONFIG = "sso-authorized-groups.json";
	/**
	 * Shared cache for every static caller. Only a non-null load result sticks, so a failed or
	 * empty load is tried again on the next call.
	 */
	private static SSOConfigData s_ssoConfig;

	/** Env var for LDAP JWT signing secret. Takes precedence over ldap.jwtSecret in config. */
	public static final String ENV_LDAP_JWT_SECRET = "YC_LDAP_JWT_SECRET";
	/** System property for LDAP JWT signing secret. Used if env var not set. */
	public static final String SYS_PROP_LDAP_JWT_SECRET = "yc.ldapJwtSecret";

	private YcSSOConfigLoader() {

	}
	public static SSOConfigData readSSOConfig() {

		// Once this is set, by a load or by setTestConfig, neither file is read again for the life
		// of the class.
		if (s_ssoConfig != null) {
			return s_ssoConfig;
		}
		try {
			s_logger.info("Trying to load SSO config from {}", SSO_CONFIG_FILE);
			s_ssoConfig = LoadJsonFile.loadSettings(SSO_CONFIG_FILE, SSOConfigData.class);
			// A null result is treated like an exception: control drops through to the legacy file
			// instead of returning.
			if (s_ssoConfig != null) {
				s_logger.info("Loaded SSO config from {}", SSO_CONFIG_FILE);
				return s_ssoConfig;
			}
		} catch (Exception e) {
			s_logger.error("Failed to read {} file - {}", SSO_CONFIG_FILE, ExceptionUtil.getDetails(e));
		}
		try {
			s_logger.info("Falling back to legacy SSO config file {}", SSO_AUTHORIZED_GROUPS_CONFIG);
			// The legacy file is parsed into the same SSOConfigData type, so both files must share
			// one field layout.
			s_ssoConfig = LoadJsonFile.loadSettings(SSO_AUTHORIZED_GROUPS_CONFIG, SSOConfigData.class);
			if (s_ssoConfig != null) {
				s_logger.info("Loaded legacy SSO config from {}. Consider migrating to {}.", SSO_AUTHORIZED_GROUPS_CONFIG, SSO_CONFIG_FILE);
			}
			// Returns whatever the legacy load gave, including null, which leaves the cache empty.
			return s_ssoConfig;
		} catch (Exception e) {
			s_logger.error("Failed to read legacy {} file - {}", SSO_AUTHORIZED_GROUPS_CONFIG, ExceptionUtil.getDetails(e));
		}
		// Reached only when the legacy load throws.
		return null;
	}

	/**
	 * Sets the in-memory config for unit/integration tests. Replaces the cached config so the next
	 * {@code readSSOConfig()} returns this without reading from file.
	 */
	public static void setTestConfig(SSOConfigData config) {
		// Passing null clears the cache, so the next readSSOConfig loads from file again.
		s_ssoConfig = config;
	}

	/**
	 * Returns the LDAP section from {@code yc-sso-config.json}, or {@code null} if not configured.
	 */
	public static LdapConfig getLdapConfig() {
		SSOConfigData config = readSSOConfig();
		return config != null ? config.getLdap() : null;
	}

	/**
	 * Resolves the LDAP JWT signing secret with precedence: env var {@value #ENV_LDAP_JWT_SECRET},
	 * then system property {@value #SYS_PROP_LDAP_JWT_SECRET}, then {@code ldap.jwtSecret} in config.
	 *
	 * @param ldapConfig the LDAP config (from {@link #getLdapConfig()}); may be null
	 * @return the secret to use for signing/validation, or null if not configured anywhere
	 */
	public static String resolveLdapJwtSecret(LdapConfig ldapConfig) {
		// Each source must pass StringUtil.isValid before it wins, so an env value that is set but
		// fails that check falls through to the system property. The winning value is trimmed; for
		// example, an env value of "  abc " yields "abc".
		String value = System.getenv(ENV_LDAP_JWT_SECRET);
		if (StringUtil.isValid(value)) {
			return value.trim();
		}
		value = System.getProperty(SYS_PROP_LDAP_JWT_SECRET);
		if (StringUtil.isValid(value)) {
			return value.trim();
		}
		if (ldapConfig != null && StringUtil.isValid(ldapConfig.getJwtSecret())) {
			return ldapConfig.getJwtSecret().trim();
		}
		return null;
	}

	/**
	 * Checks that required LDAP config fields are present and valid.
	 *
	 * @param ldapConfig the LDAP config to validate (from {@link #getLdapConfig()})
	 * @return null if valid, or a short error message describing the first missing/invalid field
	 */
	public static String validateLdapConfig(LdapConfig ldapConfig) {
		if (ldapConfig == null) {
			return "LDAP config is missing (no 'ldap' section in " + SSO_CONFIG_FILE + ").";
		}
		// Checks run in a fixed order and stop at the first failure, so only one message comes
		// back even when several fields are bad.
		if (!StringUtil.isValid(ldapConfig.getLdapServer())) {
			return "ldapServer is required.";
		}
		// Null is tested first so the unboxing comparisons after it cannot throw. 0 and 65536 both
		// fail; 389 passes.
		if (ldapConfig.getLdapPort() == null || ldapConfig.getLdapPort() < 1 || ldapConfig.getLdapPort() > 65535) {
			return "ldapPort must be between 1 and 65535.";
		}
		if (!StringUtil.isValid(ldapConfig.getClientSearch())) {
			return "clientSearch is required.";
		}
		if (!StringUtil.isValid(ldapConfig.getBindFormat())) {
			return "bindFormat is required (e.g. \"%s@company.com\").";
		}
		if (!StringUtil.isValid(ldapConfig.getGroupFilter())) {
			return "groupFilter is required.";
		}
		// Zero fails here as well as negative values.
		if (ldapConfig.getTokenExpiry() <= 0) {
			return "tokenExpiry must be positive.";
		}
		return null;
	}

	/**
	 * Returns whether LDAP authentication is fully configured: config present and valid
	 * and a JWT secret resolved (via env, system property, or config).
	 */
	public static boolean isLdapAuthEnabled() {
		LdapConfig ldapConfig = getLdapConfig();
		// Any validation message, not only a missing config, disables LDAP auth before the secret
		// is looked up.
		if (validateLdapConfig(ldapConfig) != null) {
			return false;
		}
		return StringUtil.isValid(resolveLdapJwtSecret(ldapConfig));
	}
}
