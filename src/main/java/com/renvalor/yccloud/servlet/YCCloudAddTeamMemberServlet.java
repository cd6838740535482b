/*
 * Reads the team name that a member-adding request is about.
 */
package com.renvalor.yccloud.servlet;

import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.servlet.mydashboard.MyDashboardServlet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Adding members to a team; the team (dashboard) the request is about.
 */
public class YCCloudAddTeamMemberServlet extends HttpServlet {

    /** The dashboardName parameter, trimmed; null when absent. */
    public static String buildDashboardName(HttpServletRequest request) {
        String name = request.getParameter(MyDashboardServlet.DASHBOARD_NAME);
        // Trimming happens only after StringUtil.isValid accepts the raw value; rejected values
        // come back as null.
        return StringUtil.isValid(name) ? name.trim() : null;
    }
}
