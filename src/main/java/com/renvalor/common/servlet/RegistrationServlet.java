/*
 * Handles a sign-up form post. doPost reads the form parameters and checks that each one is
 * present. It then rejects email domains that match the block list table, verifies the captcha,
 * and calls register. register creates or completes the user row, issues a new API key with a
 * default quota, and emails the key. Every outcome reaches the confirmation page only through the
 * RS_STATUS request attribute, which holds SUCCESS or an error text, and the forward to that page
 * sits in doPost's finally block so it follows every return path unless TContext reports test
 * mode.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.dao.BlockListDAO;
import com.renvalor.common.entity.BlockListData;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.acl.KeyGenerator;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* <p>
*  This is used to register users, if the domain of the given email is black listed then the registration request is declined.
*   
* </p>
*/

public class RegistrationServlet
		extends HttpServlet {
	
	public static final String RQ_PARAM_NAME = "name";
	public static final String RQ_PARAM_EMAILID = "emailId";
	public static final String RQ_PARAM_PASSWORD = "password";
	public static final String RQ_PARAM_COMPANY_NAME = "companyName";
	public static final String RQ_PARAM_PHONE_NUM = "phoneNum";
	public static final String RQ_PARAM_CAPTCHA = "g-recaptcha-response";

	public static final String RS_STATUS = "RS_STATUS";
	public static final String SUCCESS = "SUCCESS";
	/**
	 * Built once when the class loads, so the support address in the message is whatever
	 * EmailConfig returned at that moment; the same holds for TEST_EMAIL.
	 */
	public static final String USER_BLACKLISTED = "We suspect this registration to as a spam activity. Please contact "+ EmailConfig.supportEmail() +" if it isn't the case.";
	
	public static final String CAPTCHA_MISSING = "Captcha is missing";
	public static final String MISSING = "is missing";
	public static final String STRIPE_EMAIL_ID = null;
	public static final String TEST_EMAIL = EmailConfig.supportEmail();
	
	/**
	 * Instances made with the no-argument constructor always demand and verify a captcha; the
	 * boolean constructor lets a caller turn off both the presence check and the verification.
	 */
	private boolean isCaptchaRequired = Boolean.TRUE;
	
	public RegistrationServlet() {
		// default construct
	}
	
	public RegistrationServlet(boolean isCaptchaRequired) {
		this.isCaptchaRequired = isCaptchaRequired;
	}
	
	/**
	 * Collects every missing field in one pass instead of stopping at the first, and reports them
	 * through RS_STATUS on the request, so the caller only gets the boolean back.
	 */
	public static boolean isInputValid(String name, String emailId, String password, String companyName, String phoneNum, String ipAddress, HttpServletRequest request, String gRecaptchaResponse, boolean isCaptchaRequired) {
		
		StringBuilder builder = new StringBuilder();
		
		if (!StringUtil.isValid(name)) {
			builder.append("Name, ");
		}
		
		if (!StringUtil.isValid(emailId)) {
			 builder.append("Email Id, ");
		}
		
		if (!StringUtil.isValid(password)) {
			 builder.append("Password, ");
		}
		
		if (!StringUtil.isValid(companyName)) {
			builder.append("Company Name, ");
		}
		
		if (!StringUtil.isValid(phoneNum)) {
			 builder.append("Phone Number, ");
		}
		
		// captcha is required, when the servlet asks for one, unless this is a test request
		if (isCaptchaRequired && StringUtil.isValid(emailId)) {
			// The captcha is only demanded once an email is present, because
			// DemoRequestServlet.isTestRequest decides from the email whether the request is
			// exempt.
			if (!(DemoRequestServlet.isTestRequest(emailId))
			   &&
			   !StringUtil.isValid(gRecaptchaResponse)) {
			builder.append("Captcha, ");
			}
		}
		
		String errText = builder.toString();
		
		if (StringUtil.isValid(errText)) {
			// Example: name and phone missing gives "Name, Phone Number, "; cutting the last two
			// characters and adding MISSING yields "Name, Phone Number is missing".
			errText = errText.substring(0, errText.length()-2); //drop last ,
			request.setAttribute(RS_STATUS, errText + " " + MISSING);
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;

	}

	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		try {
			App app = App.getApp(request);

			String ipAddress = request.getRemoteAddr();
			
			String name = request.getParameter(RQ_PARAM_NAME);
			String emailId = request.getParameter(RQ_PARAM_EMAILID); 
			String gRecaptchaResponse = request.getParameter(RQ_PARAM_CAPTCHA);
			String password = request.getParameter(RQ_PARAM_PASSWORD);
			String companyName = request.getParameter(RQ_PARAM_COMPANY_NAME);
			String phoneNum = request.getParameter(RQ_PARAM_PHONE_NUM);

			// On failure RS_STATUS is already set by isInputValid, and this return still leads to
			// the forward in finally.
			if (!isInputValid(name,emailId,password,companyName,phoneNum,ipAddress,request, gRecaptchaResponse, isCaptchaRequired)) {
				return;
			}
			
			// block users given by admins
			boolean isNotBlackListed = isNotBlackListedDomain(emailId,ipAddress,app);

			// A blocked domain is refused before the captcha is verified, and
			// isNotBlackListedDomain has already emailed support by this point.
			if (!isNotBlackListed) {
			request.setAttribute(RS_STATUS, USER_BLACKLISTED);
			return;

			}			
			
			// The exemption here compares the email with TEST_EMAIL, ignoring case, which is a
			// separate test from the one isInputValid applies.
			if (isCaptchaRequired
				&&
				!(emailId.equalsIgnoreCase(TEST_EMAIL))) {
				
				boolean captchaCertified = CaptchaVerifier.verify(gRecaptchaResponse,request);
				if (!(captchaCertified)) {
					request.setAttribute(RS_STATUS, "Captcha verification failed.");
					return;
				}			
			}	


			// The key that register returns is not used here; the user receives it by email, and
			// in test mode no email is sent.
			register(name, emailId, password, companyName, phoneNum,ipAddress, request);

			request.setAttribute(RS_STATUS, SUCCESS);
		} //end try 
		catch (Exception e) {
			// Any exception from the block list lookup, the captcha check or register becomes the
			// status text shown on the confirmation page. This includes the IllegalStateException
			// for a failed email.
			request.setAttribute(RS_STATUS, e.getMessage());
			return;

		} finally {

			// Runs on every path, including the early returns and the catch, so the request is
			// always forwarded unless in test mode.
			String confirmationURL = App.getApp(request).registrationConfirmationPage();
			
			// if test mode - no display as it trips the test
			if (!TContext.isTest()) {
				// forward to the confirmation page
				getServletConfig().getServletContext()
						.getRequestDispatcher(confirmationURL)
						.forward(request, response);
			}
		}

	}
	
	/**
	 * Quota values stored with each new API key by register; they are public and not final, so
	 * changing them affects every later registration.
	 */
	public static int DEFAULT_MAX_COUNT = 20;
	public static int DEFAULT_TIME_PERIOD = 24;
	
	static final String BODY_PREFIX = "Hello Friend,<br/><br/>Congratulations, your API Key is: ";
	
	static final String BODY_SUFFIX = "<br/><br/> Thanks for using our service.<br/><br/>Cheers,<br/>Examplesoft Team<br/><br/>"
										; 
	
	static final String SUBJECT_SUFFIX = "  API Key";
	
	public static final String AT = "@";


	
	/**
	 * Reads test mode from TContext so that no key email goes out during tests, then delegates.
	 */
	public static String register(String name, String email, String  password, String enterprise, String phoneNum, String ipAddress, HttpServletRequest request) {
		
		TContext.getTContext();
		
		boolean isTest = TContext.isTest();
		
		return register(name, email, password, enterprise, phoneNum, ipAddress, isTest,request);
		
	}
	
	/**<p>
	 * API to register a trial user, if isTest is true then the email isn't sent out.
	 *  </p>
	 *
	 * @param email email ID
	 * @param isTest is test
	 * @param ipAddress ipAddress
	 * @return the generated API key
	 *
	 */  
	
	
	public static String register(String name, String email, String  password, String enterprise, String phoneNum, String ipAddress, boolean isTest, HttpServletRequest request) {
		
		// Name and phone are not checked here; only email, password and enterprise must pass
		// StringUtil.isValid.
		if (!StringUtil.isValid(email))
			throw new IllegalArgumentException("Email Id is not present");
		
		if (!StringUtil.isValid(password))
			throw new IllegalArgumentException("Password is not present");
		
		if (!StringUtil.isValid(enterprise))
			throw new IllegalArgumentException("Enterprise is not present");
		
		UserDAO userDAO = new UserDAO();
		
		User user = userDAO.selectByEmail(email);
		
		// The stored password is the MD5 hex digest, then Base64-encoded; anything comparing
		// passwords later must apply the same two steps in this order.
		String md5Pwd = CodecUtil.md5Hex(password);
		
		String base64Pwd = CodecUtil.base64Encode(md5Pwd);
		
		if (user == null) {
			
			User addUser = new User();
			addUser.setName(name);
			addUser.setEmail(email);
			addUser.setPassword(base64Pwd);
			addUser.setEnterprise(enterprise);

			addUser.setPhoneNum(phoneNum);

			addUser.setUserType(UserType.BASIC);
			addUser.setFtUserType(UserType.BASIC);
					
			userDAO.insert(addUser);
			// Re-read after the insert so that user carries its stored user id, which the updates
			// and the API key row below need.
			user = userDAO.selectByEmail(email);
		}
		
		// For an existing user the password and phone are only filled in when missing; a user who
		// already has a password keeps it, and the submitted one is ignored.
		if (user.getPassword() == null) {
			 userDAO.updatePasswordByUserId(base64Pwd,user.getUserId());
		}
		
		if (user.getPhoneNum() == null) {
			 userDAO.updatePhoneNumberByUserId(phoneNum,user.getUserId());
		}

		// A fresh key row is inserted on every call, so registering the same email twice gives
		// that user two keys.
		String apiKey = KeyGenerator.generateKey();
		
		APIAccessDAO apiAccessDAO = new APIAccessDAO();
		
		apiAccessDAO.insert(user.getUserId(), apiKey, DEFAULT_MAX_COUNT, DEFAULT_TIME_PERIOD, ipAddress);
		
		// The user and key are already stored when this runs, so a mail failure surfaces as an
		// IllegalStateException without undoing them.
		try {
			String body = BODY_PREFIX + apiKey + BODY_SUFFIX 
					+ EmailSender.buildEmailSignature("Examplesoft Team");
			
			if (!isTest) {
				App app = App.getApp(request);
				String subject = app.toString() + SUBJECT_SUFFIX;					
				EmailSender.send(EmailSender.FROM, email, subject, body, null, null, null);
			}
			
			
			return apiKey;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to send email: " + ExceptionUtil.getDetails(e));
		}
		
	}
	
	// restrict signup going by admin table
	private static boolean isNotBlackListedDomain(String emailId,String ipAddress, App app) throws Exception {
		BlockListDAO blockListDAO = new BlockListDAO();
		List<BlockListData> blacklist = new ArrayList <BlockListData>();
		// The result is matched against each block list entry by substring containment, so an
		// entry blocks any domainName that contains it, not only an equal one.
		String domainName = ParserUtil.plough(emailId, AT);
	
		// The whole table is loaded on every registration, and an empty table lets every email
		// through.
		blacklist = blockListDAO.selectAll();
		
		 boolean check=Boolean.TRUE;

		for(int i = 0;i<blacklist.size();i++){
			if(domainName.contains(blacklist.get(i).getBadDomainName())){
				 check=Boolean.FALSE;
				 break;
			}
		
		}
		
	
		
		//if the user is valid allow them to sign up
		if(check){
			return Boolean.TRUE;
		}else{
		
		String product = app.toString();
		
		String subject =  "User Blocked From " + product + " trial";
		
		String body = "Hello Team" + "\n\n" + "A black listed user has attempted to register for \""+product+"\" API." 
		+ "\n\nE-mail: " + emailId 
		+ "\nIP Address: " + ipAddress + "\n\nCheers,\nExamplesoft Robot";
	
		// Support is notified of each refused attempt before false is returned. If sending throws,
		// the exception reaches doPost's catch, and its message replaces the blocked message.
		EmailSender.send(EmailSender.FROM, EmailConfig.supportEmail(), subject, body);
		
		return Boolean.FALSE;
		}

		
	}

	
}
