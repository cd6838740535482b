package com.renvalor.framework.license;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for concurrent user/admin session limit.
 * <p>
 * Each browser/device session counts as one session. Once the licensed number of sessions is active, new sessions are rejected with a license
 * error.
 *
 **********************/
public class ConcurrentLicense {

  public static final String ERROR_MESSAGE = "<h3>Access Denied</h3> As per your license, only @{allowed} active sessions are allowed. You have "
      + "exceeded this " + "limit. If you would like to upgrade your license, please contact "
      + "<a href=\"" + "mailto:sales@vendor.example\"" + "><u class=\"hh_link\">sales@vendor.example.</u>"
      + "</a>" + " Thanks.";
  
  private static final Logger s_logger = LogManager.getLogger(ConcurrentLicense.class);

  /** Map of session id to remote address and remote host. **/
  private static Map<String, String> validSessions = new ConcurrentHashMap<>();

  /** Session limit from the license; null when no concurrent limit applies. **/
  private static UserLicenseLimit s_floatingLicenseLimitType = null;

  protected static void reset() {
    s_floatingLicenseLimitType = null;
    validSessions.clear();
  }

  /**
   * Fills the @{allowed} placeholder, so 5 yields "only 5 active sessions are allowed".
   */
  public static String buildProblemStatement(long allowedLimit) {
    Map<String, Object> inputMap = new HashMap<>(1);
    inputMap.put("allowed", allowedLimit);
    return TextBuilder.buildText(ERROR_MESSAGE, inputMap);
  }

  /**
   * Accepts the request if its session is already tracked or a new session fits within the license limit.
   *
   * @param request
   * @return
   * @throws IllegalAccessException
   */
  public static boolean accept(HttpServletRequest request) throws IllegalAccessException {
    // A session already tracked passes before the limit is consulted. Once admitted, a session is
    // not rejected until sessionDestroyed removes it.
    if (isSessionWithInLimit(request)) {
      return Boolean.TRUE;
    }
    if (canAddNewSession(request)) {
      return Boolean.TRUE;
    }
    String problemStatement = buildProblemStatement(getLicenseLimitSessionCount());
    throw new IllegalAccessException(problemStatement);
  }

  public static boolean isSessionWithInLimit(HttpServletRequest request) {
    try {
      // Passing true creates a session when none exists, so every request has an id to look up or
      // track.
      HttpSession session = request.getSession(Boolean.TRUE.booleanValue());
      String sessionId = session.getId();
      String value = validSessions.get(sessionId);
      if (value != null) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to handle isSessionWithInLimit: " + ExceptionUtil.getDetails(e));
      // A failure admits the request instead of denying access.
      return Boolean.TRUE;
    }
  }

  /**
   * Build session value from the remote address and remote host.
   *
   * @param request
   * @return
   */
  public static String buildValue(HttpServletRequest request) {
    String value = request.getRemoteAddr() + "-" + request.getRemoteHost();
    return value;
  }

  /**
   * Adds the request's session if the license limit is not yet reached.
   *
   * @param request
   * @return
   */
  public static boolean canAddNewSession(HttpServletRequest request) {
    try {
      HttpSession session = request.getSession(Boolean.TRUE.booleanValue());
      // The size check and the put are separate steps. With a limit of 5 and 4 tracked sessions,
      // one more is added and the next is refused.
      if (validSessions.size() < getLicenseLimitSessionCount()) {
        String value = buildValue(request);
        // Entries are keyed by session id, so two browsers on one device count as two sessions.
        // The address value is only used for logging.
        validSessions.put(session.getId(), value);
        s_logger.info(value + ", " + session.getId() + " - Adding session, since it's within license limit");
        return Boolean.TRUE;
      }
      s_logger.info(
          session.getId() + " session outside license limit. Users from " + "following devices are active: " + getAllRemoteUsers());
      return Boolean.FALSE;
    } catch (Exception e) {
      s_logger.error("Failed to handle sessionCreated: " + ExceptionUtil.getDetails(e));
      // A failure here also admits the request.
      return Boolean.TRUE;
    }
  }

  private static String getAllRemoteUsers() {
    try {
      Iterator<String> iterator = validSessions.keySet().iterator();
      String sessionId = null;
      String IPAddress = null;
      StringBuilder builder = new StringBuilder();
      while (iterator.hasNext()) {
        sessionId = iterator.next();
        IPAddress = validSessions.get(sessionId);
        builder.append(sessionId).append(": ").append(IPAddress).append(", ");
      }
      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to compute all active remote users: " + ExceptionUtil.getDetails(e));
      // On failure the log line above shows "null" in place of the device list.
      return null;
    }
  }

  public static void sessionDestroyed(HttpSession session) {
    try {
      // Removal only happens while a limit is set. An entry left when the limit is cleared stays
      // until reset().
      if (!isConcurrentLicense()) {
        return;
      }
      validSessions.remove(session.getId());
      s_logger.info(session.getId() + " session terminated. Current active sessions size: " + validSessions.size());
    } catch (Exception e) {
      s_logger.error("Failed to handle sessionDestroyed: " + ExceptionUtil.getDetails(e));
    }
  }

  /**
   * 0 when no concurrent license limit has been set.
   **/
  public static long getLicenseLimitSessionCount() {
    // 0 when no limit is set, so the size check in canAddNewSession never passes in that case.
    if (isConcurrentLicense()) {
      return s_floatingLicenseLimitType.getCount();
    }
    return 0;
  }

  private static boolean isConcurrentLicense() {
    return s_floatingLicenseLimitType != null;
  }

  public static void setLicenseLimitType(UserLicenseLimit licenseLimitType) {
    s_floatingLicenseLimitType = licenseLimitType;
  }

  public static void init() {
  }

  public static String getInitializationErrMessage() {
    return "";
  }
}
