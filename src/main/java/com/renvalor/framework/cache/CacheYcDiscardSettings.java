/*
 * Caches discard settings per organisation by org id, and reads them from YCDiscardSettingsDAO on
 * a miss. Entries expire a fixed time after they are written. Because values are soft, they may be
 * collected earlier, which only causes a reload.
 */
package com.renvalor.framework.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.dao.YCDiscardSettingsDAO;
import com.renvalor.yccloud.entity.YCDiscardSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheYcDiscardSettings {
	
	private static final Logger s_logger = LogManager.getLogger(CacheYcDiscardSettings.class);
	private static Cache<Integer, List<YCDiscardSettings>> discardSettingsCache;
	
	static {
		initDiscardSettingsCache();
	}
	
	public static void initDiscardSettingsCache() {
		discardSettingsCache = CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.MINUTES).softValues().build();
	}
	
	/**
	 * Replaces the cache with an empty one whose ttl is in milliseconds. Callers still holding an
	 * earlier getInstance result keep using the old cache.
	 */
	public static void initDiscardSettingsCache(int ttl) {
		discardSettingsCache = CacheBuilder.newBuilder().expireAfterWrite(ttl, TimeUnit.MILLISECONDS).softValues().build();
	}
	
	public static Cache<Integer, List<YCDiscardSettings>> getInstance() {
		return discardSettingsCache;
	}
	
	public static List<YCDiscardSettings> getDiscardSettings(int orgId) {
		List<YCDiscardSettings> discardSettings = discardSettingsCache.getIfPresent(orgId);
		if (discardSettings == null) {
			try {
				discardSettings = YCDiscardSettingsDAO.selectAll(orgId);
				// Unlike the app log pattern cache, an empty list is stored too. A null result is
				// rejected by Guava's put, and the resulting exception is logged below.
				discardSettingsCache.put(orgId, discardSettings);
			} catch (Exception e) {
				s_logger.error("Failed to fetch discard settings to store in cache, due to " + ExceptionUtil.getDetails(e));
			}
		}
		return discardSettings;
	}

}
