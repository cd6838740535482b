/*
 * Checks whether a user may create one more report for an app by counting this month's reports and
 * comparing the count with the limit for the user's plan. accept is the entry point: it lets
 * requests through early when they are not new reports, not on the free offering, or have no
 * session user. Otherwise it calls getUsageCount and picks the plan limit and bonus. Going over
 * the limit throws IllegalAccessException; errorMsg fills the pricing link into that message.
 * getUsageCount reads a count stored in TContext when one is flagged, and otherwise queries the
 * report DAO for the app.
 */
package com.renvalor.framework.license;

import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ErrorTitle;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserLimitPE {
    private static final Logger s_logger = LogManager.getLogger(UserLimitPE.class);
    /**
     * Monthly caps per plan. They are compared with the current month's report count from the
     * DAOs, so the limit starts again each month.
     */
    public static final int BASIC_UPLOAD_LIMIT = 5;
    public static final int PRO_UPLOAD_LIMIT = 10;
    public static final int PRO_PP_UPLOAD_LIMIT = 300;
    public static final String PRICE_URL_STRING = "PRICE_URL";
    /**
     * Placeholder that errorMsg replaces with the app's pricing page when an exception is built.
     */
    public static final String PRICE_URL = "@{" + PRICE_URL_STRING + "}";
    /**
     * Each message is the error title, the "_@_" separator, then an HTML body whose link still
     * holds the PRICE_URL placeholder.
     */
    public static final String BASIC_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_You can upload only <b>"
            + BASIC_UPLOAD_LIMIT + " files/month</b> in the FREE plan. You have reached this limit. "
            + "Please <a href='" + PRICE_URL + "'><u>upgrade to PRO or PRO++ plan</u></a> "
            + "for additional uploads.";
    public static final String PRO_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_You can upload only <b>"
            + PRO_UPLOAD_LIMIT + " files/month</b> in your current PRO plan. You have reached this limit. "
            + "Please <a href='" + PRICE_URL + "'><u>upgrade to PRO++ plan</u></a> " + "for additional uploads.";
    public static final String PRO_PP_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title()
            + "_@_You can upload only <b>" + PRO_PP_UPLOAD_LIMIT + " files/month</b> "
            + "in your current PRO++ plan. You have reached this limit. For additional usage please reach to <a href=\"mailto:team@vendor.example\"><u>team@vendor.example.</u></a>";

    /*
     * We are only checking number of uploads here against limit.
     */

    public static boolean accept(HttpServletRequest request, App app, ReportType reportType, Boolean isNewReport)
            throws IllegalAccessException {
        // The checks run in order and any of them can accept early. Only a new report on the free
        // offering, with a session user, reaches the count.
        try {
            // A null isNewReport counts the same as false, so no limit is applied.
            if (isNewReport == null || !isNewReport) {
                return Boolean.TRUE;
            }
            if (!AppOffering.isFree()) {
                return Boolean.TRUE;
            }

            // User limit logic is only applicable to Free users.

            request.getSession(Boolean.TRUE);
            // The session is created on the line above, so this lookup runs against an existing
            // session rather than failing on a missing one.
            User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);

            if (user == null) {
                return Boolean.TRUE; // Something is wrong. Can't calculate. Don't block the user.
            }

            // The count is fetched once, before the plan is known, and all three branches compare
            // against it.
            int usageCount = getUsageCount(user, app, reportType);

            if (AppOffering.isPro(request)) {
                // A subscription start date for the matching app raises the cap by 5. For example,
                // PRO with a GC_EASY start date gets a cap of 15. Other apps keep 10.
                int updatedProUploadLimit = PRO_UPLOAD_LIMIT;
                // Apply bonus if the user has a subscription start date for this app.
                switch (app) {
                    case GC_EASY:
                        if (user.getGcSubscriptionStartDate() != null) {
                            updatedProUploadLimit = PRO_UPLOAD_LIMIT + 5;
                        }
                        break;

                    case FAST_THREAD:
                        if (user.getFtSubscriptionStartDate() != null) {
                            updatedProUploadLimit = PRO_UPLOAD_LIMIT + 5;
                        }
                        break;

                    default:
                        break;
                }

                // A strict comparison means the count must stay below the cap. With a cap of 10, a
                // count of 9 is accepted and a count of 10 throws.
                if (usageCount < updatedProUploadLimit) {
                    return Boolean.TRUE;
                } else {
                    throw new IllegalAccessException(errorMsg(PRO_LIMIT_MSG, app));
                }
            } else if (AppOffering.isProPlusPlus(request)) {
                // Apply bonus if the user has a subscription start date for this app.
                int updatedProPPUploadLimit = PRO_PP_UPLOAD_LIMIT;
                // PRO++ gets a bonus of 15 instead, so a user with a start date for the app is
                // capped at 315 uploads.
                switch (app) {
                    case GC_EASY:
                        if (user.getGcSubscriptionStartDate() != null) {
                            updatedProPPUploadLimit = PRO_PP_UPLOAD_LIMIT + 15;
                        }
                        break;

                    case FAST_THREAD:
                        if (user.getFtSubscriptionStartDate() != null) {
                            updatedProPPUploadLimit = PRO_PP_UPLOAD_LIMIT + 15;
                        }
                        break;

                    default:
                        break;
                }
                if (usageCount < updatedProPPUploadLimit) {
                    return Boolean.TRUE;
                } else {
                    throw new IllegalAccessException(errorMsg(PRO_PP_LIMIT_MSG, app));
                }
            } else {
                // Any plan that is neither PRO nor PRO++ falls back to the free cap of 5.
                if (usageCount < BASIC_UPLOAD_LIMIT) {
                    return Boolean.TRUE;
                } else {
                    throw new IllegalAccessException(errorMsg(BASIC_LIMIT_MSG, app));
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown so the limit message reaches the caller instead of being caught by the
            // general handler below.
            throw e;
        } catch (Exception e) {
            // Any other failure is only logged, and control falls through to accept the upload.
            s_logger.error("Failed in accept():" + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    /**
     * Swaps the PRICE_URL placeholder in a limit message for the app's own pricing page, so the
     * upgrade link points at the right product.
     */
    private static String errorMsg(String text, App app) {
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put(PRICE_URL_STRING, app.pricingPage());
        return TextBuilder.buildText(text, inputMap);
    }

    public static int getUsageCount(User user, App app, ReportType reportType) {
        int usageCount = 0;
        // When the context flags a usage count, the stored "fileUploadcount" value is used and no
        // database query runs.
        if (TContext.isUsageCount()) {
            return (Integer) TContext.getTContext().get("fileUploadcount");
        } else {
            // Apps other than GC_EASY and FAST_THREAD keep a count of 0, so accept never blocks
            // them.
            if (App.GC_EASY.equals(app)) {
                usageCount = new GCReportDAO().getCurrentMonthReportCountByUserId(reportType, user.getUserId());
            } else if (App.FAST_THREAD.equals(app)) {
                usageCount = new FTReportDAO().getCurrentMonthReportCountByUserId(reportType, user.getUserId());
            }

            return usageCount;
        }
    }

    /**
     * Returns null when the lookup throws. The error is logged with the user id instead of being
     * passed to the caller.
     */
    public static Date getLatestSubscriptionDate(User user, App product, String userType) {
        Date date = null;
        try {
            date = new StripeSubscriptionStatusTrailDAO().selectUserSubscriptionDate(userType, user.getUserId(), product.toString());
        } catch (Exception e) {
            s_logger.error("Failed to get the subscription data" + " of user - " + user.getUserId() + ", due to "
                    + ExceptionUtil.getDetails(e));
        }
        return date;
    }
}
