package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.websina.license.LicenseManager;

/**
 * The API key of an installation: the user number of its licence.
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

	/** The API key of the request's session, else the licence's user number. */
	public static String getUserNoKey(HttpServletRequest request) {
		Object apiKey = request != null && request.getSession(false) != null ? request.getSession(false).getAttribute("apiKey") : null;
		if (apiKey != null && StringUtil.isValid(apiKey.toString())) {
			return apiKey.toString();
		}
		return getUserNoFromLicense();
	}
}
