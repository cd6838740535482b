/*
 * Creates, updates, deletes and toggles notification rules from request parameters, replying in
 * plain text. A request acts only when an operation is named and the CSRF token check passes.
 * Host, app and email values are then screened by isSecureParams before NotificationLSDAO is
 * called. EMAIL rules must pass validateEmails, while types whose protocol is HTTPS take the
 * emails field unchecked as a comma-separated list. Each operation that completes writes
 * "success", and any exception is only logged.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;
import com.renvalor.ycrash.entity.OperationType;
import com.renvalor.ycrash.orchestrator.notification.NotificationProtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(NotificationServlet.class);

    public static final String OPERATION = "operation";
    public static final String ID = "id";
    public static final String HOST = "host";
    public static final String APP = "app";
    public static final String EMAILS = "emails";
    public static final String TAGS = "tags";
    public static final String ACTIVE_STATUS = "isActive";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String THIRD_PARTY_TYPE = "thirdPartyType";

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {

        doProcess(request, response);

    }


    public static void doProcess(HttpServletRequest request,
                                 HttpServletResponse response) throws IOException, ServletException {
        try {

            String operationParam = request.getParameter(OPERATION);
            String id = request.getParameter(ID);
            String hostName = request.getParameter(HOST);
            String appName = request.getParameter(APP);
            String emails = request.getParameter(EMAILS);
            String tags = request.getParameter(TAGS);
            String isActive = request.getParameter(ACTIVE_STATUS);
            // A missing type defaults to EMAIL. An unknown name makes valueOf throw, which is
            // logged before any operation runs.
            NotificationType notificationType = StringUtil.isValid(request.getParameter(NOTIFICATION_TYPE)) ? NotificationType.valueOf(request.getParameter(NOTIFICATION_TYPE)) : NotificationType.EMAIL;

            // Without both an operation and a passing CSRF check, nothing is written to the
            // response.
            if (StringUtil.isValid(operationParam) && SecurityUtil.isCSRFRequest(request, request.getParameter("yc-csrf-token"))) {

                // Screening runs before the DAO is created, so a rejected input writes only its
                // error message.
                if (!isSecureParams(hostName, appName, emails, response)) return;

                List<String> emailList = new ArrayList<>();

                NotificationLSDAO dao = new NotificationLSDAO();
                OperationType operation = OperationType.getOperationType(operationParam);
                response.setContentType("application/text");

                switch (operation) {

                    case CREATE:
                        // When email validation fails, it has already written its own message. The
                        // rule is then saved only if the type's protocol is HTTPS, and otherwise
                        // break ends the request. Semicolons become commas so that addEmails
                        // handles both forms, turning "a;b" into ["a","b"].
                        if(notificationType == NotificationType.EMAIL && validateEmails(emails, response)) {
                            emailList = addEmails(emails.replace(';', ','));
                        } else if(notificationType.getProtocolType() == NotificationProtocol.HTTPS) {
                            // HTTPS recipients are split on commas only. A null emails value
                            // throws, which is caught and logged.
                            emailList = addEmails(emails);
                        } else break;
                        // A new rule is always stored active as "true", and the isActive parameter
                        // is ignored on create.
                        dao.insert(new NotificationRule(hostName, appName, tags, emailList, "true", notificationType), request);
                        response.getWriter().write("success");
                        break;

                    case UPDATE:
                        // An update without an id writes nothing.
                        if(!StringUtil.isValid(id)) break;

                        if(notificationType == NotificationType.EMAIL && validateEmails(emails, response)) {
                            emailList = addEmails(emails.replace(';', ','));
                        } else if(notificationType.getProtocolType() == NotificationProtocol.HTTPS) {
                            emailList = addEmails(emails);
                        } else break;

                        // The id arrives base64-encoded and must decode to an integer string. A
                        // non-numeric result throws NumberFormatException, which is logged.
                        dao.update(new NotificationRule(Integer.valueOf(CodecUtil.base64Decode(id)), hostName, appName, tags, emailList, isActive, notificationType), request);
                        response.getWriter().write("success");
                        break;

                    case DELETE:
                        // Delete and status do not test the id first. A failure in decoding or
                        // parsing ends in the catch block with no reply.
                        dao.delete(Integer.valueOf(CodecUtil.base64Decode(id)), request);
                        response.getWriter().write("success");
                        break;

                    case STATUS:
                        dao.updateStatus(Integer.valueOf(CodecUtil.base64Decode(id)), isActive, request);
                        response.getWriter().write("success");
                        break;

                    default:
                        break;

                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to update the notification details: " + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * Trims each comma-separated entry but keeps blank inner ones, so "a, ,b" gives ["a","","b"].
     * String.split drops trailing empties, so "a,b," gives ["a","b"].
     */
    public static List<String> addEmails(String emails) throws IOException {
        List<String> emailList = new ArrayList<>();
        String[] allEmails = emails.split(",");
        for(String email : allEmails){
            emailList.add(email.trim());
        }
        return emailList;
    }

    public static boolean validateEmails(String emails, HttpServletResponse response) throws IOException{

        StringBuilder wrongFormatEmails = new StringBuilder();

        if(StringUtil.isValid(emails)) {
            String[] allEmails = null;
            // The input is split on semicolons if it contains any, and on commas otherwise.
            // "a;b,c" is therefore checked as "a" and "b,c".
            if (emails.contains(";")) allEmails = emails.split(";");
            else allEmails = emails.split(",");
            for (String email : allEmails)
                if(!SignupServletInternal.validateEmail(email.trim()))
                    wrongFormatEmails.append(email+",");

            if(wrongFormatEmails.toString().length() == 0) return true;
            // Bad entries are collected untrimmed with a trailing comma, which is cut before the
            // list is HTML-encoded into the error message.
            response.getWriter().write(SecurityUtil.forHtmlContent(wrongFormatEmails.toString().substring(0, wrongFormatEmails.length() -1))
                    +" not valid Email Id!");
            return false;
        }
        // A missing or empty list writes "Email is missing!" and fails validation.
        response.getWriter().write("Email is missing!");
        return false;
    }

    /**
     * Each non-empty field that fails isSecureInput adds a phrase, and the phrases are joined with
     * ", ". Empty fields are not checked. Any failure writes the icon-prefixed message and returns
     * false, which stops the request.
     */
    private static boolean isSecureParams(String host, String app, String emails, HttpServletResponse response) throws IOException {
        StringBuilder builder = new StringBuilder();

        if (StringUtil.isValid(host) && !SecurityUtil.isSecureInput(host)) {
            builder.append("Host is not valid");
        }
        if (StringUtil.isValid(app) && !SecurityUtil.isSecureInput(app)) {
            builder.append(builder.length() == 0 ? "App name is not valid" : ", App name is not valid");
        }
        if (StringUtil.isValid(emails) && !SecurityUtil.isSecureInput(emails)) {
            builder.append(builder.length() == 0 ? "Email(s) are not valid" : ", Email(s) are not valid");
        }

        if (builder.length() > 0) {
            response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> " + builder.toString());
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
