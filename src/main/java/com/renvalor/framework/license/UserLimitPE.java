/*
 * Decides whether a user may upload another report on the free offering, and builds the
 * limit-exceeded message when they may not. accept runs a chain of early exits, then resolves the
 * user from the session or, for API calls, from the apiKey parameter. It compares a usage count
 * from getUsageCount with a plan-dependent limit. getUsageCount builds a tracker query through
 * either ReportSaver or buildSelectQueryForPaidUser, and totalUsageCount reads the one counter
 * matching the app and report type. A rejected upload is signalled by throwing
 * IllegalAccessException whose message comes from errorMsgWeb or errorMsgAPI.
 */
package com.renvalor.framework.license;

import com.renvalor.common.dao.ReportUploadTrackerDAO;
import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.framework.cache.CacheAPIAccess;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ErrorTitle;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.URLBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserLimitPE {
	
	private static final Logger s_logger = LogManager.getLogger(UserLimitPE.class);
	/**
	 * The free-plan cap is checked with ">=", so with 25 stored uploads the 26th is refused. The
	 * other constants only supply numbers for message text and for the premium check in the
	 * message builders.
	 */
	public static final int BASIC_UPLOAD_LIMIT = 25;
	public static final int PRO_UPLOAD_LIMIT = 50;
	public static final int PRO_PP_UPLOAD_LIMIT = 50;
	public static final int OLD_PRO_UPLOAD_LIMIT = 10;
	public static final String PRICE_URL_STRING = "PRICE_URL";
	/**
	 * Resolves to the token @{PRICE_URL}, which TextBuilder.buildText replaces using the map entry
	 * keyed by PRICE_URL_STRING.
	 */
	public static final String PRICE_URL = "@{" + PRICE_URL_STRING + "}";
	
    /**
     * Web messages join title and body with "_@_", while API messages use " - ". The file counts
     * in the text are fixed when the class loads, not taken from the user's actual limit.
     */
    public static final String BASIC_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" +"You have reached your monthly limit on the Free plan" + " (i.e, <b>" +BASIC_UPLOAD_LIMIT + " files/month</b>)." + " Please <a href='" + PRICE_URL + "' class='hyperlink font-underline font-semibold'>" + "upgrade to PREMIUM plan" + "</a>" +" for additional analyses.";
    public static final String BASIC_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title() + " - You have reached your monthly limit on the Free plan" + " (i.e, <b>" +BASIC_UPLOAD_LIMIT + " files/month</b>)." + " Please visit " + PRICE_URL +" to upgrade to PREMIUM plan for additional analyses.";
    public static final String PRO_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You have reached your monthly limit on the PRO plan" + " (i.e, <b>" +OLD_PRO_UPLOAD_LIMIT + " files/month</b>).  " + "Please <a href='" + PRICE_URL + "' class='hyperlink font-underline font-semibold'>" + "upgrade to PREMIUM plan" + "</a>" +" for additional analyses.";
    public static final String PRO_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title() + " - You have reached your monthly limit on the PRO plan" + " (i.e, <b>" +OLD_PRO_UPLOAD_LIMIT + " files/month</b>)." + " Please visit " + PRICE_URL +" to upgrade to PREMIUM plan for additional analyses.";
    public static final String PRO_PP_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You have reached your monthly limit on the PRO++ plan" + " (i.e, <b>" +PRO_PP_UPLOAD_LIMIT + " files/month</b>). " + "Please <a href='" + PRICE_URL + "' class='hyperlink font-underline font-semibold'>" + "upgrade to PREMIUM plan" + "</a>" +" for additional analyses.";
    public static final String PRO_PP_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title() + " - You have reached your monthly limit on the PRO++ plan" + " (i.e, <b>" + PRO_PP_UPLOAD_LIMIT + " files/month</b>)." + " Please visit " + PRICE_URL +" to upgrade to PREMIUM plan for additional analyses.";
    public static final String PREMIUM_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" +"You have reached your monthly limit on the PREMIUM plan" + " (i.e, <b>" + PRO_UPLOAD_LIMIT + " files/month</b>). " + "For additional usage please reach to " + "<a href='mailto:support@vendor.example' class='hyperlink font-underline font-semibold'>support@vendor.example.</a>";
    public static final String PREMIUM_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title() + " - You have reached your monthly limit on the PREMIUM plan" + " (i.e, <b>" + PRO_UPLOAD_LIMIT + " files/month</b>)." + " For additional usage please reach to " + "<a href='mailto:support@vendor.example' class='hyperlink font-underline font-semibold'>support@vendor.example.</a>";

    
	/**
	 * Returns true to allow the upload and throws IllegalAccessException to refuse it. Any other
	 * exception is logged, and the upload is then allowed.
	 */
	public static boolean accept(HttpServletRequest request, App app, ReportType reportType, Boolean isNewReport) throws IllegalAccessException {
		boolean isAPIRequest = Boolean.FALSE;
		try {
			s_logger.info("Invoked accept...");
			s_logger.info("isNewReport - " + isNewReport);
			
			if (TContext.isTest() || ChinaUtil.isChinese()) {
				return true;
			}
			// A null or false isNewReport is treated as a re-run of an existing report and is
			// never counted against the limit.
			if (isNewReport == null || (!isNewReport)) {
				return true;
			}
			// Limits apply only on the free offering and not on dashboard or receiver instances.
			if (!AppOffering.isFree() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				return true;
			}	
			if (isAPIRequestFromHeapHeroCloud(request)) {
				return true;
			}
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			// for ui case if user is not loggedin so no limit will be applied for web cases.
			if (user == null && (ReportType.WEB == reportType)) {
				return true;
			}
			// API calls ignore the session user and load the owner of the apiKey. An unknown key,
			// or a key whose user no longer exists, is refused with the same message.
			if (ReportType.API == reportType) {
				isAPIRequest = true;
				String apiKey = request.getParameter("apiKey");
  				APIAccessData apiData = CacheAPIAccess.getAPIAccessByAPIKey(apiKey);
  				if (apiData == null) {
  					throw new IllegalAccessException("Invalid API key");
  				}
  				UserDAO userDao = UserDAOFactory.getUserDAO();
  				user = userDao.select(apiData.getUserId());
  				if (user == null) {
  					throw new IllegalAccessException("Invalid API key");
  				}
			}
			int usageCount = getUsageCount(user, app, reportType);
			// The web path reads the plan from the request, while the API path derives it from the
			// stored user type. PREMIUM maps to isProUser and PREMIUM_PP maps to isProPPUser.
			boolean isProUser = !isAPIRequest ? AppOffering.isPro(request) : (AppOffering.getUserType(app, user) == UserType.PREMIUM ? Boolean.TRUE : Boolean.FALSE);
			boolean isProPPUser = !isAPIRequest ? AppOffering.isProPlusPlus(request) : (AppOffering.getUserType(app, user) == UserType.PREMIUM_PP ? Boolean.TRUE : Boolean.FALSE);
			// The paid cap is per user: GC_EASY uses the GC cloud limit, and every other app uses
			// the FT one.
			int uploadMaxLimit = app.equals(App.GC_EASY) ? user.getGcCloudLimit() : user.getFtCloudLimit();
			s_logger.info("Usage count - " + usageCount + ", isProUser - " + isProUser + ", isProPPUser - " + isProPPUser + ", Upload max limit - " + uploadMaxLimit);
			// Paid users are measured only against their own limit. For example, with
			// uploadMaxLimit 50 and usageCount 50 the call is refused, and with 49 it returns
			// true.
			if (isProUser || isProPPUser) {
				if (usageCount >= uploadMaxLimit) {
					String message = isAPIRequest ? errorMsgAPI(app, isProUser, isProPPUser, Boolean.FALSE, request, uploadMaxLimit) : errorMsgWeb(app, isProUser, isProPPUser, Boolean.FALSE, uploadMaxLimit);
					throw new IllegalAccessException(message);
				}
				return true;
			}
			// Reached only by free users, who are measured against the fixed cap of 25 rather than
			// the per-user limit.
			if (!isProUser && !isProPPUser && usageCount >= BASIC_UPLOAD_LIMIT) {
				String message = isAPIRequest ? errorMsgAPI(app, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, request, uploadMaxLimit) : errorMsgWeb(app, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, uploadMaxLimit);
				throw new IllegalAccessException(message);
			}
		} catch (IllegalAccessException e) {
			// Rethrown so the catch-all below does not swallow a refusal.
			throw e;
        } catch (Exception e) {
            s_logger.error("Failed in accept():" + ExceptionUtil.getDetails(e));
        }
		return true;
	}
	
	/**
	 * Picks the first matching case in the order basic, pro, pro-plus-plus. A pro user whose limit
	 * equals 50 gets the premium text, and any other limit, such as 10, gets the PRO text. The
	 * link is filled with the app's pricing page as given, with no host prefix.
	 */
	private static String errorMsgWeb(App app, boolean isProUser, boolean isProPPUser, boolean isBasic, int uploadMaxLimit) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put(PRICE_URL_STRING, app.pricingPage());
		String message = null;
		if (isBasic) {
			message = UserLimitPE.BASIC_LIMIT_MSG;
		}
		else if (isProUser) {
			if(uploadMaxLimit == PRO_PP_UPLOAD_LIMIT) {
				message = UserLimitPE.PREMIUM_LIMIT_MSG;
			}else {
				message = UserLimitPE.PRO_LIMIT_MSG;
			}		
		}
		else if (isProPPUser) {
			message = UserLimitPE.PRO_PP_LIMIT_MSG;
		}
		return TextBuilder.buildText(message , inputMap);
	}
	
	private static String errorMsgAPI(App app, boolean isProUser, boolean isProPPUser, boolean isBasic, HttpServletRequest request, int uploadMaxLimit) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		// API callers have no page context, so the pricing link is made absolute from the
		// request's URL prefix.
		String url = URLBuilder.urlPrefix(request) + "/" + app.pricingPage();
		inputMap.put(PRICE_URL_STRING, url);
		String message = null;
		if (isBasic) {
			message = UserLimitPE.BASIC_LIMIT_MSG_API;
		}
		else if (isProUser) {
			if(uploadMaxLimit == PRO_PP_UPLOAD_LIMIT) {
				message = UserLimitPE.PREMIUM_LIMIT_MSG_API;
			}else {
				message = UserLimitPE.PRO_LIMIT_MSG_API;
			}
		}
		else if (isProPPUser) {
			message = UserLimitPE.PRO_PP_LIMIT_MSG_API;
		}
		return TextBuilder.buildText(message, inputMap);		
	}
	
	/**
	 * Returns 0 when the tracker has no row and also when anything fails, so an error counts as
	 * zero usage. A test context can inject the count through "fileUploadcount".
	 */
	protected static int getUsageCount(User user, App app, ReportType reportType) {
		int usageCount = 0;
 		try {
			if (TContext.isUsageCount()) {
				return (Integer) TContext.getTContext().get("fileUploadcount");
			}
			boolean isGCWebReport = ReportSaver.getGcWebReportType(app, reportType);
			boolean isGCApiReport = ReportSaver.getGcApiReportType(app, reportType);
			boolean isFtWebReport = ReportSaver.getFtWebReportType(app, reportType);
			boolean isFtApiReport = ReportSaver.getFtApiReportType(app, reportType);
			String selectQuery = null;
			// Free users use the monthly query from ReportSaver. Paid users use a query bounded by
			// their latest paid billing date, built below.
			if (UserType.BASIC == AppOffering.getUserType(app, user)) {
				selectQuery = ReportSaver.buildSelectQuery(isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport);
			}else {
				selectQuery = buildSelectQueryForPaidUser(app, isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport);
			}			
			// The single ? placeholder in either query takes this user id.
			ReportUploadTrackerData reportTrackerData = new ReportUploadTrackerDAO().selectReportsByLastUpdatedDate(selectQuery, user.getUserId());
			if (reportTrackerData == null) {
				return usageCount;
			}
			usageCount = totalUsageCount(reportTrackerData, isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport, user, app);
		} catch (Exception e) {
			s_logger.error("Failed in get UsageCount:" + ExceptionUtil.getDetails(e));
		} 
 		return usageCount;
	}
	
	/**
	 * If several flags are set, the last one checked wins. A null last-updated date becomes now,
	 * so it counts as a current-month upload.
	 */
	public static int totalUsageCount(ReportUploadTrackerData reportTrackerData, boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport, User user, App app) {
		int uploadCount = 0;
		Date lastUpdatedDate = null;
		boolean isCurrentMonthUpload;
		try {
			if(isGCWebReport) {
				uploadCount = reportTrackerData.getGcWebUploadCount();
				lastUpdatedDate = reportTrackerData.getGcWebLastUpdated() != null ? reportTrackerData.getGcWebLastUpdated() : new Date();
			}
			if(isGCApiReport) {
				uploadCount = reportTrackerData.getGcAPIUploadCount();
				lastUpdatedDate = reportTrackerData.getGcApiLastUpdated() != null ? reportTrackerData.getGcApiLastUpdated() : new Date();
			}
			if(isFtWebReport) {
				uploadCount = reportTrackerData.getFtWebUploadCount();
				lastUpdatedDate = reportTrackerData.getFtWebLastUpdated() != null ? reportTrackerData.getFtWebLastUpdated() : new Date();
			}
			if(isFtApiReport) {
				uploadCount = reportTrackerData.getFtAPIUploadCount();
				lastUpdatedDate = reportTrackerData.getFtApiLastUpdated() != null ? reportTrackerData.getFtApiLastUpdated() : new Date();
			}
			isCurrentMonthUpload = ReportSaver.isCurrentMonthUpload(lastUpdatedDate);
			// Paid counts come from a query already limited to the billing window, so they are
			// returned unfiltered. A free user's count drops to 0 once its last update falls
			// outside the current month.
			if(UserType.BASIC != AppOffering.getUserType(app, user)) {
				return uploadCount;
			}
			return isCurrentMonthUpload ? uploadCount : 0;
		}catch (Exception e) {
            s_logger.error("Failed to update report upload count: " + ExceptionUtil.getDetails(e));
        }
		return uploadCount;
	}
	
	/**
	 * Selects one counter column from report_upload_tracker, joined to the user's latest PAID bill
	 * for this product. The row is kept only if the matching last-updated column lies in
	 * [max_billing_date, max_billing_date + 1 month). For example, a latest paid bill on the 10th
	 * of one month counts uploads updated from the 10th up to, but not including, the 10th of the
	 * next month. The column names carry no separators, so exactly one flag is expected to be set.
	 */
	public static String buildSelectQueryForPaidUser(App app, boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport) {
	    StringBuilder builder = new StringBuilder();
	    builder.append("SELECT ");
	    if(isGCWebReport) {
	    	builder.append("gc_web_upload_count");
	    }
	    if(isGCApiReport) {
	    	builder.append("gc_api_upload_count");
	    }
	    if(isFtWebReport) {
	    	builder.append("ft_web_upload_count");
	    }
	    if(isFtApiReport) {
	    	builder.append("ft_api_upload_count");
	    }    	
	    builder.append(" FROM report_upload_tracker r JOIN ( SELECT user_id, MAX(billing_date) AS max_billing_date FROM bill ")
        .append("WHERE user_id = ? AND STATUS = ")
        .append("'")
        .append(PaymentStatus.PAID.toString())
        .append("'")
        .append(" AND ")
        .append("product = ")
        .append("'")
        .append(app.toString())
        .append("'")
        .append(" GROUP BY user_id ) b ON r.user_id = b.user_id WHERE ");
	    if(isGCWebReport) {
	    	builder.append("r.gc_web_last_updated ");
	    }
	    if(isGCApiReport) {
	    	builder.append("r.gc_api_last_updated ");
	    }
	    if(isFtWebReport) {
	    	builder.append("r.ft_web_last_updated ");
	    }
	    if(isFtApiReport) {
	    	builder.append("r.ft_api_last_updated ");
	    }
	    builder.append(">= b.max_billing_date AND ");
	    if(isGCWebReport) {
	    	builder.append("r.gc_web_last_updated ");
	    }
	    if(isGCApiReport) {
	    	builder.append("r.gc_api_last_updated ");
	    }
	    if(isFtWebReport) {
	    	builder.append("r.ft_web_last_updated ");
	    }
	    if(isFtApiReport) {
	    	builder.append("r.ft_api_last_updated ");
	    }
	    builder.append("< DATE_ADD(b.max_billing_date, INTERVAL 1 MONTH); ");
	    return builder.toString();
	}
	
	/**
	 * Counts stored reports through the report DAOs instead of the upload tracker. Free users are
	 * counted by the current month and paid users by billing date. Any app other than GC_EASY or
	 * FAST_THREAD yields 0.
	 */
	public static int getUsage(User user, App app, ReportType reportType) {
		int usageCount = 0;
		if (TContext.isUsageCount()) {
			return (Integer) TContext.getTContext().get("fileUploadcount");
		}
		if (App.GC_EASY == app) {
			usageCount = UserType.BASIC == user.getUserType() ?
							new GCReportDAO().getCurrentMonthReportCountByUserId(user.getUserId(), reportType) :
								new GCReportDAO().getReportCountByBillingDate(user.getUserId(), reportType, PaymentStatus.PAID.toString(), app.toString());
		} else if (App.FAST_THREAD == app) {
			// FAST_THREAD checks the user's FT-specific type, unlike the GC branch.
			usageCount = UserType.BASIC == user.getFtUserType() ?
							new FTReportDAO().getCurrentMonthReportCountByUserId(user.getUserId(), reportType) :
								new FTReportDAO().getReportCountByBillingDate(user.getUserId(), reportType, PaymentStatus.PAID.toString(), app.toString());
		}
		return usageCount;
  	}

	/**
	 * Returns null when the lookup fails, after logging the user id.
	 */
	public static Date getLatestSubscriptionDate(User user, App product, String userType) {
  		Date date = null;
  		try{
  			StripeSubscriptionStatusTrailDAO statusTrailDAO = new StripeSubscriptionStatusTrailDAO();
  			date = statusTrailDAO.selectUserSubscriptionDate(userType, user.getUserId(), product.toString());
  		}catch (Exception e) {
  			s_logger.error("Failed to get the subscription data of user - " + user.getUserId() + ", due to " + ExceptionUtil.getDetails(e));
  		}
  		return date;
  	}
	
	/**
	 * Recognises a fixed apiKey value together with the "hh" parameter set to "t", both compared
	 * case-insensitively. accept lets such requests bypass counting entirely.
	 */
	private static boolean isAPIRequestFromHeapHeroCloud(HttpServletRequest request) {
		if (!AppOffering.isFree()) return Boolean.FALSE;
		String apiKey = request.getParameter("apiKey");
		String isHeapHeroStr = request.getParameter("hh");
		if ("hh-cxn".equalsIgnoreCase(apiKey) && "t".equalsIgnoreCase(isHeapHeroStr)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
