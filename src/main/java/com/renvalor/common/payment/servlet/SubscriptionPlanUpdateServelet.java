/*
 * Upgrades a signed-in user's paid plan for one app to PRO. doGet and doPost hand off to
 * doProcess, which sets the Stripe API key from the payment properties, checks the session user
 * and parses a SubscriptionServlet.SubscriptionRequest. For users who are PREMIUM or PREMIUM_PP it
 * then runs preUpgradeDowngrade, SubscriptionUtil.upgradeSubscription and postUpgradeDowngrade in
 * that order, and it rejects every other user type. The finally block always writes the result as
 * a JSON Response. An IllegalStateException sends its own message to the client, while any other
 * error sends a generic one.
 */
package com.renvalor.common.payment.servlet;

import com.google.gson.Gson;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.renvalor.common.dao.PaymentTrailDAO;
import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.common.payment.util.SubscriptionUtil;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SubscriptionPlanUpdateServelet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(SubscriptionPlanUpdateServelet.class);
	
	public static final String FAILED_UPGRADE = "Sorry! Failed to upgrade your subscription plan. Please try again later.";
	public static final String FAILED_DOWNGRADE = "Sorry! Failed to downgrade your subscription plan. Please try again later.";
	public static final String SUBSCRIPTION_NOT_FOUND = "Sorry! We couldn't find your subscription. Please try again later.";
	public static final String UPGRADED_SUCCESSFULLY = "Congratulations! Your subscription has been upgraded successfully.";
	public static final String DOWNGRADED_SUCCESSFULLY = "Congratulations! Your subscription has been downgraded successfully.";

	/**
	 * doProcess catches its own errors, so this catch only logs errors thrown outside its try,
	 * such as from getOutputStream.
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
		Response res = new Response();
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");
        Gson gson = new Gson();
        User user = new User();
        App app = null;
        
        try
        {
        	// Stripe.apiKey is a static field, so this setting applies to every Stripe call in the
        	// process from now on.
        	Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty("SECRET_KEY");
        	HttpSession session = request.getSession(Boolean.TRUE);
			user = (User)session.getAttribute("user");
			
			if(user == null)
			{
				throw new IllegalStateException("Sorry! It looks like your session is expired. Please login and try again.");
			}
        	
        	// Gson returns null for an empty body, which the next check turns into an
        	// invalid-request reply.
        	SubscriptionServlet.SubscriptionRequest subReq = new Gson().fromJson(HTTPRequestReader.readRequestBody(request), SubscriptionServlet.SubscriptionRequest.class);
			if(subReq == null)
			{
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			if(!StringUtil.isValid(subReq.getApp()) || !SecurityUtil.isSecureInput(subReq.getApp()))
			{
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			if(!StringUtil.isValid(subReq.getPlan()) || !SecurityUtil.isSecureInput(subReq.getPlan()))
			{
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			app = SubscriptionUtil.getAppType(subReq);
			if(app == null)
			{
				s_logger.error("App is not valid in request - " +  app);
				throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
			
			// A null user type would make the switch throw NullPointerException, which the generic
			// catch turns into the generic failure message.
			UserType currentUserType = SubscriptionUtil.getUserTypeByApp(app, user);
			
			switch(currentUserType)
			{
				case PREMIUM :
				case PREMIUM_PP :
						// The request is logged before the upgrade, so it is recorded even if
						// upgradeSubscription throws; such a throw skips the success message and
						// the post steps.
						preUpgradeDowngrade(user, app, SubscriptionType.PRO, ActivityType.PLAN_UPGRADE_REQUESTED);
						SubscriptionUtil.upgradeSubscription(app, user, request);
						res.setMessage(UPGRADED_SUCCESSFULLY);
						postUpgradeDowngrade(user, app, SubscriptionType.PRO, ActivityType.PLAN_UPGRADED, UserType.PREMIUM, UserType.PREMIUM);
						res.setStatus(Boolean.TRUE);                
						break; 
				default :
					s_logger.error("Logged in user's userType is not valid");
					throw new IllegalStateException("Sorry! It looks like your request is not valid. Please try again.");
			}
        	
		} catch (IllegalStateException ise) {
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(ise));
			res.setStatus(Boolean.FALSE);
			res.setMessage(ise.getMessage());
		} catch (Exception e) {
			s_logger.error("Failed to update the subscription plan - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage("Sorry, Failed to handle your request");
		} finally {
        	output.print(gson.toJson(res));
        	output.flush();
        }      
            
	}
	
	/**
	 * Failures are only logged, never thrown, so a failed trail insert cannot block the upgrade.
	 */
	private void preUpgradeDowngrade(User user, App app, SubscriptionType subType, ActivityType activity){
		try{
			PaymentTrailDAO dao = new PaymentTrailDAO();
			dao.insert(user.getUserId(), user.getEmail(), activity, app.toString(), subType.toString());
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + activity);
		} catch(Exception e){
			s_logger.error("Failed to perform pre upgrade downgrade activities - " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Runs in order: the payment trail, the status trail, the paid-user counts and then the upload
	 * limit. The first exception skips the later steps, but it is only logged, so the client still
	 * sees success.
	 */
	private void postUpgradeDowngrade(User user, App app, SubscriptionType subType, ActivityType activity, UserType prevUserType, UserType currentUserType){
		try{
			PaymentTrailDAO dao = new PaymentTrailDAO();
			dao.insert(user.getUserId(), user.getEmail(), activity, app.toString(), subType.toString());
			s_logger.info("New record inserted in payment_trail table for user - " + user.getUserId() + " with activity - " + activity);
			
			new StripeSubscriptionStatusTrailDAO().insert(user.getUserId(), app.toString(), prevUserType.toString(), currentUserType.toString());
			SubscriptionWebhookNotificationServlet.updateCountForPaidUser(app.toString(), user);
			
			// GC_EASY reads the GC limit and any other app reads the FT limit, matching the column
			// chosen in updateLimitCountForPaidUser.
			int uploadMaxLimit = App.GC_EASY.equals(app) ? user.getGcCloudLimit() : user.getFtCloudLimit();
			if(uploadMaxLimit != 50) {
				updateLimitCountForPaidUser(app.toString(), user, currentUserType, prevUserType);
			}
			
		} catch(Exception e){
			s_logger.error("Failed to perform pre upgrade downgrade activities - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Updates limit count for paid user
	 * @param productName Product name
	 * @param user User
	 * @param userType user type
	 * @param prevUserType previous user type
	 */
	public static void updateLimitCountForPaidUser(String productName, User user, UserType userType, UserType prevUserType){
		try{
			UserDAO userDAO = UserDAOFactory.getUserDAO();
			
			int uploadLimit = 50;
			if(userType == UserType.PREMIUM ) {
				uploadLimit = 50;  
			}
			
			// The product name is matched to GC_EASY ignoring case and gets the GC column; every
			// other name updates the FT column.
			if(App.GC_EASY.toString().equalsIgnoreCase(productName)){
				userDAO.updateGcUserLimitByUserId(uploadLimit, user.getUserId());
			} else {
				userDAO.updateFtUserLimitByUserId(uploadLimit, user.getUserId());
			}
		} catch(Exception e){
			// Errors are only logged, so a failed limit update never reaches the caller.
			s_logger.error("Failed to update cloud limit count for paid user: " + ExceptionUtil.getDetails(e));
		}
	}
}
