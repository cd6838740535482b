/*
 * Assembles the service-provider settings for the SAML login and logout flow. Properties are
 * layered in three steps: fixed defaults from loadLocalProperties, then endpoint URLs derived from
 * the request by loadDynamicProperties, then the external file from SAMLFileLoader. Each later
 * layer overwrites keys of the earlier one. loadSAMLSettings feeds the merged set to the OneLogin
 * SettingsBuilder and returns null instead of throwing when anything fails, so callers must handle
 * a null settings object.
 */
package com.renvalor.framework.servlet;

import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.ExceptionUtil;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

public class SAMLSettingsLoader {

    /**
     * Uses LCFilter's logger factory rather than a logger named after this class.
     */
    private static final Logger s_logger = LCFilter.initLogger();

    public static Saml2Settings loadSAMLSettings(HttpServletRequest request) {
        try {
            SettingsBuilder builder = new SettingsBuilder();
            return builder.fromProperties(loadSAMLProperties(request)).build();
        }
        catch (Exception e) {
            s_logger.error("Failed to build SAML settings: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * When false, the external SAML file is skipped and only the defaults and request-derived
     * values apply; SAMLFileLoader.reset sets it back to true.
     */
    protected static boolean s_isLoadExternal = Boolean.TRUE;

    /**
     * Precedence runs defaults, then dynamic, then external, so an external file can override the
     * endpoint URLs computed from the request. A null dynamic or external layer is only logged and
     * skipped. Only key names are logged, one per line, in hashtable order.
     */
    public static Properties loadSAMLProperties(HttpServletRequest request) {
        Properties localProperties = loadLocalProperties();
        Properties dynamicProperties = loadDynamicProperties(request);
        Properties externalProperties = s_isLoadExternal ? SAMLFileLoader.getSamlProperties() : null;

        if (dynamicProperties != null) {
            s_logger.info("Dynamic SAML Properties loaded Successfully!");
            localProperties.putAll(dynamicProperties);
        } else {
            s_logger.info("Failed to load dynamic SAML Properties!");
        }
        if (externalProperties != null) {
            s_logger.info("External SAML Properties loaded Successfully!");
            localProperties.putAll(externalProperties);
        } else {
            s_logger.info("Failed to load external SAML Properties!");
        }
        // Log all keys after putAll operations; values may hold private keys
        s_logger.info("Loading SAML Properties:");
        Enumeration<?> keys = localProperties.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            s_logger.info(key);
        }
        return localProperties;
    }

    /**
     * The entity id and service URLs follow whatever host and context the incoming request
     * reached. Returns null if the prefix can't be computed, which loadSAMLProperties treats as a
     * skipped layer.
     */
    public static Properties loadDynamicProperties(HttpServletRequest request) {

        try {
            Properties dynamicData = new Properties();
            String urlPrefix = ShareURLUtil.urlPrefix(request);

            // Ensure the URL ends with a single slash before appending relative paths
            if (!urlPrefix.endsWith("/")) {
                urlPrefix += "/";
            }

            // For a prefix "base", the entity id becomes "base/saml-metadata.jsp" and the logout
            // URL "base/saml-slo"; a prefix already ending in "/" is used unchanged.
            dynamicData.setProperty("onelogin.saml2.sp.entityid", urlPrefix + "saml-metadata.jsp");
            dynamicData.setProperty("onelogin.saml2.sp.assertion_consumer_service.url", urlPrefix + "saml-acs.jsp");
            dynamicData.setProperty("onelogin.saml2.sp.single_logout_service.url", urlPrefix + "saml-slo");
            return dynamicData;
        }
        catch (Exception e) {
            s_logger.error("Failed to loadSAMLDynamicProperties: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Builds the fixed defaults: strict mode on, debug off, no signing or encryption requirements
     * on requests, assertions or name ids, plus organization and contact details. Both contacts
     * take their email from EmailConfig.supportEmail(), which is read on every call. Returns null
     * on any failure.
     */
    protected static Properties loadLocalProperties() {
        try {
            Properties samlData = new Properties();
            samlData.setProperty("onelogin.saml2.strict", "true");
            samlData.setProperty("onelogin.saml2.debug", "false");

            // SP card_start
            samlData.setProperty("onelogin.saml2.sp.single_logout_service.binding",
                    "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
            samlData.setProperty("onelogin.saml2.security.nameid_encrypted", "false");
            // SP card_end

            // Security card_start
            samlData.setProperty("onelogin.saml2.security.authnrequest_signed", "false");
            samlData.setProperty("onelogin.saml2.security.logoutrequest_signed", "false");
            samlData.setProperty("onelogin.saml2.security.logoutresponse_signed", "false");
            samlData.setProperty("onelogin.saml2.security.want_assertions_signed", "false");
            samlData.setProperty("onelogin.saml2.security.want_assertions_encrypted", "false");
            samlData.setProperty("onelogin.saml2.security.want_nameid_encrypted", "false");
            samlData.setProperty("onelogin.saml2.security.onelogin.saml2.security.requested_authncontextcomparison",
                    "exact");
            samlData.setProperty("onelogin.saml2.security.want_xml_validation", "false");
            samlData.setProperty("onelogin.saml2.security.signature_algorithm",
                    "http://www.w3.org/2000/09/xmldsig//rsa-sha1");
            // Security card_end

            // Organization card_start
            samlData.setProperty("onelogin.saml2.organization.name", "Platform Engineering Example Client(Example Corp)");
            samlData.setProperty("onelogin.saml2.organization.displayname", "Platform Engineering Example Client(Example Corp)");
            samlData.setProperty("onelogin.saml2.organization.url", "http://sp.example.com");
            samlData.setProperty("onelogin.saml2.organization.lang", "en");
            // Organization card_end

            // Contacts card_start
            // The support contact uses the same details as the technical contact.
            samlData.setProperty("onelogin.saml2.contacts.technical.given_name", "Example Corp Team");
            samlData.setProperty("onelogin.saml2.contacts.technical.email_address", "" + EmailConfig.supportEmail() + "");
            samlData.setProperty("onelogin.saml2.contacts.support.given_name", "Example Corp Team");
            samlData.setProperty("onelogin.saml2.contacts.support.email_address", "" + EmailConfig.supportEmail() + "");
            // Contacts card_end

            s_logger.info("Local SAML Properties loaded Successfully!");
            return samlData;
        }
        catch (Exception e) {
            s_logger.error("Failed to load local SAML Properties : " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
}
