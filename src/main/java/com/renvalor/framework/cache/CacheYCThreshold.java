/*
 * Per-organization read-through caches: one holds the YCThreshold list loaded by YCThresholdDAO,
 * the other the device generic-error flag. Both are static, keyed by the org id from
 * CloudUtil.getOrg, and shared by all callers.
 */
package com.renvalor.framework.cache;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ThresholdLoader;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheYCThreshold {

	private static final Logger s_logger = LogManager.getLogger(CacheYCThreshold.class);
	
	private static Cache<Integer, List<YCThreshold>> singleton;
	private static Cache<Integer, Boolean> ycsingleton;
	
	static {
		// Both caches exist from class load; init or ycInit called later swaps in a new, empty
		// cache, dropping earlier entries.
		init();
		ycInit();
	}
	
	public static void init() {
		singleton = new Cache<Integer, List<YCThreshold>>();
	}

	public static void init(int ttlInMillis) {
		singleton = new Cache<Integer, List<YCThreshold>>(ttlInMillis);
	}
	
	public static void ycInit() {
		ycsingleton = new Cache<Integer, Boolean>();
	}

	public static void ycInit(int ttlInMillis) {
		ycsingleton = new Cache<Integer, Boolean>(ttlInMillis);
	}
	
	public static Cache<Integer, List<YCThreshold>> getInstance() {
		return singleton;
	}
	
	/**
	 * Returns the same cache as getInstance.
	 */
	public static Cache<Integer, List<YCThreshold>> getThresholdSettingsCacheInstance() {
		return singleton;
	}

	public static Cache<Integer, Boolean> ycgetInstance() {
		return ycsingleton;
	}

	public static List<YCThreshold> getThresholdSettings(HttpServletRequest req) {
		Cache<Integer, List<YCThreshold>> cacheYCThreshold = getInstance();
		Org org = CloudUtil.getOrg(req);
		// Without an org there is no key, so nothing is loaded or cached.
		if (org == null) {
			return null;
		}
		int orgId = org.getOrgId();
		List<YCThreshold> ycThreshold = cacheYCThreshold.read(orgId);
		// On a miss the database list is loaded and stored under the org id before returning.
		if (ycThreshold == null) {
			ycThreshold = new YCThresholdDAO().select(orgId);
			cacheYCThreshold.add(orgId, ycThreshold);
		}

		return ycThreshold;
	}
	
	public static Boolean isDeviceGenericErrorEnabled(HttpServletRequest req) {
		Boolean deviceGenericError;
		Org org= CloudUtil.getOrg(req);
		// With no org the flag comes straight from the global JSON settings on every call and is
		// not cached; a missing file or global entry means false.
		if(org==null){
			ThresholdSettings thresholdSettings=ThresholdLoader.loadThresholdSettingsFromJSON();
			if(thresholdSettings==null){
				s_logger.info("thresholdsettings file is not configured");
				return false;
			}
			ThresholdValues thresholdValues=thresholdSettings.getGlobalSetting();
			deviceGenericError=thresholdValues!=null ? thresholdValues.isDeviceGenericError() : false;
			return deviceGenericError;
		}
		Cache<Integer, Boolean> cacheDevice = ycgetInstance();
		int orgId = org.getOrgId();
		deviceGenericError=cacheDevice.read(orgId);
		
			if (deviceGenericError==null) {
				deviceGenericError = new YCThresholdDAO().selectGenericErrorByOrgId(org.getOrgId());
			}

		// Runs on hits as well as misses, so the entry is written back on every call.
		cacheDevice.add(orgId, deviceGenericError);
		return deviceGenericError;
		
	}
}
