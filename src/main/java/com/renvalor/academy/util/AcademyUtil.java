/*
 * Prices academy courses and answers whether the session user has paid. getParityResponse posts
 * the visitor's details to the configured pricing service. Its reply then feeds
 * getDiscountedPercentage, getCouponCode and getCountry, and getDiscountedPrice turns the
 * percentage into a price. Every failure on the way comes back as null, so callers must check for
 * null before using the getters.
 */
package com.renvalor.academy.util;

import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Course price and discounts of the academy. The purchasing-power discount comes from the pricing
 * service the setting -DparityDealsURL names (none set: no discount offered).
 */
public class AcademyUtil {
    private static final Logger s_logger = LogManager.getLogger(AcademyUtil.class);

    /**
     * The full course price in whole dollars, used as the base of every discount.
     */
    public static final int COURSE_PRICE = 300;
    public static final String PARITY_DEALS_URL = "parityDealsURL";

    /** The course price after the discount, in whole dollars. */
    public static int getDiscountedPrice(int discountPercentage) {
        // Multiplies before dividing so integer arithmetic loses only the final fraction; for 20
        // the result is 300*80/100 = 240, and for 33 it is 20100/100 = 201.
        return COURSE_PRICE * (100 - discountPercentage) / 100;
    }

    /** The pricing service's answer for this visitor (payload plus the client's address); null when unavailable. */
    public static JSONObject getParityResponse(HttpServletRequest request, JSONObject payload) {
        // Read on every call, so a change to the system property applies without a restart.
        String url = System.getProperty(PARITY_DEALS_URL);
        if (!StringUtil.isValid(url)) {
            return null;
        }
        try {
            // Writes the client's address into the caller's own payload object, which keeps the ip
            // key after the call returns.
            payload.put("ip", request.getRemoteAddr());
            return new JSONObject(HTTPConnector.postRequest(url, payload.toString(), "application/json"));
        } catch (Exception e) {
            s_logger.error("Failed to get the parity deal: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static int getDiscountedPercentage(JSONObject parityResponse) {
        // A missing or non-numeric field gives 0, which getDiscountedPrice turns into the full
        // price of 300.
        return parityResponse.optInt("discountPercentage", 0);
    }

    public static String getCouponCode(JSONObject parityResponse) {
        // Gives an empty string when the reply has no coupon.
        return parityResponse.optString("couponCode", "");
    }

    public static String getCountry(JSONObject parityResponse) {
        return parityResponse.optString("country", "");
    }

    /** The session user has an active course payment. */
    public static boolean isPaidUser(HttpServletRequest request) {
        // getSession() with no argument creates a session if none exists, so this call never finds
        // the session missing.
        User user = (User) request.getSession().getAttribute("user");
        if (user == null) {
            return false;
        }
        List<AcademyPaymentData> payments = new AcademyPaymentDAO().selectByUserId(user.getUserId());
        // Only the newest payment by payment_date is checked, and only its active flag; its status
        // text is ignored.
        return !payments.isEmpty() && payments.get(0).isActive();
    }
}
