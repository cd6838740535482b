/*
 * Loads the discard settings JSON from configured remote storage, or from the local properties
 * location otherwise, and deserialises it with Gson into DiscardSettings. Reading and parsing
 * failures are logged and turned into a null result, so callers must treat null as meaning no
 * rules are available.
 */
package com.renvalor.ycrash.util;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.ycrash.entity.discard.DiscardSettings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiscardRuleSettings {
    private static final Logger s_logger = LogManager.getLogger(DiscardRuleSettings.class);

    public static final String DISCARD_SETTINGS_JSON = "discard-settings.json";
    public static DiscardSettings loadSettings() {
        try {
            // The storage mode is checked again on every call and nothing is cached here, so each
            // load reads the source afresh.
            String discardSettingsJson = StorageConfigurations.isStorageConfigured() ? loadFromRemoteStorage() : loadFromLocalStorage();
            if (discardSettingsJson == null) {
                return null;
            }

            DiscardSettings discardIssuesSettings = parse(discardSettingsJson);
            if (discardIssuesSettings == null) {
                return null;
            }

            return discardIssuesSettings;
        } catch (Exception e) {
            s_logger.info("Failed to get discard rules."+ ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * The discard rules in force for the request; the settings file serves every request alike.
     */
    public static DiscardSettings loadSettings(HttpServletRequest request) {
        return loadSettings();
    }

    private static String loadFromLocalStorage() {
        return FileUtil.loadPropertiesBF(DISCARD_SETTINGS_JSON);
    }
    private static String loadFromRemoteStorage() {
        try {
            if (!StorageConfigurations.isStorageConfigured()) {
                return null;
            }
            StorageReader reader = StorageUtil.getReader();
            // Reads the object named discard-settings.json from the configured bucket and decodes
            // the whole stream as UTF-8 into one string.
            InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), DISCARD_SETTINGS_JSON);
            return IOUtils.toString(iStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            s_logger.info("Failed to read discard-engine.json from remote storage." + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    public static DiscardSettings parse(String json) {
        try {
            Gson gson = new Gson();
            // A JSON syntax or mapping error is caught below and gives null, the same result as a
            // missing file, so loadSettings cannot tell the two apart.
            return gson.fromJson(json, DiscardSettings.class);
        } catch (Exception e) {
            s_logger.error("Failed to parse DiscardIssuesSettings: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
}
