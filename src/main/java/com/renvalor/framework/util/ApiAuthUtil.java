/*
 * Authenticates REST API requests in steps that share state through request attributes.
 * validateOuAndResolveOrg turns the ou parameter into an Org and stores it on the request, and
 * readAccessToken extracts the Bearer token. tryLdapJwtToken checks that token against the LDAP
 * config and secret. tryAzureAdToken needs the stored Org and accepts the token only when the
 * token's Azure AD groups include the Org name. Each failing step records its reason in a request
 * attribute instead of throwing, so a caller can report that reason through send401Json.
 * isRestApiAuthEnabled reads a system property that tells whether any of these checks apply.
 */
package com.renvalor.framework.util;

import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.framework.entity.LdapConfig;
import com.renvalor.framework.entity.SSOConfigData;
import com.renvalor.framework.jwt.LdapJwtClaims;
import com.renvalor.framework.jwt.LdapJwtService;
import com.renvalor.framework.sso.util.YcSSOConfigLoader;
import com.renvalor.util.AESUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared auth validation logic for REST API endpoints.
 * Validates access via Bearer token using LDAP JWT first, then falls back to Azure AD when configured.
 */
public final class ApiAuthUtil {

	private static final Logger s_logger = LogManager.getLogger(ApiAuthUtil.class);

	/** Request attribute: Azure AD token validation failure message. */
	public static final String REQUEST_ATTR_AZURE_UNAUTHORIZED_MSG = "SSO_REST_API_AZURE_MSG";
	/** Request attribute: the Org validated from the "ou" query parameter. */
	public static final String REQUEST_ATTR_VALIDATED_ORG = "api.auth.validatedOrg";
	/** Request attribute: OU validation failure message. */
	public static final String REQUEST_ATTR_OU_VALIDATION = "REST_API_OU_VALIDATION";

	/**
	 * One Graph service instance is shared by all requests.
	 */
	private static final AzureAdGraphService graphService = new AzureAdGraphService();

	private static final String NO_LDAP_CONFIG = "LDAP config not present in SSO config; skipping LDAP JWT validation.";
	private static final String INVALID_LDAP_CONFIG = "LDAP config invalid; skipping LDAP JWT validation. Reason: ";
	private static final String NO_JWT_SECRET_CONFIGURED = "LDAP JWT secret is not configured; skipping LDAP JWT validation.";
	private static final String INVALID_JWT_TOKEN = "Bearer token is not a valid LDAP JWT.";

	private static final String REST_API_AUTH_ENABLED_PROPERTY = "yc.apiAuthEnabled";

	private static final String OU_MISSING_MSG = "The ou (organization unit) parameter is required. Include it in the request URL.";
	private static final String OU_INVALID_MSG = "The ou (organization unit) parameter does not match any team. Verify the value and try again.";

	/** Constant used to store In request attribute to denote that auth was performed for this request */
	public static final String IS_API_REQ_AUTHENTICATED_ATTR = "api.authenticated";

	private ApiAuthUtil() {
	}

	/** Extract mandatory "ou" parameter, decrypt, and resolve to Team.
	 *	@return null when ou parameter is missing or invalid */
	public static  Org validateOuAndResolveOrg(HttpServletRequest req) {
		// The missing and unmatched cases store a message under REQUEST_ATTR_OU_VALIDATION. An
		// unexpected exception is only logged and stores no message.
		Org org = null;
		try {
			String ou = req.getParameter("ou");
			if (!StringUtil.isValid(ou)) {
				req.setAttribute(REQUEST_ATTR_OU_VALIDATION, OU_MISSING_MSG);
				s_logger.info("REST API request rejected: ou parameter is missing.");
				return org;
			}
			OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
			// ou is first treated as base64 text that decrypts to a numeric org id. Any failure
			// there, such as bad base64 or a non-numeric result, falls back to looking ou up as a
			// plain org name.
			try {
				//Try assuming a encrypted Org ID is being provided.
				int orgId = Integer.parseInt(AESUtil.decrypt(CodecUtil.base64Decode(ou),
						"REPLACE_WITH_ENCRYPTION_KEY"));
				org = orgDao.selectByOrgId(orgId);
			} catch (Exception e) {
				//leave silently since it may be normal to fail.
				org = orgDao.selectByOrgName(ou);
			}
			if (org == null) {
				//check if it's licensee OU
				String licenseeNameTrimmed = SSOAuthUtil.getLicenseeName(req);
				// An ou equal to the licensee name is accepted with a freshly built Org that has
				// nothing set on it.
				if (licenseeNameTrimmed.contentEquals(ou)) {
					s_logger.info("It's licensee ou.");
					org = new Org();
				}
			}
			if (org == null) {
				req.setAttribute(REQUEST_ATTR_OU_VALIDATION, OU_INVALID_MSG);
				s_logger.info("REST API request rejected: ou parameter does not match any team.");
				return null;
			}
			// Stored here so tryAzureAdToken can read it later in the same request.
			req.setAttribute(REQUEST_ATTR_VALIDATED_ORG, org);
		} catch (Exception e) {
			s_logger.error("Faild to validate ou in REST API request - " + ExceptionUtil.getBriefDetails(e));
		}
		return org;
	}

	/** Reads the Bearer token from the Authorization request header and trims it.
	 *	@return null when no bearer token is found */
	public static String readAccessToken(HttpServletRequest req, HttpServletResponse resp) {
		try {
			String authHeader = req.getHeader("Authorization");
			// The prefix match is case sensitive and needs the single space, so "bearer x" or a
			// bare "Bearer" returns null.
			if (!StringUtil.isValid(authHeader) || !authHeader.startsWith("Bearer ")) {
				return null;
			}
			String token = authHeader.substring("Bearer ".length()).trim();
			// A header of "Bearer    " trims to an empty token and also yields null.
			return StringUtil.isValid(token) ? token : null;
		} catch (Exception e) {
			s_logger.error("Failed to read access token from request - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Tries LDAP JWT validation. On failure, stores the reason in request attribute
	 * "SSO_REST_API_LDAP_MSG". Returns true if the token is a valid LDAP JWT;
	 * false otherwise (caller should then try Azure AD validation).
	 */
	public static boolean tryLdapJwtToken(String bearerToken, HttpServletRequest req, HttpServletResponse resp) {
		try {
			// Each precondition failure below stores its reason under SSO_REST_API_LDAP_MSG and
			// returns false, so the caller can move on to Azure AD.
			LdapConfig ldapConfig = YcSSOConfigLoader.getLdapConfig();
			if (ldapConfig == null) {
				req.setAttribute("SSO_REST_API_LDAP_MSG", NO_LDAP_CONFIG);
				s_logger.error(NO_LDAP_CONFIG);
				return false;
			}
			String configError = YcSSOConfigLoader.validateLdapConfig(ldapConfig);
			if (configError != null) {
				String unauthorizedMsg = INVALID_LDAP_CONFIG + configError;
				s_logger.error(unauthorizedMsg);
				req.setAttribute("SSO_REST_API_LDAP_MSG", unauthorizedMsg);
				return false;
			}
			// The secret is resolved here only to confirm that one exists; validateToken receives
			// the config, not this value.
			String secret = YcSSOConfigLoader.resolveLdapJwtSecret(ldapConfig);
			if (!StringUtil.isValid(secret)) {
				s_logger.error(NO_JWT_SECRET_CONFIGURED);
				req.setAttribute("SSO_REST_API_LDAP_MSG", NO_JWT_SECRET_CONFIGURED);
				return false;
			}
			// A null result and a result that carries an error message are both treated as
			// rejection.
			LdapJwtClaims claims = LdapJwtService.validateToken(bearerToken, ldapConfig);
			if (claims == null) {
				s_logger.info(INVALID_JWT_TOKEN);
				req.setAttribute("SSO_REST_API_LDAP_MSG", INVALID_JWT_TOKEN);
				return false;
			}
			if (StringUtil.isValid(claims.getErrorMessage())) {
				s_logger.info(claims.getErrorMessage());
				req.setAttribute("SSO_REST_API_LDAP_MSG", claims.getErrorMessage());
				return false;
			}
			// Identity for logging: email -> userName (then sub)
			String userName = claims.getUserName();
			String email = claims.getEmail();
			// Email takes precedence over userName. The identity only shapes the log line, because
			// both branches below return true.
			String identity = StringUtil.isValid(email) ? email : (StringUtil.isValid(userName) ? userName : null);
			if (identity == null) {
				// No usable identity in token — still allow access
				s_logger.info("LDAP JWT validated successfully but no usable identity (email/userName/displayName). sub={}", claims.getSub());
				return true;
			}
			s_logger.info("LDAP JWT validated successfully. email={} sub={}", identity, claims.getSub());
			return true;
		} catch (Exception e) {
			// An exception is logged and leads to false without setting SSO_REST_API_LDAP_MSG.
			s_logger.error("Failed to validate LDAP JWT token - " + ExceptionUtil.getDetails(e));
		}
		return false;
	}

	/**
	 * Tries Azure AD validation. Expects "ou" to already be validated and stored in request
	 * by {@link #validateOuAndResolveOrg}. Returns true if the token has access to the team.
	 */
	public static boolean tryAzureAdToken(String accessToken, HttpServletRequest req) {
		try {
			// Runs before the Org check. A SecurityException thrown from here has its message
			// stored as the reason.
			JwtValidationResult jvr = AzureAdTokenValidator.validate(accessToken);
			// getAzureADGroups returns null on any failure, and a null group set leads to denial
			// below.
			Set<String> groupNames = getAzureADGroups(req, jvr, accessToken);
			Org org = (Org) req.getAttribute(REQUEST_ATTR_VALIDATED_ORG);
			if (org == null) {
				req.setAttribute(REQUEST_ATTR_AZURE_UNAUTHORIZED_MSG, OU_MISSING_MSG);
				return false;
			}
			// The Org name must be contained in the set of Graph group names; for example, Org
			// "Payments" needs a group named "Payments".
			if (groupNames != null && groupNames.contains(org.getOrgName())) {
				return true;
			}
			req.setAttribute(REQUEST_ATTR_AZURE_UNAUTHORIZED_MSG, "Access denied. Team is not in your Azure AD groups.");
			return false;
		} catch (SecurityException se) {
			s_logger.error("Failed to validate Azure AD token - " + ExceptionUtil.getDetails(se));
			req.setAttribute(REQUEST_ATTR_AZURE_UNAUTHORIZED_MSG, se.getMessage());
			return false;
		} catch (Exception e) {
			s_logger.error("Failed to validate token - " + ExceptionUtil.getDetails(e));
			req.setAttribute(REQUEST_ATTR_AZURE_UNAUTHORIZED_MSG, "Failed to validate access token");
			return false;
		}
	}

	/** Returns true if Azure AD config (tenant, client, secret) can be resolved and is valid. */
	public static boolean isAzureAdConfigAvailable(HttpServletRequest req) {
		try {
			SSOConfigData ssoConfig = YcSSOConfigLoader.readSSOConfig();
			AzureAdGraphCredentialsUtil.GraphCredentials creds = AzureAdGraphCredentialsUtil.resolveGraphCredentials(req, ssoConfig);
			// All three parts must be valid; a partial set counts as unavailable.
			return creds != null
					&& StringUtil.isValid(creds.getTenantId())
					&& StringUtil.isValid(creds.getClientId())
					&& StringUtil.isValid(creds.getClientSecret());
		} catch (Exception e) {
			s_logger.info("Azure AD configuration not available or invalid; skipping Azure AD validation - "
					+ ExceptionUtil.getDetails(e));
			// Missing or invalid Azure AD config: skip Azure AD validation
			return false;
		}
	}

	/**
	 * Turns the token's group ids into display names. When the token reports a group overage,
	 * meaning its group list was cut short, the ids are fetched from Graph with the user's access
	 * token instead.
	 */
	private static Set<String> getAzureADGroups(HttpServletRequest req, JwtValidationResult jvr, String accessToken) {
		try {
			Set<String> groupIds;
			if (jvr.isGroupOverage()) {
				groupIds = graphService.fetchUserGroups(accessToken);
			} else {
				groupIds = jvr.getGroupIds();
			}
			SSOConfigData ssoConfig = YcSSOConfigLoader.readSSOConfig();
			AzureAdGraphCredentialsUtil.GraphCredentials creds = AzureAdGraphCredentialsUtil.resolveGraphCredentials(req, ssoConfig);
			// Names are resolved with app credentials taken from config, headers, params or system
			// properties, not with the user token.
			Set<String> groupNames = graphService.resolveGroupNames(groupIds, creds.getTenantId(), creds.getClientId(), creds.getClientSecret());
			s_logger.info("Groups found in Azure AD accessToken - " + groupNames);
			return groupNames;
		} catch (Exception e) {
			// Any failure is logged and yields null instead of propagating.
			s_logger.info("Failed to validate access_token - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/** Sends a JSON 401 Unauthorized response. */
	public static void send401Json(HttpServletResponse resp, String errorMsg) throws IOException {
		resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		// Only double quotes are escaped. For example, the message a"b is written as {"message":
		// "a\"b", "status": "false"}, with the status as a string.
		String jsonResponse = "{\"message\": \""
				+ (errorMsg != null ? errorMsg.replace("\"", "\\\"") : "")
				+ "\", \"status\": \"false\"}";

		resp.getWriter().write(jsonResponse);
	}

	/** Returns whether REST API auth checks are enabled. */
	public static boolean isRestApiAuthEnabled() {
		// Defaults to false when the property is absent; only "true", in any letter case, enables
		// it.
		return Boolean.parseBoolean(System.getProperty(REST_API_AUTH_ENABLED_PROPERTY, "false"));
	}

	/** Returns the system property name used to toggle REST API auth. */
	public static String getRestApiAuthPropertyName() {
		return REST_API_AUTH_ENABLED_PROPERTY;
	}
}
