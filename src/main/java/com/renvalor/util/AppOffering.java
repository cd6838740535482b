/*
 * Answers the yes/no and size questions that decide what a page or servlet shows or allows. It
 * does this by combining the deployment mode from AppOfferingEnum and CloudUtil with request
 * parameters, headers, servlet paths and the session user. Most checks stop at the first match in
 * a fixed order, so deployment-wide rules win before request-specific ones. Many methods are built
 * from others, such as the display helpers that delegate to displayUserReviewMenuItem or
 * displayNewsletterSubscription. Remote storage and dashboard activation are cached in static
 * fields on first use until their reset methods clear them. Most methods catch any exception, log
 * it and return a fallback that differs from method to method.
 */
package com.renvalor.util;

import static com.renvalor.util.CodecUtil.base64Decode;
import static com.renvalor.util.ExceptionUtil.getDetails;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.nonNull;

import com.renvalor.diamondgc.ui.menu.GCMenuItemType;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.fastthread.ui.menu.FTMenuItemType;
import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.yccloud.util.AppSettingsUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.menu.YCMenuItemType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppOffering {

  private static final Logger s_logger = LogManager.getLogger(AppOffering.class);

  public static String OFFERING = "AppOffering";
  public static String FEATURE_2 = "Feature_2";
  public static String USERr_NO = "User No";

  /**
   * Parameter name and the value that isSecure compares, ignoring case, to decide its result.
   */
  public static String S_PARAM_KEY = "s";
  public static String S_PARAM_VALUE = "t";

  public static final String EXPERT_SYSTEM_PROPERTY = "disableExpertButton";

  public static String ENTERPRISE_PROPERTY = "enterprise";

  /**
   * Parameter y=t marks a request as a yCrash report in isYCrashReport; the strings derived below
   * are used to match URLs.
   */
  public static final String YCRASH_PARAM_KEY = "y";
  public static final String YCRASH_PARAM_VALUE = "t";

  public static final String YCRASH_URL_PARAM_ONLY = YCRASH_PARAM_KEY + "=" + YCRASH_PARAM_VALUE;

  /**
   * Carries a leading ampersand, so the referer match in isYCrashReport only finds y=t when it
   * follows another parameter, as in ?a=1&y=t, and not in ?y=t.
   */
  public static final String YCRASH_URL_PARAM = "&" + YCRASH_PARAM_KEY + "=" + YCRASH_PARAM_VALUE;
  public static final String REFERER = "Referer";

  public static final String YC = "YC";
  public static final String ALL = "ALL";
  public static final String COOL_TOOLS = "LP=COOL_TOOLS";
  /**
   * isCoolToolsRequest compares this parameter with equals, and a match stops the request counting
   * as a yCrash report.
   */
  public static final String ISCOOLTOOLS_PARAM = "isCT";
  public static final String ISCOOLTOOLS_VALUE = "true";

  /**
   * The five deployment checks below only forward to AppOfferingEnum; the rest of the class
   * combines them.
   */
  public static boolean isEnterpriseHosted() {
    return AppOfferingEnum.isEnterpriseHosted();
  }

  public static String getEnterpriseHostClient() {
    return AppOfferingEnum.getEnterpriseHostClient();
  }

  public static boolean isEnterprise() {
    return AppOfferingEnum.isEnterprise();
  }

  public static boolean isFree() {
    return AppOfferingEnum.isFree();
  }

  public static boolean isTrial() {
    return AppOfferingEnum.isTrial();
  }

  /**
   * True only when parameter s equals t ignoring case, so S=t or s=T both pass; any other value
   * gives false.
   */
  public static boolean isSecure(HttpServletRequest request) {
    String param = request.getParameter(S_PARAM_KEY);
    if (StringUtil.isValid(param) && param.equalsIgnoreCase(S_PARAM_VALUE)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Tries each signal in order and stops at the first hit: null and cool-tools requests are
   * excluded first, then y=t, any ou or de value, and last the Referer header. For example
   * ?isCT=true&y=t gives false, because the cool-tools check runs before y is read. Any exception
   * is logged and yields false.
   */
  public static boolean isYCrashReport(HttpServletRequest request) {
    try {
      if (request == null) {
        return Boolean.FALSE;
      }
      if (isCoolToolsRequest(request)) {
        return Boolean.FALSE;
      }
      String value = request.getParameter(YCRASH_PARAM_KEY);
      if (YCRASH_PARAM_VALUE.equals(value)) {
        return Boolean.TRUE;
      }
      String ouValue = request.getParameter("ou"); // OU = OTHER UPLOADS
      if (StringUtil.isValid(ouValue)) {
        return Boolean.TRUE;
      }
      String deValue = request.getParameter("de"); // DE = DIRECT Embed Resources
      if (StringUtil.isValid(deValue)) {
        return Boolean.TRUE;
      }
      // The Referer is read only when no parameter matched. A referer containing &y=t still gives
      // false when the current request URL contains index.jsp, e.g. a referer of /r?a=1&y=t on a
      // request to /index.jsp.
      String URL = request.getHeader(REFERER);
      if (StringUtil.isValid(URL)) {
        return URL.contains(ReportURL.overview.getUrlPrefix()) || URL.contains("yc-load-report") || (URL.contains(YCRASH_URL_PARAM) && !request.getRequestURL().toString().contains("index.jsp"));
      }
    } catch (Exception e) {
      s_logger.error("Failed in isYCrashReport(): " + getDetails(e));
    }
    return Boolean.FALSE;
  }

  /**
   * Uses case-sensitive equals, so isCT=TRUE does not count; the request must be non-null, which
   * isYCrashReport checks before calling.
   */
  public static boolean isCoolToolsRequest(HttpServletRequest request) {
    String isCoolTools = request.getParameter(ISCOOLTOOLS_PARAM);
    if (ISCOOLTOOLS_VALUE.equals(isCoolTools)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Looks for the agent log file in the RCA storage directory computed for this request, with the
   * file name appended directly to the directory string. Any failure from StoreMan is logged and
   * gives false.
   */
  public static boolean isYCrashAgent(HttpServletRequest request) {
    try {
      StoreMan storeMan = StoreMan.getInstance(request);
      String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
      return storeMan.doesFileExist(storagePath.concat(YCrashDataType.AGENT_LOG.fileName()));
    } catch (Exception e) {
      s_logger.error("Failed in isYCrashAgent(): " + getDetails(e));
      return Boolean.FALSE;
    }
  }

  /**
   * Depends only on the deployment; the overload taking a request instead checks the location
   * parameter.
   */
  public static boolean isRemoteLocation() {
    if (isEnterprise() || isEnterpriseHosted() || CloudUtil.isDashboardInstance()) {
      return TRUE;
    }
    return FALSE;
  }

  /**
   * Order matters: a dashboard instance gets true even without remote storage. Every other
   * deployment first needs storage configured, then either enterprise-hosted mode or enterprise
   * mode with dump downloads configured. For example, enterprise with storage but without the
   * download setting gives false.
   */
  public static boolean isRemoteDownloadHeapdump(HttpServletRequest request) {
    if (CloudUtil.isDashboardInstance()) {
      return TRUE;
    }
    if (!isRemoteStorage()) {
      return FALSE;
    }
    if (isEnterpriseHosted()) {
      return TRUE;
    }
    if (isEnterprise() && AppSettingsUtil.isYCEEDownloadDumpsConfigured()) {
      return TRUE;
    }
    return FALSE;
  }

  public static boolean isRemoteLocation(HttpServletRequest request) {
    String remoteLocation = request.getParameter("location");
    return StringUtil.isValid(remoteLocation);
  }

  public static boolean showThreadStackTraces() {
    return isEnterprise() && !LCFilter.isFTLicense();
  }

  /**
   * Unlike isRemoteLocation, this counts receiver instances and ignores enterprise-hosted mode.
   */
  public static boolean isYCDeployment() {
    if (isEnterprise() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
      return TRUE;
    }
    return FALSE;
  }

  /**
   * Cache for isRemoteStorage: null means not yet computed. Once set, it is returned without
   * asking StorageConfigurations again until resetIsRemoteStorage clears it.
   */
  private static Boolean isRemoteStorage = null;

  /**
   * Must be called after the storage configuration changes, otherwise the old cached answer keeps
   * being returned.
   */
  public static void resetIsRemoteStorage() {
    isRemoteStorage = null;
  }

  public static boolean isRemoteStorage() {
    if (nonNull(isRemoteStorage)) {
      return isRemoteStorage;
    }
    isRemoteStorage = StorageConfigurations.isStorageConfigured() ? TRUE : FALSE;
    return isRemoteStorage;
  }

  /**
   * Free editions outside dashboard and enterprise-hosted modes always get the sign-in item; all
   * others use the cached dashboard activation flag. The request itself is not read.
   */
  public static boolean displaySignInMenuItem(HttpServletRequest request) {
    try {
      if (isFree() && !CloudUtil.isDashboardInstance() && !isEnterpriseHosted()) {
        return Boolean.TRUE;
      }
      return isDashboardActivated();
    } catch (Exception e) {
      s_logger.error("Failed to compute displaySignInMenuItem: " + getDetails(e));
    }
    return Boolean.FALSE;
  }

  public static boolean devOpsChampion() {
    return isFree() ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Null until isDashboardActivated first runs. It is public and non-final, so code elsewhere can
   * read or change it directly; resetIsDashboardActivated sets it back to null.
   */
  public static Boolean s_isDashboardActivated = null;

  /**
   * Product.ALL counts as activated, just like GC_DASHBOARD. A failure while reading the
   * configured products caches false, so the check is not retried until resetIsDashboardActivated
   * runs.
   */
  public static boolean isDashboardActivated() {
    if (nonNull(s_isDashboardActivated)) {
      return s_isDashboardActivated;
    }
    try {
      List<Product> products = LCFilter.getConfiguredProducts();
      if (products.contains(Product.ALL)) {
        s_isDashboardActivated = TRUE;
        return s_isDashboardActivated;
      } else {
        s_isDashboardActivated = LCFilter.getConfiguredProducts().contains(Product.GC_DASHBOARD);
      }
    } catch (Exception e) {
      s_logger.error("Failed to do isDashboardActivated(): " + getDetails(e));
      s_isDashboardActivated = Boolean.FALSE;
    }
    return s_isDashboardActivated;
  }

  protected static void resetIsDashboardActivated() {
    s_isDashboardActivated = null;
  }

  /**
   * Needs both a concurrent user license and a request that ConcurrentLicense.isSessionWithInLimit
   * accepts; exceptions are logged and give false.
   */
  public static boolean displayCloseSessionInMenuItem(HttpServletRequest request) {
    try {
      if ((UserLicenseLimit.getUserLicenseType() == UserLicenseLimit.CONCURRENT) && ConcurrentLicense.isSessionWithInLimit(request)) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed to compute displayCloseSessionMenuItem: " + getDetails(e));
    }
    return Boolean.FALSE;
  }

  /**
   * Each App reads its own user-type getter on User, and any other App gives null. A null user or
   * app throws NullPointerException, which isPro and isProPlusPlus catch and turn into false.
   */
  public static UserType getUserType(App app, User user) {
    switch (app) {
      case GC_EASY:
        return user.getUserType();
      case FAST_THREAD:
        return user.getFtUserType();
      case HEAP_HERO:
        return user.getHhUserType();
    }
    return null;
  }

  /**
   * Reads the session attribute user and the App for the request; getSession() creates a session
   * if none exists. A missing user, an App with no user-type getter or any exception all give
   * false, and exceptions are not logged.
   */
  public static boolean isPro(HttpServletRequest request) {
    try {
      HttpSession session = request.getSession();
      User user = (User) session.getAttribute("user");
      App product = App.getApp(request);
      UserType userType = getUserType(product, user);
      if (userType == UserType.PREMIUM) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
    }
    return Boolean.FALSE;
  }

  /**
   * Same lookup as isPro but matches only PREMIUM_PP, so a PREMIUM user gets false here; callers
   * check both.
   */
  public static boolean isProPlusPlus(HttpServletRequest request) {
    try {
      HttpSession session = request.getSession();
      User user = (User) session.getAttribute("user");
      App product = App.getApp(request);
      UserType userType = getUserType(product, user);
      if (userType == UserType.PREMIUM_PP) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
    }
    return Boolean.FALSE;
  }

  /**
   * Goes from deployment mode to plan to request markers, stopping at the first true. Unlike
   * displayPremiumFeature, it also accepts receiver instances and does not consult ChinaUtil. Any
   * exception is logged and yields true, so the feature stays shown.
   */
  public static boolean displayFTPremiumFeature(HttpServletRequest request) {
    try {
      if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
        return Boolean.TRUE;
      }
      if (isPro(request) || isProPlusPlus(request)) {
        return Boolean.TRUE;
      }
      if (isSecure(request)) {
        return Boolean.TRUE;
      }
      if (isYCrashReport(request)) {
        return Boolean.TRUE;
      }
      if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayFTPremiumFeature: " + getDetails(e));
      return Boolean.TRUE;
    }
  }

  /**
   * A free dashboard instance, or any enterprise, enterprise-hosted or trial deployment, may
   * download; all others get false, while an exception gives true.
   */
  public static boolean isDownloadAllowed(HttpServletRequest request) {
    try {
      if (isFree() && CloudUtil.isDashboardInstance()) {
        return TRUE;
      }
      if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayFTPremiumFeature: " + getDetails(e));
      return Boolean.TRUE;
    }
  }

  /**
   * Ignores the request and always returns true.
   */
  public static boolean isHHProblemAllowed(HttpServletRequest request) {
    return TRUE;
  }

  /**
   * ChinaUtil.isChinese() is checked before anything else and grants the feature on its own.
   * Receiver instances, which displayFTPremiumFeature accepts, fall through to false here.
   */
  public static boolean displayPremiumFeature(HttpServletRequest request) {
    try {
      if (ChinaUtil.isChinese()) {
        return Boolean.TRUE;
      }
      if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
        return Boolean.TRUE;
      }
      if (isPro(request) || isProPlusPlus(request)) {
        return Boolean.TRUE;
      }
      if (isSecure(request)) {
        return Boolean.TRUE;
      }
      if (isYCrashReport(request)) {
        return Boolean.TRUE;
      }
      if (CloudUtil.isDashboardInstance()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayPremiumFeature: " + getDetails(e));
      return Boolean.TRUE;
    }
  }

  /**
   * Three tiers from S3FormBuilder: enterprise-like and cloud deployments get the enterprise size,
   * then PREMIUM or PREMIUM_PP users get the pro size, and everyone else gets the public size. A
   * failure also gives the public size. For example, a free deployment with a PREMIUM session user
   * returns PRO_CONTENT_SIZE.
   */
  public static long permittedUploadSize(HttpServletRequest request) {
    try {
      if (isEnterprise() || isEnterpriseHosted() || isTrial() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
        return S3FormBuilder.ENTERPRISE_CONTENT_SIZE;
      }
      if (isPro(request) || isProPlusPlus(request)) {
        return S3FormBuilder.PRO_CONTENT_SIZE;
      }
      return S3FormBuilder.PUBLIC_CONTENT_SIZE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayPremiumFeature: " + getDetails(e));
      return S3FormBuilder.PUBLIC_CONTENT_SIZE;
    }
  }

  /**
   * Terms are hidden only for enterprise, enterprise-hosted and trial; an exception shows them.
   */
  public static boolean displayTerms(HttpServletRequest request) {
    try {
      if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayAcceptTerms: " + getDetails(e));
      return Boolean.TRUE;
    }
  }

  /**
   * These five methods only delegate. Payments and report tags follow displayUserReviewMenuItem;
   * the next three follow displayNewsletterSubscription, which also hides them on receiver
   * instances.
   */
  public static boolean displayPayments(HttpServletRequest request) {
    return displayUserReviewMenuItem(request);
  }

  public static boolean displayReportTags(HttpServletRequest request) {
    return displayUserReviewMenuItem(request);
  }

  public static boolean displayHomePageSignUp(HttpServletRequest request) {
    return displayNewsletterSubscription(request);
  }

  public static boolean displayAcademyAd(HttpServletRequest request) {
    return displayNewsletterSubscription(request);
  }

  public static boolean displayCloudOnPremBtn(HttpServletRequest request) {
    return displayNewsletterSubscription(request);
  }

  /**
   * Any enterprise-like or cloud deployment gives false before App.getApp is read; after that only
   * GC_EASY gives true, and a failure gives false.
   */
  public static boolean isGCeasyCloudEdition(HttpServletRequest request) {
    try {
      if (isEnterprise() || isEnterpriseHosted() || isTrial() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
        return Boolean.FALSE;
      }
      App app = App.getApp(request);
      if (app == App.GC_EASY) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to validate GCeasy Cloud Edition: " + getDetails(e));
      return Boolean.FALSE;
    }
  }

  /**
   * Same rule as isGCeasyCloudEdition, but true only for the FAST_THREAD app.
   */
  public static boolean isFastThreadCloudEdition(HttpServletRequest request) {
    try {
      if (isEnterprise() || isEnterpriseHosted() || isTrial() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
        return Boolean.FALSE;
      }
      App app = App.getApp(request);
      if (app == App.FAST_THREAD) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to validate fastThread Cloud Edition: " + getDetails(e));
      return Boolean.FALSE;
    }
  }

  /**
   * Hidden on enterprise, enterprise-hosted, trial, dashboard and receiver deployments; a failure
   * shows it.
   */
  public static boolean displayNewsletterSubscription(HttpServletRequest request) {
    try {
      if (isEnterprise() || isEnterpriseHosted() || isTrial() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayNewsletterSubscription: " + getDetails(e));
      return Boolean.TRUE;
    }
  }

  /**
   * Differs from displayNewsletterSubscription only by leaving receiver instances out of the
   * exclusions, so a receiver instance gets true here.
   */
  public static boolean displayUserReviewMenuItem(HttpServletRequest request) {
    try {
      if (isEnterprise() || isEnterpriseHosted() || isTrial() || CloudUtil.isDashboardInstance()) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayUserReviewMenuItem: " + getDetails(e));
      return Boolean.TRUE;
    }
  }

  /**
   * Every exclusion gives false, and so does an exception, unlike the menu item, which defaults to
   * true. The dashboard check runs first, so on a dashboard instance neither isPrinterFriendly nor
   * the request is examined.
   */
  public static boolean displayUserReviewForm(boolean isPrinterFriendly, HttpServletRequest request) {
    try {
      if (CloudUtil.isDashboardInstance()) {
        return Boolean.FALSE;
      }
      if (isPrinterFriendly) {
        return Boolean.FALSE;
      }
      if (isYCrashReport(request)) {
        return Boolean.FALSE;
      }
      if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayUserReviewMenuItem: " + getDetails(e));
      return Boolean.FALSE;
    }
  }

  /**
   * Each exclusion returns false. The last one reads system property disableExpertButton, and only
   * a value equal to true ignoring case hides the button, so an absent property leaves it shown.
   */
  public static boolean showExpertButton(HttpServletRequest request) {
    try {
      if (CloudUtil.isDashboardInstance()) {
        return Boolean.FALSE;
      }
      if (ChinaUtil.isChinese()) {
        return Boolean.FALSE;
      }
      if (isYCrashReport(request)) {
        return Boolean.FALSE;
      }
      if (isEnterprise() || isEnterpriseHosted()) {
        return Boolean.FALSE;
      }
      String isDisableExpertButton = System.getProperty(EXPERT_SYSTEM_PROPERTY);
      if (String.valueOf(true).equalsIgnoreCase(isDisableExpertButton)) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to show Expert Button: " + getDetails(e));
      return Boolean.FALSE;
    }
  }

  /**
   * Inverse of displayFTPremiumFeature. Because that method catches its own exceptions and returns
   * true, a failure there hides the subscribe button.
   */
  public static boolean showSubscribeButton(HttpServletRequest request) {
    try {
      if (displayFTPremiumFeature(request)) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to show Subscribe Button: " + getDetails(e));
      return Boolean.FALSE;
    }
  }

  /**
   * Enterprise-hosted and dashboard deployments, or an app system property that passes
   * StringUtil.isValid, hide the menu before the enterprise or trial check can show it. For
   * example, an enterprise deployment started with -Dapp set gets false. Free deployments always
   * end at false.
   */
  public static boolean displayToolsMenuItem(HttpServletRequest request) {
    try {
      if (isEnterpriseHosted() || CloudUtil.isDashboardInstance()) {
        return Boolean.FALSE;
      }
      String appProperty = System.getProperty("app");
      if (StringUtil.isValid(appProperty)) {
        return Boolean.FALSE;
      }
      if (isEnterprise() || isTrial()) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed to display Tool menu: " + getDetails(e));
    }
    return Boolean.FALSE;
  }

  /**
   * True only when isWCReport equals true ignoring case; failures are logged and give false.
   */
  public static boolean isWorldClassReportRequest(HttpServletRequest request) {
    try {
      String isWorldClassReport = request.getParameter("isWCReport");
      if (StringUtil.isValid(isWorldClassReport) && String.valueOf(true).equalsIgnoreCase(isWorldClassReport)) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed to check whether request is world class report request - " + getDetails(e));
    }
    return Boolean.FALSE;
  }

  /**
   * True on dashboard or receiver instances, whatever the edition checks say.
   */
  public static boolean isYCCloud() {
    if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Exact match on the servlet path, which excludes the query string and path info, so parameters
   * do not affect the result.
   */
  public static boolean isAcademyAppHomePage(HttpServletRequest request) {
    String path = request.getServletPath();
    if ("/java-performance-training.jsp".equals(path)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  public static boolean isAcademyAppCoursePage(HttpServletRequest request) {
    String path = request.getServletPath();
    if ("/ac-course-java-performance.jsp".equals(path)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Servlet paths treated as academy pages; callers look up only the keys and never read the TRUE
   * values.
   */
  private static final Map<String, Boolean> academyPages = buildAcademyPages();

  /**
   * lp=ycTrial, ignoring case, excludes the request first. After that, any valid lp value marks
   * the request as an academy page even on an unlisted path. For example, /gc-index.jsp?lp=x gives
   * true and /ac-checkout.jsp?lp=ycTrial gives false.
   */
  public static boolean isAcademyAppPages(HttpServletRequest request) {
    String path = request.getServletPath();
    String lpParam= request.getParameter("lp");
    if ("ycTrial".equalsIgnoreCase(lpParam)) {
      return Boolean.FALSE;
    }
    if (academyPages.containsKey(path) || StringUtil.isValid(lpParam)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  private static Map<String, Boolean> buildAcademyPages() {
    Map<String, Boolean> map = new HashMap<>();
    map.put("/java-performance-training.jsp", TRUE);
    map.put("/ac-course-java-performance.jsp", TRUE);
    map.put("/ac-checkout.jsp", TRUE);
    return map;
  }

  /**
   * Servlet paths of academy endpoints, matched exactly by isAcademyAppAPIURLs.
   */
  private static Map<String, Boolean> buildAcademyAPIURLs() {
    Map<String, Boolean> map = new HashMap<>();
    map.put("/ac-save-account-info", TRUE);
    map.put("/ac-payment-intent", TRUE);
    map.put("/ac-payment-webhook", TRUE);
    map.put("/ac-get-course-price", TRUE);
    map.put("/java-performance-training", TRUE);
    map.put("/ac-user-course", TRUE);
    map.put("/ac-get-certificate", TRUE);
    map.put("/ac-get-video", TRUE);
    map.put("/ac-video-tracker", TRUE);
    map.put("/get-user", TRUE);
    return map;
  }

  private static final Map<String, Boolean> academyAPIUrls = buildAcademyAPIURLs();

  /**
   * Compared with getServletPath values. They are compile-time constants, so they are inlined
   * where used, including in buildHotJarTrackingPages.
   */
  public static final String GC_INDEX_PAGE = "/gc-index.jsp";
  public static final String INDEX_PAGE = "/index.jsp";
  public static final String FT_INDEX_PAGE = "/ft-index.jsp";
  public static final String GC_REPORT_PAGE = "/diamondgc-report.jsp";
  public static final String FT_REPORT_PAGE = "/ft-thread-report.jsp";
  public static final String FT_REPORT_MULTI_PAGE = "/ft-thread-report-multi.jsp";
  public static final String HEAP_REPORT_PAGE = "/heap-report-wc.jsp";
  public static final String HEAP_INDEX_PAGE = "/heap-index.jsp";
  public static final String FT_THREAD_REPORT_PAGE = "/threads.jsp";
  public static final String FT_SAME_STATE_REPORT_PAGE = "/same-state-threads.jsp";
  public static final String FT_CALL_TREE_REPORT_PAGE = "/ft-full-call-tree.jsp";
  public static final String YC_INDEX_PAGE = "/yc-index.jsp";
  public static final String YC_CALENDAR_PAGE = "/yc-dashboard-calendar.jsp";
  public static final String GC_PRICING_PAGE = "/pricing.jsp";
  public static final String FT_PRICING_PAGE = "/ft-pricing.jsp";

  /**
   * Listed endpoint paths match directly. /logout also counts when parameter a, after
   * base64Decode, equals the name of App.ACADEMY. Any exception is logged and gives false.
   */
  public static boolean isAcademyAppAPIURLs(HttpServletRequest request) {
    try {
      String path = request.getServletPath();
      if (academyAPIUrls.containsKey(path)) {
        return Boolean.TRUE;
      }
      
      String appName = request.getParameter("a");

      if ("/logout".equals(path) && App.ACADEMY.toString().equals(base64Decode(appName))) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed to check whether its Academy servlet URL - " + getDetails(e));
    }
    return Boolean.FALSE;
  }

  /**
   * Built once at class load from the page constants above plus two academy pages; callers look up
   * only the keys.
   */
  private static final Map<String, Boolean> hotJarPagesPages = buildHotJarTrackingPages();

  /**
   * Shown only outside enterprise, enterprise-hosted and trial deployments, and only on a servlet
   * path listed in the map.
   */
  public static boolean displayHotJarScript(HttpServletRequest request) {
    try {
      String path = request.getServletPath();
      if (!isEnterprise() && !isEnterpriseHosted() && !isTrial()) {
        if (hotJarPagesPages.containsKey(path)) {
          return Boolean.TRUE;
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed to display hot jar script: " + getDetails(e));
    }
    return Boolean.FALSE;
  }

  private static Map<String, Boolean> buildHotJarTrackingPages() {
    Map<String, Boolean> map = new HashMap<>();
    map.put(INDEX_PAGE, TRUE);
    map.put(GC_INDEX_PAGE, TRUE);
    map.put(GC_REPORT_PAGE, TRUE);
    map.put(FT_INDEX_PAGE, TRUE);
    map.put(FT_REPORT_PAGE, TRUE);
    map.put(FT_REPORT_MULTI_PAGE, TRUE);
    map.put(FT_THREAD_REPORT_PAGE, TRUE);
    map.put(FT_SAME_STATE_REPORT_PAGE, TRUE);
    map.put(FT_CALL_TREE_REPORT_PAGE, TRUE);
    map.put(HEAP_INDEX_PAGE, TRUE);
    map.put(HEAP_REPORT_PAGE, TRUE);

    map.put(YC_INDEX_PAGE, TRUE);
    map.put(YC_CALENDAR_PAGE, TRUE);

    map.put("/java-performance-training.jsp", TRUE);
    map.put("/ac-checkout.jsp", TRUE);

    map.put(GC_PRICING_PAGE, TRUE);
    map.put(FT_PRICING_PAGE, TRUE);

    return map;
  }
  
  /**
   * Enterprise-hosted mode is checked before enterprise and dashboard, so when it holds the GC
   * menu is built even if those also hold. Enterprise and dashboard deployments get the
   * YCMenuItemType menu, and all others the GC menu.
   */
  public static List<MenuItem> getGCMenuItems(HttpServletRequest request) {
    if (isEnterpriseHosted()) {
      return GCMenuItemType.buildMenu(request);
    }
    if (isEnterprise() || CloudUtil.isDashboardInstance()) {
      return YCMenuItemType.buildMenu(request);
    }
    return GCMenuItemType.buildMenu(request);
  }

  /**
   * Same routing as getGCMenuItems, with FTMenuItemType in place of GCMenuItemType.
   */
  public static List<MenuItem> getFTMenuItems(HttpServletRequest request) {
    if (isEnterpriseHosted()) {
      return FTMenuItemType.buildMenu(request);
    }
    if (isEnterprise() || CloudUtil.isDashboardInstance()) {
      return YCMenuItemType.buildMenu(request);
    }
    return FTMenuItemType.buildMenu(request);
  }

  /**
   * Calls AppOfferingEnum directly instead of the wrappers above. True for enterprise,
   * enterprise-hosted or trial, and also true on failure.
   */
  public static boolean isEE(HttpServletRequest request) {
    try {
      if (AppOfferingEnum.isEnterprise() || AppOfferingEnum.isEnterpriseHosted() || AppOfferingEnum.isTrial()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayYCMenuItemInEE: " + getDetails(e));
      return Boolean.TRUE;
    }
  }
  
  /**
   * Complement of isEE, except that both return true when an exception occurs.
   */
  public static boolean displayYCMenuItemInPE(HttpServletRequest request) {
    try {
      if (AppOfferingEnum.isEnterprise() || AppOfferingEnum.isEnterpriseHosted() || AppOfferingEnum.isTrial()) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to compute displayYCMenuItemInPE: " + getDetails(e));
      return Boolean.TRUE;
    }
  }
  
  /**
   * Needs a deployment that is not enterprise, enterprise-hosted or trial, plus a user in the
   * session. getSession() creates a session when none exists, and that new session has no user, so
   * the result is false.
   */
  public static boolean displayShareReportLink(HttpServletRequest request) {
    try {
      if (AppOfferingEnum.isEnterprise() || AppOfferingEnum.isEnterpriseHosted() || AppOfferingEnum.isTrial()) {
        return Boolean.FALSE;
      }
      User user = (User) request.getSession().getAttribute("user");
      if (user == null) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to compute display share report link: " + getDetails(e));
      return Boolean.FALSE;
    }
  }
  
  /**
   * Uses the request-free App.getApp(); true only for GC_EASY and FAST_THREAD.
   */
  public static boolean displayBriveTixButton() {
    App app = App.getApp();
    if (App.GC_EASY == app || App.FAST_THREAD == app) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }
}
