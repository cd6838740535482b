/*
 * Builds a team invitation link and mails it through SignupServletInternal.mailLink.
 */
package com.renvalor.yccloud.servlet;

import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.URLBuilder;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Team invitations: the mail whose link (yc-invitation-accepted.jsp) lets the user join the team.
 */
public class YCCloudInvitationAcceptedServlet extends HttpServlet {

    public static void sendInvitationLink(String email, String name, int userId, HttpServletRequest request,
                                          String invitedBy, int orgId, String flagParam, String teamName) throws MessagingException {
        // User and team ids go into the link base64-encoded; flagParam names an extra query
        // parameter that is always set to true, e.g. flagParam "new" adds &new=true.
        String url = URLBuilder.urlPrefix(request) + "/yc-invitation-accepted.jsp?id=" + CodecUtil.base64Encode(String.valueOf(userId))
                + "&o=" + CodecUtil.base64Encode(String.valueOf(orgId)) + "&" + flagParam + "=true";
        // A null invitedBy falls back to "A team admin" in the message text.
        SignupServletInternal.mailLink(email, name, "Invitation to join the team " + teamName,
                (invitedBy != null ? invitedBy : "A team admin") + " invited you to join the team " + teamName + ".", url);
    }
}
