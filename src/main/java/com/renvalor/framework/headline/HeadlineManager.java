package com.renvalor.framework.headline;

import com.renvalor.academy.dao.AcademyCourseDAO;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.entity.AcademyCourseData;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.dao.CloudTrialDAO;
import com.renvalor.entity.CloudTrial;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the headline message that shows the license or free trial days left.
 * <p>
 * The class is not thread safe.
 *
 */
public class HeadlineManager {

  public static final Logger s_logger = LogManager.getLogger(HeadlineManager.class);

  public static final String HEAD_LINE = "headLine";
  public static final String USER_CANCELLED_HEADLINE = "userCanceledHeadline";

  public static final int DAYS_3 = 3;
  public static final int DAYS_30 = 30;
  public static final int DAYS_0 = 0;

  private static Integer s_daysLeft = null;

  /**
   * Whether a headline should be shown for this request.
   *
   * @param request
   * @return true if there is a headline and the user has not cancelled it
   */
  public static boolean displayHeadline(HttpServletRequest request) {
    try {
      // EE requests get the license headline and all others the free-trial one. An invalid message
      // means there is nothing to show, so the session is not even consulted.
      String headlineMessage = AppOffering.isEE(request) ? headline(request) : displayTrialHeadline(request);
      if (!StringUtil.isValid(headlineMessage)) {
        return Boolean.FALSE;
      }

      HttpSession session = request.getSession();
      // A missing attribute counts as not cancelled, so the headline keeps showing until the
      // session holds true under this key.
      Boolean userCanceledHeadline = (Boolean) session.getAttribute(USER_CANCELLED_HEADLINE);
      if (userCanceledHeadline != null && userCanceledHeadline) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (Exception e) {
      s_logger.error("Failed to display headLine: " + ExceptionUtil.getDetails(e));
      return Boolean.FALSE;
    }
  }

  /**
   * Determine headline message based on days left
   *
   * @param request
   * @return
   */
  public static String headline(HttpServletRequest request) {
    int daysLeft = HeadlineManager.daysLeft();

    s_logger.info("No of days license left: " + daysLeft);

    // Zero is tested first so today's expiry is announced for every offering. After that, trial
    // licenses warn from 3 days down and non-trial enterprise licenses from 30 days down. For
    // example, 20 days left shows a message for enterprise but not for trial.
    if (daysLeft == DAYS_0) {
      s_logger.info("Zero days left for license");
      return "License will expire today." + LCFilter.RENEW_MSG;
    } else if (daysLeft <= DAYS_3 && AppOffering.isTrial()) {
      s_logger.info("Less than three days left for license and it is trial license");
      return "License will expire in " + daysLeft + " day(s)." + LCFilter.RENEW_MSG;
    }
    else if (daysLeft <= DAYS_30 && !AppOffering.isTrial() && (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted())) {
      s_logger.info("Less than thirty days left for license and it is an enterprise license");
      return "License will expire in " + daysLeft + " day(s)." + LCFilter.RENEW_MSG;
    }
    // When no expiry rule matches, the headline comes from the system property, which may be
    // unset.
    return System.getProperty(HEAD_LINE);
  }

  public static Integer daysLeft() {
    // A value stored through setDaysLeft takes precedence over the license manager until it is set
    // back to null.
    if (s_daysLeft != null) {
      return s_daysLeft;
    }
    try {
      return LicenseManager.getInstance().daysLeft();
    } catch (Exception e) {
      // If the license manager fails, MAX_VALUE makes every expiry branch in headline() miss, so
      // only the system property headline can appear.
      return Integer.MAX_VALUE;
    }
  }
  
  /** Overrides the days left reported by the license manager. **/
  protected static void setDaysLeft(Integer daysLeft) {
    s_daysLeft = daysLeft;
  }

  /*** Free Trial Headline ***/

  public static final String TRIAL_EXPIRE_MSG = " Contact <a id="
      + "\"headline_support_email\"  class=\"hyperlink underline headline-text-color\" " + "href=\"mailto:" + EmailConfig.supportEmail() + "\">"
      + EmailConfig.supportEmail() + "</a>" + " for assistance.";

  /**
   * Headline to be displayed only for Free Trial.
   *
   * @param request
   *
   * @return
   */
  public static String displayTrialHeadline(HttpServletRequest request) {

    App app = App.getApp(request);

    // Enterprise, enterprise hosted and trial offerings are handled by headline(), never by the
    // free-trial message.
    if (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial()) {
      return null;
    }

    /*** HeadLine for Free Trial Only ***/

    /** Don't show free trial headline for these apps **/
    if (App.GC_EASY == app || App.FAST_THREAD == app) {
      return null;
    }

    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    if (user == null) {
      return null;
    }

    // Only basic users see the headline
    if (user.getYcUserType() != UserType.BASIC) {
      return null;
    }

    // check if the user has paid for the academy course
    AcademyCourseDAO academyCourseDAO = new AcademyCourseDAO();
    List<AcademyCourseData> acCourseData = academyCourseDAO.selectAll();
    if (!acCourseData.isEmpty()) {
      // only the first course is checked
      AcademyPaymentData paymentData = new AcademyPaymentDAO().selectActivePayment(user.getUserId(), acCourseData.get(0).getCourseId(),
          "succeeded", Boolean.TRUE);
      // Only the first course is checked. The payment also has to report itself active, beyond
      // being selected with "succeeded" and TRUE.
      if (paymentData != null && paymentData.isActive()) {
        // find if it is expired
        LocalDate paymentDate = paymentData.getPaymentDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate currentDate = LocalDate.now();
        // The payment date is taken in the system default zone. A payment on 15 January suppresses
        // the headline through 14 April, and from 15 April it can show again.
        if (currentDate.isBefore(paymentDate.plusMonths(3))) {
          // Academy payment within the last three months: no trial headline
          return null;
        }
      }
    }

    // Get the cloud free trial record
    CloudTrialDAO cloudTrialDAO = new CloudTrialDAO();
    CloudTrial trialRecord = cloudTrialDAO.selectByCloudTrial(user.getUserId(), app.toString());
    if (trialRecord == null) {
      s_logger.info("No trial record found for user: " + user.getUserId() + ", app: " + app);
      return null;
    }

    // The trial ends 14 days after the record's last-updated date, in the system default zone. If
    // it was updated on the 1st, the trial ends on the 15th, and on the 12th daysLeft is 3.
    LocalDate trialEnd = trialRecord.getLastUpdatedDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    LocalDate trialEndDate = trialEnd.plusDays(14L);

    LocalDate currentDate = LocalDate.now();
    long daysLeft = ChronoUnit.DAYS.between(currentDate, trialEndDate);

    s_logger.info("No of days trial left: " + daysLeft);

    // Only exactly 3, 2, 1 or 0 days produce a message. More days, or a past end date giving a
    // negative count, return null.
    if (daysLeft == 3) {
      s_logger.info("Trial will end in 3 days for user: " + user.getUserId() + ", app: " + app);
      return "Your Free trial will end in 3 days." + TRIAL_EXPIRE_MSG;
    } else if (daysLeft == 2) {
      s_logger.info("Trial will end in 2 days for user: " + user.getUserId() + ", app: " + app);
      return "Your Free trial will end in 2 days." + TRIAL_EXPIRE_MSG;
    } else if (daysLeft == 1) {
      s_logger.info("Trial will end in 1 days for user: " + user.getUserId() + ", app: " + app);
      return "Your Free trial will end in 1 day." + TRIAL_EXPIRE_MSG;
    } else if (daysLeft == 0) {
      s_logger.info("Trial ends today for user: " + user.getUserId() + ", app: " + app);
      return "Your Free trial will end today." + TRIAL_EXPIRE_MSG;
    }

    return null;
  }

}
