package com.renvalor.servlet;

import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.URLBuilder;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sign-up of the analysis tools: the verification mail whose link (/account-verifier) confirms
 * the user's email address.
 */
public class SignupServletInternal extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(SignupServletInternal.class);

    public static final String GENERIC_ERROR = SignupUtil.GENERIC_ERROR;

    public static boolean validateEmail(String email) {
        return SignupUtil.validateEmail(email);
    }

    public static void sendVerificationLink(String email, String name, int userId, HttpServletRequest request, String app)
            throws MessagingException {
        String url = URLBuilder.urlPrefix(request) + "/account-verifier?id=" + CodecUtil.base64Encode(String.valueOf(userId))
                + "&a=" + CodecUtil.base64Encode(app);
        mailLink(email, name, "Verify your " + app + " account", "Please click on the link below to verify your account.", url);
    }

    /** Mails a link to the user (nothing is sent in test mode). */
    public static void mailLink(String email, String name, String subject, String text, String url) throws MessagingException {
        s_logger.info("Sending '" + subject + "' to " + email);
        if (TContext.isTest()) {
            return;
        }
        String body = "Hello " + (name != null ? name : "Friend") + ",<br/><br/>" + text + "<br/><br/><a href=\"" + url + "\">"
                + url + "</a><br/><br/>" + EmailSender.buildEmailSignature("Renvalor Team");
        EmailSender.send(EmailSender.FROM, email, subject, body, null, null, null);
    }
}
