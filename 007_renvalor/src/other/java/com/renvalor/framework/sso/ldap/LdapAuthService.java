/*
 * Authenticates a login against an LDAP directory using plain JNDI and, when the bind succeeds,
 * reads the user's directory attributes. authenticate is the only entry point. It rejects empty
 * input, then builds the provider URL, the bind principal and an escaped search filter from
 * LdapConfig. It binds through the shared static DirContextFactory, then searches and maps the
 * first hit into LdapUserDetails. Every failure, whether bad input, a bind error or a search
 * error, comes back as an LdapAuthResult with a code from mapLdapError and matching text from
 * userMessage, never as a NamingException, and a bound context is always closed before returning.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs LDAP authentication and user detail retrieval using plain JNDI.
 * No external LDAP libraries — uses javax.naming.directory.*.
 */
public final class LdapAuthService {

    private static final Logger s_logger = LogManager.getLogger(LdapAuthService.class);

    private static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * Attribute ids requested by the search; only these six come back, and extractUserDetails
     * reads them one to one into LdapUserDetails.
     */
    private static final String SAM_ACCOUNT_NAME = "sAMAccountName";
    private static final String DISPLAY_NAME = "displayName";
    private static final String MAIL = "mail";
    private static final String COMPANY = "company";
    private static final String TITLE = "title";
    private static final String L = "l";

    private LdapAuthService() {}

    // ------------------------------------------------------------------
    // Pluggable DirContext creation; defaults to InitialDirContext.
    // ------------------------------------------------------------------

    /**
     * Functional interface for creating a {@link DirContext} from an env Hashtable.
     */
    public interface DirContextFactory {
        /**
         * Receives the full environment built in authenticate, including the bind principal and
         * password, and must return a bound context or throw NamingException, which authenticate
         * turns into a failure result.
         */
        DirContext create(Hashtable<String, String> env) throws NamingException;
    }

    /**
     * Held in a static field, so a replacement applies to every later authenticate call in the JVM
     * until it is reset; the default opens a real connection and binds with the credentials in the
     * environment.
     */
    private static DirContextFactory s_dirContextFactory = InitialDirContext::new;

    /**
     * Replaces the DirContext factory. A null factory restores the default.
     */
    public static void setDirContextFactory(DirContextFactory factory) {
        s_dirContextFactory = (factory != null) ? factory : InitialDirContext::new;
    }

    /**
     * Resets the DirContext factory to the default JNDI implementation.
     */
    public static void resetDirContextFactory() {
        s_dirContextFactory = InitialDirContext::new;
    }

    /**
     * Attempts LDAP authentication and, on success, retrieves user details.
     *
     * <p>Steps performed:
     * <ol>
     *   <li>Builds provider URL from {@code ldapServer} and {@code ldapPort}.</li>
     *   <li>Formats the bind DN using {@code bindFormat} (e.g. {@code %s@yourdomain.com}).</li>
     *   <li>Binds to LDAP.</li>
     *   <li>Searches for the user under {@code clientSearch} using {@code groupFilter};
     *       the context is closed afterwards.</li>
     *   <li>Returns {@link LdapAuthResult#success(LdapUserDetails)} or
     *       {@link LdapAuthResult#failure(String, String)}.</li>
     * </ol>
     *
     * <p>Passwords are <em>never</em> logged.
     *
     * @param config   the LDAP configuration (server, port, bind pattern, filter).
     * @param username the username supplied on the login form.
     * @param password the password supplied on the login form. Never logged.
     * @return an {@link LdapAuthResult} indicating success or failure.
     */
    public static LdapAuthResult authenticate(LdapConfig config, String username, String password) {
        // Rejecting an empty password before binding matters: an LDAP simple bind with a name and
        // an empty password is an unauthenticated bind that many servers accept, which would let
        // the bind step succeed without any credential check.
        if (config == null || !StringUtil.isValid(username) || password == null || password.isEmpty()) {
            return LdapAuthResult.failure("LDAP_AUTH_FAILED", "Authentication failed.");
        }

        String providerUrl = buildProviderUrl(config);
        String bindDn = buildBindDn(config.getBindFormat(), username);
        // Every literal ${username} token in the configured filter is replaced by the escaped
        // username, so characters such as * or ( typed at login cannot widen or restructure the
        // filter; the username a*b appears in the filter as a\2ab.
        String searchFilter = config.getGroupFilter().replace("${username}", escapeLdapFilterValue(username));

        s_logger.info("Provider URL - " + providerUrl);
        s_logger.info("Bind DN - " + bindDn);
        s_logger.info("Search Filter - " + searchFilter);

        DirContext ctx = null;
        try {
            // --- Bind step -----------------------------------------------
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
            env.put(Context.PROVIDER_URL, providerUrl);
            env.put(Context.SECURITY_PRINCIPAL, bindDn);
            env.put(Context.SECURITY_CREDENTIALS, password);
            // The JDK LDAP provider reads these two timeouts as string properties in milliseconds;
            // they bound how long the connect and each read may block before a NamingException is
            // raised.
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(config.getConnectTimeoutMs()));
            env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(config.getReadTimeoutMs()));

            // The bind happens here: creating the context with principal and credentials makes the
            // provider authenticate, so wrong credentials surface as a NamingException in the
            // catch below and ctx stays null.
            ctx = s_dirContextFactory.create(env);
        } catch (NamingException e) {
            // Bind errors are classified from the exception message into a specific code such as
            // invalid credentials, disabled account, expired password or unavailable server, and
            // the search step never runs.
            String errCode = mapLdapError(e);
            String errMsg = userMessage(errCode);
            s_logger.warn("LDAP bind failed for user [{}], code=[{}]: {}", maskUsername(username), errCode, ExceptionUtil.getDetails(e));
            return LdapAuthResult.failure(errCode, errMsg);
        }

        // Reached only with a bound ctx; the finally below closes it on every exit from this
        // block, whether the result is success or failure.
        try {
            // --- Search step ---------------------------------------------
            SearchControls controls = new SearchControls();
            // Subtree scope finds the user anywhere below the clientSearch base, not only among
            // its direct children.
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{
                    SAM_ACCOUNT_NAME, DISPLAY_NAME, MAIL, COMPANY, TITLE, L
            });

            NamingEnumeration<SearchResult> results =
                    ctx.search(config.getClientSearch(), searchFilter, controls);

            LdapUserDetails user = null;
            // Only the first match is used; further entries matching the filter are ignored, so
            // the filter is expected to identify a single user.
            if (results.hasMore()) {
                SearchResult first = results.next();
                user = extractUserDetails(first, username);
            }
            results.close();

            if (user != null) {
                s_logger.info("LDAP authentication successful for user [{}].", maskUsername(username));
                return LdapAuthResult.success(user);
            } else {
                s_logger.warn("LDAP search returned no entry for user [{}], filter applied.", maskUsername(username));
                return LdapAuthResult.failure("LDAP_USER_NOT_FOUND", "User not found or not authorized.");
            }

        } catch (NamingException e) {
            String errCode = mapLdapError(e);
            String errMsg = userMessage(errCode);
            s_logger.warn("LDAP search failed for user [{}], code=[{}]: {}", maskUsername(username), errCode, e.getMessage());
            return LdapAuthResult.failure(errCode, errMsg);
        } finally {
            closeQuietly(ctx);
        }
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    private static String buildProviderUrl(LdapConfig config) {
        String server = config.getLdapServer();
        if (server == null) {
            return null;
        }
        // Falls back to 636, the standard LDAPS port, when no port is configured.
        int port = (config.getLdapPort() != null) ? config.getLdapPort() : 636;
        // A server string with a scheme keeps its own port if it has one.
        if (server.startsWith("ldap://") || server.startsWith("ldaps://")) {
            int schemeEnd = server.indexOf("//") + 2;
            int pathStart = server.indexOf('/', schemeEnd);
            String hostPart = (pathStart >= 0) ? server.substring(0, pathStart) : server;
            String path = (pathStart >= 0) ? server.substring(pathStart) : "";
            int portStart = hostPart.indexOf(':', schemeEnd);
            if (portStart >= 0) {
                return server; // already has port, use as-is
            }
            // Insert the configured port before the path
            return hostPart + ":" + port + path;
        }
        return "ldaps://" + server + ":" + port;
    }

    /**
     * bindFormat is a java.util.Formatter pattern that the username fills; with %s@corp and user
     * jdoe the principal is jdoe@corp. A null format binds with the bare username.
     */
    private static String buildBindDn(String bindFormat, String username) {
        if (bindFormat == null) {
            return username;
        }
        return String.format(bindFormat, username);
    }

    /**
     * Escapes special characters in an LDAP filter value.
     */
    private static String escapeLdapFilterValue(String value) {
        // A null value becomes an empty string, so the placeholder is replaced by nothing.
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        // Walks the value once, replacing each filter metacharacter with its escape; a*(b) becomes
        // a\2a\28b\29 and every other character is copied unchanged.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * A sAMAccountName in the entry replaces the login username, so the returned username takes
     * the directory's form; the other five fields are null when the entry lacks them.
     */
    private static LdapUserDetails extractUserDetails(SearchResult result, String defaultUsername)
            throws NamingException {
        Attributes attrs = result.getAttributes();
        String username = getAttr(attrs, SAM_ACCOUNT_NAME, defaultUsername);
        String displayName = getAttr(attrs, DISPLAY_NAME, null);
        String mail = getAttr(attrs, MAIL, null);
        String company = getAttr(attrs, COMPANY, null);
        String title = getAttr(attrs, TITLE, null);
        String location = getAttr(attrs, L, null);
        return new LdapUserDetails(username, displayName, mail, company, title, location);
    }

    /**
     * Reads only the first value of a multi-valued attribute, converted with toString and trimmed;
     * a missing attribute or a null value yields defaultValue.
     */
    private static String getAttr(Attributes attrs, String id, String defaultValue)
            throws NamingException {
        Attribute attr = attrs.get(id);
        if (attr == null) {
            return defaultValue;
        }
        Object val = attr.get();
        return (val != null) ? val.toString().trim() : defaultValue;
    }

    /**
     * Classifies by substrings of the exception text. The checks run in order and the first hit
     * wins, so a message containing both 52e and timeout becomes LDAP_INVALID_CREDENTIALS. A null
     * message or no match gives LDAP_AUTH_FAILED.
     */
    private static String mapLdapError(NamingException e) {
        String msg = e.getMessage();
        if (msg != null) {
            if (msg.contains("52e") || msg.contains("data 52e") || msg.toLowerCase().contains("invalid credentials")) {
                return "LDAP_INVALID_CREDENTIALS";
            }
            if (msg.contains("525") || msg.contains("data 525")) {
                return "LDAP_USER_NOT_FOUND";
            }
            if (msg.contains("533") || msg.contains("data 533")) {
                return "LDAP_ACCOUNT_DISABLED";
            }
            if (msg.contains("532") || msg.contains("data 532")) {
                return "LDAP_PASSWORD_EXPIRED";
            }
            // Case-sensitive: this matches Connection or connect but not CONNECT.
            if (msg.contains("timeout") || msg.contains("Connection") || msg.contains("connect")) {
                return "LDAP_SERVER_UNAVAILABLE";
            }
        }
        return "LDAP_AUTH_FAILED";
    }

    /**
     * Every specific code from mapLdapError has its own text; anything else, including
     * LDAP_AUTH_FAILED, gets the generic message, so users never see raw directory error text.
     */
    private static String userMessage(String code) {
        if ("LDAP_INVALID_CREDENTIALS".equals(code)) return "Invalid username or password.";
        if ("LDAP_USER_NOT_FOUND".equals(code))      return "User not found or not authorized.";
        if ("LDAP_ACCOUNT_DISABLED".equals(code))    return "Account is disabled.";
        if ("LDAP_PASSWORD_EXPIRED".equals(code))    return "Password has expired.";
        if ("LDAP_SERVER_UNAVAILABLE".equals(code))  return "Authentication service is temporarily unavailable.";
        return "Authentication failed.";
    }

    /**
     * Close errors are swallowed so they cannot replace the result authenticate has already
     * chosen.
     */
    private static void closeQuietly(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException ignored) {
                // Ignore close errors
            }
        }
    }

    /** Masks a username for safe logging (shows first 2 chars only). */
    private static String maskUsername(String username) {
        // jdoe is logged as jd***; names shorter than three characters are fully masked, so a
        // two-letter name is never logged whole.
        if (username == null || username.length() < 3) {
            return "***";
        }
        return username.substring(0, 2) + "***";
    }
}
