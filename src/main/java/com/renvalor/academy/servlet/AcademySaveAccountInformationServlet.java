/*
 * Saves account details sent as a JSON User body, either updating an existing user found by email
 * or creating a new basic, unverified one, and stores the resulting user in the session. doProcess
 * validates name and email first, then for a known user refuses when a succeeded payment exists
 * for the first course returned by AcademyCourseDAO.selectAll, and requires the session user to be
 * that same account before updating. Every path ends in the finally block, which writes the
 * Response as JSON, with data holding the userId on success.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.renvalor.academy.dao.AcademyCourseDAO;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.entity.AcademyCourseData;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.academy.entity.PaymentStatus;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AcademySaveAccountInformationServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(AcademySaveAccountInformationServlet.class);
	public static final String FAILED_ACC_INFO = "Sorry! Failed to save account information due to invalid request.";
	public static final String ALREADY_PAID = "It looks like you have already paid for this course."; 
	public static final String NAME_NOT_FOUND = "Sorry! Couldn't find your full name in request.";
	public static final String EMAIL_NOT_FOUND = "Sorry! Couldn't find your email id in request."; 
	
	/**
	 * Both verbs delegate to doProcess; exceptions escaping it are only logged here, so nothing is
	 * written beyond what doProcess already sent.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to store account informatin - " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to store account informatin - " + ExceptionUtil.getDetails(e));
		}
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Response res = new Response();
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		Gson gson = new Gson();
		
		try {
			// The whole request body is parsed as a User; an empty body makes Gson return null,
			// handled next, while malformed JSON throws into the catch and yields GENERIC_ERROR.
			User accountInfoRequest = gson.fromJson(HTTPRequestReader.readRequestBody(request), User.class);
			
			if(accountInfoRequest == null) {
				s_logger.info(FAILED_ACC_INFO);
				res.setStatus(false);
				res.setMessage(FAILED_ACC_INFO);
				return;
			}
			
			if(!StringUtil.isValid(accountInfoRequest.getName())) {
				res.setStatus(false);
				res.setMessage(NAME_NOT_FOUND);
				return;
			}
			
			if(!StringUtil.isValid(accountInfoRequest.getEmail())) {
				res.setStatus(false);
				res.setMessage(EMAIL_NOT_FOUND);
				return;
			}
			
			// A session is created if absent, because both success paths store the user in it.
			HttpSession session = request.getSession(true);
			UserDAO dao = new UserDAO();
			User userData = dao.selectByEmail(accountInfoRequest.getEmail());
			
			if(userData != null) {
				s_logger.info("User " + accountInfoRequest.getEmail() + " found in DB. Updating account information.");
				// Payment is checked against the first course from selectAll only; an empty list
				// throws here and ends in GENERIC_ERROR.
				List<AcademyCourseData> acCourseData = new AcademyCourseDAO().selectAll();
				int courseId = acCourseData.get(0).getCourseId();
				AcademyPaymentData paymentData = new AcademyPaymentDAO().selectActivePayment(userData.getUserId(), courseId, PaymentStatus.SUCCEEDED.getStatus(), true);
				
				// An existing succeeded payment stops the update and sets redirectTo to "modal"
				// for the client.
				if(paymentData != null){
					res.setStatus(false);
					res.setMessage(ALREADY_PAID);
					res.setRedirectTo("modal");
					return;
				}
				
				User sessionUser = (User) session.getAttribute("user");
				// Updating an existing account requires that the session already holds a user with
				// the same email, compared case-insensitively; otherwise the request is refused
				// with FAILED_ACC_INFO.
				if(sessionUser == null || sessionUser.getEmail() == null || !sessionUser.getEmail().equalsIgnoreCase(userData.getEmail())) {
					res.setStatus(false);
					res.setMessage(FAILED_ACC_INFO);
					return;
				}
				// The stored password is kept unless a new one is sent; a new one is stored as the
				// Base64 of its MD5 hex string, the same encoding used for new users below.
				String password = userData.getPassword();
				if(StringUtil.isValid(accountInfoRequest.getPassword())) {
					String md5Pwd = CodecUtil.md5Hex(accountInfoRequest.getPassword());
					password = CodecUtil.base64Encode(md5Pwd);
				}
				dao.updateNamePasswordPhoneByUserId(accountInfoRequest.getName(), password, accountInfoRequest.getPhoneNum(), userData.getUserId());
				// Reloaded from the database so the session holds the updated row rather than the
				// request object.
				userData = dao.select(userData.getUserId());
				session.setAttribute("user", userData);
				
				JSONObject obj = new JSONObject();
				obj.put("userId", userData.getUserId());
				// The list carries one JSON object, e.g. {"userId": 42}; obj.length() only sets
				// the initial capacity.
				List<JSONObject> list = new ArrayList<>(obj.length());
				list.add(obj);
				res.setData(list);
				res.setStatus(true);
				return;
			}
			
			//If user doesn't exist in User table then we create one
			s_logger.info("Inserting account information for user " + accountInfoRequest.getEmail());
			// New accounts start as BASIC in all three user-type fields and unverified.
			accountInfoRequest.setUserType(UserType.BASIC);
			accountInfoRequest.setFtUserType(UserType.BASIC);
			accountInfoRequest.setHhUserType(UserType.BASIC);
			accountInfoRequest.setIsVerified(false);
			String md5Pwd = CodecUtil.md5Hex(accountInfoRequest.getPassword());
			String base64Pwd = CodecUtil.base64Encode(md5Pwd);
			accountInfoRequest.setPassword(base64Pwd);
			dao.insert(accountInfoRequest);
			
			// Reselected by email to obtain the generated userId for the session and the response.
			userData = dao.selectByEmail(accountInfoRequest.getEmail());
			session.setAttribute("user", userData);
			JSONObject obj = new JSONObject();
			obj.put("userId", userData.getUserId());
			List<JSONObject> list = new ArrayList<>(obj.length());
			list.add(obj);
			res.setData(list);
			res.setStatus(true);
		} catch(Exception e) {
			s_logger.error("Failed to store account informatin - " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			// The client sees a generic message while the exception details go only to the log.
			res.setMessage(SignupServletInternal.GENERIC_ERROR);
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}
	}
}
