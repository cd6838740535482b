/*
 * Handles account verification: doGet checks the mailed link and forwards to a status page,
 * sendVerificationLink builds and mails that link, and isUserVerified checks the session user.
 */
package com.renvalor.yccloud.servlet;

import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.URLBuilder;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sign-up of the incident cloud: the verification mail whose link (/yc-account-verifier)
 * confirms the user's email address (the link marks the user it names verified and shows the
 * account-verification page), and the check that the signed-in user has done so.
 */
public class YCCloudSignupServletInternal extends HttpServlet {

    /**
     * Holds a literal @{email} token and HTML bold tags; sendVerificationLink does not use it.
     */
    public static final String VERIFY_ACCOUNT_MSG = "We have sent a verification link to <b>@{email}</b>. "
            + "Please click on that link to verify your account.";

    /** The mailed link: /yc-account-verifier?id=... */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // verifyUser runs before forwardStatus, and its result picks the status that is shown.
        SignupServletInternal.forwardStatus(request, response, App.getApp(request), SignupServletInternal.verifyUser(request));
    }

    public static void sendVerificationLink(String email, String name, int userId, HttpServletRequest request,
                                            boolean isAcademy, boolean isAcademyCheckout) throws MessagingException {
        // The user id is sent as base64 of its decimal text, as the invitation link does.
        StringBuilder url = new StringBuilder(URLBuilder.urlPrefix(request)).append("/yc-account-verifier?id=")
                .append(CodecUtil.base64Encode(String.valueOf(userId)));
        // Each true flag appends its own lp parameter; with both false the link carries only id.
        if (isAcademy) {
            url.append("&lp=acd");
        }
        if (isAcademyCheckout) {
            url.append("&lp=acdc");
        }
        SignupServletInternal.mailLink(email, name, "Verify your yCrash account",
                "Please click on the link below to verify your account.", url.toString());
    }

    /** True unless the session user's account (as stored now) is not yet verified. */
    public static boolean isUserVerified(HttpServletRequest request) {
        // getSession() creates a session when none exists, so a request without one finds no user
        // and counts as verified.
        User user = (User) request.getSession().getAttribute("user");
        if (user == null || user.isVerified()) {
            return true;
        }
        // The session copy may predate verification, so an unverified one is rechecked against the
        // stored user; a missing stored user counts as unverified, and the session attribute is
        // left unchanged.
        User stored = UserDAOFactory.getUserDAO().select(user.getUserId());
        return stored != null && stored.isVerified();
    }
}
