/*
 * Gates each web request on session, API key, trial and academy payment state before letting it
 * reach the rest of the filter chain. doFilter first lets through assets, health checks, sessions
 * already marked authorized, enterprise offerings, some apps, shared reports and fixed public
 * paths. It then resolves the user from the session or, for API paths, from an API key. For the
 * YCC app it runs the academy and cloud trial checks, which return a map holding a message and an
 * authorization flag. The finally block either continues the chain or routes to the error page,
 * and a positive result is cached in the session attribute "isAuthorizedUser" so later requests
 * skip every check.
 */
package com.renvalor.framework.servlet;

import com.renvalor.academy.dao.AcademyCourseDAO;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.entity.AcademyCourseData;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.dao.CloudTrialDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.entity.CloudTrial;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudTrialError;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudTrialFilter implements Filter {

	/**
	 * Set once at class load; when obtaining the logger throws, initLogger returns null, so this
	 * field can be null.
	 */
	private static final Logger s_logger = initLogger();

	/**
	 * Keys of the result map that the validate methods fill and doFilter reads back.
	 */
	private static final String MAP_IS_USER_AUTHORIZED = "isUserAuthorized";
	private static final String MAP_MESSAGE = "message";

	/**
	 * Any Throwable from LogManager is swallowed here so class initialization does not fail; the
	 * caller receives null instead of a logger.
	 */
	public static Logger initLogger() {
		try {
			return LogManager.getLogger(CloudTrialFilter.class);
		} catch (Throwable e) {
			LCFilter.validateUploadDirSet();
			return null;
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
			throws IOException, ServletException {

		// Read only in the finally block: false routes to the error page and true continues the
		// chain, so it must be set before every return, and any exception leaves it false.
		boolean isContinue = Boolean.FALSE;
		String message = null;
		// Stays null when the early exits run before App.getApp, and is passed as is to
		// routeToErrorPage.
		App app = null;

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		boolean isAPIRequest = Boolean.FALSE;
		// Holds the YCC validation result; it stays null for requests that never reach that check,
		// which later yields isAuthorizedUser false.
		Map<String, Object> map = null;
		String path = null;

		try {
			path = request.getServletPath();
			// Each early return still passes through the finally block, which calls
			// filterChain.doFilter because isContinue was set to true.
			if (CloudUtil.isAsset(path) || CloudUtil.isHealthCheck(path)) {
				isContinue = Boolean.TRUE;
				return;
			}

			// Shortcut set at the end of a previous fully validated request on the same session;
			// only Boolean.TRUE skips the checks, and a stored false or a missing value falls
			// through.
			Boolean isAuthorizedUser = (Boolean) request.getSession().getAttribute("isAuthorizedUser");
			if (isAuthorizedUser != null && isAuthorizedUser) {
				isContinue = Boolean.TRUE;
				return;
			}

			app = App.getApp(request);

			// Enterprise offerings and the HEAP_HERO, GC_EASY and FAST_THREAD apps bypass all
			// trial checks, so only the remaining apps such as YCC reach the user and trial logic
			// below.
			if (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || App.HEAP_HERO == app
					|| App.GC_EASY == app || App.FAST_THREAD == app) {
				isContinue = Boolean.TRUE;
				return;
			}

			if (RememberSessionFilter.isYCCloudSharedReport(request)) {
				s_logger.info("It's yc cloud share report request...");
				isContinue = Boolean.TRUE;
				return;
			}

			// Exact path matches against the skipped page map, plus report and standalone internal
			// pages, pass without any user check.
			if (isSkippedPages(path) || RememberSessionFilter.isReportPageURL(request)
					|| RememberSessionFilter.isStandAloneInternalPage(request)) {
				isContinue = Boolean.TRUE;
				return;
			}

			User user = (User) request.getSession().getAttribute("user");

			// Index pages are open to anonymous visitors only; a signed-in user on an index page
			// still goes through the checks below.
			if (user == null && isIndexPage(path)) {
				isContinue = Boolean.TRUE;
				return;
			}

			// API clients carry no session user, so the user is found through the owner of the API
			// key instead.
			if (user == null && isAPIPage(path)) {
				// For API Request
				if (TContext.isTest()) {
					isContinue = Boolean.TRUE;
					return;
				}

				// Example: a key value "abc@xyz" is looked up as "xyz"; a value without '@' is
				// used whole.
				String apiKey = APIServlet.getAPIKey(request);
				// Only the part after '@' is the actual key
				if (apiKey.contains("@"))
					apiKey = apiKey.substring(apiKey.indexOf('@') + 1);

				// If the key is unknown and the lookup yields nothing usable, the exception that
				// follows is caught below and the request goes to the error page.
				APIAccessData apiAccessData = new APIAccessDAO().select(apiKey);

				UserDAO dao = UserDAOFactory.getUserDAO();
				user = dao.select(apiAccessData.getUserId());
				// Marks the request so its result is never cached as authorized in the session,
				// since API calls must be checked each time.
				isAPIRequest = Boolean.TRUE;
			}

			// Receiver instances let a null user through; the YCC check below is also skipped
			// there, so such requests continue without being cached as authorized.
			if (user == null && !CloudUtil.isReceiverInstance()) {
				isContinue = Boolean.FALSE;
				UserErrorUtil.routeToErrorPage(UserErrorUtil.sessionExpiredMsg(request), request.getServletContext(),
						request, response, app);
				return;
			}

			// Taken in the system default zone, the same zone the validate methods use to turn
			// stored dates into LocalDate, so day comparisons line up.
			LocalDate currentDate = LocalDate.now();
			if (App.YCC == app && !CloudUtil.isReceiverInstance()) {
				map = validateyCrashCloudAndAcademyTrial(request, app, user, currentDate);
				message = map != null && map.get(MAP_MESSAGE) != null ? map.get(MAP_MESSAGE).toString() : null;
				s_logger.info("CloudTrialFilter validation message - " + message);
				// A non-empty message means access is denied; the finally block shows this message
				// on the error page.
				if (StringUtil.isValid(message)) {
					isContinue = Boolean.FALSE;
					return;
				}
			}

			// A missing map or missing flag counts as not authorized, so the request still
			// proceeds but is not cached and is checked again next time.
			Boolean isUserAuthorized = (map != null && map.get(MAP_IS_USER_AUTHORIZED) != null)
					? ((Boolean) map.get(MAP_IS_USER_AUTHORIZED)).booleanValue()
					: Boolean.FALSE;
			// Example: a YCC session user with a valid trial gets a map flag of true, so the
			// session is marked and the next request returns at the shortcut above.
			isAuthorizedUser = (isAPIRequest || !isUserAuthorized) ? Boolean.FALSE : Boolean.TRUE;

			request.getSession().setAttribute("isAuthorizedUser", isAuthorizedUser);
			isContinue = Boolean.TRUE;
		} catch (Exception e) {
			isContinue = Boolean.FALSE;
			s_logger.error("Failed to check the request for instance - " + ExceptionUtil.getDetails(e));
		} finally {
			if (!isContinue) {
				UserErrorUtil.routeToErrorPage(message, request.getServletContext(), request, response, app);
			} else {
				filterChain.doFilter(request, response);
			}
		}
	}

	/**
	 * Only the first course returned by selectAll is considered, and only a payment with status
	 * "succeeded" that is active counts. A user with such a payment is judged by academy rules;
	 * otherwise cloud trial rules apply on non-academy pages. Academy pages without a payment get
	 * authorized false and no message, so they continue uncached.
	 */
	private Map<String, Object> validateyCrashCloudAndAcademyTrial(HttpServletRequest request, App app, User user,
			LocalDate currentDate) throws IOException, ServletException {

		s_logger.info("Entered into validateyCrashCloudAndAcademyTrial method!");
		List<AcademyCourseData> acCourseData = new AcademyCourseDAO().selectAll();
		AcademyPaymentData paymentData = null;
		if (!acCourseData.isEmpty()) {
			paymentData = new AcademyPaymentDAO().selectActivePayment(user.getUserId(),
					acCourseData.get(0).getCourseId(), "succeeded", Boolean.TRUE);
		}
		Map<String, Object> map = null;

		if (paymentData != null && paymentData.isActive())
			map = validateAcademyTrial(request, app, currentDate, paymentData, user);
		else {
			if (!AppOffering.isAcademyAppPages(request) && !AppOffering.isAcademyAppAPIURLs(request)) {
				map = validateyCrashCloudTrial(request, app, user, currentDate);
			} else {
				map = new HashMap<String, Object>();
				map.put(MAP_IS_USER_AUTHORIZED, Boolean.FALSE);
			}
		}
		return map;
	}

	/**
	 * Starts authorized and only revokes on expiry. Outside academy pages, a BASIC user may use
	 * the cloud for three months after payment; on academy pages and academy API URLs, any user
	 * has one year. isAfter is strict: a payment on the 10th is still valid on the 10th three
	 * months later and blocked from the 11th.
	 */
	private Map<String, Object> validateAcademyTrial(HttpServletRequest request, App app, LocalDate currentDate,
			AcademyPaymentData paymentData, User user) throws IOException, ServletException {

		s_logger.info("Entered into validateAcademyTrial method!");
		LocalDate paymentDate = paymentData.getPaymentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(MAP_IS_USER_AUTHORIZED, Boolean.TRUE);
		if (!AppOffering.isAcademyAppPages(request) && !AppOffering.isAcademyAppAPIURLs(request)) {
			if (user.getYcUserType() == UserType.BASIC && currentDate.isAfter(paymentDate.plusMonths(3))) {
				map.put(MAP_MESSAGE, CloudTrialError.FREE_TRIAL_3_MONTHS.errorPageTitleMessage());
				map.put(MAP_IS_USER_AUTHORIZED, Boolean.FALSE);
			}
		}else{
			if (currentDate.isAfter(paymentDate.plusYears(1))) {
				s_logger.info("payymentDate after 1 year"+paymentDate.plusYears(1));
				map.put(MAP_MESSAGE, CloudTrialError.ACADEMY_COURSE_EXPIRED.errorPageTitleMessage());
				map.put(MAP_IS_USER_AUTHORIZED, Boolean.FALSE);
			}
		}

		return map;
	}

	/**
	 * Non-BASIC users are authorized at once. A BASIC user needs a trial record for this app;
	 * without one the request is refused with a generic message.
	 */
	private Map<String, Object> validateyCrashCloudTrial(HttpServletRequest request, App app, User user,
			LocalDate currentDate) throws IOException, ServletException {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(MAP_IS_USER_AUTHORIZED, Boolean.TRUE);

		if (user.getYcUserType() != UserType.BASIC) {
			return map;
		}

		CloudTrialDAO cloudTrialDAO = new CloudTrialDAO();
		CloudTrial trialRecord = cloudTrialDAO.selectByCloudTrial(user.getUserId(), app.toString());
		if (trialRecord == null) {
			s_logger.info("No trial record found for userId: " + user.getUserId() + ", app: " + app);
			map.put(MAP_MESSAGE, "Sorry! Your request is not valid.");
			map.put(MAP_IS_USER_AUTHORIZED, Boolean.FALSE);
			return map;
		}

		// The trial record's last updated date is the start of the 14 day window.
		LocalDate trialEndDate = trialRecord.getLastUpdatedDate().toInstant().atZone(ZoneId.systemDefault())
				.toLocalDate();
		// Example: last updated on the 1st gives an end of the 15th; the 15th is still allowed and
		// the 16th is blocked.
		LocalDate trialEnd = trialEndDate.plusDays(14);

		if (currentDate.isAfter(trialEnd) && user.getYcUserType() == UserType.BASIC) {
			map.put(MAP_MESSAGE, CloudTrialError.FREE_TRIAL_YC.errorPageTitleMessage());
			map.put(MAP_IS_USER_AUTHORIZED, Boolean.FALSE);
		}

		return map;
	}

	/**
	 * Chooses the FastThread or GCeasy trial message with the trial date as formatted text, or the
	 * subscription cancelled variant for users who once paid. The authorization flag is always
	 * false on return, so a user who may access the tool gets no message and still has the session
	 * flag left unset.
	 */
	private Map<String, Object> handleGceasyOrFastThreadAccess(HttpServletRequest request, App app, User user,
			LocalDate currentDate) throws IOException, ServletException {

		s_logger.info("Entered into handleGceasyOrFastThreadAccess method" + user);
		CloudTrialDAO cloudTrialDAO = new CloudTrialDAO();
		CloudTrial trialRecord = cloudTrialDAO.selectByCloudTrial(user.getUserId(), app.toString());

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(MAP_IS_USER_AUTHORIZED, Boolean.TRUE);

		if (trialRecord == null) {
			s_logger.info("No trial record found for userId: " + user.getUserId() + ", app: " + app);
			map.put(MAP_MESSAGE, "Sorry! Your request is not valid.");
			map.put(MAP_IS_USER_AUTHORIZED, Boolean.FALSE);
		}

		GCBillData billData = new GCBillDAO().selectByBillStatus(PaymentStatus.PAID, user.getUserId(), app.toString());
		s_logger.info("billData - " + billData);
		// A single PAID bill for this user and app is enough to count as a past premium user.
		boolean premiumUserInPast = (billData != null) ? true : false;

		boolean canAccess = canAccessTool(user, trialRecord, app, premiumUserInPast);

		Date lastUpdated = trialRecord.getLastUpdatedDate();
		String formattedStartDate = formatDate(lastUpdated);
		String errorMessage = (App.FAST_THREAD.equals(app))
				? CloudTrialError.FREE_TRIAL_FT.errorPageTitleMessage(formattedStartDate)
				: CloudTrialError.FREE_TRIAL_GC.errorPageTitleMessage(formattedStartDate);
		
		if (!canAccess && premiumUserInPast) {
			errorMessage = (app == App.FAST_THREAD)
			? CloudTrialError.FT_SUBSCRIPTION_CANCELLED.errorPageTitleMessage(formattedStartDate)
			: CloudTrialError.GC_SUBSCRIPTION_CANCELLED.errorPageTitleMessage(formattedStartDate);
		}
		
		map.put(MAP_MESSAGE, !canAccess ? errorMessage : null);
		map.put(MAP_IS_USER_AUTHORIZED, Boolean.FALSE);
		return map;
	}

	/**
	 * Checked case by case, the result is false only for a BASIC user whose 14 day window has
	 * passed, or who has a past PAID bill inside the window; every non-BASIC user, including a
	 * null type from getUserTypeByApp, gets true. The window ends 14 days after the trial record's
	 * last updated date, with the same strict isAfter as the YCC trial.
	 */
	public static boolean canAccessTool(User user, CloudTrial trialRecord, App app, boolean premiumUserInPast) {
		s_logger.info("canAccessTool method Entered!");
		UserType userType = getUserTypeByApp(app, user);
		boolean isBasicUser = (userType == UserType.BASIC);
		LocalDate currentDate = LocalDate.now();
		s_logger.info("CurrentDate - " + currentDate + "User Type- " + userType + "isBasicUser - " + isBasicUser);
		LocalDate trialEndDate = trialRecord.getLastUpdatedDate().toInstant().atZone(ZoneId.systemDefault())
				.toLocalDate();
		s_logger.info("trialEndDate - " + trialEndDate);
		boolean is14DaysElapsed = currentDate.isAfter(trialEndDate.plusDays(14));

		if (isBasicUser && is14DaysElapsed) {
			s_logger.info("User is BASIC and 14 days expired");
			return Boolean.FALSE;
		}
		if (premiumUserInPast && isBasicUser && is14DaysElapsed) {
			s_logger.info("User is PREMIUM in Past and 14 days expired and User is BASIC");
			return Boolean.FALSE;
		}
		if(premiumUserInPast && isBasicUser && !is14DaysElapsed){
			s_logger.info("User is PREMIUM in Past and 14 days not expired and User is BASIC");
			return Boolean.FALSE;
		}
		if (isBasicUser && !is14DaysElapsed) {
			s_logger.info("User is BASIC and 14 days not expired");
			return Boolean.TRUE;
		}
		if (!isBasicUser && is14DaysElapsed) {
			s_logger.info("User is PREMIUM and 14 days expired");
			return Boolean.TRUE;
		}
		if (!isBasicUser && !is14DaysElapsed) {
			s_logger.info("User is PREMIUM and 14 days not expired");
			return Boolean.TRUE;
		}

		s_logger.info("Default Case");

		return Boolean.FALSE;
	}

	/**
	 * Each app keeps its own plan type on the user; a null app or an app with no case returns
	 * null, which callers compare against BASIC and so treat as not BASIC.
	 */
	public static UserType getUserTypeByApp(App app, User user) {
		if (app == null) {
			return null;
		}
		switch (app) {
		case GC_EASY:
			return user.getUserType();
		case FAST_THREAD:
			return user.getFtUserType();
		case HEAP_HERO:
			return user.getHhUserType();
		case YCC:
			return user.getYcUserType();
		default:
			return null;
		}
	}

	/**
	 * Built once at class load and only read afterward; the Boolean values are never inspected,
	 * only key presence.
	 */
	private static final Map<String, Boolean> skippedPages = buildSkippedPages();

	/**
	 * Matching is exact and case sensitive on the servlet path, with no prefix or wildcard
	 * matching.
	 */
	private boolean isSkippedPages(String path) {
		if (skippedPages.containsKey(path))
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Each entry is a servlet path that skips all user and trial checks; a path that is added
	 * twice only overwrites the same key.
	 */
	private static Map<String, Boolean> buildSkippedPages() {
		Map<String, Boolean> authPages = new HashMap<String, Boolean>();
		authPages.put("/yc-signup.jsp", Boolean.TRUE);
		authPages.put("/gc-signup.jsp", Boolean.TRUE);
		authPages.put("/ft-signup.jsp", Boolean.TRUE);
		authPages.put("/yc-signin.jsp", Boolean.TRUE);
		authPages.put("/yc-signin", Boolean.TRUE);
		authPages.put("/yc-signup", Boolean.TRUE);
		authPages.put("/signup", Boolean.TRUE);
		authPages.put("/signin", Boolean.TRUE);
		authPages.put("/signin-github", Boolean.TRUE);
		authPages.put("/signin-google", Boolean.TRUE);
		authPages.put("/forgot-password", Boolean.TRUE);
		authPages.put("/reset-password", Boolean.TRUE);
		authPages.put("/reset-password-link", Boolean.TRUE);
		authPages.put("/gc-signin-modal.jsp", Boolean.TRUE);
		authPages.put("/ft-signin-modal.jsp", Boolean.TRUE);
		authPages.put("/gc-forgot-password.jsp", Boolean.TRUE);
		authPages.put("/ft-forgot-password.jsp", Boolean.TRUE);
		authPages.put("/yc-forgot-password.jsp", Boolean.TRUE);
		authPages.put("/yc-account-verifier", Boolean.TRUE);
		authPages.put("/account-verifier", Boolean.TRUE);
		authPages.put("/yc-account-verification.jsp", Boolean.TRUE);
		authPages.put("/gc-account-verification.jsp", Boolean.TRUE);
		authPages.put("/ft-account-verification.jsp", Boolean.TRUE);
		authPages.put("/resend-verification", Boolean.TRUE);
		authPages.put("/resend", Boolean.TRUE);
		authPages.put("/pricing.jsp", Boolean.TRUE);
		authPages.put("/ft-pricing.jsp", Boolean.TRUE);
		authPages.put("/gc-user-review.jsp", Boolean.TRUE);
		authPages.put("/ft-user-review.jsp", Boolean.TRUE);
		authPages.put("/rating", Boolean.TRUE);
		authPages.put("/delete-user-review", Boolean.TRUE);
		authPages.put("/gc-subscription-checkout.jsp", Boolean.TRUE);
		authPages.put("/ft-subscription-checkout.jsp", Boolean.TRUE);
		authPages.put("/ac-checkout.jsp", Boolean.TRUE);
		authPages.put("/payment-invoice-receipt.jsp", Boolean.TRUE);
		authPages.put("/gc-payment-history.jsp", Boolean.TRUE);
		authPages.put("/update-payment-method", Boolean.TRUE);
		authPages.put("/cancel-subscription", Boolean.TRUE);
		authPages.put("/update-plan", Boolean.TRUE);
		authPages.put("/subscribe", Boolean.TRUE);
		authPages.put("/save-user-account-info", Boolean.TRUE);
		authPages.put("/update-user-info", Boolean.TRUE);
		authPages.put("/get-user", Boolean.TRUE);
		authPages.put("/ac-payment-intent", Boolean.TRUE);
		authPages.put("/ac-save-account-info", Boolean.TRUE);
		authPages.put("/ac-get-course-price", Boolean.TRUE);
		authPages.put("/ft-payment-history.jsp", Boolean.TRUE);
		authPages.put("/stripe-webhook-event", Boolean.TRUE);
		authPages.put("/ac-payment-webhook", Boolean.TRUE);
		authPages.put("/gc-quote.jsp", Boolean.TRUE);
		authPages.put("/ft-quote.jsp", Boolean.TRUE);
		authPages.put("/heap-quote.jsp", Boolean.TRUE);
		authPages.put("/gc-trial-registration.jsp", Boolean.TRUE);
		authPages.put("/ft-trial-registration.jsp", Boolean.TRUE);
		authPages.put("/heap-trial-registration.jsp", Boolean.TRUE);
		authPages.put("/yc-trial.jsp", Boolean.TRUE);
		authPages.put("/trial", Boolean.TRUE);
		authPages.put("/trial-verification", Boolean.TRUE);
		authPages.put("/gc-trial-instructions.jsp", Boolean.TRUE);
		authPages.put("/ft-trial-instructions.jsp", Boolean.TRUE);
		authPages.put("/heap-trial-instructions.jsp", Boolean.TRUE);
		authPages.put("/yc-trial-instructions.jsp", Boolean.TRUE);
		authPages.put("/terms.jsp", Boolean.TRUE);
		authPages.put("/gc-privacy.jsp", Boolean.TRUE);
		authPages.put("/ft-terms.jsp", Boolean.TRUE);
		authPages.put("/ft-privacy.jsp", Boolean.TRUE);
		authPages.put("/heap-terms.jsp", Boolean.TRUE);
		authPages.put("/heap-privacy.jsp", Boolean.TRUE);
		authPages.put("/get-quote", Boolean.TRUE);
		authPages.put("/gc-demo-request.jsp", Boolean.TRUE);
		authPages.put("/ft-demo-request.jsp", Boolean.TRUE);
		authPages.put("/heap-demo-request.jsp", Boolean.TRUE);
		authPages.put("/demorequest", Boolean.TRUE);
		authPages.put("/newsletter-subscription", Boolean.TRUE);
		authPages.put("/error.jsp", Boolean.TRUE);
		authPages.put("/gc-error.jsp", Boolean.TRUE);
		authPages.put("/ft-error.jsp", Boolean.TRUE);
		authPages.put("/heap-error.jsp", Boolean.TRUE);
		authPages.put("/yc-error.jsp", Boolean.TRUE);
		authPages.put("/logout", Boolean.TRUE);
		authPages.put("/rt-d-user", Boolean.TRUE);
		authPages.put("/d-user", Boolean.TRUE);
		authPages.put("/rt-reset-password", Boolean.TRUE);
		authPages.put("/rt-trial-instruction", Boolean.TRUE);
		authPages.put("/rt-account-verification", Boolean.TRUE);
		authPages.put("/my-gc-report-url", Boolean.TRUE);
		authPages.put("/developer-modal.jsp", Boolean.TRUE);
		authPages.put("/question-submit", Boolean.TRUE);
		authPages.put("/gc-signin-modal.jsp", Boolean.TRUE);
		authPages.put("/gc-signup-modal.jsp", Boolean.TRUE);
		authPages.put("/ft-signin-modal.jsp", Boolean.TRUE);
		authPages.put("/ft-signup-modal.jsp", Boolean.TRUE);
		authPages.put("/my-thread-url-generator", Boolean.TRUE);
		authPages.put("/yc-top-analyzer.jsp", Boolean.TRUE);
		authPages.put("/bg-index.jsp", Boolean.TRUE);
		authPages.put("/yc-pricing.jsp", Boolean.TRUE);
		authPages.put("/yc-terms.jsp", Boolean.TRUE);
		authPages.put("/yc-privacy.jsp", Boolean.TRUE);
		authPages.put("/fm-unsubscribe", Boolean.TRUE);
		authPages.put("/gc-unsubscribe.jsp", Boolean.TRUE);
		authPages.put("/ft-unsubscribe.jsp", Boolean.TRUE);
		authPages.put("/gc-sitemap.xml", Boolean.TRUE);
		authPages.put("/ft-sitemap.xml", Boolean.TRUE);
		authPages.put("/robots.txt", Boolean.TRUE);
		authPages.put("/yc-invitation-accepted.jsp", Boolean.TRUE);
		authPages.put("/yc-invite-email", Boolean.TRUE);
		authPages.put("/export-agent", Boolean.TRUE);
		authPages.put("/gc-duration-compute", Boolean.TRUE);


		
		return authPages;
	}

	/**
	 * Public so other classes can test paths against it; doFilter consults it only when the
	 * session has no user.
	 */
	public static final Map<String, Boolean> indexPages = buildIndexPages();

	public static boolean isIndexPage(String path) {
		if (indexPages.containsKey(path))
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Both the bare and the .jsp form of the training page are listed because servlet paths are
	 * compared exactly.
	 */
	private static Map<String, Boolean> buildIndexPages() {
		Map<String, Boolean> indexPages = new HashMap<String, Boolean>();
		indexPages.put("/index.jsp", Boolean.TRUE);
		indexPages.put("/yc-index.jsp", Boolean.TRUE);
		indexPages.put("/gc-index.jsp", Boolean.TRUE);
		indexPages.put("/ft-index.jsp", Boolean.TRUE);
		indexPages.put("/heap-index.jsp", Boolean.TRUE);
		indexPages.put("/java-performance-training", Boolean.TRUE);
		indexPages.put("/java-performance-training.jsp", Boolean.TRUE);
		return indexPages;
	}

	/**
	 * Paths on which a request without a session user is authenticated by API key instead of being
	 * sent to the session expired page.
	 */
	public static final Map<String, Boolean> APIPages = buildAPIPages();

	public static boolean isAPIPage(String path) {
		if (APIPages.containsKey(path))
			return Boolean.TRUE;
		return Boolean.FALSE;
	}

	private static Map<String, Boolean> buildAPIPages() {
		Map<String, Boolean> apiPages = new HashMap<String, Boolean>();
		apiPages.put("/analyzeGC", Boolean.TRUE);
		apiPages.put("/analyze-hd-api", Boolean.TRUE);
		apiPages.put("/fastthread-api", Boolean.TRUE);
		apiPages.put("/analyze-log-api", Boolean.TRUE);
		apiPages.put("/yc-attendance", Boolean.TRUE);
		apiPages.put("/ycrash-receiver", Boolean.TRUE);
		apiPages.put("/yc-receiver", Boolean.TRUE);
		apiPages.put("/yc-receiver-heap", Boolean.TRUE);
		apiPages.put("/yc-fin", Boolean.TRUE);
		apiPages.put("/yc-reader", Boolean.TRUE);
		apiPages.put("/m3-receiver", Boolean.TRUE);
		apiPages.put("/m3-fin", Boolean.TRUE);
		apiPages.put("/bundle-upload", Boolean.TRUE);
		apiPages.put("/remote-capture", Boolean.TRUE);
		return apiPages;
	}
	/**
	 * A new formatter per call, because SimpleDateFormat is not thread safe and a filter is shared
	 * across request threads. The pattern yields the full month name, a two digit day and the year
	 * in the default locale.
	 */
	private static String formatDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
		return formatter.format(date);
	}

}
