/*
 * Static helpers that produce page-chrome links and markup for the GC UI pages. The menu, footer
 * and favicon helpers take App.YC's resource when the AppOffering check on the request is true,
 * and otherwise the given app's resource, then add the request's URL prefix. getLogoURL chooses
 * the dashboard or index page from login state and deployment, toolMenuURL chooses a tools page,
 * and buildCustomerLogo renders one HTML list item per CustomerLogo constant.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.entity.CustomerLogo;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCHomePageBuilder {

    private static final Logger s_logger = LogManager.getLogger(GCHomePageBuilder.class);

    public static final String USER_AVATAR_WHITE_IMG = "assets/new-gc/img/user-avatar.png";
    public static final String USER_AVATAR_BLACK_IMG = "assets/new-gc/img/user-avatar-black.png";



    public static String getMenu(HttpServletRequest request, App app) {
        boolean isYC = AppOffering.isYCrashReport(request);
        String menu = isYC ? App.YC.getMenu() : app.getMenu();
        return TextUtil.getURLWithPrefix(request, menu);
    }

    public static String getFooter(HttpServletRequest request, App app) {
        boolean isYC = AppOffering.isYCrashReport(request);
        String footer = isYC ? App.YC.getFooter() : app.getFooter();
        return TextUtil.getURLWithPrefix(request, footer);
    }

    public static String getFavIcon(HttpServletRequest request, App app) {
        boolean isYC = AppOffering.isYCrashReport(request);
        String favIcn = isYC ? App.YC.getFavIcn() : app.getFavIcn();
        return TextUtil.getURLWithPrefix(request, favIcn);
    }

    public static String getLogoURL(HttpServletRequest request, App app) {
        // Keep dashboard active on home page if user is logged in
        User user  = (User) request.getSession(  ).getAttribute( "user" );
        // Anonymous users always land on the index page.
        if(user == null) {
            return TextUtil.getURLWithPrefix(request, app.indexPage());
        }
        //Check for whether user is in dashboard page
        if(!AppOffering.isEnterprise() && !CloudUtil.isDashboardInstance()) {
            return TextUtil.getURLWithPrefix(request, app.dashboardPage());
        }

        return TextUtil.getURLWithPrefix(request, app.indexPage());
    }


    public static String toolMenuURL(HttpServletRequest request){
        StringBuilder builder = new StringBuilder();
        // The choice depends on the app that App.getApp(null) returns, not on the request.
        if (App.getApp(null) == App.YC ) {
            return TextUtil.getUrlPrefix(request) + "yc-dashboard-tools.jsp";
        }
        return TextUtil.getUrlPrefix(request) + "ee-index.jsp";
    }
    /**
     * Each CustomerLogo constant becomes one <li> with an image from assets/customer; for
     * App.GC_EASY the alt text gets a fixed suffix. On an exception the error is logged and the
     * items built so far are returned.
     */
    public static String buildCustomerLogo(App app) {
        StringBuilder builder = new StringBuilder();
        try {
            // EnumSet.allOf yields the constants in declaration order, which sets the display
            // order of the logos.
            List<CustomerLogo> logos = new ArrayList<>(EnumSet.allOf(CustomerLogo.class));
            String altSuffix = app.equals(App.GC_EASY) ? " analyses GC logs with GCEasy" : "";
            for (CustomerLogo logo : logos) {
                String file = logo.getFileName();
                String alt = logo.getAlt();
                builder.append("<li class=\"p-l-30 p-r-30\">")
                        .append("<strong><img src=\"assets/customer/").append(file).append("\"")
                            .append(" alt=")
                                .append("\"").append(alt).append(altSuffix).append("\"")
                            .append("class=\"client_logos\"/></strong>")
                        .append("</li>");
            }

        }catch (Exception e){
            s_logger.error("Failed to build customer logo section - " + ExceptionUtil.getDetails(e));
        }

        return builder.toString();
    }
}
