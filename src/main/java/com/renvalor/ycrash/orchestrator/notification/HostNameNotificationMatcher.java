/*
 * Matches a host rule when either value contains the other, or when both are equal ignoring case.
 */
package com.renvalor.ycrash.orchestrator.notification;

public class HostNameNotificationMatcher extends NotificationMatcher {

    @Override
    protected boolean compare(String ruleValue, String incidentValue) {

        if( incidentValue.contains(ruleValue)) {
            return Boolean.TRUE;
        }

        if( ruleValue.contains(incidentValue)) {
            return Boolean.TRUE;
        }

        // Only this equality check ignores case.
        return ruleValue.equalsIgnoreCase(incidentValue);
    }
}
