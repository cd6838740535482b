/*
 * Updates the signed-in user's profile and answers with a JSON Response instead of forwarding to a
 * page. doGet and doPost both run doProcess. doProcess validates the inputs, rejects an email
 * owned by another account, encodes a changed password, calls updatePersonnelDetails and reloads
 * the session "user". isInputValid writes its errors straight into the shared Response, and the
 * finally block serializes that Response once on every path, including early returns. The static
 * helpers read or refresh the "user" session attribute for other callers.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateProfileDetailsServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(UpdateProfileDetailsServlet.class);

    public static final String SUCCESS_MSG = "Congratulations! Your profile details has been saved.";
    public static final String FAILED_MSG = "Sorry! Failed to update your details. Please try again.";
    public static final String ENTER_NAME = "Please enter name";
    public static final String ENTER_EMAIL = "Please enter email id";
    public static final String ENTER_PASSWORD = "Please enter password";
    public static final String ENTER_COMPANY = "Please enter company name";
    /**
     * Joins several validation messages with no following space.
     */
    public static final String COMMA = ",";
    public static final String EXISTING_EMAIL_ERROR_MSG = "Sorry! Email address is already present in our database.";

    /**
     * GET performs the same update as POST, because both delegate to doProcess.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            // Only exceptions escaping doProcess, such as a getWriter failure, reach here; they
            // are logged and nothing further is sent.
            s_logger.error("Failed to get newsletter subscrption details: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to get newsletter subscription details: " + ExceptionUtil.getDetails(e));
        }
    }


    public void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {

        Response res = new Response();
        // Content type and encoding must be set before getWriter for the JSON to be written as
        // UTF-8.
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        // getSession creates a session if needed, so the "user" attribute may be absent.
        HttpSession session = request.getSession();

        try {

            String userName = request.getParameter("name");
            String email = request.getParameter("emailId");
            String password = request.getParameter("password");
            String company = request.getParameter("companyName");
            String phoneNumber = request.getParameter("phoneNum");

            //perform server side validations
            if (!isInputValid(userName, email, password, company, request, res))
                return;

            // The session "user" identifies whose record is updated and reloaded.
            User user = (User) session.getAttribute("user");

            UserDAO userDao = UserDAOFactory.getUserDAO();
            User userByEmail = userDao.selectByEmail(email);

            // A conflict needs both an existing account with this email and a signed-in email that
            // differs ignoring case. Keeping one's own address, in any case, is allowed.
            if (userByEmail != null && !user.getEmail().equalsIgnoreCase(email)) {
                res.setMessage(EXISTING_EMAIL_ERROR_MSG);
                res.setStatus(Boolean.FALSE);
                return;
            }

            // An unchanged submission, equal to the stored value, is stored as is rather than
            // encoded again. A new value is MD5-hex-digested and then base64-encoded. A null
            // stored password sends null to the DAO.
            String base64Pwd = null;
            if(user.getPassword() != null){
                if (user.getPassword().equals(password)) {
                    base64Pwd = password;
                } else {
                    String md5Pwd = CodecUtil.md5Hex(password);
                    base64Pwd = CodecUtil.base64Encode(md5Pwd);
                }
            }

            UserDAO dao = UserDAOFactory.getUserDAO();
            int updateCount = dao.updatePersonnelDetails(userName, email, base64Pwd, phoneNumber, company, user.getUserId());

            // Any non-zero update count counts as saved.
            if (updateCount != 0) {
                res.setMessage(SUCCESS_MSG);
                res.setStatus(Boolean.TRUE);
            } else {
                res.setMessage(FAILED_MSG);
                res.setStatus(Boolean.FALSE);
            }

            // The session user is refreshed from the database even when nothing was updated, so it
            // matches the stored row.
            session.removeAttribute("user");
            user = userDao.select(user.getUserId());
            session.setAttribute("user", user);
        } catch (Exception e) {
            s_logger.error("Failed to update profile details: " + ExceptionUtil.getDetails(e));
            // The exception is logged and the client gets the generic FAILED_MSG rather than the
            // exception text.
            res.setMessage(FAILED_MSG);
            res.setStatus(Boolean.FALSE);
        } finally {
            // The single write point: validation and conflict returns reach here with the message
            // and status already set.
            out.print(gson.toJson(res));
            out.flush();
        }


    }

    /**
     * This method is used to verify the input fields of the profile update request;
     * on failure the error text and a false status are set on the response
     */
    public static boolean isInputValid(String name, String emailId, String password, String companyName, HttpServletRequest request, Response res) {
        // All missing fields are reported together. A missing email and password, for example,
        // give "Please enter email id,Please enter password" with status false on res.
        StringBuilder builder = new StringBuilder();
        if (!StringUtil.isValid(name)) {
            builder.append(ENTER_NAME);
        }

        if (!StringUtil.isValid(emailId)) {
            builder.append(builder.length() > 0 ? COMMA : "").append(ENTER_EMAIL);
        }

        if (!StringUtil.isValid(password)) {
            builder.append(builder.length() > 0 ? COMMA : "").append(ENTER_PASSWORD);
        }

        if (!StringUtil.isValid(companyName)) {
            builder.append(builder.length() > 0 ? COMMA : "").append(ENTER_COMPANY);
        }

        String errText = builder.toString();
        if (StringUtil.isValid(errText)) {
            res.setMessage(errText);
            res.setStatus(Boolean.FALSE);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * This method is used to get user object from session if exists;
     * If not, returns null
     */
    public static User getUserFromSession(HttpServletRequest request){
        try{
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");

            // A missing session user short-circuits to null with no DAO call.
            if(user == null)
                return user;

            UserDAO userDao = UserDAOFactory.getUserDAO();
            // Re-reads the user by id and stores the result back; a null result removes the
            // attribute, since setAttribute with null acts as a removal.
            user = userDao.select(user.getUserId());
            session.setAttribute("user",user );
            return user;
        }catch(Exception e){
            // Failures are logged and null is returned.
            s_logger.error("Failed to retrive user: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }
    /**
     * Fetches the session user fresh by id. When the lookup returns null, it sets the
     * session-expired error message and forwards to /error.jsp. Exceptions are logged and give
     * null.
     */
    public static User getUserFromSession(HttpServletRequest request, HttpServletResponse response){
        try{
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");

            UserDAO userDao = UserDAOFactory.getUserDAO();
            user = userDao.select(user.getUserId());

            if (user == null) {
                String msg = UserErrorUtil.sessionExpiredMsg(request);
                UserErrorUtil.setErrorMsgInRequest(msg, request);
                request.getRequestDispatcher("/error.jsp").forward(request, response);
            }
            user = userDao.select(user.getUserId());
            return user;
        }catch(Exception e){
            s_logger.error("Failed to retrive user: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Reads the id from the session copy only, with no database call; 0 stands for no signed-in
     * user or a failure while reading it.
     */
    public static int getLoggedInUserId(HttpServletRequest request){
        try{
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");

            if(user == null)
                return 0;
            else
                return user.getUserId();
        }catch(Exception e){
            s_logger.error("Failed to retrive user: " + ExceptionUtil.getDetails(e));
        }

        return 0;
    }

}
