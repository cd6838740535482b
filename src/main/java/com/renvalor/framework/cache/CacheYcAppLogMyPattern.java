/*
 * Caches each organisation's app log pattern list in memory by org id, and loads it from the DAO
 * on a miss. The static block builds the cache before any lookup. Either init method swaps in a
 * new, empty cache. Soft values let the garbage collector drop lists under memory pressure, which
 * shows up as a miss and a reload.
 */
package com.renvalor.framework.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.YCAppLogMyPattern;
import io.cyrizo.mypatterndao.YCAppLogMyPatternDAOFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheYcAppLogMyPattern {
	private static final Logger s_logger = LogManager.getLogger(CacheYcAppLogMyPattern.class);
	
	private static Cache<Integer, List<YCAppLogMyPattern>> appLogCache = null;
	
	static {
		initAppLogsCache();
	}
	
	public static void initAppLogsCache() {
		appLogCache = CacheBuilder.newBuilder()
				.expireAfterWrite(60, TimeUnit.MINUTES)
				.softValues()
				.build();
	}
	
	/**
	 * ttl is in milliseconds, unlike the fixed 60 minutes above, so 5000 expires each entry five
	 * seconds after it is written.
	 */
	public static void initAppLogsCache(int ttl) {
		appLogCache = CacheBuilder.newBuilder()
				.expireAfterWrite(ttl, TimeUnit.MILLISECONDS)
				.softValues()
				.build();
	}
	
	public static Cache<Integer, List<YCAppLogMyPattern>> getInstance() {
		return appLogCache;
	}
	
	public static List<YCAppLogMyPattern> getAppLogMyPatterns(int orgId) {
		List<YCAppLogMyPattern> patterns = appLogCache.getIfPresent(orgId);
		if (patterns == null) {
			try {
				// If selectAll throws, patterns is still null, so the caller gets null once the
				// error is logged.
				patterns = YCAppLogMyPatternDAOFactory.getappLogMyPatternDAO().selectAll(orgId);
				// Null or empty results are not cached, so an org with no patterns reaches the DAO
				// on every call.
				if (patterns != null && !patterns.isEmpty()) {
					appLogCache.put(orgId, patterns);
				}
			} catch (Exception e) {
				s_logger.error("Failed to fetch app log patterns to store in cache, due to " + ExceptionUtil.getDetails(e));
			}	
		}
		
		return patterns;
	}
}
