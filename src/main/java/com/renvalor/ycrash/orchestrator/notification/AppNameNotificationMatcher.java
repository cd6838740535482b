/*
 * Matches an app-name rule to an incident's app name by case-insensitive equality, so "Billing"
 * matches "billing".
 */
package com.renvalor.ycrash.orchestrator.notification;

public class AppNameNotificationMatcher extends NotificationMatcher {

    @Override
    protected boolean compare(String ruleValue, String incidentValue) {
        return ruleValue.equalsIgnoreCase(incidentValue);
    }
}
