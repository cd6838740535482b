/*
 * Loads the alert threshold settings by reading threshold-settings.json through FileUtil and
 * mapping it onto ThresholdSettings with Gson; settings(request) returns the same result. Nothing
 * is cached here, so each call reads and parses the file again.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.gson.Gson;
import com.renvalor.entity.threshold.ThresholdSettings;

/**
 * The alert thresholds: threshold-settings.json of the upload directory.
 */
public class ThresholdLoader {

	private static final Logger s_logger = LogManager.getLogger(ThresholdLoader.class);

	public static final String THRESHOLD_SETTINGS = "threshold-settings.json";

	public static ThresholdSettings settings(HttpServletRequest request) {
		return loadThresholdSettingsFromJSON();
	}

	/** The settings of threshold-settings.json; null when the file is missing or not valid. */
	public static ThresholdSettings loadThresholdSettingsFromJSON() {
		String json = FileUtil.loadPropertiesBF(THRESHOLD_SETTINGS);
		if (!StringUtil.isValid(json)) {
			return null;
		}
		try {
			// Fields absent from the JSON keep whatever the new object starts with. Malformed JSON
			// makes Gson throw, which ends in the null below.
			return new Gson().fromJson(json, ThresholdSettings.class);
		} catch (Exception e) {
			s_logger.error("Failed to read " + THRESHOLD_SETTINGS + ": " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}
}
