/*
 * Handles a signed-in user's request to cancel a subscription right away, to cancel it at the end
 * of the billing cycle, or to undo a pending end-of-cycle cancellation. doGet and doPost both hand
 * off to doProcess. doProcess reads a JSON SubscriptionCancelRequest, checks it and the session
 * user, and loads the user's Stripe subscription for the chosen app. It records each step in the
 * payment trail, applies the change through Stripe and writes a JSON Response from its finally
 * block. An IllegalStateException sends its own message to the client, while any other error sends
 * CANCEL_FAILED. In test context the subscription comes from a request attribute and no Stripe
 * update is made.
 */
package com.renvalor.common.payment.servlet;

import com.google.gson.Gson;
import com.stripe.exception.StripeException;
import com.stripe.model.Subscription;
import com.stripe.param.SubscriptionCancelParams;
import com.stripe.param.SubscriptionUpdateParams;
import com.renvalor.common.dao.PaymentTrailDAO;
import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.common.payment.util.SubscriptionUtil;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SubscriptionCancelServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(SubscriptionCancelServlet.class);
	
	/**
	 * Values compared against SubscriptionUtil.getCancelRequestType; any value other than
	 * "immediately" takes the end-of-cycle path, which then treats "reactivate" as a reactivation
	 * and everything else as a cancel at period end.
	 */
	public static final String IMMEDIATE_CANCEL_PARAM = "immediately";
	public static final String CANCEL_END_OF_BILLING_CYCLE_PARAM = "ebc";
	public static final String REACTIVATE_CANCEL_PARAM = "reactivate";
	
	public static final String CANCEL_FAILED = "Sorry! Failed to cancel your subscription. Please try again later.";
	public static final String NOT_SUBSCRIBE = "Sorry! It looks like you haven't subscribe to any plans in ";
	public static final String CANCELED_IMMEDIATELY = "Congratulations! Your subscription has been canceled successfully.";
	/**
	 * TextBuilder.buildText fills @{cancellationDate} and @{logType} from the map that doProcess
	 * builds in the end-of-cycle branch.
	 */
	public static final String CANCELED_AT_BILLING_END = "Congratulations! Your subscription has been set to cancel at the end of billing cycle. "
			+ "Your subscription will end on @{cancellationDate}. You can analyze @{logType} until then.";
	public static final String REACTIVATED = "Congratulations! Your subscription has been reactivated successfully.";
	public static final String ALEADY_CANCELLED_SUBSCRIPTION = "Sorry! you have already canceled your subscription.";
	public static final String SUBJECT_SUBSCRIPTION_CANCELED = "Subscription Canceled!";
	public static final String SUBJECT_SUBSCRIPTION_REACTIVATED = "Subscription Reactivated!";
	
	/**
	 * Stripe status of a subscription that has already ended; doProcess rejects such subscriptions
	 * before making any change.
	 */
	public static final String STATUS_CANCELED = "canceled";

	/**
	 * doProcess catches its own errors and writes the JSON reply, so this catch only logs errors
	 * thrown outside that try, for example from getOutputStream, and sends nothing further.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		try{
			doProcess(request, response);
		} catch (Exception e){
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		try{
			doProcess(request, response);
		} catch (Exception e){
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, StripeException
	{
		// Exactly one success branch or catch block fills res, and the finally block serializes it
		// whatever happened.
		Response res = new Response();
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");
        Gson gson = new Gson();
        
		try
        {
			// Gson returns null for an empty body, which the next check rejects; keys missing from
			// the JSON leave fields null, and StringUtil.isValid then fails them.
			SubscriptionCancelRequest cancelReq = new Gson().fromJson(HTTPRequestReader.readRequestBody(request), SubscriptionCancelRequest.class);
			
			if(cancelReq == null)
			{
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			 
			// getApp returns the appType field, so the client must send the key "appType".
			if(!StringUtil.isValid(cancelReq.getApp()) || !SecurityUtil.isSecureInput(cancelReq.getApp()))
			{
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			if(!StringUtil.isValid(cancelReq.getType()) || !SecurityUtil.isSecureInput(cancelReq.getType()))
			{
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			App app = SubscriptionUtil.getAppType(cancelReq);
			String requestType = SubscriptionUtil.getCancelRequestType(cancelReq);
			
			if(app == null)
			{
				s_logger.error("App or Cancel Type is not valid. App - " +  app + ", Cancel Type - " + requestType);
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			// getSession(true) creates a session when none exists, so a user who is not logged in
			// shows up as a null "user" attribute rather than a null session.
			HttpSession session = request.getSession(Boolean.TRUE);
			User user = (User)session.getAttribute("user");
			
			if(user == null)
			{
				throw new IllegalStateException("Sorry! It looks like your session is expired. Please login and try again.");
			}
			
			// BASIC means the user has no paid plan for this app, so there is nothing to cancel or
			// reactivate.
			SubscriptionType subscriptionType = SubscriptionUtil.getSubscriptionTypeByUserType(app, user);
			if(SubscriptionType.BASIC == subscriptionType){
				throw new IllegalStateException(NOT_SUBSCRIBE + app);
			}
			
			PaymentTrailDAO dao = new PaymentTrailDAO();
			// The click is logged before any Stripe call, so it is recorded even when the
			// cancellation later fails.
			dao.insert(user.getUserId(), user.getEmail(), ActivityType.SUBSCRIPTION_CANCEL_BUTTON_CLICKED, app.toString(), subscriptionType.toString());
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + ActivityType.SUBSCRIPTION_CANCEL_BUTTON_CLICKED);
			
			String subscirptionId = SubscriptionUtil.getSubscriptionIdByApp(app, user);
			Subscription subscription = null;
			
			// Test runs must put a mock subscription under "mockSubscription"; otherwise the id
			// stored on the user for this app is fetched from Stripe.
			if(TContext.isTest()) {
				subscription = (SubscriptionServlet.MockSubscription)request.getAttribute("mockSubscription");
			} else {
				subscription = Subscription.retrieve(subscirptionId);
			}
			
			boolean isReactivateReq = isReactivateRequest(requestType);
			// A request is refused if the subscription has already ended, or if it is already
			// flagged to cancel at period end and this is not a reactivation. For example, status
			// "active" with the flag set passes with type "reactivate" and is refused with type
			// "ebc".
			if( STATUS_CANCELED.equals(subscription.getStatus()) || (subscription.getCancelAtPeriodEnd() && !isReactivateReq)) {
				throw new IllegalStateException(ALEADY_CANCELLED_SUBSCRIPTION);
			}
			
			//Cancel immediately
			if(StringUtil.isValid(requestType) && IMMEDIATE_CANCEL_PARAM.equals(requestType))
	        {
	            // Empty params cancel at once with Stripe's defaults, and the call returns the
	            // updated subscription.
	            SubscriptionCancelParams params = SubscriptionCancelParams.builder().build();
	            subscription = subscription.cancel(params);
	            
	            dao.insert(user.getUserId(), user.getEmail(), ActivityType.SUBSCRIPTION_CANCELED, app.toString(), subscriptionType.toString());
				s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + ActivityType.SUBSCRIPTION_CANCELED);
				
	            s_logger.info("Subscription has been canceled immediately for customer - " + user.getUserId());
	            res.setStatus(Boolean.TRUE);
	            res.setMessage(CANCELED_IMMEDIATELY);
	        }
	        else //Cancel at end of billing cycle, or reactivate
	        {
	        	// The flag is false to reactivate and true to schedule the end. Proration NONE
	        	// means the change creates no credit or charge. The subscription is fetched again
	        	// so that the period end read below reflects Stripe's current state.
	        	if(!TContext.isTest()) {
		        	boolean cancelAtPeriodEnd = isReactivateReq ? Boolean.FALSE : Boolean.TRUE;
		            SubscriptionUpdateParams params = SubscriptionUpdateParams.builder().setCancelAtPeriodEnd(cancelAtPeriodEnd).
		            														setProrationBehavior(SubscriptionUpdateParams.ProrationBehavior.NONE).
		            														build(); 
		            subscription = subscription.update(params);
		            subscription = Subscription.retrieve(subscirptionId);
	        	} 
	            
	            String message = "";
	            String emailSubject = "";
	            String emailBody = "";
	            
	            if(isReactivateReq){
	            	message = REACTIVATED;
	            	
	            	dao.insert(user.getUserId(), user.getEmail(), ActivityType.SUBSCRIPTION_REACTIVATED, app.toString(), subscriptionType.toString());
					s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + ActivityType.SUBSCRIPTION_REACTIVATED);
					
					s_logger.info("Subscription has been reactivated for customer - " + user.getUserId());
					emailSubject = app + " " + SUBJECT_SUBSCRIPTION_REACTIVATED;
					emailBody = buildResumeEmailBody(user.getName(), app.toString());
	            }
	            else {
	            	// getCurrentPeriodEnd is in Unix seconds, and multiplying by 1000 gives the
	            	// milliseconds that SimpleDateFormat expects. The format uses the server's
	            	// default time zone and locale.
	            	String endDate = new SimpleDateFormat("MMM d, yyyy").format(SubscriptionUtil.getCurrentPeriodEnd(subscription) * 1000l);
	                
	            	Map<String,Object> inputMap = new HashMap<String,Object>();
	    	        inputMap.put("cancellationDate", endDate);
	    	        inputMap.put("logType", getLogTypeByApp(app));
	    	        // For GC_EASY, for example, the message ends "You can analyze GC logs until
	    	        // then."
	    	        message = TextBuilder.buildText(CANCELED_AT_BILLING_END, inputMap);
	    	        
	    	        dao.insert(user.getUserId(), user.getEmail(), ActivityType.SET_FLAG_CANCELE_AT_PERIOD_END, app.toString(), subscriptionType.toString());
					s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + ActivityType.SET_FLAG_CANCELE_AT_PERIOD_END);
					
					s_logger.info("Subscription has been set to delete at end of billing cycle for customer - " + user.getUserId());
					emailSubject = app + " " + SUBJECT_SUBSCRIPTION_CANCELED;
					emailBody = buildCancelEmailBody(user.getName(), app.toString(), endDate);
					// sendEmail handles its own failures, so a mail error never turns a completed
					// cancellation into an error response.
					sendEmail(app, user, emailSubject, emailBody);
	            }
	            
	            // Both the reactivation and the end-of-cycle outcomes report success here.
	            res.setStatus(Boolean.TRUE);
		        res.setMessage(message);
	        }
			
        }catch(IllegalStateException e)
        {
        	s_logger.error("Failed to cancel the subscription - " + ExceptionUtil.getDetails(e));
        	res.setStatus(Boolean.FALSE);
	        res.setMessage(e.getMessage());
        }catch(Exception e)
        {
        	s_logger.error("Failed to cancel the subscription - " + ExceptionUtil.getDetails(e));
        	res.setStatus(Boolean.FALSE);
	        res.setMessage(CANCEL_FAILED);
        }finally
        {
        	output.print(gson.toJson(res));
        	output.flush();
        }
		        
	}
	
	/**
	 * Gives the wording used in the end-of-cycle message; apps without a case get "logs".
	 */
	private static String getLogTypeByApp(App app) {
		switch(app) {
			case GC_EASY: 
				return "GC logs";
			case FAST_THREAD: 
				return "Thread dumps";
			case HEAP_HERO: 
				return "Heap dumps";
			default: 
				return "logs";
		}
	}
	
	/**
	 * True only for the exact, case-sensitive value "reactivate".
	 */
	private boolean isReactivateRequest(String requestType) {
		if(StringUtil.isValid(requestType) && REACTIVATE_CANCEL_PARAM.equals(requestType))
        {
            return Boolean.TRUE;
        }
		return Boolean.FALSE;
	}
	
	/**
	 * Does nothing in test context. Otherwise it sends the same subject and body to the customer
	 * and then to the sales address. Any exception, including one from the first send, is only
	 * logged and skips the remaining send.
	 */
	private static void sendEmail(App app, User user, String subject, String body){
		try{
			if(TContext.isTest()) return;
			
			EmailSender.send("Sales Team<sales@vendor.example>", user.getEmail(), subject, body, null, null, null);
			s_logger.info("Subscription canceled email sent to customer - " + user.getEmail());
			
			EmailSender.send("Sales Team<sales@vendor.example>", "Sales Team<sales@vendor.example>", subject, body, null, null, null);
			s_logger.info("Subscription canceled email sent to sales team - " + "Sales Team<sales@vendor.example>");
		} catch(Exception e){
			s_logger.error("Failed to send email to user as well as sales team for subscription cancellation - " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static String buildCancelEmailBody(String customerName, String appName, String endDate)
	{
		StringBuilder emailBody = new StringBuilder();
		// Builds the greeting suffix: a name gives "Hello <name>," and a null name gives "Hello,".
		customerName = (customerName != null)?" " + customerName + ",":",";
		
		// The body is HTML with <br/> breaks and ends with the shared signature from EmailSender.
		emailBody.append("Hello").append(customerName).append("<br/><br/>").
		append("Greetings. <br/><br/>").
		append("Your " + appName + " subscription will end on " + endDate + ". You can use premium features until then. <br/><br/>").
		append("Sorry to see you go. If you think we can do anything to change your decision, kindly let us know. We will do our best.").
		append("<br/><br/>").append(EmailSender.buildEmailSignature("Sales Team"));
		
		return emailBody.toString();
	}
	
	public static String buildResumeEmailBody(String customerName, String appName)
	{
		StringBuilder emailBody = new StringBuilder();
		// Null names are handled the same way as in buildCancelEmailBody.
		customerName = (customerName != null)?" " + customerName + ",":",";
		
		emailBody.append("Hello").append(customerName).append("<br/><br/>").
		append("Greetings. <br/><br/>").
		append("Your " + appName + " subscription has been reactivated successfully.").append("<br/><br/>").		
		append(EmailSender.buildEmailSignature("Sales Team"));
		
		return emailBody.toString();
	}

	/**
	 * The shape of the JSON request body; Gson fills the fields by name, so the keys are "type"
	 * and "appType".
	 */
	public static class SubscriptionCancelRequest {
		
		private String type;
		private String appType;
		
		public SubscriptionCancelRequest() {
			super();
		}

		public String getType() {
			return type;
		}

		public String getApp() {
			return appType;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setAppType(String appType) {
			this.appType = appType;
		}
		
	}
}
