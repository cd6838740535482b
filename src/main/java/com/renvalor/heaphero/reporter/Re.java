/*
 * Builds the HTML snippet that sends a heap report's reader to the recommendation page for a
 * detected problem type, or a purchase prompt when the offering does not include recommendations.
 * The two request-based builders fill the SEE_REC template with the problem type's recommendation
 * location and may add a "?y=t" query. If anything throws, they log the error and return
 * HeapHTMLBuilders.RE_FAILED. isRecommendationsFromYcrash decides a related context by reading the
 * request's Referer header.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Re {
    protected static final Logger s_logger = LogManager.getLogger(Re.class);
    /**
     * The single %s receives the recommendation location plus any query. The Java literal "\\"
     * puts one backslash into the href.
     */
    public static final String SEE_REC = "<p>Please refer to our <a href=\"heap-recommendations\\%s\" " +
           "target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>recommendations.</u></a></p>";
     public static String getRecommendation(ProblemType pt, HttpServletRequest request) {
         try {
            // A trial or free offering gets the purchase prompt, except on a dashboard instance.
            if (( AppOffering.isTrial() || AppOffering.isFree()) && !CloudUtil.isDashboardInstance()) {
                return  "<p>To see our recommendations, please purchase " +
                        "<a href=\"http://heaphero.io/heap-pricing.jsp\" target=\"_blank\">" +
                        "<u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
            }

            String recommendationPage = pt.getRecommendationLocation();
            StringBuilder ycParamBuilder = new StringBuilder(recommendationPage);
            // For example, a location "abc" becomes the href heap-recommendations\abc?y=t when the
            // request is a yC report.
            if (AppOffering.isYCrashReport(request)) {
                ycParamBuilder.append("?y=t");
            }
            return String.format(SEE_REC, ycParamBuilder.toString());
        } catch (Exception e) {
            s_logger.error("Failed to build Recommendation: " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.RE_FAILED;
        }
    }
     /**
      * Unlike getRecommendation, only the free offering gets the prompt, and receiver instances
      * are exempt too. The "?y=t" flag depends on App.getApp() not being HEAP_HERO rather than on
      * the request.
      */
     public static String getRecommendations(ProblemType pt, HttpServletRequest request) {
         try {
            if ((AppOffering.isFree())  && !CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
                return  "<p>To see our recommendations, please purchase " +
                        "<a href=\"http://heaphero.io/heap-pricing.jsp\" target=\"_blank\">" +
                        "<u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
            }

            App app = App.getApp();
            String recommendationPage = pt.getRecommendationLocation();
            StringBuilder ycParamBuilder = new StringBuilder(recommendationPage);
            if (App.HEAP_HERO != app) {
                ycParamBuilder.append("?y=t");
            }
            return String.format(SEE_REC, ycParamBuilder.toString());
        } catch (Exception e) {
            s_logger.error("Failed to build Recommendation: " + ExceptionUtil.getDetails(e));
            return HeapHTMLBuilders.RE_FAILED;
        }
    }
    /**
     * Always returns the purchase prompt; pt is never read.
     */
    public static String getRecommendation(ProblemType pt) {
        return  "<p>To see our recommendations, please purchase <a href=\"http://heaphero.io/heap-pricing.jsp\" " +
                "target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
    }
    /**
     * Returns TRUE when the Referer contains isWCReport or heap-report-wc, or contains
     * object-headers.jsp without y=t. Otherwise it returns FALSE, so ".../object-headers.jsp?y=t"
     * gives FALSE. A request with no Referer makes getHeader return null, and the resulting
     * exception is caught and yields TRUE.
     */
    public static boolean isRecommendationsFromYcrash(HttpServletRequest request) {
        try {
            return (!request.getHeader("Referer").contains("isWCReport")
                    && !request.getHeader("Referer").contains("heap-report-wc")
                    && (!request.getHeader("Referer").contains("object-headers.jsp")
                    || request.getHeader("Referer").contains("y=t")))?
                    Boolean.FALSE:Boolean.TRUE;
        }catch (Exception e) {
            s_logger.error("Failed in isRecommendationsFromYcrash(): " + ExceptionUtil.getDetails(e));
            return Boolean.TRUE;
        }
    }
}
