/*
 * Subscribes an email address to the newsletter and answers with a JSON Response object. doGet and
 * doPost delegate to doProcess. doProcess validates the input with isInputValid, verifies the
 * captcha unless it is disabled or the email is a test id, then either rejects an already
 * subscribed user, creates a new basic user who is subscribed, or turns the flag on for an
 * existing user. The JSON is written in a finally block, so every early return still produces a
 * response.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.RTUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet subscribes the user to the newsletter.
 * 
 */

public class NewsletterSubscriptionServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(NewsletterSubscriptionServlet.class);

	public static final String ALREADY_SUBSCRIBED = "You have already subscribed to the Newsletter";
	
	public static final String SUCCESS_MESSAGE = "Thanks for subscribing to our newsletter.";
	
	/**
	 * True under the no-arg constructor; the boolean constructor can turn off both captcha checks.
	 */
	private boolean isCaptchaRequired = Boolean.TRUE;
	
	public NewsletterSubscriptionServlet(boolean isCaptchaRequired) {
		this.isCaptchaRequired = isCaptchaRequired;
	}
	
	public NewsletterSubscriptionServlet() {
		
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get newsletter subscrption details: " + ExceptionUtil.getDetails(e));

		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get newsletter subscription details: "
					+ ExceptionUtil.getDetails(e));

		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
				.create();
		// This stays null: isInputValid reassigns only its own parameter copy, so the text reaches
		// the client through res, not through this variable.
		String message = null;

		try {
			String emailId = request.getParameter("emailId");
			String gRecaptchaResponse = request.getParameter("captcha");

			// On false, res already holds the status and message, and the return still reaches the
			// finally that prints it.
			if (!isInputValid(emailId, message, gRecaptchaResponse,res, isCaptchaRequired)) {
				return;
			}

			if (isCaptchaRequired && !RTUtil.getTestEmailIds().contains(emailId)) {
				// Verify recaptcha response
				boolean captchaCertified = CaptchaVerifier.verify(gRecaptchaResponse,request);
				if (!captchaCertified) {
					res.setMessage("Sorry! Captcha verification failed");
					res.setStatus(Boolean.FALSE);
					return;
				}
			}
			
			UserDAO userDAO = UserDAOFactory.getUserDAO();
			User user = userDAO.selectByEmail(emailId);
			// There are three outcomes: already subscribed is rejected, an unknown email creates a
			// user, and an existing unsubscribed user is updated below.
			if ((user != null) && (user.isNewsletterSubscription())) {
				res.setMessage(ALREADY_SUBSCRIBED);
				res.setStatus(Boolean.FALSE);
				return;
			}else if (user == null) {
				// The new record gets BASIC user types for all three products, cloud limits of 25
				// and the subscription flag set.
				User addUser = new User();
				addUser.setEmail(emailId);
				addUser.setUserType(UserType.BASIC);
				addUser.setFtUserType(UserType.BASIC);
				addUser.setNewsletterSubscription(true);
				addUser.setGcCloudLimit(25);
				addUser.setFtCloudLimit(25);
				addUser.setYcUserType(UserType.BASIC);
				userDAO.insert(addUser);
				res.setMessage(SUCCESS_MESSAGE);
				res.setStatus(Boolean.TRUE);
				return;
			}
			// Only a known user whose flag is off reaches this update.
			userDAO.updateNewsletterSubscrptionByEmailId(true, emailId);
			res.setMessage(SUCCESS_MESSAGE);
			res.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to send newsletter email to the customer " + ExceptionUtil.getDetails(e));
			res.setMessage(SignupServletInternal.GENERIC_ERROR);
			res.setStatus(Boolean.FALSE);
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}
	}
	/**
	 * Validates the email and, when required, the presence of the captcha response; on failure the
	 * message is set on the response.
	 * 
	 * @return true if the input is valid
	 */
	public static boolean isInputValid(String emailId, String message, String gRecaptchaResponse,Response res, boolean isCaptchaRequired) throws IOException {

		// With a missing email, the captcha check below is skipped because it requires a valid
		// email, so the client sees "Please enter email address".
		if (!StringUtil.isValid(emailId)) {
			message = "Please enter email address";
		}

		// Test email ids from RTUtil skip the captcha presence check, matching the skipped
		// verification in doProcess.
		if (isCaptchaRequired && StringUtil.isValid(emailId) && !RTUtil.getTestEmailIds().contains(emailId) && !StringUtil.isValid(gRecaptchaResponse)) {
			message = "Captcha is missing";
		}

		// A message set by either check fails the input; otherwise res is left untouched.
		if (StringUtil.isValid(message)) {
			res.setMessage(message);
			res.setStatus(Boolean.FALSE);
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
}
