/*
 * Loads the discard rules for application log errors from one place. It uses the bucket when
 * remote storage is configured, and the local file otherwise. Any failure is logged at info level
 * and gives null, so callers must treat null as "no rules".
 */
package com.renvalor.ycrash.util;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.ycrash.entity.discard.DiscardSettings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The discard rules of application log errors (discard-settings-log.json), read from the
 * configured remote bucket or else from the local file, as DiscardRuleSettings reads its own.
 * Null when there are none.
 */
public class LogDiscardSettingsLoader {

	private static final Logger s_logger = LogManager.getLogger(LogDiscardSettingsLoader.class);

	public static final String DISCARD_SETTINGS_LOG_JSON = "discard-settings-log.json";

	public static DiscardSettings loadSettings() {
		// Same result as loadLogDiscardSettingsLoader.
		return loadLogDiscardSettingsLoader();
	}

	public static DiscardSettings loadLogDiscardSettingsLoader() {
		try {
			// The source depends only on the storage configuration. A failed remote read gives
			// null instead of falling back to the local file.
			String json = StorageConfigurations.isStorageConfigured() ? loadFromRemoteStorage()
					: FileUtil.loadPropertiesBF(DISCARD_SETTINGS_LOG_JSON);
			// No JSON means no settings, so the parser is not called.
			return json == null ? null : DiscardRuleSettings.parse(json);
		} catch (Exception e) {
			s_logger.info("Failed to get log discard rules." + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	private static String loadFromRemoteStorage() {
		try {
			StorageReader reader = StorageUtil.getReader();
			InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), DISCARD_SETTINGS_LOG_JSON);
			// The whole object is read into memory as UTF-8 text.
			return IOUtils.toString(iStream, StandardCharsets.UTF_8);
		} catch (Exception e) {
			s_logger.info("Failed to read " + DISCARD_SETTINGS_LOG_JSON + " from remote storage." + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
