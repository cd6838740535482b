/*
 * Servlet that resends either an account-verification link or a team invitation link to a
 * base64-encoded email and answers with a JSON Response. doGet and doPost both delegate to
 * doProcess. doProcess decodes the email, looks up the user, picks the link type from the cb
 * parameter and builds the success text from RESENT_VERIFY_ACCOUNT_MSG. Its finally block writes
 * the JSON in every case, including validation failures and exceptions.
 */
package com.renvalor.yccloud.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FormResponseBoxBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResendVerificationLinkServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(ResendVerificationLinkServlet.class);

    /**
     * TextBuilder.buildText fills the @{email} placeholder with the user's stored email, and the
     * same message is used for both kinds of link.
     */
    public static final String RESENT_VERIFY_ACCOUNT_MSG = new FormResponseBoxBuilder.Builder()
            .setResponseContentClasses("response-success has-response-icon")
            .addResponseHeading("We have resent a verification link to <span id=\"resend-link\">@{email}</span>.")
            .addResponseMessage("Please click on that link to verify your account.")
            .build();

    public static final String F_PARAM = "f";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Only exceptions that escape doProcess reach this handler, for example a failure to get
        // the writer; they are logged and nothing more is sent.
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to resend link: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to resend link: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        try {
            String email = request.getParameter("emailid");
            String orgId = request.getParameter("orgId");
            String teamName = request.getParameter("teamName");
            // This return still runs the finally block, so the client receives status false with
            // this message.
            if (!StringUtil.isValid(email)) {
                res.setMessage("Email Id is not valid");
                res.setStatus(false);
                return;
            }
            String isAcademyParam = request.getParameter("isAcademy");
            // Boolean.valueOf ignores case, so "TRUE" gives true while "yes" or "1" give false; a
            // missing or blank value gives false.
            boolean isAcademy = StringUtil.isValid(isAcademyParam) ? Boolean.valueOf(isAcademyParam) : Boolean.FALSE;
            String isAcademyCheckoutParam = request.getParameter("isAcademyCheckout");
            boolean isAcademyCheckout = StringUtil.isValid(isAcademyCheckoutParam) ? Boolean.valueOf(isAcademyCheckoutParam) : Boolean.FALSE;
            String decodedEmail = CodecUtil.base64Decode(email);
            // A missing cb parses as false and selects the verification-link path.
            boolean isCbParameter = Boolean.parseBoolean(request.getParameter("cb"));
            HttpSession session = request.getSession();
            User loggedInUser = (User) session.getAttribute("user");
            // With cb true, the session must hold a user and orgId must parse as an int; otherwise
            // the exception is caught below and returned as status false.
            String loggedInUserEmailId = isCbParameter ? (loggedInUser.getEmail()) : null ;
            UserDAO userDAO = UserDAOFactory.getUserDAO();
            User user = userDAO.selectByEmail(decodedEmail);
            if (isCbParameter) {
                YCCloudInvitationAcceptedServlet.sendInvitationLink(user.getEmail(), user.getName(), user.getUserId(), request, loggedInUserEmailId, Integer.parseInt(orgId), F_PARAM, teamName);
            } else {
                YCCloudSignupServletInternal.sendVerificationLink(user.getEmail(), user.getName(), user.getUserId(), request, isAcademy, isAcademyCheckout);
            }
            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("email", user.getEmail());
            res.setMessage(TextBuilder.buildText(RESENT_VERIFY_ACCOUNT_MSG, inputMap));
            res.setStatus(true);
        } catch (Exception e) {
        	// The exception's own message becomes the text shown to the client.
        	res.setMessage(e.getMessage());
            res.setStatus(false);
            s_logger.error("Failed to resend link " + ExceptionUtil.getDetails(e));
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
}
