/*
 * Decides whether a trimmed text is made only of ASCII digits with at most one decimal point,
 * scanning characters instead of parsing. " 3.14 " passes, "1.2.3" fails at the second point, and
 * "-1" or "1e3" fail on a non-digit.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NumericDetective {
    private static final Logger s_logger = LogManager.getLogger(NumericDetective.class);
    public static boolean doDetect(String text) {
        try {
            if (text == null || text.length() == 0) {
                return false;
            }

            int i = 0;

            // Trimming happens after the null and length check, so an all-space text is caught
            // again just below.
            text = text.trim();
            if(text.length() == 0) {
                return false;
            }
            boolean hasDecimalPoint = false;

            for (; i < text.length(); i++) {
                char currentChar = text.charAt(i);

                if (currentChar == '.') {
                    if (hasDecimalPoint) {
                        return false;
                    }
                    hasDecimalPoint = true;
                } else if (currentChar < '0' || currentChar > '9') {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            s_logger.error("Failed to detect: " + text + ", Exception: " + ExceptionUtil.getBriefDetails(e));
            return false;
        }
    }
}
