/*
 * Picks the page the logo links to: enterprise and enterprise-hosted offerings get the dashboard
 * page, all others get the index page.
 */
package com.renvalor.ycrash.util;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCUtil {

	private static final Logger s_logger = LogManager.getLogger(YCUtil.class);

	public final static String DASHBOARD_URL = "yc-dashboard-calendar.jsp";
	public final static String INDEX_URL = "yc-index.jsp";

	public static String logoURL() {
		try {
			// An exception from either offering check is logged and falls back to the index page.
			return (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()) ? YCUtil.DASHBOARD_URL : YCUtil.INDEX_URL;
		} catch (Exception e) {
			s_logger.error("Failed to compute logoURL: " + ExceptionUtil.getDetails(e));
			return YCUtil.INDEX_URL;
		}
	}


}
