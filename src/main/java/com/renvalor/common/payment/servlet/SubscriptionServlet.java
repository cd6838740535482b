/*
 * Starts a paid subscription for a user from a JSON request and answers with JSON that carries the
 * payment confirmation secret. GET and POST both run doProcess. It checks the body's plan, app and
 * encrypted user id, loads the user, and resolves app, plan type and price through
 * SubscriptionUtil. It then records a payment trail row, finds the customer id and asks
 * SubscriptionUtil to subscribe. Every outcome, success or failure, is written as one serialised
 * Response in a finally block. Plan ids and amounts are static values read from the payment
 * properties when the class loads, and nested mock classes supply fixed invoice and secret values
 * for test automation.
 */
package com.renvalor.common.payment.servlet;

import com.google.gson.Gson;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Invoice;
import com.stripe.model.PaymentIntent;
import com.stripe.model.Subscription;
import com.renvalor.common.dao.PaymentTrailDAO;
import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.common.payment.util.SubscriptionUtil;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SubscriptionServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(SubscriptionServlet.class);

	public static final String STRIPE_API_KEY = "API_KEY";
	/**
	 * Key whose property value is copied into the library-wide Stripe.apiKey at the start of every
	 * doProcess call.
	 */
	public static final String STRIPE_SECRET_KEY = "SECRET_KEY";
	public static final String GC_PRO_PLAN_ID = "GC_PRO_PLAN_ID";
	public static final String GC_PRO_PLAN_AMOUNT = "GC_PRO_PLAN_AMOUNT";
	public static final String FT_PRO_PLAN_ID = "FT_PRO_PLAN_ID";
	public static final String FT_PRO_PLAN_AMOUNT = "FT_PRO_PLAN_AMOUNT";
	
	/**
	 * Each of these static values is read when the class is initialised. A missing key makes get
	 * return null and toString throw, which fails class initialisation and stops the servlet from
	 * loading.
	 */
	public static final String GC_PRO_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PRO_PLAN_ID).toString();
	public static final String FT_PRO_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(FT_PRO_PLAN_ID).toString();

	public static final int GC_PRO_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PRO_PLAN_AMOUNT).toString());
	public static final int FT_PRO_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(FT_PRO_PLAN_AMOUNT).toString());
	
	/**
	 * Keys for the PP variants of the two pro plans; their values are loaded the same way just
	 * below.
	 */
	public static final String GC_PRO_PP_PLAN_ID = "GC_PRO_PP_PLAN_ID";
	public static final String GC_PRO_PP_PLAN_AMOUNT = "GC_PRO_PP_PLAN_AMOUNT";
	public static final String FT_PRO_PP_PLAN_ID = "FT_PRO_PP_PLAN_ID";
	public static final String FT_PRO_PP_PLAN_AMOUNT = "FT_PRO_PP_PLAN_AMOUNT";
	
	public static final String GC_PRO_PP_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PRO_PP_PLAN_ID).toString();
	public static final String FT_PRO_PP_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(FT_PRO_PP_PLAN_ID).toString();

	public static final int GC_PRO_PP_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PRO_PP_PLAN_AMOUNT).toString());
	public static final int FT_PRO_PP_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(FT_PRO_PP_PLAN_AMOUNT).toString());
	
	/**
	 * Keys only; the matching plan ids and amounts are loaded from the payment properties further
	 * down.
	 */
	public static final String GC_PRO_OLD_PLAN_ID = "GC_PRO_OLD_PLAN_ID";
	public static final String GC_PRO_PP_OLD_PLAN_ID = "GC_PRO_PP_OLD_PLAN_ID";
	public static final String GC_PRO_OLD_PLAN_AMOUNT = "GC_PRO_OLD_PLAN_AMOUNT";
	public static final String GC_PRO_PP_OLD_PLAN_AMOUNT = "GC_PRO_PP_OLD_PLAN_AMOUNT";
	public static final String GC_PRO_30_PLAN_AMOUNT = "GC_PRO_30_PLAN_AMOUNT";
	public static final String GC_PRO_30_PLAN_ID = "GC_PRO_30_PLAN_ID";
	
	public static final String FT_PRO_OLD_PLAN_ID = "FT_PRO_OLD_PLAN_ID";
	public static final String FT_PRO_PP_OLD_PLAN_ID = "FT_PRO_PP_OLD_PLAN_ID";
	public static final String FT_PRO_OLD_PLAN_AMOUNT = "FT_PRO_OLD_PLAN_AMOUNT";
	public static final String FT_PRO_PP_OLD_PLAN_AMOUNT = "FT_PRO_PP_OLD_PLAN_AMOUNT";
	public static final String FT_PRO_30_PLAN_AMOUNT = "FT_PRO_30_PLAN_AMOUNT";
	public static final String FT_PRO_30_PLAN_ID = "FT_PRO_30_PLAN_ID";
	
	public static final String GC_PLAN_ID = "GC_PLAN_ID";
	public static final String GC_PLAN_AMOUNT = "GC_PLAN_AMOUNT";
	
	public static final String GC_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PLAN_ID).toString();
	public static final String GC_PRO_OLD_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PRO_OLD_PLAN_ID).toString();
	public static final String GC_PRO_PP_OLD_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PRO_PP_OLD_PLAN_ID).toString();
	public static final String FT_PRO_OLD_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(FT_PRO_OLD_PLAN_ID).toString();
	public static final String FT_PRO_PP_OLD_SUBSCRIPTION_PLAN_ID = FileUtil.loadPaymentProperties().get(FT_PRO_PP_OLD_PLAN_ID).toString();
	public static final String GC_PRO_OLD_SUBSCRIPTION_30_PLAN_ID = FileUtil.loadPaymentProperties().get(GC_PRO_30_PLAN_ID).toString();
	public static final String FT_PRO_OLD_SUBSCRIPTION_30_PLAN_ID = FileUtil.loadPaymentProperties().get(FT_PRO_30_PLAN_ID).toString();

	/**
	 * Amounts must parse as int. A non-numeric property value throws NumberFormatException during
	 * class initialisation.
	 */
	public static final int GC_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PLAN_AMOUNT).toString());
	public static final int GC_PRO_OLD_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PRO_OLD_PLAN_AMOUNT).toString());;
	public static final int GC_PRO_PP_OLD_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PRO_PP_OLD_PLAN_AMOUNT).toString());;
	public static final int FT_PRO_OLD_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(FT_PRO_OLD_PLAN_AMOUNT).toString());;
	public static final int FT_PRO_PP_OLD_SUBSCRIPTION_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(FT_PRO_PP_OLD_PLAN_AMOUNT).toString());;
	public static final int GC_PRO_OLD_SUBSCRIPTION_30_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(GC_PRO_30_PLAN_AMOUNT).toString());;
	public static final int FT_PRO_OLD_SUBSCRIPTION_30_AMOUNT = Integer.parseInt(FileUtil.loadPaymentProperties().get(FT_PRO_30_PLAN_AMOUNT).toString());;
	
	/**
	 * The messages used in IllegalStateException reach the client verbatim, because the catch at
	 * 232 copies the exception message into the response.
	 */
	public static final String USER_NOT_LOGGEDIN = "Sorry! It looks like your session is expired. Please login and try again.";
	public static final String INVALID_REQUEST = "Sorry! It looks like your request is not valid. Please try again.";
	public static final String INVALID_PLAN = "Sorry! It looks like you haven't selected a valid plan. Please select plan from pricing page.";
	public static final String FAILED_SUBSCRIPTION_PLACEHOLDER = "Sorry! Failed to subscribe to @{app} @{plan}. Please try again.";
	public static final String FAILED_SUBSCRIPTION = "Sorry! Failed to subscribe to plan. Please try again.";
	public static final String USER_FAILED_TO_SUBSCRIBE = "Failed to subscribe product!";
	public static final String USER_NOT_FOUND = "Sorry! We couldn't find your account.";
	public static final String PLAN_TYPE_INVALID = "Plan type is not valid in request.";
	public static final String APP_TYPE_INVALID = "App type is not valid in request.";
	
	//Test constants which will be used only for test automation.
	public static final String TEST_CUSTOMER_ID = "test-customer-id";
	/**
	 * MockPaymentIntent returns this value, so in mock runs it becomes the clientSecret sent back
	 * and the first half of the test results string.
	 */
	public static final String TEST_CLIENT_SECRET = "test_secret";
	public static final String TEST_SUBSCRIPTION_ID = "test-subscription-id";
	public static final String MOCK_SUBSCRIPTION = "mockSubscription";

	/**
	 * Both verbs behave the same. Anything that escapes doProcess is only logged, and no further
	 * response is written.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to create Stripe PaymentIntent - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to create Stripe PaymentIntent - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Every check that fails throws IllegalStateException with a message the client may see. Other
	 * exceptions are reported with the generic failure message and also trigger a failure email to
	 * the team.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, StripeException {

		Response res = new Response();
		// The stream is obtained before the try so that the finally block can always write. If
		// obtaining it throws, nothing is written and doGet or doPost only logs the error.
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");
		Gson gson = new Gson();
		
		// app and subType stay null until they are resolved, so an early generic failure passes
		// nulls into the failure message and email. user starts as an empty User, so the email at
		// 237 never receives null.
		App app = null;
		SubscriptionType subType = null;
		User user = new User();

		try {
	
			// Sets a static field shared by every Stripe call in the JVM, and reloads it on every
			// request.
			Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty(STRIPE_SECRET_KEY);

			request.getSession(Boolean.TRUE);
			// An empty body parses to null, which the next check rejects. JSON keys must match the
			// SubscriptionRequest field names.
			SubscriptionRequest subReq = new Gson().fromJson(HTTPRequestReader.readRequestBody(request), SubscriptionRequest.class);
			
			//Reject the request when the body is missing
			if(subReq == null) {
				throw new IllegalStateException(INVALID_REQUEST);
			}
			
			//Reject the request when pay now is triggered from invalid user id
			if(!StringUtil.isValid(subReq.getUserId()) || !SecurityUtil.isSecureInput(subReq.getUserId())) {
				throw new IllegalStateException(INVALID_REQUEST);
			}
			
			// The checks run in order, so a request with both a bad app and a bad plan gets
			// APP_TYPE_INVALID.
			if(!StringUtil.isValid(subReq.getApp()) || !SecurityUtil.isSecureInput(subReq.getApp())) {
				throw new IllegalStateException(APP_TYPE_INVALID);
			}
			
			if(!StringUtil.isValid(subReq.getPlan()) || !SecurityUtil.isSecureInput(subReq.getPlan())) {
				throw new IllegalStateException(PLAN_TYPE_INVALID);
			}

			// The id arrives encrypted and must decrypt to a decimal integer. If it decrypts to
			// "abc", parseInt throws NumberFormatException, which is not an IllegalStateException.
			// It lands in the generic catch, so the client gets getSubscriptionFailedMessage(null,
			// null) and an email goes out with "null" app and plan.
			String decryptUserid = AESUtil.decrypt(subReq.getUserId(), "AES_KEY_PLACEHOLDER");
			int userId = Integer.parseInt(decryptUserid);

			// Only zero is rejected here; any other integer, including a negative one, goes to the
			// DAO lookup.
			if(userId == 0) {
				throw new IllegalStateException(USER_NOT_FOUND);
			}
			
			UserDAO userDAO = UserDAOFactory.getUserDAO();
			user = userDAO.select(userId);			
			
			//Reject the request when user is not found
			if(user == null) {
				throw new IllegalStateException(USER_NOT_FOUND);
			}

			app = SubscriptionUtil.getAppType(subReq);
			subType = SubscriptionUtil.getPlanType(subReq);
			String priceId = SubscriptionUtil.getPriceId(subType,app);
			
			//Reject the request when no price is available for the selected plan
			if(!StringUtil.isValid(priceId)) {
				throw new IllegalStateException(INVALID_PLAN);
			}
			
			// The trail row is written before the customer lookup and the subscribe call, so a
			// click is recorded even when a later step fails.
			new PaymentTrailDAO().insert(user.getUserId(), user.getEmail(), ActivityType.PAYMENT_BUTTON_CLICKED, app.toString(), subType.name());
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with subscription type - " + subType + ", activity - " + ActivityType.PAYMENT_BUTTON_CLICKED);

			String customerId = SubscriptionUtil.getCustomerId(user);

			// This failure goes through the IllegalStateException branch, so the client sees the
			// plan-specific message and no team email is sent.
			if(!StringUtil.isValid(customerId)) {
				throw new IllegalStateException(SubscriptionUtil.getSubscriptionFailedMessage(subType, app));
			}
			
			Subscription subscription = SubscriptionUtil.subscribe(customerId,priceId,user,app,subType,request);

			if (subscription != null) {

				s_logger.info("Subscription created successfully for "+user.getEmail());

				JSONObject data = new JSONObject();
				// If the latest invoice or its confirmation secret is null, the
				// NullPointerException reaches the generic catch. The client is then told the
				// subscription failed even though it was already created.
				data.put("clientSecret", subscription.getLatestInvoiceObject().getConfirmationSecret().getClientSecret());
				data.put("custId", customerId);
				data.put("subId", subscription.getId());
				// The response data is always a one-element list holding clientSecret, custId and
				// subId.
				List<JSONObject> list = new ArrayList<>(data.length());
				list.add(data);
				res.setStatus(Boolean.TRUE);
				res.setData(list);
				
				//Be sure that the following code will be executed only for test automation. 
				if(TContext.isTest()) {
					// Joins the secret and user id with "#". With the mocks and user 42 this gives
					// "test_secret#42".
					res.setResults(subscription.getLatestInvoiceObject().getConfirmationSecret().getClientSecret()  + "#" + user.getUserId());
				}
				
			} else {
				//Reject the request when subscription failed due to any other reason
				throw new IllegalStateException(SubscriptionUtil.getSubscriptionFailedMessage(subType, app));
			}			
			
		} catch (IllegalStateException ise) {
			// Expected rejections keep their own message and send no team email.
			s_logger.error("Failed to create payment intent - " + ExceptionUtil.getDetails(ise));
			res.setStatus(Boolean.FALSE);
			res.setMessage(ise.getMessage());
		} catch (Exception e) {
			s_logger.error("Failed to create payment intent - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			// String.valueOf turns a still-null app or subType into "null" for the email, where
			// toString would have thrown.
			res.setMessage(SubscriptionUtil.getSubscriptionFailedMessage(subType, app));
			SubscriptionUtil.sendSubscriptionFailedEmailToTeam(user, String.valueOf(app), String.valueOf(subType), e.getMessage());
		} finally {
			// Runs for success and failure alike. The HTTP status code is never set here, so
			// clients must read the status field of the JSON.
			output.print(gson.toJson(res));
			output.flush();
		}
	}
	
	/**
	 * Gson fills these fields by name from the request body, and a key absent from the JSON leaves
	 * its field null.
	 */
	public static class SubscriptionRequest {

		private String plan;
		private String app;
		private String userId;
		
		public String getPlan() {
			return plan;
		}

		public String getApp() {
			return app;
		}

		public String getUserId() {
			return userId;
		}

		public void setPlan(String plan) {
			this.plan = plan;
		}

		public void setApp(String app) {
			this.app = app;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
	}
	
	//Be sure that the following code will be executed only for test automation. 
	public class MockSubscription extends Subscription {
		
		/**
		 * These private fields are separate from any state in Subscription, and the overridden
		 * getters and setters read and write only these fields.
		 */
		private String status;
		private Boolean cancelAtPeriodEnd;
		private Long currentPeriodEnd;
		
		/**
		 * Returns a new MockInvoice on every call. Both reads of the confirmation secret in
		 * doProcess therefore get separate objects with the same TEST_CLIENT_SECRET value.
		 */
		public Invoice getLatestInvoiceObject(){
			return new MockInvoice();
		}
		
		public String getStatus() {
			return this.status;
		}
		
		public void setStatus(String status) {
			this.status = status;
		}
		
		public Boolean getCancelAtPeriodEnd() {
			return this.cancelAtPeriodEnd;
		}
		
		public void setCancelAtPeriodEnd(Boolean cancelAtPeriodEnd) {
			this.cancelAtPeriodEnd = cancelAtPeriodEnd;
		}
		
		public Long getCurrentPeriodEnd() {
			return this.currentPeriodEnd;
		}
		
		public void setCurrentPeriodEnd(Long currentPeriodEnd) {
			this.currentPeriodEnd = currentPeriodEnd;
		}
	}
	
	//Be sure that the following code will be executed only for test automation. 
	class MockInvoice extends Invoice {
		/**
		 * Returns a fresh MockPaymentIntent, whose client secret is always TEST_CLIENT_SECRET.
		 */
		public PaymentIntent getPaymentIntentObject(){
			return new MockPaymentIntent();
		}

		/**
		 * Builds a new confirmation secret on each call, filled from MockPaymentIntent, so
		 * doProcess reads TEST_CLIENT_SECRET without any Stripe call.
		 */
		public Invoice.ConfirmationSecret getConfirmationSecret() {
			Invoice.ConfirmationSecret secret = new Invoice.ConfirmationSecret();
			secret.setClientSecret(new MockPaymentIntent().getClientSecret());
			return secret;
		}
	}
	
	//Be sure that the following code will be executed only for test automation. 
	class MockPaymentIntent extends PaymentIntent {
		/**
		 * Fixed secret, independent of any payment intent data.
		 */
		public String getClientSecret() {
			return TEST_CLIENT_SECRET;
		}
	}
	
}
