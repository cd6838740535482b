/*
 * Maps the short codes carried in the "lp" request parameter to relative page paths. It offers a
 * lookup from a code to its constant and two request checks for the academy pages.
 */
package com.renvalor.academy.entity;

import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

public enum VerificationLandingPage {
  ACADEMY_LPC("acdc", "./ac-checkout.jsp"),
  ACADEMY_LP("acd", "./java-performance-training"),
  CALENDAR("cal", "./yc-dashboard-calendar.jsp"),
  GC_DASHBOARD("gcDashboard", "./gc-dashboard.jsp"),
  FT_DASHBOARD("ftDashBoard", "./ft-dashboard.jsp");

  private String queryParam;
  private String url;

  private VerificationLandingPage(String queryParam, String url) {
    this.queryParam = queryParam;
    this.url = url;
  }

  public String getQueryParam() {
    return queryParam;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Name of the request parameter that both request checks read.
   */
  public static final String LANDING_PAGE = "lp";
  public static final String IS_ACADAMY = "isAcademy";

  /**
   * Tests type against each constant's code in turn with an exact, case-sensitive match. Unlike
   * valueOf, it returns null for an unknown or null type instead of throwing. For example, "cal"
   * gives CALENDAR and "Cal" gives null.
   */
  public static VerificationLandingPage lineantValueOf(String type) {

    if (ACADEMY_LP.getQueryParam().equals(type)) {
      return ACADEMY_LP;
    }

    if (ACADEMY_LPC.getQueryParam().equals(type)) {
      return ACADEMY_LPC;
    }

    if (CALENDAR.getQueryParam().equals(type)) {
      return CALENDAR;
    }
    
    if(GC_DASHBOARD.getQueryParam().equals(type)) {
      return GC_DASHBOARD;
    }
    
    if(FT_DASHBOARD.getQueryParam().equals(type)) {
      return FT_DASHBOARD;
    }
    
    return null;
  }

  public static boolean isACademy(HttpServletRequest request) {
    String lpParam = request.getParameter(LANDING_PAGE);
    // True only for the exact code "acd". The checkout code "acdc" returns false here.
    if (StringUtil.isValid(lpParam) && ACADEMY_LP.getQueryParam().equals(lpParam)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  public static boolean isACademyCheckout(HttpServletRequest request) {
    String lpParam = request.getParameter(LANDING_PAGE);
    // True only for "acdc", so a request for the plain academy page "acd" returns false.
    if (StringUtil.isValid(lpParam) && ACADEMY_LPC.getQueryParam().equals(lpParam)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

}
