/*
 * Handles password-reset requests. GET and POST both run doProcess, which reads the new password,
 * its confirmation and a Base64-encoded user id, key and app code from the request. It answers
 * with a JSON Response printed in a finally block, so early returns still send a message and
 * status. The password changes only when the decoded key is non-zero and equals the value
 * ResetPasswordKeyDAO returns for that user and app. The password is stored as Base64 of its MD5
 * hex digest, and the success text depends on the request's App.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FormResponseBoxBuilder;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetPasswordServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(ResetPasswordServlet.class);

    public static final String UP_STATUS = "UP_STATUS";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED_RESET_PASSWORD = "Sorry! Failed to reset your password.";
    /**
     * Passed through cp.getContent, so this text is also the lookup for its localized form.
     */
    public static final String GC_SUCCESS_MESSAGE = "Your password has been reset, Please <a href='gc-signin-modal.jsp' data-toggle='modal' data-target='#signin_modal' id='gc_signin' onclick='closeConfirmationModal()'><u>click here</u></a> to sign in.";
    /**
     * Built once when the class loads and returned as is, without localization.
     */
    public static final String GENERAL_SUCCESS_MESSAGE = new FormResponseBoxBuilder.Builder().setResponseContentClasses("response-success has-response-icon").addResponseHeading("Congratulations!")
            .addResponseMessage("Your password has been reset. <br/> Please <a href=\"#modal-signin\" class=\"hyperlink font-semibold font-underline\" rel=\"modal:open\">click here</a> to sign in.").build();

    public static final String RESET_PWD_URL = "./reset-password";

    /**
     * Exceptions escaping doProcess are logged and swallowed, so the client gets no error status;
     * only output already written reaches it.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
        }
    }


    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Response res = new Response();
        // Type and encoding are set before getWriter so the writer encodes the JSON as UTF-8.
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        try {

            String password = request.getParameter("password");
            String confirmPassword = request.getParameter("confirm_password");
            String userID = request.getParameter("userId");

            App app = App.getApp(request);
            ContentProvider cp = new ContentProvider("reset-password", request);

            // Checks run in order and the first failure wins; its return still passes through the
            // finally block, which prints the Response.
            if (!StringUtil.isValid(password)) {
                res.setMessage(cp.getContent("Please enter new password"));
                res.setStatus(Boolean.FALSE);
                return;
            }
            if (!StringUtil.isValid(confirmPassword)) {
                res.setMessage(cp.getContent("Please enter confirm password"));
                res.setStatus(Boolean.FALSE);
                return;
            }
            if (!StringUtil.isValid(userID)) {
                res.setMessage(cp.getContent("User Id is missing"));
                res.setStatus(Boolean.FALSE);
                return;
            }

            // Exact, case-sensitive comparison; both values are known to be non-null here.
            if (!password.equals(confirmPassword)) {
                res.setMessage(cp.getContent("Your new password and confirm password doesn't match"));
                res.setStatus(Boolean.FALSE);
                return;
            }

            String md5Pwd;
            String base64Pwd;
            try {
                int updatedRow = 0;
                // The id arrives as Base64 of a decimal string, for example "123" encoded gives
                // userId 123; a non-numeric value throws NumberFormatException, which the inner
                // catch turns into the generic error.
                int userId = userID != null ? Integer.parseInt(new String(CodecUtil.base64Decode(userID))) : 0;
                // only the key mailed for this user and app (see reset-password-link.jsp) may set the password
                int key = Integer.parseInt(CodecUtil.base64Decode(request.getParameter("key")));
                // If this gives null, the key check below fails and no row is updated.
                App keyApp = App.lineantValueOf(CodecUtil.base64Decode(request.getParameter("a")));
                // The stored form is the MD5 hex string, then Base64-encoded, so
                // updatePasswordByUserId receives the encoded digest, not the plain password.
                md5Pwd = CodecUtil.md5Hex(password);
                base64Pwd = CodecUtil.base64Encode(md5Pwd);
                UserDAO userDao = UserDAOFactory.getUserDAO();
                // A zero key is rejected before the DAO call; on a mismatch updatedRow stays 0.
                if (keyApp != null && key != 0 && key == new ResetPasswordKeyDAO().selectByUserId(userId, keyApp.toString())) {
                    updatedRow = userDao.updatePasswordByUserId(base64Pwd, userId);
                }

                // Only exactly one updated row counts as success; zero rows (key mismatch or
                // unknown user) or more than one both report failure.
                if (updatedRow == 1) {
                    String msg = getAppSuccessMessage(app,cp);
                    res.setMessage(msg);
                    res.setStatus(Boolean.TRUE);
                } else {
                    res.setMessage(cp.getContent(FAILED_RESET_PASSWORD));
                    res.setStatus(Boolean.FALSE);
                }
            } catch (Exception e) {
                // Decoding, parsing and DAO errors end here with a generic message and are not
                // logged.
                res.setMessage(cp.getContent(SignupServletInternal.GENERIC_ERROR));
                res.setStatus(Boolean.FALSE);
            }
        } catch (Exception e) {
            // The exception's own message is sent to the client, unlike the inner catch.
            res.setMessage(e.getMessage());
            res.setStatus(Boolean.FALSE);
            s_logger.error("Failed to reset password: " + ExceptionUtil.getDetails(e));
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }


    }

    /**
     * GC_EASY gets the localized GC text; every other app, including null, gets the prebuilt HTML
     * box.
     */
    public static String getAppSuccessMessage(App app, ContentProvider cp){
        if(App.GC_EASY.equals(app))
            return cp.getContent(GC_SUCCESS_MESSAGE);
        else
            return GENERAL_SUCCESS_MESSAGE;
    }

}
