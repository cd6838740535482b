/*
 * Handles a forgot-password request and replies with a JSON Response object. doGet and doPost both
 * call doProcess, which checks the email and, unless exempt, the captcha, then looks up the user.
 * It then stores a fresh random reset key for that user and app, emails a reset link, and fills a
 * success message. The link and email are built by one of two static senders: the YCC app gets an
 * HTML template from the classpath, every other app gets an inline HTML body. Whatever path
 * doProcess takes, its finally block writes the Response as JSON.
 */
package com.renvalor.common.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FormResponseBoxBuilder;
import com.renvalor.util.RTUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.URLBuilder;
import com.renvalor.yccloud.servlet.YCCloudSignupServletInternal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet sends a password reset link to the user over email.
 */
public class ForgotPasswordServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ForgotPasswordServlet.class);

	/**
	 * The @{color} and @{email} placeholders match the keys doProcess puts in inputMap before
	 * passing this text to TextBuilder.buildText.
	 */
	private static final String SUCCESS_MESSAGE = "Email has been sent to <strong class=\"@{color}\">@{email}</strong>. Please follow the instructions to reset your password.";
	
	/**
	 * Built once when the class loads; doProcess picks it over SUCCESS_MESSAGE when
	 * App.isToolkitApp(app) is true, and it takes only @{email}.
	 */
	public static final String SUCCESS_MESSAGE_TOOLKIT = new FormResponseBoxBuilder.Builder().setResponseContentClasses("response-success has-response-icon")
			.addResponseHeading("Congratulations!")
			.addResponseMessage("Email has been sent to <span class=\"font-color-secondary font-semibold\">@{email}</span>. Please follow the instructions to reset your password.")
			.build();

	public static final String FORGOT_PWD_URL = "./forgot-password";
	
	public static final String ENTER_FORGOT_PWD_MDG = "Please enter email address";
	
	public static final String ENTER_CAPTCHA_MDG = "Please select captcha";

	/**
	 * The no-arg constructor keeps this true, so captcha checks apply unless a caller passes false
	 * to the other constructor.
	 */
	private boolean isCaptchaRequired = Boolean.TRUE;

	
	public ForgotPasswordServlet() {
		
	}
	public ForgotPasswordServlet(boolean isCaptchaRequired) {
		this.isCaptchaRequired = isCaptchaRequired;
	}

	/**
	 * doProcess already writes its own JSON reply in its finally block, so this catch only logs.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to send forgot password link: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Each check that fails sets a message and returns early, and the finally block still prints
	 * it. Order matters: input, then captcha, then user lookup, then key storage, then email, then
	 * success text.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {

		Response res = new Response();
		// The charset is set before getWriter is called so the writer encodes the JSON as UTF-8.
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

		try {

			Map<String, Object> inputMap = new HashMap<>();

			String email = request.getParameter("emailid");
			
			String isAcademyParam = request.getParameter("isAcademy");
			// A missing or blank parameter gives false; Boolean.valueOf is true only for "true" in
			// any letter case.
			boolean isAcademy = StringUtil.isValid(isAcademyParam) ? Boolean.valueOf(isAcademyParam) : Boolean.FALSE;

			String isAcademyCheckoutParam = request.getParameter("isAcademyCheckout");
			boolean isAcademyCheckout = StringUtil.isValid(isAcademyCheckoutParam) ? Boolean.valueOf(isAcademyCheckoutParam) : Boolean.FALSE;

			// validate input
			if (!StringUtil.isValid(email)) {
				res.setMessage(ENTER_FORGOT_PWD_MDG);
				res.setStatus(Boolean.FALSE);
				return;
			}
				
			String gRecaptchaResponse = request.getParameter("captcha");
			
			// Emails in RTUtil.getTestEmailIds() skip both captcha checks, here and in the
			// verification below.
			if (isCaptchaRequired && StringUtil.isValid(email) && !RTUtil.getTestEmailIds().contains(email) && !StringUtil.isValid(gRecaptchaResponse)) {
				res.setMessage(ENTER_CAPTCHA_MDG);
				res.setStatus(Boolean.FALSE);
				return;
			}

			if (isCaptchaRequired && !RTUtil.getTestEmailIds().contains(email)) {
				// Verify recaptcha response
				boolean captchaCertified = CaptchaVerifier.verify(gRecaptchaResponse, request);
				if (!captchaCertified) {
					res.setMessage("Sorry! Captcha verification failed");
					res.setStatus(Boolean.FALSE);
					return;
				}
			}

			UserDAO userDao = UserDAOFactory.getUserDAO();
			// An unknown email ends here with an error message, before any key is stored or mail
			// is sent.
			User user = userDao.selectByEmail(email);
			if (user == null) {
				res.setMessage("Sorry! Your account doesn't exist");
				res.setStatus(Boolean.FALSE);
				return;
			}
			App app = App.getApp(request);
			// The link carries the user id as Base64 of its decimal text, e.g. user id 42 gives
			// "NDI=".
			String id = CodecUtil.base64Encode(Integer.toString(user.getUserId()));
			// nextInt covers the whole int range, so the key may be negative; it is sent as Base64
			// of its decimal text, minus sign included.
			int keyToken = new SecureRandom().nextInt();
			ResetPasswordKeyDAO resetDAO = new ResetPasswordKeyDAO();
			// A non-zero result is taken to mean a key row already exists for this user and app.
			// That row is overwritten; otherwise a new one is inserted, keeping one current key
			// per user and app.
			if (resetDAO.selectByUserId(user.getUserId(),app.toString()) != 0) {
				resetDAO.updateResetKey(user.getUserId(), keyToken,app.toString());
			} else {
				resetDAO.insertReset(user.getUserId(), keyToken, app.toString());
			}
			
			if(app.equals(App.YCC)) {
 				sendResetPasswordLinkForYcrash(id, keyToken, app, user, email, request, isAcademy, isAcademyCheckout);
			} else {
				sendResetPasswordEmailForOtherApps(id, keyToken, app, user, email, request);
			}
			
			// For example, GC_EASY gives "blue", FAST_THREAD gives "orange", and any other app
			// gives "green".
			String color = (App.GC_EASY.equals(app)) ? "blue" : App.FAST_THREAD.equals(app) ? "orange" : "green";
			inputMap.put("email", email);
			inputMap.put("color", color);

			ContentProvider cp = new ContentProvider("gc-forgot-password", request);
			// The chosen template passes through ContentProvider under the "gc-forgot-password"
			// key before its placeholders are filled.
			String message = TextBuilder.buildText(cp.getContent(App.isToolkitApp(app) ? SUCCESS_MESSAGE_TOOLKIT : SUCCESS_MESSAGE),
					inputMap);

			res.setMessage(message);
			res.setStatus(Boolean.TRUE);
		} catch (IllegalArgumentException iae) {
			s_logger.error("Failed to send reset password email to the customer " + ExceptionUtil.getDetails(iae));
			res.setMessage(iae.getMessage());
			res.setStatus(Boolean.FALSE);
		} catch (Exception e) {
			s_logger.error("Failed to send reset password email to the customer " + ExceptionUtil.getDetails(e));
			res.setMessage(SignupServletInternal.GENERIC_ERROR);
			res.setStatus(Boolean.FALSE);
		} finally {
			// Runs on every path, including the early returns and both catch blocks, so the client
			// always gets a JSON body.
			out.print(gson.toJson(res));
			out.flush();
		}

	}
	
	/**
	 * The link has three Base64 query values: id (user id), key (reset token) and a (app name). In
	 * a test context the URL is still built but no email is sent. A null user name becomes
	 * "Friend".
	 */
	public static void sendResetPasswordEmailForOtherApps(String id,int keyToken, App app,User user,String email,HttpServletRequest request) throws IOException, Exception {
		String host = URLBuilder.urlPrefix(request);
		StringBuilder resetURL = new StringBuilder();
		resetURL.append(host).append("/reset-password-link").append("?id=").append(id).append("&key=").append(CodecUtil.base64Encode(Integer.toString(keyToken))).append("&a=").append(CodecUtil.base64Encode(app.toString()));
		if (!TContext.isTest()) {
			String subject = "Reset your " + app.toString() + " password";
			String userName = user.getName() != null ? user.getName() : "Friend";
			StringBuilder body = new StringBuilder();
			body.append("Hello ").append(userName).append(",<br/><br/>")
					.append("Someone recently requested a password change for your ").append(app.toString()).append(" account. If this was you, you can set a ")
					.append("<a href=").append(resetURL.toString()).append(">new password here</a>.<br/><br/>")
					.append(EmailSender.buildEmailSignature("Renvalor Team"));
			EmailSender.send(EmailSender.FROM, email, subject, body.toString(), null, null, null);
		}
	}
 
	/**
	 * In a test context this returns before building anything. Otherwise the link matches the
	 * other sender's, with optional lp values, and is placed in an HTML template from the
	 * classpath.
	 */
	public static void sendResetPasswordLinkForYcrash(String id, int keyToken, App app, User user, String email,
			HttpServletRequest request, boolean isAcademy, boolean isAcademyCheckout) throws Exception {
		try {

			if (TContext.isTest()) {
				return;
			}

			String host = URLBuilder.urlPrefix(request);
			StringBuilder resetURL = new StringBuilder();
			resetURL.append(host).append("/reset-password-link").append("?id=").append(id).append("&key=")
					.append(CodecUtil.base64Encode(Integer.toString(keyToken))).append("&a=")
					.append(CodecUtil.base64Encode(app.toString()));

			// If both flags are true, both lp parameters are appended, "acd" first and then
			// "acdc".
			if (isAcademy) {
				resetURL.append("&lp=acd");
			}

			if (isAcademyCheckout) {
				resetURL.append("&lp=acdc");
			}

			String subject = "Reset your " + app.toString() + " password";
			String userName = user.getName() != null ? user.getName() : "Friend";

			StringBuilder emailSubject = new StringBuilder();
			StringBuilder emailContent = new StringBuilder();
			emailSubject.append(subject);
			emailContent.append("Someone recently requested a password change for your ").append(app.toString())
					.append(" account. If this was you, you can set a new password using below link.");

			// The template is found through the class loader of YCCloudSignupServletInternal, so
			// it must be on that loader's classpath.
			ClassLoader classLoader = new YCCloudSignupServletInternal().getClass().getClassLoader();
			// If the resource is absent, getResource returns null, and the exception that follows
			// is caught, logged and rethrown below.
			File file = new File(classLoader.getResource("yc-reset-password-email-template.html").getFile());

			String htmlTemplatePath = file.getAbsolutePath().replaceAll("%20", " ");
			InputStream is = classLoader.getResourceAsStream("yc-reset-password-email-template.html");
			BufferedReader buf = new BufferedReader(new InputStreamReader(is));

			// Reads the template line by line and ends each line with "\n", so the result uses
			// "\n" line endings whatever the file had.
			String line = buf.readLine();
			StringBuilder sb = new StringBuilder();
			while (line != null) {
				sb.append(line).append("\n");
				line = buf.readLine();
			}
			buf.close();
			is.close();

			Map<String, Object> inputMap = new HashMap<String, Object>();
			// The keys resetURL, emailSubject, emailContent, customerName and year are the names
			// TextBuilder.buildText gets for filling the template; the three text values are
			// passed as StringBuilders, not Strings.
			inputMap.put("resetURL", resetURL);
			inputMap.put("emailSubject", emailSubject);
			inputMap.put("emailContent", emailContent);
			inputMap.put("customerName", userName);
			// The current year from the server's local date.
			inputMap.put("year", LocalDate.now().getYear());

			String body = TextBuilder.buildText(sb.toString(), inputMap);
			EmailSender.send(EmailSender.FROM, email, subject, body.toString(), null, null, null);

		} catch (Exception e) {
			// The catch logs the recipient and rethrows, so doProcess still reports the generic
			// error to the client.
			s_logger.error(
					"Failed to send reset password link to " + email + ", due to " + ExceptionUtil.getDetails(e));
			throw e;
		}

	}

}
