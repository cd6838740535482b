/*
 * Classifies log text as error-like by keyword: the element check tests the content and then the
 * additional statements, the list check tests each string in turn, and the string check does the
 * matching. Any exception inside a check is logged and answered with false.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogDictionary;
import io.cyrizo.entity.LogLineElement;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorDetective
{
  private static final Logger s_logger = LogManager.getLogger(ErrorDetective.class);

  public static final String AT = "at";
  public static final String ERROR = "error";
  public static final String EXCEPTION = "exception";

  public static boolean containsError(LogDictionary logDictionary, LogLineElement logElement) {
    try {
      if (logElement == null) {
        return Boolean.FALSE;
      }

      // A null content ends the check with false, even when the additional statements would match.
      if (logElement.getContent() == null) {
        return Boolean.FALSE;
      }

      if (containsError(logElement.getContent())) {
        return Boolean.TRUE;
      }

      if (containsError(logElement.getAdditionalStatements())) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed in containsErrorText(): " + ExceptionUtil.getDetails(e));
    }

    return Boolean.FALSE;
  }

  public static boolean containsError(List<String> message) {
    try {
      // A null or empty list has nothing to match, so it counts as no error.
      if (message == null || message.size() == 0) {
        return Boolean.FALSE;
      }

      for (String nextString : message) {
        if (containsError(nextString)) {
          return Boolean.TRUE;
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed in containsErrorText(): " + ExceptionUtil.getDetails(e));
    }

    return Boolean.FALSE;
  }

  public static boolean containsError(String text) {
    try {
      if (!StringUtil.isValid(text)) {
        return Boolean.FALSE;
      }

      text = text.toLowerCase();
      // After lowercasing, "Caught IOException" matches on "exception", and any line starting with
      // "at", such as a stack frame or "Attempting retry", also matches.
      if (text.startsWith(AT) || text.contains(ERROR) || text.contains(EXCEPTION)) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed in containsErrorText(): " + ExceptionUtil.getDetails(e));
    }

    return Boolean.FALSE;
  }
}
