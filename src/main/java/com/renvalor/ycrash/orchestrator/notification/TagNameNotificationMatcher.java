/*
 * Matches an incident to a rule when at least one comma-separated incident tag equals a rule tag
 * exactly, so case and spaces count: incident tags "db, web" do not match the rule "web".
 */
package com.renvalor.ycrash.orchestrator.notification;

import java.util.Arrays;
import java.util.List;

public class TagNameNotificationMatcher extends NotificationMatcher {
    @Override
    protected boolean compare(String ruleValue, String incidentValue) {
        List<String> incidentTags = Arrays.asList(incidentValue.split(","));
        List<String> ruleTags = Arrays.asList(ruleValue.split(","));
        return incidentTags.stream().anyMatch(e -> ruleTags.contains(e));
    }
}
