/*
 * Sends at most one notification mail per API call: the success text with the link put in, or the
 * error text.
 */
package com.renvalor.framework.api;

import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.framework.notification.EmailSenderManager;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Mails the report link of an API analysis to the address the client gave in the "email"
 * parameter (nothing when it gave none).
 */
public class APINotifier {
    public static final String EMAIL = "email";

    public static void notifyEmail(String shareURL, HttpServletRequest request) {
        String email = request.getParameter(EMAIL);
        if (!StringUtil.isValid(email)) {
            return;
        }
        // A shareURL that StringUtil.isValid rejects (no link came out of the analysis) sends the
        // error body. Otherwise every URL_TOKEN in the success body is replaced by the link.
        String body = StringUtil.isValid(shareURL) ? GCAPIServlet.NOTIFICATION_BODY.replace(GCAPIServlet.URL_TOKEN, shareURL)
                : GCAPIServlet.NOTIFICATION_ERROR_BODY;
        // The address is trimmed; its form is not checked here.
        EmailSenderManager.send(EmailSender.FROM, email.trim(), GCAPIServlet.NOTIFICATION_SUBJECT, body);
    }
}
