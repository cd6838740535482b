/*
 * A null address is never a test request; otherwise the trimmed address must appear in the
 * configured list exactly, case included.
 */
package com.renvalor.common.servlet;

import com.renvalor.util.RTUtil;

import javax.servlet.http.HttpServlet;

/**
 * Demo requests; requests from the configured test addresses (-DtestEmailIds) skip the captcha.
 */
public class DemoRequestServlet extends HttpServlet {

    public static boolean isTestRequest(String emailId) {
        return emailId != null && RTUtil.getTestEmailIds().contains(emailId.trim());
    }
}
