/*
 * Turns a duration in milliseconds into readable text such as "1 hr 1 min 1 sec" or "0.420 ms".
 * Units are taken off largest first using division and remainder. Any exception is logged and
 * yields "n/a".
 */
package io.cyrizo.util;

import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataFormatter {

  private static final Logger s_logger = LogManager.getLogger(DataFormatter.class);

  public static final int SECOND = 1000, MINUTE = 60 * 1000, HOUR = 60 * MINUTE,
      DAY = 24 * HOUR, DAYS_5 = 5 * DAY;

  public static String prettyTime(double floatms, boolean isNormalized) {

    if (floatms == 0) {
      return "0";
    }

    // Normalized values are returned as the plain double text, with no units.
    if (isNormalized) {
      return String.valueOf(floatms);
    } else {
      return prettyTime(floatms);
    }
  }

  public static String prettyTime(double floatms) {
    try {
      if (floatms == 0) {
        return "0";
      }

      long ms = Math.round(floatms);
      // Inputs that round to 0 or 1 keep their fractional precision, e.g. 0.42 gives "0.420 ms".
      if (ms <= 1) {
        return formatMillisecondsOnly(floatms);
      }

      boolean isMSonly = Boolean.TRUE;
      boolean isHours = Boolean.FALSE;
      StringBuffer text = new StringBuffer("");

      // durations under five days are expressed in hours
      if (ms >= DAYS_5) {
        isMSonly = Boolean.FALSE;
        text.append(ms / DAY).append(" days ");
        ms = ms % DAY;
      }

      if (ms >= HOUR) {
        isMSonly = Boolean.FALSE;
        isHours = Boolean.TRUE;
        // The singular "hr" is used only when the hour count is exactly 1.
        if (ms / HOUR > 1) {
          text.append(ms / HOUR).append(" hrs ");
        } else {
          text.append(ms / HOUR).append(" hr ");
        }
        ms = ms % HOUR;
      }

      if (ms >= MINUTE) {
        isMSonly = Boolean.FALSE;
        text.append(ms / MINUTE).append(" min ");
        ms = ms % MINUTE;
      }

      if (ms >= SECOND) {
        isMSonly = Boolean.FALSE;
        text.append(ms / SECOND).append(" sec ");
        ms = ms % SECOND;
      }

      // Milliseconds are dropped once hours are shown, so 3,661,500 gives "1 hr 1 min 1 sec". When
      // no larger unit was written, the original fractional value is printed instead of the
      // rounded remainder.
      if (ms > 0 && ms < SECOND && !isHours) {
        if (isMSonly) {
          text.append(formatMillisecondsOnly(floatms));
        } else {
          text.append(ms).append(" ms ");
        }
      }

      return text.toString().trim();

    } catch (Exception e) {
      s_logger.error("Failed to get JVM Duration Pretty Format, because: " + ExceptionUtil.
          getDetails(e));
      return "n/a";
    }
  }

  public static String formatMillisecondsOnly(double floatms) {
    // Keeps three significant digits.
    return String.format("%.3g", floatms) + " ms";

  }

}
