/*
 * Two halves of one round trip. sendVerificationLink mails a URL carrying the base64 of the user
 * id, trial id and app. doGet on that URL verifies the user, starts the trial named by t and
 * forwards to the status page. The trial starts only when verification succeeds, and a failure to
 * start it is only logged.
 */
package com.renvalor.common.servlet;

import com.renvalor.license.dao.TrialDAO;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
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
 * Verification of a trial request: the mail whose link (/trial-verification) confirms it. The link
 * marks the user it names verified, starts the trial it names and shows the app's
 * account-verification page.
 */
public class AccountVerificationServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(AccountVerificationServlet.class);

    /** The mailed link: /trial-verification?id=...&t=...&a=... */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean verified = SignupServletInternal.verifyUser(request);
        if (verified) {
            try {
                // t is base64-decoded back to the trial id, so trial 7 travels as the base64 of
                // "7"; a bad value throws and is caught below.
                new TrialDAO().updateTrialStart(Integer.parseInt(CodecUtil.base64Decode(request.getParameter("t"))));
            } catch (Exception e) {
                s_logger.error("Failed to start the trial: " + ExceptionUtil.getDetails(e));
            }
        }
        // Runs whether or not verification passed, and passes the outcome along with the app taken
        // from the link.
        SignupServletInternal.forwardStatus(request, response, SignupServletInternal.linkApp(request), verified);
    }

    public static void sendVerificationLink(String email, String name, int userId, HttpServletRequest request, String app,
                                            int trialId) throws MessagingException {
        // Each value is encoded separately into its own parameter; doGet decodes t the same way.
        String url = URLBuilder.urlPrefix(request) + "/trial-verification?id=" + CodecUtil.base64Encode(String.valueOf(userId))
                + "&t=" + CodecUtil.base64Encode(String.valueOf(trialId)) + "&a=" + CodecUtil.base64Encode(app);
        SignupServletInternal.mailLink(email, name, "Verify your " + app + " trial request",
                "Please click on the link below to verify your trial request.", url);
    }
}
