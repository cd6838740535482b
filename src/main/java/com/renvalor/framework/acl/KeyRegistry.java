/*
 * Authorises API keys against the values of the key registry, which FileUtil loads again on each
 * call.
 */
package com.renvalor.framework.acl;

import com.renvalor.util.FileUtil;

import java.util.Properties;

/**
 * key-registry.xml (java.util.Properties XML, in the upload dir or remote storage): one API key per
 * organisation, entry key = organisation, value = its API key.
 */
public class KeyRegistry {
    public static final String KEY_REGISTRY_FILE = "key-registry.xml";

    public static boolean exists() {
        // Loads the whole registry just to test that it can be read; a null result counts as
        // missing.
        return FileUtil.loadProperties(KEY_REGISTRY_FILE) != null;
    }

    public static boolean isAuthorized(String apiKey) {
        Properties registry = FileUtil.loadProperties(KEY_REGISTRY_FILE);
        if (registry == null || apiKey == null) {
            return false;
        }
        // Any organisation's key grants access, and which organisation matched is not returned.
        // Stored values are trimmed but the given key is not. getProperty is never null here
        // because the names come from stringPropertyNames.
        for (String org : registry.stringPropertyNames()) {
            if (apiKey.equals(registry.getProperty(org).trim())) {
                return true;
            }
        }
        return false;
    }
}
