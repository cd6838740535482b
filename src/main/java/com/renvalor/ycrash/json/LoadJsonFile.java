/*
 * Loads a named settings file as text and can parse it into a caller-supplied class with Gson.
 * Local storage is tried first, and remote storage is used only when the local read returns null.
 * A remote read happens only when storage is configured: the object is fetched from the configured
 * bucket, passed through decryption and read as UTF-8. Failures are logged and turned into null
 * rather than thrown.
 */
package com.renvalor.ycrash.json;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadJsonFile {

    private static final Logger s_logger = LogManager.getLogger(LoadJsonFile.class);

    /**
     * Returns null when no text is found, when StringUtil.isValid rejects the text, or when
     * reading or parsing throws, so callers cannot tell these cases apart.
     */
    public static <T> T loadSettings(String settingsFileName, Class<T> clazz) {
        T settings = null;
        try {
            String jsonStr = loadLocalRemoteStorage(settingsFileName);
            if (!StringUtil.isValid(jsonStr)) {
                return null;
            }
            s_logger.info("Found "+settingsFileName+" file...");
            s_logger.info("Content in the  "+settingsFileName+" file..."+ jsonStr.length() + " characters");
            settings = new Gson().fromJson(jsonStr,clazz);
        } catch (Exception e) {
            s_logger.error("Failed to read "+settingsFileName+" file - " + ExceptionUtil.getDetails(e));
        }

        return settings;
    }

    public static String loadLocalRemoteStorage(String settingsFileName) {
        s_logger.info("Trying to read "+settingsFileName+" from local storage...");

        String jsonStr = loadFromLocalStorage(settingsFileName);

        // Only null triggers the remote fallback, so a non-null local result is returned even if
        // loadSettings later rejects it.
        if (jsonStr == null) {
            s_logger.info("Trying to read "+settingsFileName+" from remote storage...");

            jsonStr = loadFromRemoteStorage(settingsFileName);
            if (jsonStr == null) {
                s_logger.info("Failed to read "+settingsFileName+" in remote storage...");
                return null;
            }
        }

        return jsonStr;
    }

    public static String loadFromLocalStorage(String settingsFileName) {
        return FileUtil.loadPropertiesBF(settingsFileName);
    }

    public static String loadFromRemoteStorage(String settingsFileName) {
        try {
            // Without configured storage, the remote lookup yields null instead of attempting a
            // read.
            if (!StorageConfigurations.isStorageConfigured()) {
                return null;
            }
            StorageReader reader = StorageUtil.getReader();
            InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(),
                    settingsFileName);
            // The file name goes along with the stream, and the returned stream replaces the raw
            // one for reading.
            iStream = FileUtil.decryptingConfigurationFile(settingsFileName, iStream);

            return IOUtils.toString(iStream, StandardCharsets.UTF_8);

        } catch (Exception e) {
            // Any failure from the reader, the decryption or the read becomes null, which the
            // caller logs as a remote miss.
            s_logger.info("Failed to read " + settingsFileName + " from remote storage." + ExceptionUtil.getDetails(e));
            return null;
        }

    }


}
