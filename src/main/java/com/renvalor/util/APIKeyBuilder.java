/*
 * Resolves the key in a fixed order: an apiKey attribute on an existing session wins, then, in the
 * free offering, the stored key of the session's User, then the licence's user number. Sessions
 * are only read and never created. getUserNoFromLicense turns any Throwable from the licence
 * manager into a logged null.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.User;
import com.websina.license.LicenseManager;

/**
 * The API key of an installation: the user number of its licence; in the free offering, the signed-in
 * user's own key.
 */
public class APIKeyBuilder {

	private static final Logger s_logger = LogManager.getLogger(APIKeyBuilder.class);

	/** The licence's user number; null when there is no valid licence. */
	public static String getUserNoFromLicense() {
		try {
			return LicenseManager.getInstance().getFeature(AppOffering.USERr_NO);
		} catch (Throwable t) {
			s_logger.error("Failed to read the user number from the licence: " + ExceptionUtil.getBriefDetails(t));
			return null;
		}
	}

	/**
	 * The API key of the request's session; else, in the free offering, the signed-in user's own key
	 * (api_access); else the licence's user number.
	 */
	public static String getUserNoKey(HttpServletRequest request) {
		// getSession(false) keeps a request without a session from getting one just for this
		// lookup; a null request skips both session steps.
		Object apiKey = request != null && request.getSession(false) != null ? request.getSession(false).getAttribute("apiKey") : null;
		if (apiKey != null && StringUtil.isValid(apiKey.toString())) {
			return apiKey.toString();
		}
		Object user = request != null && request.getSession(false) != null ? request.getSession(false).getAttribute("user") : null;
		if (AppOffering.isFree() && user instanceof User) {
			// Looked up through APIAccessDAO on every such call; nothing is cached here.
			APIAccessData apiAccess = new APIAccessDAO().selectByUserId(((User) user).getUserId());
			if (apiAccess != null && StringUtil.isValid(apiAccess.getApiKey())) {
				return apiAccess.getApiKey();
			}
		}
		// Also the result for a null request, a non-free offering, or a free user without a usable
		// stored key.
		return getUserNoFromLicense();
	}
}
