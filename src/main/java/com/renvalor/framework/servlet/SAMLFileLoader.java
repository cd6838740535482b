/*
 * Loads and caches SAML configuration properties from a file whose name depends on whether the
 * runtime is in test mode. Remote storage is read first and local storage second, so a key present
 * in both takes the local value. The result stays in a static field until reset clears it, and
 * SAMLSettingsLoader reads it through getSamlProperties.
 */
package com.renvalor.framework.servlet;

import com.renvalor.util.FileUtil;
import com.renvalor.util.TContext;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAMLFileLoader {
    private static final Logger s_logger = LogManager.getLogger(SAMLFileLoader.class);

    /**
     * Null means not yet loaded; the first getSamlProperties call fills it.
     */
    private static Properties s_samlProperties;

    protected static Properties getSamlProperties() {
        if (s_samlProperties == null) {
            s_samlProperties = loadSamlProperties();
        }
        return s_samlProperties;
    }

    /**
     * Never returns null: if neither source yields properties, the result is an empty Properties.
     */
    protected static Properties loadSamlProperties() {
        s_logger.info("saml.xml initialization started");
        Properties samlProperty = new Properties();
        String samlFile = !TContext.isTest() ? "saml.xml" : "saml-test.xml";
        // Load SAML File from Remote if available
        Properties remoteSamlProperty = FileUtil.loadFromRemoteStorage(samlFile);
        if (remoteSamlProperty != null) {
            s_logger.info("saml.xml loaded from remote storage");
            samlProperty.putAll(remoteSamlProperty);
        }
        // Load SAML File Local Storage (It will overide remote saml.xml)
        Properties localSamlProperty = loadFromLocalStorage(samlFile);
        if (localSamlProperty != null) {
            s_logger.info("saml.xml loaded from local storage");
            samlProperty.putAll(localSamlProperty);
        }
        return samlProperty;
    }

    private static Properties loadFromLocalStorage(String fileName) {
        return FileUtil.loadProperties(fileName);
    }

    /**
     * Clears the cache so the next read reloads both sources, and switches external loading back
     * on in SAMLSettingsLoader.
     */
    public static void reset() {
        s_samlProperties = null;
        SAMLSettingsLoader.s_isLoadExternal = Boolean.TRUE;
    }
}
