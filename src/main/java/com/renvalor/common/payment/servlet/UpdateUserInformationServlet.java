/*
 * Records a completed paid plan for a user from a JSON request, then reports success or failure as
 * a JSON Response. doProcess checks the session, parses the body into UserUpdateRequest, and
 * validates and decodes its fields into a User. buildQuery and executeUpdate then turn the User's
 * populated fields into a parameterised UPDATE keyed by email. After the update the user is
 * reloaded by email, may be stored in the session, and two trail rows are written. The JSON reply
 * is always written from a finally block.
 */
package com.renvalor.common.payment.servlet;

import com.google.gson.Gson;
import com.renvalor.common.dao.PaymentTrailDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateUserInformationServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(UpdateUserInformationServlet.class);

	public static final String INVALID_REQUEST = "Sorry! Failed to update user information due to invalid request.";
	public static final String AUTH_KEY = "authKey";
	public static final String AUTH_VALUE = "REPLACE_WITH_AUTH_VALUE";
	public static final String STRIPE_CUSTOMER_ID_INVALID = "Stripe customer id is not valid.";
	public static final String STRIPE_SUBSCRIPTION_ID_INVALID = "Stripe subscription id is not valid.";
	public static final String INVALID_EMAIL = "Email id is not valid.";
	public static final String INVALID_APP = "App name is not valid.";
	public static final String INVALID_PLAN_TYPE = "Plan type is not valid.";

	private static final long TOTAL_CHECK_TIME = 2  * 60 * 1000;
	private static final int INTERVAL = 5 * 1000;

	/**
	 * Exceptions that escape doProcess, such as getWriter failing before its try block, are only
	 * logged here, so no JSON reply is written for them.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to update user informatin - " + ExceptionUtil.getDetails(e));
		} 
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to update user informatin - " + ExceptionUtil.getDetails(e));
		} 
	}

	/**
	 * Messages of IllegalStateException reach the client unchanged, while any other exception is
	 * replaced by the generic signup error text.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		Response res = new Response();
		PrintWriter out = response.getWriter();
		response.setContentType("application/json"); 
		response.setCharacterEncoding("UTF-8");
		Gson gson = new Gson();
		try {
			// Only the presence of a non-empty authKey session attribute is checked here; its
			// value is not compared with anything.
			String authValue = (String)request.getSession().getAttribute(AUTH_KEY);
			if(!StringUtil.isValid(authValue)){
				throw new IllegalStateException("Sorry! Access Denied");
			}

			// Gson returns null for an empty body, which the following check turns into
			// INVALID_REQUEST.
			UserUpdateRequest userReq = gson.fromJson(HTTPRequestReader.readRequestBody(request), UserUpdateRequest.class);
			
			if(userReq == null){
				throw new IllegalStateException(INVALID_REQUEST);
			}
			
			// Each field must be non-empty and pass isSecureInput; fields are checked in order, so
			// the first bad field decides the message returned.
			if(!StringUtil.isValid(userReq.getEmail()) || !SecurityUtil.isSecureInput(userReq.getEmail())){
				throw new IllegalStateException(INVALID_EMAIL);
			}
			
			if(!StringUtil.isValid(userReq.getCustId()) || !SecurityUtil.isSecureInput(userReq.getCustId())){
				throw new IllegalStateException(STRIPE_CUSTOMER_ID_INVALID);
			}
			
			if(!StringUtil.isValid(userReq.getSubId()) || !SecurityUtil.isSecureInput(userReq.getSubId())){
				throw new IllegalStateException(STRIPE_SUBSCRIPTION_ID_INVALID);
			}
			
			if(!StringUtil.isValid(userReq.getA()) || !SecurityUtil.isSecureInput(userReq.getA())){
				throw new IllegalStateException(INVALID_APP);
			}
			
			if(!StringUtil.isValid(userReq.getP()) || !SecurityUtil.isSecureInput(userReq.getP())){
				throw new IllegalStateException(INVALID_PLAN_TYPE);
			}

			// The app name arrives AES-encrypted in field a and is mapped to an App by
			// lineantValueOf.
			String appStr = AESUtil.decrypt(userReq.getA(), "REPLACE_WITH_AES_KEY");
			App app = App.lineantValueOf(appStr);

			// The result always equals the request's userSession flag, and a JSON body without
			// that key leaves the primitive at false.
			boolean shouldStoreUserInSession = Boolean.TRUE;
			if(!userReq.isUserSession()){
				shouldStoreUserInSession = userReq.isUserSession();
			}

			String customerId = userReq.getCustId();
			String subId = userReq.getSubId();
			// The email arrives base64-encoded, and the decoded value is both written and used as
			// the WHERE key.
			String email = CodecUtil.base64Decode(userReq.getEmail());

			String planType = AESUtil.decrypt(userReq.getP(), "REPLACE_WITH_AES_KEY"); //Any of Pro/Pro++.
			// Anything other than "PRO", ignoring case, becomes PREMIUM_PP: "pro" gives PREMIUM,
			// while "Pro++" or an unexpected string gives PREMIUM_PP.
			UserType userType = "PRO".equalsIgnoreCase(planType) ? UserType.PREMIUM : UserType.PREMIUM_PP; 

			User user = new User();
			user.setStripeCustomerId(customerId);
			user.setEmail(email);
			
			// GC_EASY fills the plain columns and every other app fills the ft columns. Nulling
			// the other subscription id keeps that column out of the query, because buildQuery
			// skips empty values.
			if(App.GC_EASY==app){
				user.setUserType(userType);
				user.setStripeSubscriptionId(subId);
				user.setFtStripeSubscriptionId(null);
			}
			else{
				user.setFtUserType(userType);
				user.setFtStripeSubscriptionId(subId);
				user.setStripeSubscriptionId(null);
			}

			// Since the customer id was validated, the SET list always has a column. For GC_EASY
			// with no other User values it reads "UPDATE user set stripe_customer_id=?,
			// stripe_subscription_id=?, user_type=? WHERE email=?".
			String query = buildQuery(user);
			if(!StringUtil.isValid(query)){
				s_logger.error("Failed to build the update dynamic query.");
				throw new IllegalStateException(INVALID_REQUEST);
			}

			// The update runs on its own connection inside executeUpdate, and the reload comes
			// after it, so the session and trail rows see the new plan.
			UserDAO dao = UserDAOFactory.getUserDAO();
			executeUpdate(query, user);
			User userData = dao.selectByEmail(user.getEmail());
			
			// The reloaded user goes into the session if the account is verified or the caller
			// asked for it.
			if(userData != null && (userData.isVerified() || shouldStoreUserInSession)){
				request.getSession().setAttribute("user", userData);
			}

			s_logger.info("Inserting a new record in payment_trail table for user - " + userData.getUserId());
			// The payment trail row stores PAYMENT_SUCCEEDED with the app name and the decrypted
			// plan text.
			new PaymentTrailDAO().insert(userData.getUserId(), userData.getEmail(), ActivityType.PAYMENT_SUCCEEDED, 
					app.toString(), planType);
			s_logger.info("New record inserted in payment_trail table for user - " + userData.getUserId() + " with subscription - " + app.toString() + planType + ", activity - " + ActivityType.PAYMENT_SUCCEEDED);

			// The status trail records a move from BASIC to the new type under the event name
			// "invoice.paid".
			SubscriptionWebhookNotificationServlet.insertStripeSubscriptionStatusTrail(userData, 
					app.toString(), UserType.BASIC, userType, "invoice.paid");

			// Status becomes true only after the update and both trail inserts have finished
			// without throwing.
			res.setStatus(Boolean.TRUE);

		} catch (IllegalStateException ise) {
			s_logger.error("Failed to update user informatin - " + ExceptionUtil.getDetails(ise));
			res.setStatus(Boolean.FALSE);
			res.setMessage(ise.getMessage());
		} catch (Exception e) {
			s_logger.error("Failed to update user informatin - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(SignupServletInternal.GENERIC_ERROR);
		} finally {
			// Runs on every path through the try block, so the caller always gets one JSON
			// Response.
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	/**
	 * Returns true when the type for the given app, the plain type for GC_EASY or the ft type for
	 * FAST_THREAD, is still BASIC.
	 */
	private static boolean shouldWait(App app, User user) {
		if(App.GC_EASY == app && UserType.BASIC == user.getUserType())
			return Boolean.TRUE;
		else if(App.FAST_THREAD == app && UserType.BASIC == user.getFtUserType())
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Here the app value is base64-decoded rather than decrypted and compared with GC_EASY's name.
	 * For any other app it moves the subscription id into the ft column and clears the plain one.
	 */
	private static void setUserType(String app, String planType, User userReq) throws Exception{
		app = CodecUtil.base64Decode(app);
		planType = AESUtil.decrypt(planType, "REPLACE_WITH_AES_KEY"); //Any of Pro/Pro++.
		UserType userType = "PRO".equalsIgnoreCase(planType) ? UserType.PREMIUM : UserType.PREMIUM_PP; 
		if(App.GC_EASY.toString().equals(app))
			userReq.setUserType(userType);
		else{
			userReq.setFtUserType(userType);
			userReq.setFtStripeSubscriptionId(userReq.getStripeSubscriptionId());
			userReq.setStripeSubscriptionId(null);
		}
	}

	// Binds the values of the user in the same order as buildQuery places them.
	private static void executeUpdate(String query, User user) throws Exception {
		// The conditions must mirror buildQuery exactly, or the placeholder count and the bound
		// values drift apart. For a non-GC_EASY app the bindings are 1 customer id, 2 ft
		// subscription id, 3 ft user type, 4 email.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query);) {
			int index = 1;
			if(StringUtil.isValid(user.getStripeCustomerId()))
				statement.setString(index++, user.getStripeCustomerId());
			if(StringUtil.isValid(user.getStripeSubscriptionId()))
				statement.setString(index++, user.getStripeSubscriptionId());
			if(StringUtil.isValid(user.getFtStripeSubscriptionId()))
				statement.setString(index++, user.getFtStripeSubscriptionId());
			if(user.getUserType() != null)
				statement.setString(index++, user.getUserType().toString());
			if(user.getFtUserType() != null)
				statement.setString(index++, user.getFtUserType().toString());
			statement.setString(index, user.getEmail());
			statement.executeUpdate();
		}
	}

	/**
	 * Each populated field appends "column=?," in a fixed order, and the comma after the last one
	 * is trimmed. Any exception yields "", which doProcess treats as an invalid request.
	 */
	private static String buildQuery(User user){
		try{
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE user set");

			if(StringUtil.isValid(user.getStripeCustomerId()))
				sb.append(" stripe_customer_id=?,");

			if(StringUtil.isValid(user.getStripeSubscriptionId()))
				sb.append(" stripe_subscription_id=?,");

			if(StringUtil.isValid(user.getFtStripeSubscriptionId()))
				sb.append(" ft_stripe_subscription_id=?,");

			if(user.getUserType() != null)
				sb.append(" user_type=?,");

			if(user.getFtUserType() != null)
				sb.append(" ft_user_type=?,");

			if(sb.charAt(sb.length()-1)==',')
				sb.deleteCharAt(sb.length()-1);

			sb.append(" WHERE email=?");
			return sb.toString();
		}
		catch(Exception e){
			s_logger.error("Failed to build query to update the user - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	/**
	 * last_updated is filled by the database's now(), so only the four placeholders are bound.
	 */
	private static String INSERT_SUBSCRIPTION_STATUS_TRAIL_DATA_SQL = "INSERT INTO stripe_subscription_status_trail"
			+ " (user_id, product, prev_user_type, curr_user_type, last_updated)"
			+ " VALUES (?, ?, ?, ?, now())";

	/**
	 * Rejects a non-positive userId and empty plan types before touching the database, and product
	 * is not checked. Any database failure is logged with all four values and rethrown as an
	 * IllegalStateException with a fixed message.
	 */
	public void insert(int userId, String product, String prevUserType, String currUserType) {
		if (userId <= 0) {
			throw new IllegalStateException("User Id can not be less than 0");
		}

		if (!StringUtil.isValid(prevUserType)) {
			throw new IllegalStateException("Previous plan isn't valid!");
		}

		if (!StringUtil.isValid(currUserType)) {
			throw new IllegalStateException("Current plan isn't valid!");
		}

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_SUBSCRIPTION_STATUS_TRAIL_DATA_SQL);) {
			statement.setInt(1, userId);
			statement.setString(2, product);
			statement.setString(3, prevUserType);
			statement.setString(4, currUserType);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert data in stripe_subscription_status_trail : " + userId 
					+ ", " + product + ", " + prevUserType + ", " + currUserType
					+ ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the "
					+ "stripe_subscription_status_trail data");
		}
	}

	/**
	 * Gson target for the request body, with fields matched by the JSON keys email, custId, subId,
	 * a, p and userSession. The email is base64-encoded, and a and p hold AES-encrypted app and
	 * plan names.
	 */
	static class UserUpdateRequest {

		private String email;

		private String custId;

		private String subId;

		private String a;

		private String p;

		private boolean userSession;

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getCustId() {
			return custId;
		}

		public void setCustId(String custId) {
			this.custId = custId;
		}

		public String getSubId() {
			return subId;
		}

		public void setSubId(String subId) {
			this.subId = subId;
		}

		public String getA() {
			return a;
		}

		public void setA(String a) {
			this.a = a;
		}

		public String getP() {
			return p;
		}

		public void setP(String p) {
			this.p = p;
		}

		public boolean isUserSession() {
			return userSession;
		}

		public void setUserSession(boolean userSession) {
			this.userSession = userSession;
		}

	}

}
