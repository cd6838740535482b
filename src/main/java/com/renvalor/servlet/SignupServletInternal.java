/*
 * Builds and mails the verification link and handles the return visit. sendVerificationLink puts
 * the Base64-encoded user id and app text into the URL and hands it to mailLink. doGet later
 * decodes both, marks the user verified through the user DAO and forwards to the app's
 * confirmation page with a status text. verifyUser and linkApp catch every exception, so a broken
 * link still ends on that page, with INVALID_LINK.
 */
package com.renvalor.servlet;

import com.renvalor.common.servlet.RegistrationServlet;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.URLBuilder;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sign-up of the analysis tools: the verification mail whose link (/account-verifier) confirms
 * the user's email address: the link marks the user it names verified and shows the app's
 * account-verification page.
 */
public class SignupServletInternal extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(SignupServletInternal.class);

    public static final String GENERIC_ERROR = SignupUtil.GENERIC_ERROR;

    public static final String ACCOUNT_VERIFIED = "Your account has been verified. Please sign in.";
    public static final String INVALID_LINK = "Sorry, this verification link is not valid.";

    /** The mailed link: /account-verifier?id=...&a=... */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Arguments are evaluated left to right, so linkApp runs before verifyUser updates the
        // user; neither one throws, so the forward always happens.
        forwardStatus(request, response, linkApp(request), verifyUser(request));
    }

    /** Marks verified the user whom the link's id names; false when it names none. */
    public static boolean verifyUser(HttpServletRequest request) {
        try {
            // The id must be Base64 of a decimal user id, as sendVerificationLink writes it; a
            // missing, non-Base64 or non-numeric value throws here and ends in false.
            int userId = Integer.parseInt(CodecUtil.base64Decode(request.getParameter("id")));
            // Only an update that touches exactly one row counts as success; an id that names no
            // user gives 0 rows and so false.
            return UserDAOFactory.getUserDAO().updateIsVerifiedByUserId(true, userId) == 1;
        } catch (Exception e) {
            s_logger.error("Failed to verify the account: " + ExceptionUtil.getDetails(e));
            return false;
        }
    }

    /** The app that the link's a names, else the request's app. */
    public static App linkApp(HttpServletRequest request) {
        App app = null;
        try {
            // lineantValueOf matches App constant names, not prefixes, so "fast-thread" gives
            // FAST_THREAD but "gc" gives null and the fallback below.
            app = App.lineantValueOf(CodecUtil.base64Decode(request.getParameter("a")));
        } catch (Exception e) {
            s_logger.info("No app in the verification link: " + e.getMessage());
        }
        return app != null ? app : App.getApp(request);
    }

    /** Forwards to the app's account-verification page with the status text (RS_STATUS). */
    public static void forwardStatus(HttpServletRequest request, HttpServletResponse response, App app, boolean verified)
            throws ServletException, IOException {
        request.setAttribute(RegistrationServlet.RS_STATUS, verified ? ACCOUNT_VERIFIED : INVALID_LINK);
        // registrationConfirmationPage starts with '/', which RequestDispatcher needs for a
        // context-relative forward.
        request.getRequestDispatcher(app.registrationConfirmationPage()).forward(request, response);
    }

    public static boolean validateEmail(String email) {
        return SignupUtil.validateEmail(email);
    }

    public static void sendVerificationLink(String email, String name, int userId, HttpServletRequest request, String app)
            throws MessagingException {
        // The app text goes into the subject as given and, Base64-encoded, into "a"; linkApp can
        // map it back only when it is an App constant name.
        String url = URLBuilder.urlPrefix(request) + "/account-verifier?id=" + CodecUtil.base64Encode(String.valueOf(userId))
                + "&a=" + CodecUtil.base64Encode(app);
        mailLink(email, name, "Verify your " + app + " account", "Please click on the link below to verify your account.", url);
    }

    /** Mails a link to the user (nothing is sent in test mode). */
    public static void mailLink(String email, String name, String subject, String text, String url) throws MessagingException {
        // Logged before the test check, so test runs still record each mail they skip.
        s_logger.info("Sending '" + subject + "' to " + email);
        if (TContext.isTest()) {
            return;
        }
        // A null name becomes "Friend", and the URL serves as both the href and the visible link
        // text.
        String body = "Hello " + (name != null ? name : "Friend") + ",<br/><br/>" + text + "<br/><br/><a href=\"" + url + "\">"
                + url + "</a><br/><br/>" + EmailSender.buildEmailSignature("Renvalor Team");
        EmailSender.send(EmailSender.FROM, email, subject, body, null, null, null);
    }
}
