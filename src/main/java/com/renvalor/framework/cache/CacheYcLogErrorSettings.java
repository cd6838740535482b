/*
 * Keeps each organisation's log error settings in a Guava cache keyed by org id, and queries
 * YcLogErrorSettingsDAO only on a miss. Either init method rebuilds the cache, which discards
 * every cached org until it is looked up again.
 */
package com.renvalor.framework.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.dao.YcLogErrorSettingsDAO;
import com.renvalor.yccloud.entity.YcLogErrorSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheYcLogErrorSettings {
	private static final Logger s_logger = LogManager.getLogger(CacheYcLogErrorSettings.class);
	
	private static Cache<Integer, List<YcLogErrorSettings>> logErrorSettingsCache = null;
	
	static {
		initLogErrorSettingsCache();
	}

	public static void initLogErrorSettingsCache() {
		logErrorSettingsCache = CacheBuilder.newBuilder()
				.expireAfterWrite(60, TimeUnit.MINUTES)
				.softValues()
				.build();
	}
	
	/**
	 * The ttl argument is read as milliseconds, so 60000 here matches one minute rather than the
	 * default 60.
	 */
	public static void initLogErrorSettingsCache(int ttl) {
		logErrorSettingsCache = CacheBuilder.newBuilder()
				.expireAfterWrite(ttl, TimeUnit.MILLISECONDS)
				.softValues()
				.build();
	}
	
	public static Cache<Integer, List<YcLogErrorSettings>> getInstance() {
		return logErrorSettingsCache;
	}
	
	public static List<YcLogErrorSettings> getLogErrorSettings(int orgId) {		
		List<YcLogErrorSettings> settings =  logErrorSettingsCache.getIfPresent(orgId);
		if (settings == null) {
			try {
				settings = YcLogErrorSettingsDAO.selectAll(orgId);
				// Any non-null result is stored, empty lists included, so an org without settings
				// is served from the cache until expiry. A failed query is logged and returns
				// null.
				logErrorSettingsCache.put(orgId, settings);
			} catch (Exception e) {
				s_logger.error("Failed to fetch log error settings to store in cache, due to " + ExceptionUtil.getDetails(e));
			}
		}
		return settings;
	}
}
