/*
 * Supplies values for a user dashboard page: the API key, dynamic content by type, per-product web
 * and API upload counts for the current month, and per-product upload limits. The count and limit
 * methods take the user from the session through UpdatePersonnelDetailsServlet. For counts, they
 * also read the user's tracker row from ReportUploadTrackerDAO, then pick its GC_EASY or
 * FAST_THREAD fields. Each method catches its exceptions, logs them and falls back to the failure
 * message, an empty string or 0.
 */
package com.renvalor.common.dashboard;

import com.renvalor.common.dao.ReportUploadTrackerDAO;
import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.entity.User;
import com.renvalor.framework.dc.DynamicContentDAO;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.StringUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardBuilder {
	private static final Logger s_logger = LogManager.getLogger(DashboardBuilder.class);
	/**
	 * Returned to the page in place of a key, so callers can tell a failure from a real key only
	 * by comparing with this text.
	 */
	public static final String API_KEY_FAILED = "Sorry! Failed to fetch API Key. Please reach us support@vendor.example if the problem persist.";
	/*
	 * fetch the user's API Key, or a failure message when none is available
	 */
	public static String getAPIKey(HttpServletRequest request) {
		try {
			String apiKey = APIKeyBuilder.getUserNoKey(request);
			return !StringUtil.isValid(apiKey) ? API_KEY_FAILED : apiKey;
		} catch (Exception e) {
			s_logger.error("Failed to retrive API - " + ExceptionUtil.getDetails(e));
		}
		return API_KEY_FAILED;
	}
	
	public static String getDynamicContent(String type) {
		try {
			// A blank type and blank stored content both give an empty string, so callers get
			// either real content or "".
			if (!StringUtil.isValid(type)) {
				return "";
			}
			String content = (new DynamicContentDAO()).selectDynamicContentByType(type);
			return StringUtil.isValid(content) ? content : "";
		} catch (Exception e) {
			s_logger.error("Failed to retrive Dynamic Content data - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	public static int getWebUsageCount(HttpServletRequest request, App product) {
		try {
			// A missing session user makes the next line throw; the exception is caught below and
			// reported as a count of 0.
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			ReportUploadTrackerDAO dao = new ReportUploadTrackerDAO();
			ReportUploadTrackerData reportUploadTracker = dao.selectReportsByUserId(user.getUserId());
			if (reportUploadTracker == null) {
				return 0;
			}
			switch (product) {
			case GC_EASY:
				Date gcLastUpdatedDate = reportUploadTracker.getGcWebLastUpdated();
				// A stored count belongs only to the month of the last upload. A count of 7 whose
				// last upload fell in an earlier month reads as 0, while the same count with an
				// upload this month reads as 7. A null date counts as no upload this month.
				boolean gcHasUploadThisMonth = gcLastUpdatedDate != null && ReportSaver.isCurrentMonthUpload(gcLastUpdatedDate);
				int GcUsageCount = reportUploadTracker.getGcWebUploadCount(); 
				if (!gcHasUploadThisMonth && GcUsageCount > 0) {
					return 0;
				}
				return GcUsageCount;
			case FAST_THREAD:
				Date ftLastUpdatedDate = reportUploadTracker.getFtWebLastUpdated();
				boolean ftHasUploadThisMonth = ftLastUpdatedDate != null && ReportSaver.isCurrentMonthUpload(ftLastUpdatedDate);
				int ftUsagecount =  reportUploadTracker.getFtWebUploadCount();
				if (!ftHasUploadThisMonth && ftUsagecount > 0) {
					return 0;
				}
				return ftUsagecount;
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get web usage count - " + ExceptionUtil.getDetails(e));
		}	
		return 0;
	}
	public static int getApiUsageCount(HttpServletRequest request, App product) {
		try {
			// Same steps as getWebUsageCount, but this method reads the API upload date and count
			// fields.
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			ReportUploadTrackerDAO dao = new ReportUploadTrackerDAO();
			ReportUploadTrackerData reportUploadTracker = dao.selectReportsByUserId(user.getUserId());
			if (reportUploadTracker == null) {
				return 0;
			}
			switch (product) {
			case GC_EASY:
				Date gcLastUpdatedDate = reportUploadTracker.getGcApiLastUpdated();
				boolean gcHasUploadThisMonth = gcLastUpdatedDate != null && ReportSaver.isCurrentMonthUpload(gcLastUpdatedDate);
				int GcUsageCount = reportUploadTracker.getGcAPIUploadCount(); 
				if (!gcHasUploadThisMonth && GcUsageCount > 0) {
					return 0;
				}
				return GcUsageCount;
			case FAST_THREAD:
				Date ftLastUpdatedDate = reportUploadTracker.getFtApiLastUpdated();
				boolean ftHasUploadThisMonth = ftLastUpdatedDate != null && ReportSaver.isCurrentMonthUpload(ftLastUpdatedDate);
				int ftUsagecount = reportUploadTracker.getFtAPIUploadCount();
				if (!ftHasUploadThisMonth && ftUsagecount > 0) {
					return 0;
				}
				return ftUsagecount;
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get api usage count - " + ExceptionUtil.getDetails(e));
		}	
		return 0;
	}
	/*
	 * get the upload limit
	 */
	public static int getUploadLimit(HttpServletRequest request, App product) {
		// Returns the session user's cloud limit for the product. Other products, a null product
		// or a missing user give 0.
		try {
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			switch (product) {
			case GC_EASY:
				return user.getGcCloudLimit();
			case FAST_THREAD:
				return user.getFtCloudLimit();
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get upload limit - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
}
