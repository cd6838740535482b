/*
 * Maps each named trial-ending or subscription-ending state to a page title and an HTML message,
 * and some messages carry a "[start_date]" placeholder. A caller looks up a constant by name with
 * the static getErrorMessage(String), then either fills the placeholder through
 * getFormattedErrorMessage or joins title and message with errorPageTitleMessage.
 */
package com.renvalor.util;

public enum CloudTrialError {

    FREE_TRIAL_GC("Your Free Trial Has Ended!",
    "Your 14-day free trial began on [start_date] and has ended. To continue analyzing GC logs, please consider <a target='_blank' href=\"https://gc-portal.example/pricing.jsp?up=upgrade\">upgrading your account</a>.</br> What are the benefits of upgrading? Check out this post <a target='_blank' href=\"https://blog.gc-portal.example/why-upgrade/\">here</a>."),
    FREE_TRIAL_FT("Your Free Trial Has Ended!",
            "Your 14-day free trial began on [start_date] and has ended. To continue analyzing thread dumps, please consider <a target='_blank' href=\"https://td-portal.example/ft-pricing.jsp?up=upgrade\">upgrading your account</a>.</br> What are the benefits of upgrading? Check out this post <a target='_blank' href=\"https://blog.td-portal.example/why-upgrade/\">here</a>."),
            FREE_TRIAL_YC("Your Free Trial Has Ended!",
            "Your free trial has ended! To continue accessing all features, please contact: <a class=\"hyperlink underline\" href=\"mailto:support@vendor.example\">support@vendor.example</a> for assistance."),
            FREE_TRIAL_3_MONTHS("Your Free Trial Has Ended!",
            "Your 3-months yCrash cloud access has been expired."),
            ACADEMY_COURSE_EXPIRED("yCrash Academy Access Expired!",
            "Your 1-year yCrash Academy course has been expired."),
    GC_SUBSCRIPTION_CANCELLED("Renew Your Subscription",
    "You have canceled your subscription. Please <a target='_blank' href=\"https://gc-portal.example/pricing.jsp?up=upgrade\">subscribe again</a> to restore your access to this tool."),
    FT_SUBSCRIPTION_CANCELLED("Renew Your Subscription",
    "You have canceled your subscription. Please <a target='_blank' href=\"https://td-portal.example/ft-pricing.jsp?up=upgrade\">subscribe again</a> to restore your access to this tool.");

    private String title;
    private String errorMessage;

    private CloudTrialError(String title, String errorMessage) {
        this.title = title;
        this.errorMessage = errorMessage;
    }
    
    /**
     * Compares the given text with each constant name, ignoring case, so "free_trial_gc" returns
     * FREE_TRIAL_GC. It returns null when no name matches, and a null argument throws
     * NullPointerException from equalsIgnoreCase.
     */
    public static CloudTrialError getErrorMessage(String errorData) {
        for (CloudTrialError errorMsg : values()) {
            if (errorData.equalsIgnoreCase(errorMsg.name())) {
                return errorMsg;

            }
        }
        return null;
    }

    /**
     * Messages without "[start_date]", such as FREE_TRIAL_YC, come back unchanged, and a null
     * startDate makes String.replace throw.
     */
    public String getFormattedErrorMessage(String startDate) {
        return this.errorMessage.replace("[start_date]", startDate);
    }

    /**
     * The result is the title, then "_@_", then the filled message. For example, with startDate
     * "X" it reads "Your Free Trial Has Ended!_@_Your 14-day free trial began on X and has
     * ended...".
     */
    public String errorPageTitleMessage(String startDate) {
		String formattedErrorMessage = this.errorMessage.replace("[start_date]", startDate);
		return getTitle() + "_@_" +formattedErrorMessage;
	}

    /**
     * Uses the same "_@_" layout, but any "[start_date]" placeholder stays in the message as
     * written.
     */
    public String errorPageTitleMessage() {
		return getTitle() + "_@_" + getErrorMessage();
	}   
    
    public String getTitle() {
        return title;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
