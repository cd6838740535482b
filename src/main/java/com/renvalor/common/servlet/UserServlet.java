/*
 * Serves the current user's details as JSON for both GET and POST. doProcess looks a user up by an
 * encrypted email parameter, or else by an encrypted numeric user id, and refreshes the session's
 * "user" attribute when it holds the same account. When no lookup succeeds it falls back to the
 * user already in the session. It then returns a trimmed copy of the user inside a Response, which
 * the finally block writes on every path once the writer is obtained. getUserName separately
 * derives a display name from an email.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.AESUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class UserServlet
 */
public class UserServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(UserServlet.class);
	/**
	 * Message sent when neither lookup nor session yields a user.
	 */
	public static final String USER_NOT_FOUND = "Sorry! User not found.";

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public UserServlet() {
		super();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// Exceptions that escape doProcess are only logged here; nothing further is written to
			// the client.
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get user details: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get user details: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Response res = new Response();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Gson gson = new Gson();

		try {
			User userData = null;
			UserDAO dao = UserDAOFactory.getUserDAO();

			String userId = request.getParameter("userId");
			String email = request.getParameter("email");

			String shouldStoreUserInSessionStr = request.getParameter("userSession");
			// An absent or invalid userSession keeps true; other text goes through
			// Boolean.valueOf, so only "true" in any case gives true, and "yes" gives false.
			boolean shouldStoreUserInSession = Boolean.TRUE; // by default TRUE
			if (StringUtil.isValid(shouldStoreUserInSessionStr)) {
				shouldStoreUserInSession = Boolean.valueOf(shouldStoreUserInSessionStr);
			}

			// Email wins; userId is consulted only when email is missing or fails isSecureInput,
			// and each is decrypted before the lookup.
			if (StringUtil.isValid(email) && SecurityUtil.isSecureInput(email)) { // preferred way to get user id
				email = AESUtil.decrypt(email, "REPLACE_WITH_AES_KEY");
				userData = dao.selectByEmail(email);
			} else if (StringUtil.isValid(userId) && SecurityUtil.isSecureInput(userId)) { // fallback way to get user id
				userId = AESUtil.decrypt(userId, "REPLACE_WITH_AES_KEY");
				// Decrypted text that is not numeric makes parseInt throw, which the catch turns
				// into the generic error.
				userData = dao.select(Integer.parseInt(userId));
			}

			// only the session that is already this user's takes the fresh record
			User sessionUser = (User) request.getSession().getAttribute("user");
			// The ids must match and the record must be verified or the flag true, so an
			// unverified record with userSession=false leaves the session unchanged.
			if (userData != null && sessionUser != null && sessionUser.getUserId() == userData.getUserId()
					&& (userData.isVerified() || shouldStoreUserInSession)) {
				request.getSession().setAttribute("user", userData); // updating the session!
			}

			if (userData == null) {
				userData = UpdatePersonnelDetailsServlet.getUserFromSession(request); // get the user from session
				if (userData == null) {
					res.setStatus(Boolean.FALSE);
					res.setMessage(USER_NOT_FOUND);
					// Returning here still runs the finally block, which writes the false status
					// and message.
					return;
				}
			}

			// Building the response about "user details"
			User user = new User();
			// Only these fields are copied from the record; the cloud limits are fixed at 25 and
			// the YC type at BASIC whatever is stored.
			user.setEmail(userData.getEmail());
			user.setName(userData.getName());
			user.setIsVerified(userData.isVerified());
			user.setUserType(userData.getUserType());
			user.setFtUserType(userData.getFtUserType());
			user.setGcCloudLimit(25);
			user.setFtCloudLimit(25);
			user.setYcUserType(UserType.BASIC);
			
			res.setStatus(Boolean.TRUE);
			// Results holds already-serialized JSON, so the user appears as a string nested inside
			// the Response JSON.
			res.setResults(gson.toJson(user));

		} catch (Exception e) {
			s_logger.error("Failed to show user id: " + ExceptionUtil.getDetails(e));

			res.setStatus(Boolean.FALSE);
			res.setMessage(SignupServletInternal.GENERIC_ERROR);
			return;
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}

	}
	
	/**
	 * Returns an empty string for a null user, an invalid email, or a failure inside TextUtil.
	 */
	public static String getUserName(User loggedInUser) {
		try {
			if (loggedInUser == null) {
				return "";
			} else {
				return StringUtil.isValid(loggedInUser.getEmail()) ? TextUtil.getNameFromEmail(loggedInUser.getEmail()) : "";
			}
		} catch (Exception e) {
			s_logger.error("Failed to extract logged in user name from email - " + com.renvalor.util.ExceptionUtil.getDetails(e));
		}

		return "";
	}

}
