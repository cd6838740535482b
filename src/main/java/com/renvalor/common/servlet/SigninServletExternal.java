/*
 * A cloud_trial row is inserted only when selectByCloudTrial finds none for the user and app, so
 * later sign-ins leave the first row and its timestamp unchanged.
 */
package com.renvalor.common.servlet;

import com.renvalor.dao.CloudTrialDAO;

import javax.servlet.http.HttpServlet;

/**
 * Sign-in: a user's first sign-in to a cloud app starts its trial (cloud_trial).
 */
public class SigninServletExternal extends HttpServlet {

    public static void checkAndInsertCloudTrial(int userId, String app) {
        CloudTrialDAO dao = new CloudTrialDAO();
        if (dao.selectByCloudTrial(userId, app) == null) {
            dao.insert(userId, app);
        }
    }
}
