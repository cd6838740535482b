/*
 * Handles a profile update for the user held in the session. It reads name, emailId and phoneNum,
 * checks that they are present and that the email passes the corporate and format checks, writes
 * them to the user record, and then reloads that record into the session. Every outcome is
 * reported by filling one Response and printing it as JSON in a finally block, so early returns
 * and exceptions still produce a body. The helpers signal failure by setting the Response status
 * to false rather than throwing, which is why doProcess checks the status after updateUser before
 * it touches the session.
 */
package com.renvalor.yccloud.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCMyProfileServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(YCMyProfileServlet.class);
	
	public static final String EXISTING_EMAIL_ERROR_MSG = "Sorry! Email address is already present in our database.";
	public static final String SUCCESS_MSG = "Congratulations! Your profile details has been saved.";
	public static final String FAILED_MSG = "Sorry! Failed to update your details. Please try again.";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// GET and POST take the same path, so the parameters may arrive either as a query string
		// or as a form body.
		doProcess(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		
		try {
			
			
			String name = request.getParameter("name");
			String email = request.getParameter("emailId");
			String phoneNumber = request.getParameter("phoneNum");
			// isInputValid has already written its message into res, and returning here still runs
			// the finally block that prints it.
			if(!isInputValid(name, email, request, res))
				return;
					
			// These two checks throw, so the client gets the generic message set in the catch
			// below rather than the text given here.
			if(!SignupUtil.isCorporateEmailId(email)) {
				throw new IllegalArgumentException("Please enter corporate email address");
			}
			if(!SignupUtil.validateEmail(email)) {
				throw new IllegalArgumentException("Email address is not valid");
			}
			
			HttpSession session = request.getSession();
			User user = (User)session.getAttribute("user");
			
			updateUser(user, name, email, phoneNumber, res);
			// updateUser reports a taken email or a zero-row update only through res. Stopping
			// here leaves the session untouched and keeps that message in place.
			if (Boolean.FALSE.equals(res.getStatus()))
				return;
			// The session copy is reloaded from the store rather than edited in place.
			// resetSessionUser only logs its own failures, so success is reported either way.
			resetSessionUser(user.getUserId(), request);
			res.setStatus(true);
			res.setMessage(SUCCESS_MSG);
		} catch (Exception e) {
            s_logger.error("Failed to update my profile page - " + ExceptionUtil.getDetails(e));
            res.setStatus(false);
			res.setMessage("Failed to update my profile page");
        } finally {   
            out.print(gson.toJson(res));
            out.flush();
        }  
	}
	
	public static void resetSessionOrg(HttpServletRequest request, String orgId, User loggedInUser, Response res) {
		try {
			UserOrgDAO userOrgDAO = UserOrgDAOFactory.getUserOrgDAO();
			// Loads the org record joined to this user. A non-numeric orgId or a store failure
			// goes to the catch, which reports FAILED_MSG; in that case the org attribute is not
			// removed, because removal comes after the load.
			Org dbOrgData = userOrgDAO.selectJoinedDataByUserIdOrgId(loggedInUser.getUserId(), Integer.parseInt(orgId));
			request.getSession().removeAttribute("org");
			CloudUtil.setOrgInSession(dbOrgData, request);				
		} catch (Exception e) {
			s_logger.error("Failed to update default team: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_MSG);
		}

	}

	public void updateUser(User user, String name, String email , String phoneNumber, Response res) {
		try {
			UserDAO userDao = UserDAOFactory.getUserDAO();
			User userByEmail = userDao.selectByEmail(email);//user already registered with this email
			//Checking user is updating the new email address.if Yes then also checking their is another user with existing email address or not.
			if(userByEmail != null && !user.getEmail().equalsIgnoreCase(email)) {
				res.setStatus(false); 
	        	res.setMessage(EXISTING_EMAIL_ERROR_MSG); return;
			}
			UserDAO dao = UserDAOFactory.getUserDAO();
			int updateCount = dao.updateYCMyProfileDetailWithOutPassword(name, email, phoneNumber, user.getUserId());

			// Zero rows means no record matched the session user's id.
			if (updateCount == 0) {
				res.setStatus(false); 
				res.setMessage(FAILED_MSG); return;
			}
		} catch (Exception e) {
			s_logger.error("Failed to update user profile update - "+ ExceptionUtil.getBriefDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_MSG);
		}

	}
	
	public static void resetSessionUser(int userId, HttpServletRequest request) {
		try {
			UserDAO userDao = UserDAOFactory.getUserDAO();
			User user = userDao.select(userId); //updated profile details 
			// If the record can no longer be found, the session keeps the old user object.
			if(user == null) return;
			
			HttpSession session = request.getSession();
			session.removeAttribute("user");
			session.setAttribute("user", user);
			
		} catch (Exception e) {
			s_logger.error("Failed to reset user object in session - "+ ExceptionUtil.getDetails(e));
		}
	}
	
	public static boolean isInputValid(String userName, String emailId,HttpServletRequest request, Response res) {
		StringBuilder builder = new StringBuilder();

		if (!StringUtil.isValid(userName)) {
			builder.append("Please enter name");
		}
		if (!StringUtil.isValid(emailId)) {
			// Messages are joined with a comma, so when both fields are blank the text is "Please
			// enter name, Please enter email address".
			builder.append(builder.length() > 0 ? ", Please enter email address" : "Please enter email address");
		}
			
		String errText = builder.toString();
		// A non-empty builder means at least one required field was missing.
		if (StringUtil.isValid(errText)) {
			res.setStatus(false);
			res.setMessage(errText);
			return false;
		}
		
		return true;
	}

}
