/*
 * Holds the support address as a constant and hands it out either as plain text or as a mailto
 * link.
 */
package com.renvalor.framework.notification;

/**
 * The support address shown to users.
 */
public class EmailConfig {
    public static final String SUPPORT_EMAIL = "support@vendor.example";

    public static String supportEmail() {
        return SUPPORT_EMAIL;
    }

    /**
     * The returned anchor carries the classes hyperlink and font-underline for styling in the
     * page.
     */
    public static String getSupportEmailWithHTMLForYCApp() {
        return "<a href=\"mailto:" + SUPPORT_EMAIL + "\" class=\"hyperlink font-underline\">" + SUPPORT_EMAIL + "</a>";
    }
}
