package com.renvalor.common.servlet;

import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.URLBuilder;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Verification of a trial request: the mail whose link (/trial-verification) confirms it.
 */
public class AccountVerificationServlet extends HttpServlet {

    public static void sendVerificationLink(String email, String name, int userId, HttpServletRequest request, String app,
                                            int trialId) throws MessagingException {
        String url = URLBuilder.urlPrefix(request) + "/trial-verification?id=" + CodecUtil.base64Encode(String.valueOf(userId))
                + "&t=" + CodecUtil.base64Encode(String.valueOf(trialId)) + "&a=" + CodecUtil.base64Encode(app);
        SignupServletInternal.mailLink(email, name, "Verify your " + app + " trial request",
                "Please click on the link below to verify your trial request.", url);
    }
}
