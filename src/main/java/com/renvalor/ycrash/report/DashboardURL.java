/*
 * Maps each dashboard menu entry to the JSP names that belong to it, so a page can mark its menu
 * item active and can tell whether a path is a dashboard page. Every prefix of every constant is
 * collected once into a shared static lookup when the enum class initializes. activeCssClass
 * matches substrings of the full request URL, while isDashboardURL needs an exact name.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum DashboardURL {
  incidents("yc-dashboard-recent.jsp"),
  /**
   * The NO_PAGE marker makes calendar active for any URL that contains no "jsp" at all, such as a
   * bare context path.
   */
  calendar("yc-dashboard-calendar.jsp", "index.jsp", "NO_PAGE"),
  cooltools("yc-dashboard-tools.jsp"),
  comparereport("yc-dashboard-compare.jsp", "yc-dashboard-compare-report.jsp"),
  uploadIncident("yc-dashboard-upload-incident.jsp"),
  notification("yc-dashboard-notification.jsp"),
  myProfile("yc-my-profile.jsp"),
  myTeam("yc-my-team.jsp"),
  myDashboard("yc-my-dashboard.jsp"),
  threshold("yc-app-settings.jsp"),
  deleteIncident("yc-admin-delete-incident.jsp"),
  m3("yc-dashboard-m3.jsp", "yc-dashboard-m3-app.jsp", "yc-m3-action-history.jsp");

  private static final Logger s_logger = LogManager.getLogger(DashboardURL.class);
  public static final String NO_PAGE = "NO_PAGE";

  private static Map<String, Boolean> dashboardUrls;
  private String[] urlPrefixes;
  public static final String NOT_ACTIVE = "";
  public static final String ACTIVE = "active";
  public static final String NONE = "";
  static {
    dashboardUrls = initDashboardURLs();
  }

  DashboardURL(String... urlPrefix) {
    this.urlPrefixes = urlPrefix;
  }

  public String[] getUrlPrefixes() {
    return urlPrefixes;
  }

  /**
   * Returns "active" on the first prefix found anywhere in the URL, else the empty string; a
   * failure while reading the URL also gives the empty string. Example: ".../yc-my-team.jsp?x=1"
   * contains "yc-my-team.jsp", so myTeam is active even with a query string.
   */
  public String activeCssClass(HttpServletRequest request) {
    try {
      String url = ReportURL.getFullURL(request);
      for(String urlPrefix : urlPrefixes) {
        if(urlPrefix.equals(NO_PAGE) && !url.contains("jsp")) {
          return ACTIVE;
        }

        if(url.contains(urlPrefix)) {
          return ACTIVE;
        }
      }
    } catch(Exception e){
      s_logger.error("Failed to build isActive: " + ExceptionUtil.getDetails(e));
    }
    return NOT_ACTIVE;
  }

  private static Map<String, Boolean> initDashboardURLs() {
    if(dashboardUrls != null) {
      return dashboardUrls;
    }
    dashboardUrls = new HashMap<>();
    DashboardURL[] dashboardURLs = DashboardURL.values();
    for(DashboardURL dashboardURL : dashboardURLs) {
      String[] urls = dashboardURL.getUrlPrefixes();
      for(String url : urls) {
        dashboardUrls.put(url, Boolean.TRUE);
      }
    }
    return dashboardUrls;
  }

  /**
   * Strips every leading slash, then needs an exact key. "//yc-my-team.jsp" matches, but
   * "yc-my-team.jsp?x=1" does not. A null path throws inside the try, is logged and gives false.
   */
  public static boolean isDashboardURL(String path) {
    try {
      path = path.replaceAll("^/+", "");
      return dashboardUrls.containsKey(path);
    }catch (Exception e){
      s_logger.error("Failed to check dashboard url - " + ExceptionUtil.getDetails(e));
    }
    return Boolean.FALSE;
  }
}
