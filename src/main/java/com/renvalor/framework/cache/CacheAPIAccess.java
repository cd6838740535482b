/*
 * Answers API-key lookups from an in-process cache and falls back to APIAccessDAO on a miss. Only
 * non-null rows are stored, so an unknown key goes to the database on every call. An entry lives
 * at most 60 minutes after it is written, and because values are soft it may be dropped sooner
 * when memory is short.
 */
package com.renvalor.framework.cache;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

/**
 * Cache of API access records, keyed by API key, held as soft values with write expiry.
 */
public class CacheAPIAccess {

	private static final Logger s_logger = LogManager.getLogger(CacheAPIAccess.class);

	/**
	 * Shared by all threads. Two callers that miss at the same moment may both query the DAO, and
	 * the later put replaces the earlier one.
	 */
	private static final Cache<String, APIAccessData> apiAccessCache = CacheBuilder.newBuilder()
			.expireAfterWrite(60, TimeUnit.MINUTES).softValues().build();

	/** The API access record of the key; null for an unknown key or a lookup failure. */
	public static APIAccessData getAPIAccessByAPIKey(String apiKey) {
		if (!StringUtil.isValid(apiKey)) {
			return null;
		}
		APIAccessData data = apiAccessCache.getIfPresent(apiKey);
		if (data == null) {
			try {
				data = new APIAccessDAO().select(apiKey);
				if (data != null) {
					apiAccessCache.put(apiKey, data);
				}
			} catch (Exception e) {
				s_logger.error("Failed to fetch API access of the key: " + ExceptionUtil.getDetails(e));
			}
		}
		return data;
	}
}
