/*
 * Holds the help strings for a notification-settings page. Each string is a prose sentence
 * followed directly by an HTML help anchor, and getHelpText returns it unchanged.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextConfigureNotifications {
    /**
     * The + joins two literals at compile time, leaving no space between the sentence and the
     * anchor.
     */
    CONFIGURE_NOTIFICATION("Use this feature to send notification when new incidents are reported." + "<a href=\"https://docs.vendor.example/integration/notifications/introduction.html \" class=\"hyperlink underline\" target=\"-blank\">'help?'</a>"),
    WEBHOOK_NOTIFICATION("Webhook notifications allow you to receive real-time incident alerts and data from yCrash Server to a designated endpoint URL." + "<a href=\"https://docs.vendor.example/integration/notifications/webhook-notification.html\" class=\"hyperlink underline\" target=\"-blank\">'help?'</a>");

    private String helpText;

    HelpTextConfigureNotifications(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }
}
