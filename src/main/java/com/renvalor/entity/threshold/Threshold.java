/*
 * Named thresholds, each with a built-in default, resolved against the ThresholdSettings that
 * ThresholdLoader supplies for a request. A lookup prefers an app-specific ThresholdValues, else
 * the global one, then reads the field matching the constant. Missing settings, a failing read or
 * the sentinel result fall back to the default.
 */
package com.renvalor.entity.threshold;

import com.renvalor.util.ThresholdLoader;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Threshold {

	APP_CPU_PERCENTAGE(80f),
	APP_MEMORY_PERCENTAGE(80f),
	SYSTEM_CPU_PERCENTAGE(80f),
	SYSTEM_MEMORY_PERCENTAGE(80f),
	DISK_PERCENTAGE(80f),
	THREAD_CONSISTENT_CPU_PERCENTAGE(40f),
	GC_MAX_PAUSE_TIME(5f),
	GC_THROUGHPUT_PERCENTAGE(95f),
	SOCKET_THREADS_SIZE(10f),
	OVERALL_RESPONSE_TIME(1000f);
	
	private static final Logger s_logger = LogManager.getLogger(Threshold.class);
	
	/**
	 * Fallback for any missing settings or unusable field, for example 80 for DISK_PERCENTAGE.
	 */
	private float defaultValue;
	
	Threshold(float defaultValue){
		this.defaultValue = defaultValue;
	}
	
	public float value(HttpServletRequest req) {
		ThresholdSettings settings = ThresholdLoader.settings(req);
		
		if(settings == null)
			return getThresholdValues(null);
		 
		ThresholdValues globalSetting = settings.getGlobalSetting();
		return getThresholdValues(globalSetting);
	}

	public float value(String appName, HttpServletRequest req) {
		if(appName == null)
			return value(req);
		ThresholdSettings settings = ThresholdLoader.settings(req);
		if(settings == null)
			return getThresholdValues(null);
			
		ThresholdValues appSetting = settings.getAppSettings(appName);
		
		// With no entry for this app, falls back to value(req), which loads the settings again and
		// reads the global setting.
		return appSetting != null ? getThresholdValues(appSetting) : value(req);
	}
	
	private float getThresholdValues(ThresholdValues thresholdValues) {
		if(thresholdValues == null) {
    		return defaultValue;
    	}
    	
		// Float.MIN_VALUE is the smallest positive float, not the most negative, and marks that no
		// field was read; a stored value exactly equal to it is also treated as unset and replaced
		// by the default.
		float value = Float.MIN_VALUE;
		try {
			switch(this) {
				case APP_CPU_PERCENTAGE :
				// App and system variants share one field, so APP_CPU_PERCENTAGE and
				// SYSTEM_CPU_PERCENTAGE resolve to the same configured number; memory works the
				// same way.
				case SYSTEM_CPU_PERCENTAGE :
					value = thresholdValues.getCpuPercentage(); 
				break; 
				case DISK_PERCENTAGE :
					value = thresholdValues.getDiskPercentage();
				break;
				case APP_MEMORY_PERCENTAGE :
				case SYSTEM_MEMORY_PERCENTAGE :
					value = thresholdValues.getMemoryPercentage();
				break;
				case GC_MAX_PAUSE_TIME :
					value = thresholdValues.getGcMaxPauseTime();
				break;
				case GC_THROUGHPUT_PERCENTAGE :
					value = thresholdValues.getGcThroughputPercentage();
				break;
				case THREAD_CONSISTENT_CPU_PERCENTAGE :
					value = thresholdValues.getThreadConsistentCpuPercentage();
				break;
				case SOCKET_THREADS_SIZE:
					value = thresholdValues.getSocketReadThreadsSize();
					break;
				case OVERALL_RESPONSE_TIME:
					value = thresholdValues.getOverallResponseTime();
					break;
				default:
				break;
			}
		} catch (Exception e) {
			// Any exception from a getter is logged by constant name only and answered with the
			// default.
			s_logger.error("Failed to get ThresholdValue for: " + this);
			return defaultValue;
		} 
		
		return value != Float.MIN_VALUE ? value : defaultValue;
		
    }

	/**
	 * Response-time limit per transaction name, from the app's setting, else the global one; null
	 * when none is configured.
	 */
	public static Map<String, Float> getTranscationResponseDetails(String appName, HttpServletRequest req) {
		ThresholdSettings settings = ThresholdLoader.settings(req);
		if (settings == null) {
			return null;
		}
		// An app entry counts only if it carries a transaction map; otherwise the global map is
		// returned, which may itself be null.
		ThresholdValues values = appName != null ? settings.getAppSettings(appName) : null;
		if (values == null || values.getTransactionResponseTimes() == null) {
			values = settings.getGlobalSetting();
		}
		return values != null ? values.getTransactionResponseTimes() : null;
	}
}
