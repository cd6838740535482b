/*
 * Holds one global ThresholdValues and a map of per-app ThresholdValues keyed by app name.
 */
package com.renvalor.entity.threshold;

import java.util.Map;

/**
 * threshold-settings.json: the global thresholds and those of single apps (by app name).
 */
public class ThresholdSettings {
    private ThresholdValues globalSetting;
    private Map<String, ThresholdValues> appSettings;

    public ThresholdValues getGlobalSetting() { return globalSetting; }
    public void setGlobalSetting(ThresholdValues globalSetting) { this.globalSetting = globalSetting; }

    /** The app's own thresholds; null when it has none. */
    public ThresholdValues getAppSettings(String appName) {
        // A map that was never set and a name missing from it both give null, so callers need a
        // single null check.
        return appSettings == null ? null : appSettings.get(appName);
    }

    public void setAppSettings(Map<String, ThresholdValues> appSettings) { this.appSettings = appSettings; }
}
