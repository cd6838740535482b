/*
 * Resends an account verification link for a user and answers with a JSON Response. doGet and
 * doPost both hand off to doProcess. doProcess decodes the base64 "emailid" parameter and loads
 * the user. It then sends through the trial-based sender when "requestType" is present, or through
 * the plain signup sender otherwise. The reply is a message template whose @{email} placeholder
 * TextBuilder fills. Every outcome, including validation failures and exceptions, is written once
 * from the finally block.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.license.dao.TrialDAO;
import com.renvalor.license.entity.TrialData;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FormResponseBoxBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResendVerificationServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(ResendVerificationServlet.class);


    /**
     * HTML heading and body with an @{email} placeholder, used as the reply template when
     * App.isToolkitApp is false.
     */
    public final static String RESENT_VERIFY_ACCOUNT_MSG = "<h1 class=\"split-message-heading txt-center word-break trial-font-26\">" +
            "                        We have resent a verification link to <span id=\"resend-link\">@{email}</span>." +
            "                    </h1>" +
            "                    <div class=\"form-text-line txt-center trial-font-w-normal\">" +
            "                    <p>" +
            "                        Please click on that link to verify your account." +
            "                    </p></div>";

    /**
     * Same wording built once at class load through FormResponseBoxBuilder with success styling
     * classes; chosen when App.isToolkitApp is true.
     */
    public final static String RESENT_VERIFY_ACCOUNT_MSG_TOOLKIT = new FormResponseBoxBuilder.Builder()
            .setResponseContentClasses("response-success has-response-icon")
            .addResponseHeading("We have resent a verification link to <span id=\"resend-link\">@{email}</span>.")
            .addResponseMessage("Please click on that link to verify your account.").build();

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            // Only exceptions that escape doProcess arrive here, such as a failure of getWriter;
            // they are logged and nothing more is sent to the client.
            s_logger.error("Failed to resend link: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to resend link: " + ExceptionUtil.getDetails(e));
        }
    }


    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {

        Response res = new Response();
        // Content type and encoding are set before getWriter so the writer produces UTF-8 JSON.
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        try {

            App app = App.getApp(request);
            String email = request.getParameter("emailid");
            String requestType = request.getParameter("requestType");

            // Returning here still runs the finally block, so the client receives this message
            // with status false.
            if (!StringUtil.isValid(email)) {
                res.setMessage("Email Id is not valid");
                res.setStatus(Boolean.FALSE);
                return;
            }
            // The address arrives base64-encoded; only the decoded value is used for the lookup.
            String decodedEmail = CodecUtil.base64Decode(email);
            UserDAO userDAO = UserDAOFactory.getUserDAO();
            User user = userDAO.selectByEmail(decodedEmail);

            // Any non-empty requestType selects the trial flow, which needs a trial id in addition
            // to the user's details.
            if (StringUtil.isValid(requestType)) {
                // YCC is mapped to YC before the trial lookup and the send, so both use YC's name.
                if (App.YCC == app) {
                    app = App.YC;
                }
                TrialDAO trialDAO = new TrialDAO();

                // Only the first trial in the returned list supplies the trial id passed to the
                // link sender.
                List<TrialData> trials = trialDAO.select(user.getUserId(), app.toString());
                AccountVerificationServlet.sendVerificationLink(user.getEmail(), user.getName(), user.getUserId(), request, app.toString(), trials.get(0).getTrialId());
            } else {
                SignupServletInternal.sendVerificationLink(user.getEmail(), user.getName(), user.getUserId(), request, app.toString());
            }

            Map<String, Object> inputMap = new HashMap<String, Object>();
            inputMap.put("email", user.getEmail());
            res.setMessage(TextBuilder.buildText(App.isToolkitApp(app) ? RESENT_VERIFY_ACCOUNT_MSG_TOOLKIT : RESENT_VERIFY_ACCOUNT_MSG, inputMap));
            res.setStatus(Boolean.TRUE);
        } catch (Exception e) {
            // The exception's own message becomes the client-visible message with status false.
            res.setMessage(e.getMessage());
            res.setStatus(Boolean.FALSE);
            s_logger.error("Failed to resend link " + ExceptionUtil.getDetails(e));
        } finally {
            // This is the single write point for every path, including the early validation
            // return.
            out.print(gson.toJson(res));
            out.flush();
        }


    }

}
