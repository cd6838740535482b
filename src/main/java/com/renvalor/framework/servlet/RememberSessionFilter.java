/*
 * Guards requests with a session check that applies only when AppOffering.isFree() is true and the
 * instance is not a receiver instance. In that case a request passes if the session already holds
 * a "user" attribute, or a REMEMBER_ME cookie value maps to a stored user. Failing those, it still
 * passes if it is a shared report carrying an srId parameter, or a listed stand-alone page off
 * dashboard and receiver instances. Requests that fail all of these are marked session-expired and
 * sent to error.jsp, except index, report and academy checkout paths. All path tables are static
 * maps built once when the class loads and only read afterwards; several public static predicates
 * reuse them for other callers.
 */
package com.renvalor.framework.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-request or per-instance state; everything shared lives in the static maps, so one
 * filter instance can serve concurrent requests.
 */
public class RememberSessionFilter implements Filter {
	
	private static final Logger logger = LogManager.getLogger( RememberSessionFilter.class );
	/**
	 * Built at class load; every value is TRUE, so membership is what matters, and
	 * isUserDataNeeded maps a missing key to false.
	 */
	private static final Map<String, Boolean> userDataResources = buildUserDataNeededResource();
	/**
	 * Read by both isStandAloneInternalPage and isYCCloudSharedReport, so adding a path here also
	 * makes it shareable through srId.
	 */
	private static final Map<String, Boolean> standAloneInteranlResources = buildStandAloneInternalResources();
	/**
	 * Name of a request parameter, not a header, that isXMLHttpRequest checks to decide between a
	 * text reply and a redirect.
	 */
	public static final String IS_XML_HTTP_REQUEST = "isXMLHttpRequest";

	/**
	 * Empty because the filter opens nothing that needs releasing; the static maps live as long as
	 * the class.
	 */
	public void destroy() {
		
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain filterChain) throws IOException, ServletException {
		// The single pass/reject decision, read only in the finally block; it starts false so any
		// exception in the try leaves the request rejected unless its path is exempt.
		boolean isContinue = Boolean.FALSE;
		
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// Must run before any parameter is read (isXMLHttpRequest and srId lookups happen later),
		// because the servlet container applies the encoding only to parameters not yet parsed.
		request.setCharacterEncoding("UTF-8");
		
		try {
			// session validation applies only to the free offering on non-receiver instances
			if (AppOffering.isFree() && !CloudUtil.isReceiverInstance()) {
				// Passing false never creates a session, so a first-time visitor yields null here
				// and the cookie path below must handle that.
				HttpSession session = request.getSession(Boolean.FALSE);
				boolean isSessionActive = session != null ? Boolean.TRUE : Boolean.FALSE;
				logger.info("isSessionActive - " + isSessionActive);

				boolean isUserDataAvailable = Boolean.FALSE;
				if (isSessionActive) {
					// With a session but no "user" attribute, retrieveUser already consults the
					// cookie itself before returning.
					isUserDataAvailable = retrieveUser(request, response, session);
				}

				// if user not available on session retrieve from remember me cookie
				if (!isUserDataAvailable) {
					// Mainly covers the no-session case, where retrieveUserFromCookie creates the
					// session once a user is found.
					isUserDataAvailable = retrieveUserFromCookie(request, response, session);
				}

				if (isUserDataAvailable) {
					logger.info("The user data is available in session or cookie.");
				    isContinue = Boolean.TRUE;
				} else if (isYCCloudSharedReport(request)){
					logger.info("It's yc cloud share report request...");
					isContinue = Boolean.TRUE;
				} else if (isStandAloneInternalPage(request)
						&& !CloudUtil.isDashboardInstance()
						&& !CloudUtil.isReceiverInstance()) {
					logger.info("It's stand alone PE app AND user data is not available in session or cookie AND user visited page that doesn't need to sign in");
					isContinue = Boolean.TRUE;
				}
			} else {
				// Paid offerings and receiver instances skip every check and go straight to the
				// chain.
				isContinue = Boolean.TRUE;
			}
		}
		catch( Exception e ) {
			// The exception is only logged; isContinue keeps its current value, normally false, so
			// the finally block decides what happens next.
			logger.error( "Failed in session Validator" + ExceptionUtil.getDetails( e ) );
		} finally {
			// Runs whether or not the try threw; index pages, report URLs and the academy checkout
			// with a query string go through the chain even when no user was found.
			if (!isContinue && !isIndexPage(request) && !isReportPageURL(request)  
					&& !isAcademyPaymentConfirmationPage(request)) {
				logger.error( BusinessOppurtunity.SESSION_DURATION_LIMITED.logMessage() );
				// The expiry message is put into the session so error.jsp can show it; the header
				// lets callers detect expiry without parsing the body.
				UserErrorUtil.setErrorMsgInSession( UserErrorUtil.sessionExpiredMsg(request), request );
				response.setHeader("X-Session-Expired", "true");
				
				// An AJAX-style caller gets the page name as plain text, because a redirect would
				// be followed silently inside the request rather than moving the browser.
				if (isXMLHttpRequest(request)) {
					response.setContentType("text/plain");
					response.getWriter().write("error.jsp");
				} else {
					// Prefixed with TextUtil.getUrlPrefix so the redirect goes to error.jsp under
					// the application's own URL base instead of a relative path.
					String errorPath = TextUtil.getUrlPrefix( request ) + "error.jsp";
					response.sendRedirect( errorPath );
				}
			} else {
				// The only place the chain continues; exceptions thrown further down the chain are
				// not caught by the catch above and propagate to the caller.
				filterChain.doFilter(request, response);
			}
		}
	}

	/**
	 * True whenever StringUtil.isValid accepts the isXMLHttpRequest parameter, whatever its value;
	 * the parameter alone, not any request header, marks the request as asynchronous.
	 */
	public static boolean isXMLHttpRequest(HttpServletRequest request) {
		String param = request.getParameter(IS_XML_HTTP_REQUEST);
		if (!StringUtil.isValid(param)) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * Nothing is read from FilterConfig; all settings come from the static maps and the
	 * AppOffering and CloudUtil checks.
	 */
	public void init(FilterConfig arg0) throws ServletException {
		
	}
	
    /**
     * Extra landing pages that isIndexPage accepts only off dashboard instances, compared by
     * exact, case-sensitive key.
     */
    public static final Map<String, Boolean> indexPages = buildIndexPages();
	public static boolean isIndexPage(HttpServletRequest request) {
		String path = request.getServletPath();
		// These two names match case-insensitively and on every instance type, so "/INDEX.JSP"
		// passes while "/GC-INDEX.JSP" would not match the map below.
		if (path.equalsIgnoreCase("/index.jsp") ||
				path.equalsIgnoreCase("/yc-index.jsp")) {
			return Boolean.TRUE;
		} 
		
		// Dashboard instances stop here, so "/gc-index.jsp" is an index page elsewhere but is
		// rejected on a dashboard instance.
		if (CloudUtil.isDashboardInstance()) {
			return Boolean.FALSE;
		}

		if (indexPages.containsKey(path)) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
    /**
     * Report paths exempted from the expiry redirect; isReportPageURL consults them only off
     * dashboard instances.
     */
    private static final Map<String, Boolean> reportPages = buildReportPageMap();
	public static boolean isReportPageURL(HttpServletRequest request) {
		String path = request.getServletPath();
		// Same rule as isIndexPage: on a dashboard instance no report path is exempt, so an
		// expired session there always reaches the error page.
		if (CloudUtil.isDashboardInstance()) {
			return Boolean.FALSE;
		}
		if ( reportPages.containsKey(path) ) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	
	/**
	 * Plain membership test with no instance check; doFilter adds the dashboard and receiver
	 * conditions itself.
	 */
	public static boolean isStandAloneInternalPage(HttpServletRequest request) {
		String path = request.getServletPath();
		
		if ( standAloneInteranlResources.containsKey(path) ) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Used only in the finally block to exempt the checkout page from the expiry redirect.
	 */
	private boolean isAcademyPaymentConfirmationPage(HttpServletRequest request) {
		String path = request.getServletPath();
		// Both conditions are required: "/ac-checkout.jsp" with no query string is not exempt,
		// while the same path with any query string StringUtil.isValid accepts is.
		if ( "/ac-checkout.jsp".equals(path) ) {
			String param = request.getQueryString();
			if (StringUtil.isValid(param)) {
				return Boolean.TRUE;
			}
		}
		
		return Boolean.FALSE;
	}

	/**
	 * A broader set than reportPages; a path here passes only when an srId parameter is present
	 * too.
	 */
	private static final Map<String, Boolean> shareReportPages = buildShareReportPages();
	public static boolean isYCCloudSharedReport(HttpServletRequest request) {
		String path = request.getServletPath();
		String shareId = request.getParameter("srId");
		
		// Example: "/yc-report.jsp" with srId set passes, the same path without srId does not, and
		// "/threads.jsp" with srId passes through the stand-alone map instead.
		if ( StringUtil.isValid(shareId) && 
				(shareReportPages.containsKey(path) || standAloneInteranlResources.containsKey(path)) ) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}
		
	/**
	 * Receives a non-null session from doFilter; returns true when a "user" attribute exists,
	 * otherwise it tries the cookie.
	 */
	private boolean retrieveUser(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
		// The cast fails with ClassCastException if the attribute holds another type; doFilter's
		// catch would then log it and the request would be rejected.
		User user = (User)session.getAttribute("user");
		if (user != null) {
			logger.info( "User info retrieved from session!" );
			return Boolean.TRUE;
		}
		
		return retrieveUserFromCookie(request, response, session);
	}
	
	/**
	 * Returns true only after a user is stored in the session; every other outcome, including any
	 * Throwable from the lookup, returns false.
	 */
	private boolean retrieveUserFromCookie(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
		try {
			String cookieId = SignupUtil.getCookieValue(request, "REMEMBER_ME");
			// No REMEMBER_ME cookie means no database call and a plain false.
			if (cookieId != null) {
				UserDAO userDAO = UserDAOFactory.getUserDAO();
				User user = userDAO.selectByCookieId(cookieId);
				
				if ( user != null  ) {
					// The session is created here only once a matching user exists, so failed
					// lookups never leave behind a new empty session; the caller's own session
					// variable is not updated.
					if (session == null) {
						session = request.getSession(Boolean.TRUE);
					}
					
					logger.info( "User info retrieved from cookie!" );
					// Storing the user means later requests in this session take the faster
					// session branch in retrieveUser.
					session.setAttribute("user", user);

					return Boolean.TRUE;
				} else {
					// A cookie value with no matching user is overwritten so later requests stop
					// sending it.
					removeCookie(response);
				}
			}
		} catch (Throwable t) {
			// Throwable, not just Exception, is caught so DAO or linkage errors turn into a plain
			// "no user" result instead of escaping from the filter.
			logger.error("user info not found in cookie: "	+ ExceptionUtil.getDetails(t));
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Reports whether a path relies on user data; unlike the other predicates it reads the map's
	 * stored value, and any exception yields false.
	 */
	public static boolean isUserDataNeeded(HttpServletRequest request) {
		try {
			String path = request.getServletPath();
			
			// Substring match anywhere in the path, so
			// "/gc-recommendations/long-pause-solution.jsp" is true even though no map key matches
			// it.
			if ( path.contains( "recommendations/" ) ) {
				return Boolean.TRUE;
			}
			
			Boolean isUserDataNeeded = userDataResources.get(path);
			
			// get returns null for unknown paths, which becomes false instead of failing on
			// unboxing.
			return isUserDataNeeded == null ? Boolean.FALSE : isUserDataNeeded;
		} catch (Exception e){
			// Covers a null servlet path, for which contains would throw.
			return Boolean.FALSE;
		}
	}

	/**
	 * Sends SignupUtil.addCookie a null value and a zero argument to overwrite the REMEMBER_ME
	 * value the client holds.
	 */
	public static void removeCookie(HttpServletResponse response) {
		SignupUtil.addCookie(response, null, 0);
	}


	/**
	 * Keys are exact, case-sensitive servlet paths; putting a key twice overwrites the same TRUE,
	 * so repeated entries change nothing.
	 */
	private static final Map<String, Boolean> buildUserDataNeededResource() {
		Map<String, Boolean> userDataResources = new HashMap<String, Boolean>();
		userDataResources.put("/index.jsp", Boolean.TRUE);
		userDataResources.put("/gc-dashboard.jsp", Boolean.TRUE);
		userDataResources.put("/gc-payment-history.jsp", Boolean.TRUE);
		userDataResources.put("/gc-my-profile.jsp", Boolean.TRUE);
		userDataResources.put("/ft-payment-history.jsp", Boolean.TRUE);
		userDataResources.put("/ft-my-profile.jsp", Boolean.TRUE);
		userDataResources.put("/ft-dashboard.jsp", Boolean.TRUE);
		userDataResources.put("/cancel-subscription", Boolean.TRUE);
		userDataResources.put("/update-payment-method", Boolean.TRUE);
		userDataResources.put("/update-plan", Boolean.TRUE);
		userDataResources.put("/update-personnel-details", Boolean.TRUE);
		userDataResources.put("/update-profile-details", Boolean.TRUE);
		userDataResources.put("/threshold", Boolean.TRUE);
		userDataResources.put("/deletereport", Boolean.TRUE);
		userDataResources.put("/apikey", Boolean.TRUE);
		userDataResources.put("/yc-index.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-calendar.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-compare.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-recent.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-recent.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-m3.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-m3-app.jsp", Boolean.TRUE);
		userDataResources.put("/yc-m3-action-history.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-tools.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-upload-incident.jsp", Boolean.TRUE);
		userDataResources.put("/yc-report-top.jsp", Boolean.TRUE);
		userDataResources.put("/yc-report-df.jsp", Boolean.TRUE);
		userDataResources.put("/yc-report-netStat.jsp", Boolean.TRUE);
		userDataResources.put("/yc-report-vmstat.jsp", Boolean.TRUE);
		userDataResources.put("/yc-report-kernel.jsp", Boolean.TRUE);
		userDataResources.put("/yc-report.jsp", Boolean.TRUE);
		userDataResources.put("/yc-report-applog.jsp", Boolean.TRUE);
		userDataResources.put("/yc-report-no-data.jsp", Boolean.TRUE);
		userDataResources.put("/yc-360-script-setup.jsp", Boolean.TRUE);
		
		// Lookup is case-sensitive, which is why "/deletereport" and "/deleteReport" are both
		// listed as separate keys.
		userDataResources.put("/yc-compare-report", Boolean.TRUE);
		userDataResources.put("/m3-history", Boolean.TRUE);
		userDataResources.put("/m3-app", Boolean.TRUE);
		userDataResources.put("/remote-capture", Boolean.TRUE);
		userDataResources.put("/deleteReport", Boolean.TRUE);
		userDataResources.put("/yc-delete-report", Boolean.TRUE);
		
		userDataResources.put("/static-table", Boolean.TRUE);
		userDataResources.put("/top-data", Boolean.TRUE);
		userDataResources.put("/df-data", Boolean.TRUE);
		userDataResources.put("/vmstat-data", Boolean.TRUE);
		userDataResources.put("/incidents-search", Boolean.TRUE);
		userDataResources.put("/dashboard-calendar", Boolean.TRUE);
		userDataResources.put("/tags", Boolean.TRUE);
		userDataResources.put("/rca-builder", Boolean.TRUE);

		userDataResources.put("/notification", Boolean.TRUE);
		userDataResources.put("/export-file", Boolean.TRUE);
		userDataResources.put("/yc-load-report-ft", Boolean.TRUE);
		userDataResources.put("/yc-load-report-gc", Boolean.TRUE);
		userDataResources.put("/yc-load-report-hd", Boolean.TRUE);
		userDataResources.put("/yc-export-summary", Boolean.TRUE);

		userDataResources.put("/calendar-timeline", Boolean.TRUE);
		userDataResources.put("/yc-recent-export-summary", Boolean.TRUE);

		userDataResources.put("/yc-top-analyzer-internal.jsp", Boolean.TRUE);
		userDataResources.put("/yc-hd-analysis-tracker.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard-m3.jsp", Boolean.TRUE);
		userDataResources.put("/yc-my-team.jsp", Boolean.TRUE);
		userDataResources.put("/yc-my-profile.jsp", Boolean.TRUE);
		userDataResources.put("/yc-add-team", Boolean.TRUE); 
		userDataResources.put("/yc-my-profile", Boolean.TRUE);
		userDataResources.put("/yc-team", Boolean.TRUE);
		userDataResources.put("/yc-incident-tracker.jsp", Boolean.TRUE);
		userDataResources.put("/analysis-count", Boolean.TRUE);
		userDataResources.put("/yc-get-teams", Boolean.TRUE);
		userDataResources.put("/yc-my-dashboard.jsp", Boolean.TRUE);
		userDataResources.put("/yc-dashboard", Boolean.TRUE);
		userDataResources.put("/ac-course-java-performance.jsp", Boolean.TRUE);
		userDataResources.put("/ac-get-video", Boolean.TRUE);
		userDataResources.put("/ac-video-tracker", Boolean.TRUE);
		userDataResources.put("/yc-buddy.jsp", Boolean.TRUE);
		// Compared as literal text like every other key, so these match only a servlet path equal
		// to that exact string.
		userDataResources.put("/chat/*", Boolean.TRUE);
		userDataResources.put("/conversations/*", Boolean.TRUE);
		
		return userDataResources;
	}
	
	/**
	 * Stand-alone report pages that may be served without a signed-in user off dashboard and
	 * receiver instances, and with srId on any instance.
	 */
	private static final Map<String, Boolean> buildStandAloneInternalResources() {
		Map<String, Boolean> resources = new HashMap<String, Boolean>();
		resources.put("/gc-api-graph.jsp", Boolean.TRUE);
		resources.put("/gc-dashboard-graphs.jsp", Boolean.TRUE);
		resources.put("/gc-easy-s3-progress.jsp", Boolean.TRUE);
		resources.put("/gc-easy-progress.jsp", Boolean.TRUE);
		resources.put("/gc-statistics.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations.jsp", Boolean.TRUE);
		resources.put("/gc-string-dedup.jsp", Boolean.TRUE);
		resources.put("/how-to-analyze-garbage-collection-log.jsp", Boolean.TRUE);
		resources.put("/how-to-analyze-thread-dumps-faq.jsp", Boolean.TRUE);
		resources.put("/hs-report.jsp", Boolean.TRUE);
		
		resources.put("/problem-allocation-stall-error.jsp", Boolean.TRUE);
		resources.put("/problem-allocation-stall.jsp", Boolean.TRUE);
		resources.put("/problem-app-waiting-for-resources.jsp", Boolean.TRUE);
		resources.put("/problem-consecutive-fullgc.jsp", Boolean.TRUE);
		resources.put("/problem-evacuation-failure.jsp", Boolean.TRUE);
		resources.put("/problem-long-pause.jsp", Boolean.TRUE);
		resources.put("/problem-memory-leak.jsp", Boolean.TRUE);
		resources.put("/problem-metadata.jsp", Boolean.TRUE);
		resources.put("/problem-safe-point.jsp", Boolean.TRUE);
		resources.put("/problem-sys-more-than-user-time.jsp", Boolean.TRUE);
		resources.put("/problem-throughput.jsp", Boolean.TRUE);
		
		// GC Recommendations
		resources.put("/gc-recommendations/allocation-stall-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/avoid-passing-XX+UseCompressedOops.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/benefits-of-setting-initial-and-maximum-memory-size.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/cms-deprecated-next-steps-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/consecutive-full-gc-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/long-pause-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/memory-leak-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/real-greater-user-and-sys-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/safe-point-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/stringdeduplication-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/sys-greater-user-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/system-gc.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/through-solution.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/try-to-avoid-xxusegclogfilerotation.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/important-g1-gc-arguments.jsp", Boolean.TRUE);
		resources.put("/gc-recommendations/reduce-heap-size.jsp", Boolean.TRUE);
		
		// Thread report 
		resources.put("/thread-no-left-panel.jsp", Boolean.TRUE);
		resources.put("/threads.jsp", Boolean.TRUE);
		resources.put("/thread.jsp", Boolean.TRUE);
		resources.put("/ft-full-call-tree.jsp", Boolean.TRUE);
		resources.put("/same-state-threads.jsp", Boolean.TRUE);
		resources.put("/transitive-graph.jsp", Boolean.TRUE);
		resources.put("/ft-search1.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-additives.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-all-roads-to-rome.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-atherosclerosis.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-athlete.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-call-tree.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-circular-deadlock.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-consumption.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-continued-timed-waiting.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-continued-waiting.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-deadlock.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-exception.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-execution-stats.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-global-call-tree.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-lengthy.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-leprechaun.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-portfolio.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-rsi.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-scavengers.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-stock-ticker.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-thread-mill.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-traffic-jam-new.jsp", Boolean.TRUE);
		resources.put("/ft-pattern-traffic-jam.jsp", Boolean.TRUE);
		resources.put("/ft-report-tv.jsp", Boolean.TRUE);
		resources.put("/ft-s3-progress.jsp", Boolean.TRUE);
		resources.put("/ft-thread-consumption.jsp", Boolean.TRUE);
		resources.put("/ft-thread-profiler.jsp", Boolean.TRUE);
		
		
		resources.put("/transitive-graph-body.jsp", Boolean.TRUE);
		resources.put("/transitive-graph.jsp", Boolean.TRUE);
		resources.put("/ft-search-form.jsp", Boolean.TRUE);
		resources.put("/ft-divide-conquer.jsp", Boolean.TRUE);
		resources.put("/thread-search", Boolean.TRUE);
		resources.put("/thread-details", Boolean.TRUE);
		resources.put("/transitive-blocks", Boolean.TRUE);
		resources.put("/eliminate-conquer", Boolean.TRUE);
		
		// Heap report URL
		resources.put("/heap-report-a-object.jsp", Boolean.TRUE);
		resources.put("/heap-report-a-class.jsp", Boolean.TRUE);
		resources.put("/heap-report-type-reference.jsp", Boolean.TRUE);
		resources.put("/heap-inner.jsp", Boolean.TRUE);
		resources.put("/heap-inspector-view.jsp", Boolean.TRUE);
		resources.put("/heap-progress.jsp", Boolean.TRUE);
		
		resources.put("/heap-report-a-class.jsp", Boolean.TRUE);
		resources.put("/heap-report-a-memory-leak.jsp", Boolean.TRUE);
		resources.put("/heap-report-a-object.jsp", Boolean.TRUE);
		resources.put("/heap-report-all.jsp", Boolean.TRUE);
		resources.put("/heap-report-async.jsp", Boolean.TRUE);
		resources.put("/heap-report-boxed-number-ref-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-boxed-number-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-boxed.jsp", Boolean.TRUE);
		resources.put("/heap-report-class-loader-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-d-class-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-d-object-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-d-primitive-array-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-d-ref-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-d-string-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-dominator-tree-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-duplicate-objects.jsp", Boolean.TRUE);
		resources.put("/heap-report-duplicate-primitive-arrays.jsp", Boolean.TRUE);
		resources.put("/heap-report-duplicate-strings.jsp", Boolean.TRUE);
		resources.put("/heap-report-finalization-tree.jsp", Boolean.TRUE);
		resources.put("/heap-report-finalization.jsp", Boolean.TRUE);
		resources.put("/heap-report-gc-root-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-header-size.jsp", Boolean.TRUE);
		resources.put("/heap-report-heap-settings-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-histogram-class.jsp", Boolean.TRUE);
		resources.put("/heap-report-histogram-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-histogram2_0.jsp", Boolean.TRUE);
		resources.put("/heap-report-i-collection-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-i-object-array-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-i-primitive-array-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-i-ref-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-inefficient-collections.jsp", Boolean.TRUE);
		resources.put("/heap-report-inefficient-object-arrays.jsp", Boolean.TRUE);
		resources.put("/heap-report-inefficient-primitive-arrays.jsp", Boolean.TRUE);
		resources.put("/heap-report-io-class-ref-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-io-object-ref-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-large-classes.jsp", Boolean.TRUE);
		resources.put("/heap-report-large-objects2_0.jsp", Boolean.TRUE);
		resources.put("/heap-report-leak-suspect-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-merge-path-to-gc-root-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-object-finalization-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-object-header-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-object-headers.jsp", Boolean.TRUE);
		resources.put("/heap-report-overview-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-path-to-gc-root-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-problems-detected.jsp", Boolean.TRUE);
		resources.put("/heap-report-statistics.jsp", Boolean.TRUE);
		resources.put("/heap-report-system-property-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-thread-wc.jsp", Boolean.TRUE);
		resources.put("/heap-report-thread.jsp", Boolean.TRUE);
		resources.put("/heap-report-unreachable-object-wc.jsp", Boolean.TRUE);
	
		return resources;
	}
	
	/**
	 * Landing pages beyond "/index.jsp" and "/yc-index.jsp", which isIndexPage checks separately.
	 */
	private static Map<String, Boolean> buildIndexPages() {
		Map<String, Boolean> indexPages = new HashMap<String, Boolean>();
		indexPages.put("/gc-index.jsp", Boolean.TRUE);
		indexPages.put("/ft-index.jsp", Boolean.TRUE);
		indexPages.put("/heap-index.jsp", Boolean.TRUE);
		return indexPages;
	}
	
	/**
	 * Report entry points and API paths exempted from the expiry redirect; both ".jsp" and bare
	 * forms appear because each servlet path is matched separately.
	 */
	private static Map<String, Boolean> buildReportPageMap() {
		Map<String, Boolean> reportPages = new HashMap<String, Boolean>();
		reportPages.put("/diamondgc-report.jsp", Boolean.TRUE);
		reportPages.put("/diamondGCS3Process", Boolean.TRUE);
		reportPages.put("/my-gc-report.jsp", Boolean.TRUE);
		reportPages.put("/my-gc-report", Boolean.TRUE);
		reportPages.put("/gc-web-api", Boolean.TRUE);
		reportPages.put("/ft-thread-report.jsp", Boolean.TRUE);
		reportPages.put("/ft-thread-report-multi.jsp", Boolean.TRUE);
		reportPages.put("/fastthreadS3Process", Boolean.TRUE);
		reportPages.put("/my-thread-report.jsp", Boolean.TRUE);
		reportPages.put("/ft-web-api", Boolean.TRUE);
		reportPages.put("/heap-report-wc.jsp", Boolean.TRUE);
		reportPages.put("/heap-report2_0.jsp", Boolean.TRUE);
		reportPages.put("/my-heap-report.jsp", Boolean.TRUE);
		reportPages.put("/my-heap-report", Boolean.TRUE);

		
		return reportPages;
	}
	
	/**
	 * Paths a shared link can open with srId; the set overlaps reportPages and userDataResources,
	 * so removing a path from one set leaves it active in the others.
	 */
	private static Map<String, Boolean> buildShareReportPages() {
		Map<String, Boolean> reportPages = new HashMap<String, Boolean>();
		reportPages.put("/yc-report.jsp", Boolean.TRUE);
		reportPages.put("/rca-builder", Boolean.TRUE);
		reportPages.put("/yc-load-report-gc", Boolean.TRUE);
		reportPages.put("/yc-load-report-ft", Boolean.TRUE);
		reportPages.put("/yc-load-report-hd", Boolean.TRUE);
		reportPages.put("/yc-report-no-data.jsp", Boolean.TRUE);
		reportPages.put("/yc-report-top.jsp", Boolean.TRUE);
		reportPages.put("/table-sorter", Boolean.TRUE);
		reportPages.put("/yc-report-df.jsp", Boolean.TRUE);
		reportPages.put("/yc-report-netStat.jsp", Boolean.TRUE);
		reportPages.put("/yc-report-vmstat.jsp", Boolean.TRUE);
		reportPages.put("/yc-report-kernel.jsp", Boolean.TRUE);
		
		reportPages.put("/yc-report-applog.jsp", Boolean.TRUE);
		reportPages.put("/logs", Boolean.TRUE);
		reportPages.put("/yc-report-raw-applog.jsp", Boolean.TRUE);
		
		reportPages.put("/top-data", Boolean.TRUE);
		reportPages.put("/df-data", Boolean.TRUE);
		reportPages.put("/vmstat-data", Boolean.TRUE);

		reportPages.put("/ft-thread-report-multi.jsp", Boolean.TRUE);
		reportPages.put("/ft-thread-report.jsp", Boolean.TRUE);

		reportPages.put("/my-gc-report.jsp", Boolean.TRUE);
		reportPages.put("/my-gc-report", Boolean.TRUE);
		
		reportPages.put("/yc-app-settings.jsp", Boolean.TRUE);
		reportPages.put("/ft-my-pattern.jsp", Boolean.TRUE);
		reportPages.put("/ft-divide-conquer.jsp", Boolean.TRUE);
		

		reportPages.put("/diamondgc-report.jsp", Boolean.TRUE);
		reportPages.put("/threadConsumption", Boolean.TRUE);
		
		// Exact key, so this does not cover "/heap-report-oql-result.jsp" or the other heap paths,
		// which are listed individually.
		reportPages.put("/heap-report", Boolean.TRUE);
		reportPages.put("/get-inspector-view", Boolean.TRUE);
		reportPages.put("/get-thread-stack", Boolean.TRUE);
		reportPages.put("/get-io-object-ref", Boolean.TRUE);
		reportPages.put("/get-io-class-ref", Boolean.TRUE);
		reportPages.put("/get-path-to-gc-root", Boolean.TRUE);
		reportPages.put("/get-merge-path-to-gc-root", Boolean.TRUE);
		reportPages.put("/heap-report-oql-result.jsp", Boolean.TRUE);
		
		// Trimmed Heap report URL
		reportPages.put("/yc-report-trimmed-heap.jsp", Boolean.TRUE);
		
		reportPages.put("/yc-report-boomi.jsp", Boolean.TRUE);
		
		reportPages.put("/heap-memory-leak-details.jsp", Boolean.TRUE);
	    
	    // GC Duration Compute URL
		reportPages.put("/gc-duration-compute", Boolean.TRUE);
		reportPages.put("/yc-reader", Boolean.TRUE);
		
		// Listed here in full because this set is only tested by exact key; the "recommendations/"
		// substring rule applies in isUserDataNeeded alone.
		reportPages.put("/heap-recommendations/duplicate-strings.jsp", Boolean.TRUE);
		reportPages.put("/heap-recommendations/duplicate-objects.jsp", Boolean.TRUE);
		reportPages.put("/heap-recommendations/duplicate-primitive-arrays.jsp", Boolean.TRUE);
		reportPages.put("/heap-recommendations/inefficient-collections.jsp", Boolean.TRUE);
		reportPages.put("/heap-recommendations/inefficient-object-arrays.jsp", Boolean.TRUE);
		reportPages.put("/heap-recommendations/inefficient-primitive-arrays.jsp", Boolean.TRUE);
		reportPages.put("/heap-recommendations/object-headers.jsp", Boolean.TRUE);
		reportPages.put("/heap-recommendations/objects-waiting-finalization.jsp", Boolean.TRUE);
		reportPages.put("/heap-recommendations/boxed-numbers.jsp", Boolean.TRUE);
		
		return reportPages;
	}


}
