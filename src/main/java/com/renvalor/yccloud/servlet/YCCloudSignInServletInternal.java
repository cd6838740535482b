/*
 * Authenticates a sign-in request and always answers with a JSON-serialized Response. doGet and
 * doPost both hand off to doProcess, which validates the input, loads the user by email and checks
 * the password against the stored value. The stored value may be an encoded hash or plain text,
 * and a plain value is upgraded once it matches. Verified users are logged in, get a background
 * sync thread and an optional remember-me cookie, and receive a redirect target that getRedirectTo
 * refines for academy flows. Unverified users are sent a new verification link instead.
 */
package com.renvalor.yccloud.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.academy.entity.VerificationLandingPage;
import com.renvalor.common.servlet.SigninServletExternal;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupInitManager;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;
import com.renvalor.ycrash.api.SyncDBWithFSThread;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCCloudSignInServletInternal extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(YCCloudSignInServletInternal.class);
    public static final String SIGN_IN_URL = "./yc-signin";

    /**
     * Exceptions escaping doProcess are only logged, so the client may get an empty body if writer
     * setup itself fails before doProcess reaches its own try block.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            doProcess(request, response);

        } catch (Exception e) {
            s_logger.error("Failed to signin in yCrash Cloud - " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            doProcess(request, response);

        } catch (Exception e) {
            s_logger.error("Failed to signin in yCrash Cloud - " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // The date pattern applies to any Date fields Gson serializes from the Response.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        try {
            String email = request.getParameter("emailId");
            String password = request.getParameter("password");
            // Only the exact lowercase string "true" enables remember-me, while the academy flags
            // below use Boolean.valueOf, which also accepts "TRUE" or "True".
            boolean rememberMe = "true".equals(request.getParameter("rememberMe"));
            App app = App.getApp(request);

            String isAcademyParam = request.getParameter("isAcademy");
            boolean isAcademy = StringUtil.isValid(isAcademyParam) ? Boolean.valueOf(isAcademyParam) : Boolean.FALSE;

            String isAcademyCheckoutParam = request.getParameter("isAcademyCheckout");
            boolean isAcademyCheckout = StringUtil.isValid(isAcademyCheckoutParam) ? Boolean.valueOf(isAcademyCheckoutParam) : Boolean.FALSE;

            // The Response is passed in, and an early return here still reaches the finally block,
            // which writes whatever res holds at that point.
            boolean isInputValid = SignupUtil.isSignInInputValid(email, password, app, res);
            if(!isInputValid){
                return;
            }
            UserDAO userDao = UserDAOFactory.getUserDAO();
            User userData = userDao.selectByEmail(email);
            if(userData == null){
                res.setMessage("Sorry! Your account doesn't exist");
                res.setStatus(Boolean.FALSE);
                return;
            }

            String dbPassword = userData.getPassword();
            // A user row with an empty stored password is rejected with the same message as a
            // wrong password.
            if(!StringUtil.isValid(dbPassword)){
                res.setMessage("Sorry! Your password is incorrect");
                res.setStatus(Boolean.FALSE);
                return;
            }

            // The stored value is decoded only when it looks like base64. A plain-text password
            // that happens to look like base64 is decoded too, fails the hash comparison, and
            // still gets a chance in the plain comparison of the else branch.
            boolean isBase64 = CodecUtil.isBase64(dbPassword);
            String decodePassword = dbPassword;
            if(isBase64){
                decodePassword = CodecUtil.base64Decode(dbPassword);
            }
            String inputPasswordMD5 = CodecUtil.md5Hex(password);
            // Matches when the stored value is the base64 of the input's MD5 hex string, or is
            // that hex string itself.
            if(inputPasswordMD5.equals(decodePassword)){
                // Unverified users get a verification message with status true but no login,
                // cookie or redirect, because this branch returns before those steps.
                if(!userData.isVerified()){
                    YCCloudSignupServletInternal.sendVerificationLink(userData.getEmail(), userData.getName(), userData.getUserId(), request, isAcademy, isAcademyCheckout);

                    Map<String, Object> inputMap = new HashMap<>();
                    inputMap.put("email", userData.getEmail());
                    res.setMessage(TextBuilder.buildText(YCCloudSignupServletInternal.VERIFY_ACCOUNT_MSG, inputMap));
                    res.setStatus(Boolean.TRUE);
                    /**
                     * If trial is not initiated yet, it will be initiated here
                     */
                    SigninServletExternal.checkAndInsertCloudTrial(userData.getUserId(), app.toString());
                    return;
                }
                /**
                 * If trial is not initiated yet, it will be initiated here
                 */
                SigninServletExternal.checkAndInsertCloudTrial(userData.getUserId(), app.toString());
                SignupInitManager.loginInit(userData, request);
                // The sync thread runs independently, so the JSON response is written without
                // waiting for it.
                SyncDBWithFSThread syncDBWithFSThread = new SyncDBWithFSThread(request);
                syncDBWithFSThread.start();
                res.setStatus(Boolean.TRUE);
            }else{
                // Reached only when the hash comparison failed, so this accepts a stored value
                // kept as the raw password.
                if(!password.equals(dbPassword)){
                    res.setMessage("Sorry! Your password is incorrect");
                    res.setStatus(Boolean.FALSE);
                    return;
                }

                // Stored password was plain text: replace it with its encoded MD5 hash
                String md5Pwd = CodecUtil.md5Hex(dbPassword);
                String base64Pwd = CodecUtil.base64Encode(md5Pwd);
                // The rewrite happens before the verification check, so even an unverified user's
                // stored value is converted on this sign-in.
                userDao.updatePasswordByUserId(base64Pwd, userData.getUserId());
                if(!userData.isVerified()){
                    YCCloudSignupServletInternal.sendVerificationLink(userData.getEmail(), userData.getName(), userData.getUserId(), request, isAcademy, isAcademyCheckout);

                    Map<String, Object> inputMap = new HashMap<>();
                    inputMap.put("email", userData.getEmail());
                    res.setMessage(TextBuilder.buildText(YCCloudSignupServletInternal.VERIFY_ACCOUNT_MSG, inputMap));
                    res.setStatus(Boolean.TRUE);
                    /**
                     * If trial is not initiated yet, it will be initiated here
                     */
                    SigninServletExternal.checkAndInsertCloudTrial(userData.getUserId(), app.toString());
                    return;
                }
                /**
                 * If trial is not initiated yet, it will be initiated here
                 */
                SigninServletExternal.checkAndInsertCloudTrial(userData.getUserId(), app.toString());
                SignupInitManager.loginInit(userData, request);
                SyncDBWithFSThread syncDBWithFSThread = new SyncDBWithFSThread(request);
                syncDBWithFSThread.start();
                res.setStatus(Boolean.TRUE);
            }

            // Reached only by verified users who signed in successfully, since every other path
            // returns earlier.
            if(rememberMe){
                String cookieId = UUID.randomUUID().toString();
                // 30*24*60*60 = 2,592,000, the number of seconds in 30 days. The same random id is
                // stored on the user so a later request can match the cookie.
                SignupUtil.addCookie(response, cookieId, 30*24*60*60);
                userDao.updateCookieId(userData.getUserId(), cookieId);
            }
            // The calendar page is the default target, and the academy check below may overwrite
            // it.
            res.setRedirectTo(VerificationLandingPage.CALENDAR.getUrl());

            if(isAcademy || isAcademyCheckout) {
                res.setRedirectTo(getRedirectTo(userData, isAcademy, isAcademyCheckout));
            }

        }catch(IllegalStateException | IllegalArgumentException ise){
            s_logger.error(ise.getMessage() + ExceptionUtil.getDetails(ise));
            res.setMessage(ise.getMessage());
            res.setStatus(Boolean.FALSE);
        }catch(Exception e){
            s_logger.error("Failed to authenticate user " + ExceptionUtil.getDetails(e));
            res.setMessage(SignupUtil.GENERIC_ERROR);
            res.setStatus(Boolean.FALSE);
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    /**
     * Picks the post-sign-in page for academy flows. If the user's first payment record is active,
     * the target is the course page. Otherwise it is the checkout landing page when
     * isAcademyCheckout is set, and the plain academy landing page in every other case. The
     * isAcademy flag itself does not affect the result.
     */
    public static String getRedirectTo(User user, boolean isAcademy, boolean isAcademyCheckout) {
        try {
            List<AcademyPaymentData> data = new AcademyPaymentDAO().selectByUserId(user.getUserId());
            // Only the first record returned is checked, and an empty list falls through as not
            // active.
            if (data.size() > 0 && data.get(0).isActive()) {
                return "./ac-course-java-performance.jsp";
            } else {
                if (isAcademyCheckout) {
                    return VerificationLandingPage.ACADEMY_LPC.getUrl();
                }
            }
        }catch (Exception e){
            // A lookup failure is logged and falls through to the plain academy landing page
            // rather than reaching the caller.
            s_logger.error("Failed to get redirectTo after sign in for Academy - " + ExceptionUtil.getDetails(e));
        }
        return VerificationLandingPage.ACADEMY_LP.getUrl();
    }
}
