/*
 * Picks each Microsoft Graph credential part from the first source that holds a usable value and
 * bundles the three parts into an immutable holder. resolveGraphCredentials calls
 * resolveGraphProperty once per part, so tenant, client and secret can each come from a different
 * source. getGraphConfigFromFile hands back the config cached by YcSSOConfigLoader instead of
 * reading a file itself.
 */
package com.renvalor.framework.util;

import com.renvalor.framework.entity.SSOConfigData;
import com.renvalor.framework.sso.util.YcSSOConfigLoader;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves Microsoft Graph credentials (tenant, client, secret) for Azure AD group resolution.
 * Sources in order: config file first, then request headers/params, then system property.
 */
public final class AzureAdGraphCredentialsUtil {

	/** Config keys in yc-sso-config.json (apiTenantId, apiClientId, apiClientSecret). */
	public static final String CONFIG_KEY_TENANT_ID = "apiTenantId";
	public static final String CONFIG_KEY_CLIENT_ID = "apiClientId";
	public static final String CONFIG_KEY_CLIENT_SECRET = "apiClientSecret";

	/** Request headers used to pass Graph credentials. */
	public static final String HEADER_GRAPH_TENANT_ID = "X-Azure-AD-Tenant-Id";
	public static final String HEADER_GRAPH_CLIENT_ID = "X-Azure-AD-Client-Id";
	public static final String HEADER_GRAPH_CLIENT_SECRET = "X-Azure-AD-Client-Secret";

	/** Request parameters used to pass Graph credentials. */
	public static final String PARAM_GRAPH_TENANT_ID = "azureADTenantId";
	public static final String PARAM_GRAPH_CLIENT_ID = "azureADClientId";
	public static final String PARAM_GRAPH_CLIENT_SECRET = "azureADClientSecret";

	/** System property names for Graph credentials (fallback when config/request not provided). */
	public static final String SYS_PROP_GRAPH_TENANT_ID = "yc.azure.ad.tenant.id";
	public static final String SYS_PROP_GRAPH_CLIENT_ID = "yc.azure.ad.client.id";
	public static final String SYS_PROP_GRAPH_CLIENT_SECRET = "yc.azure.ad.client.secret";

	private AzureAdGraphCredentialsUtil() {
	}

	/**
	 * Resolves Graph credentials using this source priority:
	 * config first, then request header, then request parameter, then system property.
	 *
	 * @param request HTTP request (headers/params); may be null
	 * @param config config from yc-sso-config.json; may be null
	 * @return resolved credentials (tenantId, clientId, clientSecret may be null if not found)
	 */
	public static GraphCredentials resolveGraphCredentials(HttpServletRequest request, SSOConfigData config) {
		// Each part is resolved on its own; for example, the tenant can come from config while the
		// secret comes from the X-Azure-AD-Client-Secret header.
		String tenantId = resolveGraphProperty(config, request, CONFIG_KEY_TENANT_ID,
				HEADER_GRAPH_TENANT_ID, PARAM_GRAPH_TENANT_ID, SYS_PROP_GRAPH_TENANT_ID);
		String clientId = resolveGraphProperty(config, request, CONFIG_KEY_CLIENT_ID,
				HEADER_GRAPH_CLIENT_ID, PARAM_GRAPH_CLIENT_ID, SYS_PROP_GRAPH_CLIENT_ID);
		String clientSecret = resolveGraphProperty(config, request, CONFIG_KEY_CLIENT_SECRET,
				HEADER_GRAPH_CLIENT_SECRET, PARAM_GRAPH_CLIENT_SECRET, SYS_PROP_GRAPH_CLIENT_SECRET);
		// Never returns null itself; missing parts become null fields inside the holder.
		return new GraphCredentials(tenantId, clientId, clientSecret);
	}

	/**
	 * Resolves a Graph-related string by priority: config value, request header, request param, system property.
	 */
	public static String resolveGraphProperty(SSOConfigData config, HttpServletRequest request,
			String configKey, String headerName, String paramName, String sysPropName) {
		String value = null;
		// A config value wins over anything in the request, so headers and params only fill the
		// gaps the file leaves.
		if (config != null) {
			// configKey is compared against the three CONFIG_KEY constants to pick a getter. Any
			// other key reads nothing from config and goes straight to the request and the system
			// property.
			if (CONFIG_KEY_TENANT_ID.equals(configKey)) {
				value = config.getApiTenantId();
			} else if (CONFIG_KEY_CLIENT_ID.equals(configKey)) {
				value = config.getApiClientId();
			} else if (CONFIG_KEY_CLIENT_SECRET.equals(configKey)) {
				value = config.getApiClientSecret();
			}
			if (StringUtil.isValid(value)) {
				return value.trim();
			}
		}
		// A header beats a parameter when both are sent. A null request skips both and goes to the
		// system property.
		value = request != null ? request.getHeader(headerName) : null;
		if (StringUtil.isValid(value)) {
			return value.trim();
		}
		value = request != null ? request.getParameter(paramName) : null;
		if (StringUtil.isValid(value)) {
			return value.trim();
		}
		// The system property is the last source; if it is also blank, the result is null.
		value = System.getProperty(sysPropName);
		if (StringUtil.isValid(value)) {
			return value.trim();
		}
		return null;
	}

	/**
	 * Reads the Graph API config section (apiTenantId, apiClientId, apiClientSecret) from yc-sso-config.json,
	 * using the same loading logic as readSSOConfig().
	 *
	 * @return SSO config (tenant/client/secret from apiTenantId, apiClientId, apiClientSecret); null if file missing or invalid
	 */
	public static SSOConfigData getGraphConfigFromFile() {
		// Uses YcSSOConfigLoader's cache, so it returns the same instance readSSOConfig does, or
		// null when no file loaded.
		return YcSSOConfigLoader.readSSOConfig();
	}

	/** Holder for resolved Graph credentials. */
	public static final class GraphCredentials {
		/**
		 * Fields are final and set only in the constructor; any of them may be null.
		 */
		private final String tenantId;
		private final String clientId;
		private final String clientSecret;

		public GraphCredentials(String tenantId, String clientId, String clientSecret) {
			this.tenantId = tenantId;
			this.clientId = clientId;
			this.clientSecret = clientSecret;
		}

		public String getTenantId() {
			return tenantId;
		}

		public String getClientId() {
			return clientId;
		}

		public String getClientSecret() {
			return clientSecret;
		}
	}
}
