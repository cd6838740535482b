/*
 * Authenticates a user by binding to the LDAP server with the user's own DN and password, then
 * reads their entry through a search. authenticate checks input and configuration, builds the
 * provider URL and the bind DN, and binds through the static DirContextFactory. It then searches
 * under clientSearch with the escaped filter and turns every failure into an LdapAuthResult code
 * and message instead of throwing. The factory is shared by all callers: setDirContextFactory
 * replaces it until resetDirContextFactory restores the default.
 */
package com.renvalor.framework.sso.ldap;

import com.renvalor.framework.entity.LdapConfig;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LdapAuthService {

	private static final Logger s_logger = LogManager.getLogger(LdapAuthService.class);

	/**
	 * JNDI's built-in LDAP provider.
	 */
	private static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	/**
	 * Only these attributes are requested in the search. They fill LdapUserDetails, and
	 * sAMAccountName falls back to the typed username.
	 */
	private static final String SAM_ACCOUNT_NAME = "sAMAccountName";
	private static final String DISPLAY_NAME = "displayName";
	private static final String MAIL = "mail";
	private static final String COMPANY = "company";
	private static final String TITLE = "title";
	private static final String L = "l";

	/**
	 * Lets a caller replace how the context is opened, for example with a stub that returns a
	 * prepared DirContext without contacting a server.
	 */
	@FunctionalInterface
	public interface DirContextFactory {
		DirContext create(Hashtable<String, ?> env) throws NamingException;
	}

	private static DirContextFactory s_dirContextFactory = env -> new InitialDirContext(env);

	public static void setDirContextFactory(DirContextFactory factory) {
		// A null factory restores the default, so the field is never null.
		s_dirContextFactory = factory != null ? factory : env -> new InitialDirContext(env);
	}

	public static void resetDirContextFactory() {
		s_dirContextFactory = env -> new InitialDirContext(env);
	}

	private LdapAuthService() {
		// static utility
	}

	public static LdapAuthResult authenticate(LdapConfig config, String username, String password) {
		// The empty password is refused before any bind because an LDAP simple bind with an empty
		// password is an unauthenticated bind, which a server may accept without checking the
		// user.
		if (config == null || !StringUtil.isValid(username) || password == null || password.isEmpty()) {
			return LdapAuthResult.failure(
					LdapAuthErrorCodes.LDAP_AUTH_FAILED, LdapAuthErrorCodes.MSG_AUTH_FAILED);
		}

		String providerUrl = buildProviderUrl(config);
		if (providerUrl == null) {
			s_logger.error("LDAP server URL is not configured (ldapServer is null).");
			return LdapAuthResult.failure(
					LdapAuthErrorCodes.LDAP_AUTH_FAILED, LdapAuthErrorCodes.MSG_AUTH_FAILED);
		}
		// Both values are needed later: clientSearch is the search base and groupFilter is the
		// filter template.
		if (config.getClientSearch() == null || config.getGroupFilter() == null) {
			s_logger.error("LDAP config incomplete: clientSearch or groupFilter is null.");
			return LdapAuthResult.failure(
					LdapAuthErrorCodes.LDAP_AUTH_FAILED, LdapAuthErrorCodes.MSG_AUTH_FAILED);
		}

		// The bind DN uses DN escaping (Rdn), which differs from the filter escaping on the next
		// line.
		String bindDn = buildBindDn(config.getBindFormat(), username);
		// Every occurrence of ${username} is replaced. Because the value is escaped, a typed a*b
		// becomes a\2ab and matches only literally.
		String filter = config.getGroupFilter().replace("${username}", escapeLdapFilterValue(username));

		s_logger.info("Provider URL - " + providerUrl);
		s_logger.info("Bind DN - " + bindDn);
		s_logger.info("Search Filter - " + filter);

		DirContext ctx = null;
		try {
			Hashtable<String, Object> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
			env.put(Context.PROVIDER_URL, providerUrl);
			env.put(Context.SECURITY_PRINCIPAL, bindDn);
			env.put(Context.SECURITY_CREDENTIALS, password);
			// JNDI reads these timeouts, in milliseconds, as string values.
			env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(config.getConnectTimeoutMs()));
			env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(config.getReadTimeoutMs()));

			if (providerUrl.toLowerCase().startsWith("ldaps://")) {
				env.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getName());
				s_logger.info("Using custom LdapSSLSocketFactory for LDAPS connection.");
			}

			// The bind happens inside create, so a wrong password fails here rather than in the
			// search.
			ctx = s_dirContextFactory.create(env);
		} catch (NamingException e) {
			String code = mapLdapError(e);
			String msg = userMessage(code);
			s_logger.error("LDAP bind failed for user [{}], code=[{}]: {}",
					maskUsername(username), code, ExceptionUtil.getDetails(e));
			return LdapAuthResult.failure(code, msg);
		}

		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] {
					SAM_ACCOUNT_NAME, DISPLAY_NAME, MAIL, COMPANY, TITLE, L
			});

			// The search runs as the user who just bound, so it sees only what that user may read.
			NamingEnumeration<SearchResult> results = ctx.search(config.getClientSearch(), filter, controls);

			LdapUserDetails user = null;
			// Only the first matching entry is used; any further matches are ignored.
			if (results.hasMore()) {
				SearchResult first = results.next();
				user = extractUserDetails(first, username);
			}
			results.close();

			// A bind that succeeded but found no entry matching the filter, for example because of
			// a filter limited to one group, is reported as user-not-found.
			if (user == null) {
				s_logger.error("LDAP search returned no entry for user [{}], filter applied.", maskUsername(username));
				return LdapAuthResult.failure(
						LdapAuthErrorCodes.LDAP_USER_NOT_FOUND, LdapAuthErrorCodes.MSG_USER_NOT_FOUND);
			}

			s_logger.info("LDAP authentication successful for user [{}].", maskUsername(username));
			return LdapAuthResult.success(user);
		} catch (NamingException e) {
			String code = mapLdapError(e);
			String msg = userMessage(code);
			s_logger.error("LDAP search failed for user [{}], code=[{}]: {}",
					maskUsername(username), code, e.getMessage());
			return LdapAuthResult.failure(code, msg);
		} finally {
			// Runs on every path after a successful bind, including the early returns, so the
			// connection is always released.
			closeQuietly(ctx);
		}
	}

	private static String buildProviderUrl(LdapConfig config) {
		String server = config.getLdapServer();
		if (server == null) return null;
		String serverLower = server.toLowerCase();
		// When no port is configured, 636 is used whatever the scheme.
		int port = config.getLdapPort() != null ? config.getLdapPort().intValue() : 636;

		if (serverLower.startsWith("ldap://") || serverLower.startsWith("ldaps://")) {
			int afterScheme = server.indexOf("//") + 2;
			int pathStart = server.indexOf('/', afterScheme);
			String hostPart = pathStart < 0 ? server : server.substring(0, pathStart);
			String path = pathStart >= 0 ? server.substring(pathStart) : "";
			// The colon is searched only after the scheme, so the colon of "ldap:" is not taken
			// for a port.
			int colon = hostPart.indexOf(':', afterScheme);
			if (colon < 0) {
				return hostPart + ":" + port + path;
			}
			return server;
		}
		// A bare host gets the ldaps scheme; any path would follow the port.
		return "ldaps://" + server + ":" + port;
	}

	/**
	 * bindFormat is a String.format pattern taking the username once. For example,
	 * uid=%s,ou=people with a,b gives uid=a\,b,ou=people. Without a format, the raw username is
	 * the bind principal.
	 */
	private static String buildBindDn(String bindFormat, String username) {
		if (bindFormat == null) {
			return username;
		}
		return String.format(bindFormat, Rdn.escapeValue(username));
	}

	/**
	 * Each filter-special character becomes a backslash followed by its two hex digits. The
	 * backslash itself is escaped too, so the output cannot be read back as a different escape.
	 * Null becomes an empty string.
	 */
	private static String escapeLdapFilterValue(String value) {
		if (value == null) return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	private static LdapUserDetails extractUserDetails(SearchResult result, String defaultUsername) throws NamingException {
		Attributes attrs = result.getAttributes();
		// An entry without sAMAccountName keeps the name the user typed.
		String username = getAttr(attrs, SAM_ACCOUNT_NAME, defaultUsername);
		String displayName = getAttr(attrs, DISPLAY_NAME, null);
		String mail = getAttr(attrs, MAIL, null);
		String company = getAttr(attrs, COMPANY, null);
		String title = getAttr(attrs, TITLE, null);
		String location = getAttr(attrs, L, null);
		return new LdapUserDetails(username, displayName, mail, company, title, location);
	}

	private static String getAttr(Attributes attrs, String id, String defaultValue) throws NamingException {
		Attribute attribute = attrs.get(id);
		if (attribute == null) return defaultValue;
		Object value = attribute.get();
		// Only the first value of a multi-valued attribute is kept, trimmed. A null value gives
		// the default.
		return value != null ? value.toString().trim() : defaultValue;
	}

	/**
	 * Classifies an exception by substrings of its message, tested in order, and the first match
	 * wins. A null message maps to the generic failure.
	 */
	private static String mapLdapError(NamingException e) {
		String msg = e.getMessage();
		if (msg == null) {
			return LdapAuthErrorCodes.LDAP_AUTH_FAILED;
		}
		if (msg.contains("52e") || msg.contains("data 52e") || msg.toLowerCase().contains("invalid credentials")) {
			return LdapAuthErrorCodes.LDAP_INVALID_CREDENTIALS;
		}
		if (msg.contains("525") || msg.contains("data 525")) {
			return LdapAuthErrorCodes.LDAP_USER_NOT_FOUND;
		}
		if (msg.contains("533") || msg.contains("data 533")) {
			return LdapAuthErrorCodes.LDAP_ACCOUNT_DISABLED;
		}
		if (msg.contains("532") || msg.contains("data 532")) {
			return LdapAuthErrorCodes.LDAP_PASSWORD_EXPIRED;
		}
		// Connection words are tested last, so a message that also carries one of the codes above
		// maps to that code.
		if (msg.contains("timeout") || msg.contains("Connection") || msg.contains("connect")) {
			return LdapAuthErrorCodes.LDAP_SERVER_UNAVAILABLE;
		}
		return LdapAuthErrorCodes.LDAP_AUTH_FAILED;
	}

	/**
	 * Any code without its own message, including LDAP_AUTH_FAILED, gets the generic text.
	 */
	private static String userMessage(String code) {
		if (LdapAuthErrorCodes.LDAP_INVALID_CREDENTIALS.equals(code)) return LdapAuthErrorCodes.MSG_INVALID_CREDENTIALS;
		if (LdapAuthErrorCodes.LDAP_USER_NOT_FOUND.equals(code)) return LdapAuthErrorCodes.MSG_USER_NOT_FOUND;
		if (LdapAuthErrorCodes.LDAP_ACCOUNT_DISABLED.equals(code)) return LdapAuthErrorCodes.MSG_ACCOUNT_DISABLED;
		if (LdapAuthErrorCodes.LDAP_PASSWORD_EXPIRED.equals(code)) return LdapAuthErrorCodes.MSG_PASSWORD_EXPIRED;
		if (LdapAuthErrorCodes.LDAP_SERVER_UNAVAILABLE.equals(code)) return LdapAuthErrorCodes.MSG_SERVER_UNAVAILABLE;
		return LdapAuthErrorCodes.MSG_AUTH_FAILED;
	}

	/**
	 * Close errors are swallowed so they cannot replace the result already chosen in authenticate.
	 */
	private static void closeQuietly(DirContext ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException ignored) {
			}
		}
	}

	/**
	 * Keeps the first two characters for the logs, so alice is logged as al***. Names shorter than
	 * 3 characters, or null, are logged as ***.
	 */
	private static String maskUsername(String username) {
		if (username == null || username.length() < 3) {
			return "***";
		}
		return username.substring(0, 2) + "***";
	}
}
