/*
 * Servlet filter that lets a request through only while the license state allows it. init loads
 * the license, builds a map of request-path endings that the licensed products do not cover,
 * primes the user limits and launches background jobs, and records any failure in
 * isInitSuccessful. doFilter then checks, in order, that uploadDir was set, that the request
 * passes the security check, that init succeeded, that the license is still valid and that the
 * path ending is not prohibited. Only then does it apply the API or user limits and pass the
 * request on. Errors go back either as an API response body or as a routed error page, depending
 * on the path and the User-Agent. The product list and host-port string are static and are shared
 * with other code through getters and setters.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.entity.Org;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.fm.FMFTManager;
import com.renvalor.framework.fm.FMGCManager;
import com.renvalor.framework.fm.business.DailySalesReport;
import com.renvalor.framework.license.APILicenseLimit;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.Product;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.util.YCrashClassLoader;
import com.renvalor.util.log.LogSanitizer;
import com.renvalor.ycrash.api.SyncDBWithFSThread;
import com.renvalor.ycrash.orchestrator.delete.DeleteIncidentMan;
import com.renvalor.ycrash.storage.StoreMan;
import com.websina.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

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

public class LCFilter implements Filter {
	/**
	 * Built through initLogger so that a logger lookup that throws during class loading still
	 * records the upload-dir check instead of failing the class load; the logger is null in that
	 * case.
	 */
	public static final Logger s_logger = initLogger();

	public static Logger initLogger() {
		try {
			return LogManager.getLogger(LCFilter.class);
		} catch (Throwable e) {
			System.out.println("Failed to initialize filter: " + ExceptionUtil.getDetails(e));
			validateUploadDirSet(); //logger init failed, still record whether uploadDir is set in isUploadDirSet
			return null;
		}
	}

	/**
	 * Only ever clears isUploadDirSet, when the uploadDir property is not valid, and never sets it
	 * back, so once false the flag stays false; it returns the flag's current value.
	 */
	public static boolean validateUploadDirSet() {
		String uploadDirectory = System.getProperty("uploadDir");
		if(!StringUtil.isValid(uploadDirectory)) {
			isUploadDirSet = Boolean.FALSE;
		}
		return isUploadDirSet;
	}

	/**
	 * Built once at class load, so the support address is read from EmailConfig at that time only.
	 */
	public static final String RENEW_MSG = "To renew please contact: <a id=\"headline_support_email\"  class=\"hyperlink underline\" href=\"mailto:"
			+ EmailConfig.supportEmail() + "\">" + EmailConfig.supportEmail() + "</a>";

	public static final String LICENSE_ERROR_MSG = "License has expired. " + RENEW_MSG;

	public static final String PROHIBITED_MSG = "Sorry! You are trying to use a feature which is not covered under the current license. Please reach to support@vendor.example to get license.";

	public static final String UPLOAD_DIR_NOT_SET = "It looks like system property '-DuploadDir' is not set properly. Application will not start.";

	public static final String INVALID_REQUEST = "Invalid Request";

	private static LicenseManager manager = null;

	private static int ALERT_DAYS = 60;

	/**
	 * A present key blocks the path; doFilter looks it up with the request URL's last segment
	 * including its leading slash. The map is replaced on every buildProhibitedURLs call.
	 */
	private static Map<String, Boolean> s_prohibitedURLs;

	/**
	 * Cleared by init when any setup step throws; doFilter then answers every request with the
	 * init error message.
	 */
	public static boolean isInitSuccessful = Boolean.TRUE;

	/**
	 * Starts true and is only cleared by validateUploadDirSet; while false, doFilter sends every
	 * request to the upload-dir error page.
	 */
	public static boolean isUploadDirSet = Boolean.TRUE;

	/**
	 * Null until buildProhibitedURLs parses a product list, and it stays null when the license
	 * grants all products; the is*License checks treat null as licensed.
	 */
	private static List<Product> configuredProducts;

	/**
	 * Stores the license singleton in manager, which doFilter later uses, and returns an empty map
	 * when the product feature equals Product.ALL, ignoring case. Otherwise it parses the
	 * configured products and reads the incident limit through LLCFilter.findICAndAC with no
	 * request. It then blocks every URI of each product reported missing. It throws when no
	 * license file is found, and init turns that into an initialization failure.
	 */
	public static Map<String, Boolean> buildProhibitedURLs() {
		s_prohibitedURLs = new HashMap<String, Boolean>();
		manager = LicenseManager.getInstance();
		if (manager.isLicenseFileFound() == false) {
			throw new IllegalStateException("Failed to load license.lic");
		}
		String rawProductsString = manager.getFeature(AppOffering.FEATURE_2);
		if (StringUtil.isValid(rawProductsString) && rawProductsString.equalsIgnoreCase(Product.ALL)) {
			return s_prohibitedURLs;
		}
		configuredProducts = Product.getProducts(rawProductsString);
		// Both start at -1, the value findICAndAC leaves when it finds no limit.
		AtomicInteger IC = new AtomicInteger(-1);
		AtomicInteger AC = new AtomicInteger(-1);
		LLCFilter.findICAndAC(null, IC, AC);
		List<Product> missingProducts = Product.findMissingProducts(configuredProducts, IC);
		if (missingProducts == null || missingProducts.size() == 0) {
			return s_prohibitedURLs; // no need to build this.
		}
		for (Product missingProduct : missingProducts) {
			for (String URL : missingProduct.getURIs()) {
				s_prohibitedURLs.put(URL, Boolean.TRUE);
			}
		}
		return s_prohibitedURLs;
	}

	/**
	 * Returns the upload-dir message when no upload dir is known. Otherwise it fills @{location}
	 * with the canonical uploadDir path in bold, using the variant that also mentions remote
	 * storage when storage is configured. If resolving the path throws, the plain default location
	 * text is kept.
	 */
	public static String licenseMissingErrorMsg() {
		if (!StringUtil.isValid(FileUtil.getUploadDir())) {
			return UPLOAD_DIR_NOT_SET;
		}
		String licenseLocation = "where you installed app";
		try {
			licenseLocation = new File(System.getProperty("uploadDir")).getCanonicalPath();
			licenseLocation = "<b>" + licenseLocation + "</b>";
		} catch (Exception e) {
			// ignore
		}
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("location", licenseLocation);
		String errMsg = StorageConfigurations.isStorageConfigured() ? REMOTE_INIT_FAILED : INIT_FAILED;
		return TextBuilder.buildText(errMsg, inputMap);
	}

	/**
	 * Prefers the message UserLicenseLimit recorded during its own initialization and falls back
	 * to the license-missing text.
	 */
	private static String getErrorMessage() throws IllegalAccessException {
		String errMessage = UserLicenseLimit.getInitializationErrMessage();
		if (StringUtil.isValid(errMessage)) {
			return errMessage;
		}
		return licenseMissingErrorMsg();
	}

	/**
	 * Guards one-time work done on the first filtered request, because host and port are only
	 * known from a request.
	 */
	private static boolean isFirstCall = Boolean.TRUE;

	private static String hostPort;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		if (!isUploadDirSet) {
			UserErrorUtil.routeToErrorPage(UPLOAD_DIR_NOT_SET, request.getServletContext(), httpRequest, httpResponse, App.NO_APP);
			return;
		}

		httpRequest.getServletPath();
		// First request only: records host and port and, unless SAML is enabled, starts
		// SyncDBWithFSThread with that request.
		if (isFirstCall) {
			hostPort = computeHostPort(request);
			if (!SAMLFilter.isSAMLEnabled()) {
				SyncDBWithFSThread syncDBWithFSThread = new SyncDBWithFSThread(httpRequest);
				syncDBWithFSThread.start();
			}
			isFirstCall = Boolean.FALSE;
		}
		String requestURLLastPart = null;
		boolean isRequestSecure;
		// A security check that throws counts as not secure, so the caller gets the generic
		// invalid-request response.
		try {
			isRequestSecure = SecurityUtil.isRequestSecure(httpRequest, httpResponse);
		} catch (Exception e) {
			s_logger.error("Error in validating request:" + ExceptionUtil.getDetails(e));
			isRequestSecure = false;
		}
		if (!isRequestSecure) {
			sendError(httpRequest, httpResponse);
			return;
		}
		try {
			String requestedURL = httpRequest.getRequestURL().toString();
			int startIndex = requestedURL.lastIndexOf('/');
			requestURLLastPart = requestedURL.substring(startIndex);
			if (!isInitSuccessful) {
				sendError(getErrorMessage(), request, response, requestURLLastPart);
				return;
			}
			// manager is set by buildProhibitedURLs, which has completed whenever init left
			// isInitSuccessful true.
			boolean isVerify = manager.isValid();
			if (!isVerify) {
				sendError(LICENSE_ERROR_MSG, request, response, requestURLLastPart);
				return;
			}
			if (s_prohibitedURLs.get(requestURLLastPart) != null) {
				sendError(PROHIBITED_MSG, request, response, requestURLLastPart);
				return;
			}
			boolean accepted;
			// API paths are counted against APILicenseLimit and all others against the user
			// limits; an IllegalAccessException from either is shown to the caller as the error
			// text.
			if (Product.isAPIRequest(requestURLLastPart)) {
				accepted = APILicenseLimit.accept(httpRequest);
			} else {
				accepted = UserLicenseLimit.accept(httpRequest,httpResponse);
			}
		} catch (IllegalAccessException ia) {
			sendError(ia.getMessage(), request, response, requestURLLastPart);
			return;

		} catch (Exception e) {
			// Any other failure during the license checks is only logged, and the request still
			// continues down the chain.
			s_logger.error("Error in validating license:" + ExceptionUtil.getDetails(e));
		}

		filterChain.doFilter(request, response);
	}

	public static String computeHostPort(ServletRequest request) {
		try {
			InetAddress ipAddr = InetAddress.getLocalHost();
			String localHostIP = ipAddr.getHostAddress();
			String localHostName = ipAddr.getHostName();
			if (localHostIP != null) {
				return localHostIP + "-" + request.getServerPort();
			}
			return localHostName + "-" + request.getServerPort();
		} catch (Exception e) {
			s_logger.error("Failed to computeHostPort: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Logs the error. API paths from clients that are not browsers get an error body in the format
	 * the request accepts; everything else is routed to the error page of the app the request
	 * belongs to.
	 */
	public static void sendError(String errorMessage, ServletRequest request, ServletResponse response, String requestURLLastPart)
			throws IOException, ServletException {
		s_logger.error("License error: " + errorMessage + ", requestURLLastPart: " + requestURLLastPart);
		HttpServletRequest req = (HttpServletRequest) request;
		boolean isBrowserRequest = isBrowserRequest(req);
		if (Product.isAPIRequest(requestURLLastPart) && !isBrowserRequest) {
			AcceptType acceptType = BaseAPIServlet.acceptType(req);
			String json = (String) APIResponseBuilder.buildErrorResponse(errorMessage, acceptType, "gceasyResponse");
			HttpResponseUtil.writeResponse((HttpServletResponse) response, json, acceptType);
			return;
		}
		UserErrorUtil.routeToTestFriendlyErrorPage(errorMessage, (HttpServletRequest) request, (HttpServletResponse) response, App.getApp((HttpServletRequest) request));
	}

	/**
	 * Counts a request as coming from a browser when its User-Agent contains one of the listed
	 * browser tokens or, failing that, when it carries an x-requested-with header. A missing
	 * User-Agent means not a browser.
	 */
	private static boolean isBrowserRequest(HttpServletRequest req) {
		String header = req.getHeader("User-Agent");
		if (!StringUtil.isValid(header)) {
			return Boolean.FALSE;
		}
		if (StringUtil.isValid(header)
				&& (header.indexOf("MSIE") != -1 || header.indexOf("Chrome") != -1 || header.indexOf("Firefox") != -1
						|| header.indexOf("Safari") != -1)
				|| header.indexOf("Edg") != -1) {
			return Boolean.TRUE;
		}
		header = req.getHeader("x-requested-with");
		if (StringUtil.isValid(header)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public void destroy() {
	}

	/**
	 * Passes the uploadDir folder's URL to YCrashClassLoader.getInstance so the folder becomes
	 * part of that loader's search path; a missing property is only logged, and any exception is
	 * logged and swallowed.
	 */
	public void addUploadDirToClasspath() {
		try {
			s_logger.info("adding uploadDirectory to classpath");
			if (validateUploadDirSet()) {
				String uploadDirectory = System.getProperty("uploadDir");
				File f = new File(uploadDirectory);
				URL[] urls = new URL[] { f.toURI().toURL() };
				YCrashClassLoader.getInstance(urls);
				s_logger.info(uploadDirectory + " added to classpath");
			} else {
				s_logger.error("uploadDir not configured");
			}
		} catch (Exception e) {
			s_logger.error("Failed to add upload dir to classpath: " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * @{location} is filled in by licenseMissingErrorMsg through TextBuilder.
	 */
	public static final String INIT_FAILED = "Sorry, unable to find license file.<br/><br/>Place 'license.lic' file in the folder @{location} & restart the application.<br/>";
	public static final String REMOTE_INIT_FAILED = "Sorry, unable to find license file.<br/><br/>Place 'license.lic' file in the folder @{location} or in the remote storage & restart the application.<br/>";

	/**
	 * Runs the system properties, the uploadDir class-path entry, the prohibited URLs, the user
	 * limits and the background jobs in that order, and steps after a throwing one are skipped.
	 * Any throwable marks init as failed without being rethrown, so the container still installs
	 * the filter and doFilter reports the error to callers.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		try {
			initSystemProperties();
			addUploadDirToClasspath();
			buildProhibitedURLs();
			UserLicenseLimit.getUserLicenseType(); // Initializes UserLicenseLimit.
			initInternalJobs();
		} catch (Throwable e) {
			isInitSuccessful = Boolean.FALSE;
			s_logger.error("Failed to initialize: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The job steps run in sequence inside one try, so a failing step stops the ones after it.
	 * That failure is only logged and does not mark init as failed.
	 */
	private void initInternalJobs() {
		try {
			scheduleAutoDeleteCRONJobEE();
			scheduleAutoDeleteCronJobCloud();
			new FMGCManager().launch();
			new FMFTManager().launch();
			new DailySalesReport().launch();
		} catch (Exception e) {
			s_logger.error("Failed to initialize Internal Jobs: " + ExceptionUtil.getDetails(e));
		}
	}

	private static boolean isSystemPropertiesInitialized = Boolean.FALSE;

	/**
	 * Blanks the assistive-technologies property once per class load, guarded by
	 * isSystemPropertiesInitialized.
	 */
	private void initSystemProperties() {
		if (isSystemPropertiesInitialized == Boolean.FALSE) {
			Properties props = System.getProperties();
			props.setProperty("javax.accessibility.assistive_technologies", "");
			isSystemPropertiesInitialized = Boolean.TRUE;
		}
	}

	/**
	 * Runs buildProhibitedURLs lazily when no list is held. With an all-products license the list
	 * is still null afterwards, so null is returned and the prohibited map is rebuilt on every
	 * call.
	 */
	public static List<Product> getConfiguredProducts() {
		if (configuredProducts == null) {
			buildProhibitedURLs();
		}
		return configuredProducts;
	}

	/**
	 * After clearing, the next getConfiguredProducts call reads the license again.
	 */
	public static void resetConfiguredProducts() {
		configuredProducts = null;
	}

	/**
	 * Replaces the list without touching the prohibited-URL map.
	 */
	public static void setConfiguredProducts(List<Product> products) {
		configuredProducts = products;
	}

	public static String getHostPort() {
		return hostPort;
	}

	public static void setHostPort(String hostPort) {
		LCFilter.hostPort = hostPort;
	}

	/**
	 * Answers requests that failed the security check. Callers that pass isXMLHttpRequest=true get
	 * only the text error.jsp as the body; all others get the invalid-request error page.
	 */
	public static void sendError(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		boolean isXMLHttpRequest = Boolean.parseBoolean(request.getParameter("isXMLHttpRequest"));
		if (isXMLHttpRequest) {
			response.getWriter().write("error.jsp");
		} else {
			UserErrorUtil.routeToTestFriendlyErrorPage(INVALID_REQUEST, request, response, App.getApp(request));
		}
	}

	/**
	 * A null product list means every product is licensed, so this check and the three below all
	 * return true in that case.
	 */
	public static boolean isyCrashLicense() {
		List<Product> configuredProducts = getConfiguredProducts();
		if (configuredProducts == null) {
			return Boolean.TRUE;
		}
		return configuredProducts.contains(Product.YC);
	}

	public static boolean isFTLicense() {
		List<Product> configuredProducts = getConfiguredProducts();
		if (configuredProducts == null) {
			return Boolean.TRUE;
		}
		return configuredProducts.contains(Product.FT_WEB);
	}

	public static boolean isGCLicense() {
		List<Product> configuredProducts = getConfiguredProducts();
		if (configuredProducts == null) {
			return Boolean.TRUE;
		}
		return configuredProducts.contains(Product.GC_WEB);
	}

	public static boolean isHHLicense() {
		List<Product> configuredProducts = getConfiguredProducts();
		if (configuredProducts == null) {
			return Boolean.TRUE;
		}
		return configuredProducts.contains(Product.HH_WEB);
	}

	/**
	 * Dashboard instances only: schedules the remote incident-delete task from now, using the
	 * first request's host-port or, before any request, the bare local address.
	 */
	private void scheduleAutoDeleteCronJobCloud() {
		if (CloudUtil.isDashboardInstance()) {
			String hostPrt = StringUtil.isValid(hostPort) ? hostPort : gethostPort();
			DeleteIncidentMan.scheduleRemoteTask(null, LocalTime.now(), "", StoreMan.getInstance(null), hostPrt);
		}
	}

	/**
	 * Starts the auto-delete CRON job through DeleteIncidentMan.startCRONJob; only for the enterprise offering.
	 */
	private void scheduleAutoDeleteCRONJobEE() {
		if (!AppOffering.isEnterprise()) {
			return;
		}
		// The marker file path uses the default OU of a null org: rootDir, OU, entity,
		// yc-auto-delete-in-progress.txt, joined with the store's separator.
		Org org = null;
		StoreMan storeMan = new StoreMan(org);
		String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator())
				.append(storeMan.defaultOU(org)).append(storeMan.separator()).append("entity")
				.append(storeMan.separator()).append("yc-auto-delete-in-progress.txt").toString();

		String hostPrt = StringUtil.isValid(hostPort) ? hostPort : gethostPort();
		String hostSanitization = LogSanitizer.sanitize(hostPrt);
		DeleteIncidentMan.startCRONJob(hostSanitization, storageDir, storeMan);
	}

	/**
	 * Unlike computeHostPort, returns the address without a port and falls back to the host name
	 * when the IP is not valid; returns null when the lookup throws.
	 */
	private String gethostPort() {
		try {
			InetAddress ipAddr = InetAddress.getLocalHost();
			String localHostIP = ipAddr.getHostAddress();
			String localHostName = ipAddr.getHostName();
			return StringUtil.isValid(localHostIP) ? localHostIP : localHostName;
		} catch (Exception e) {
			return null;
		}
	}

}
