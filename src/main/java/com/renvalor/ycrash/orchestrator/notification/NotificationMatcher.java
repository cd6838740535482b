/*
 * Holds the shared matching rule for one filter field: a missing rule value always matches, a rule
 * value against a missing incident value never matches, and only when both are present does the
 * subclass's compare decide. An exception from compare is logged and counts as no match.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NotificationMatcher {

    private static final Logger s_logger = LogManager.getLogger(NotificationMatcher.class);

    protected Boolean isMatch(String ruleValue, String incidentValue) {
        try {
            if (!StringUtil.isValid(ruleValue) && !StringUtil.isValid(incidentValue)) {
                return Boolean.TRUE;
            }

            if (StringUtil.isValid(ruleValue) && StringUtil.isValid(incidentValue)) {
                return compare(ruleValue, incidentValue);
            }

            if (StringUtil.isValid(ruleValue) && !StringUtil.isValid(incidentValue)) {
                return Boolean.FALSE;
            }

            if (!StringUtil.isValid(ruleValue) && StringUtil.isValid(incidentValue)) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed to do isMatch: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Called only with two values that StringUtil.isValid accepts.
     */
    protected abstract boolean compare(String text1, String text2);
}
