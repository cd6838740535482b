/*
 * Supplies help text for the controls and fields of an incident report page, one string per
 * constant, read through getHelpText or the public helpText field. Several entries come in pairs.
 * The _NORMAL text describes uploaded artifacts and the _AGENT text describes artifacts captured
 * by a script, giving two variants of one field's description.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextReportRCA {
    DOWNLOAD_PDF("Downloads a PDF version of the report for offline viewing or sharing with other team members"),
    DOWNLOAD_DUMPS(
            "Downloads all raw dumps associated with the current report, including Garbage Collection Log, heap dump, thread dump, iostat, top, ... for further analysis."),
    DELETE_REPORT(
            "Permanently removes the current report, ensuring that it will not be visible in the calendar dashboard or any other associated areas"),
    /**
     * DEVICE_AGENT repeats the literal of HelpTextHsErrPid.DEVICE_AGENT, but the two constants are
     * independent, so changing one leaves the other as it was.
     */
    DEVICE_NORMAL("IP address of the device from where the troubleshooting artifacts where uploaded."),
    DEVICE_AGENT("IP address of the device from where the yc-360 script captured the troubleshooting artifacts."),
    INCIDENT_REPORTED_NORMAL("Timestamp at which troubleshooting artifacts were uploaded to yCrash server."),
    INCIDENT_REPORTED_AGENT("Timestamp at which the yc-360 script captured the troubleshooting artifacts."),
    M3("Directs you to the report page where m3 incident is reported"),
    USER("Identifies user who launched the application"),
    JAVA_VERSION("Java version on which application runs"),
    OS_VERSION("Operating System on which application runs"),
    /**
     * The hrefs are relative, so they resolve against the page that shows this text. "&nbsp;"
     * becomes a space only when the text is rendered as HTML.
     */
    TAGS("Add, delete, and modify tags by clicking on the edit icon. Tags can be used to search for reports from the <a href=\"yc-dashboard-recent.jsp\" class=\"hyperlink underline\">'Search&nbsp;Incidents'</a> and <a href=\"yc-dashboard-calendar.jsp\" class=\"hyperlink underline\">'Calendar&nbsp;dashboard.'</a> ");
    /**
     * The field is public and not final, so code outside the enum can assign it. getHelpText
     * returns whatever the field currently holds.
     */
    public String helpText;

    HelpTextReportRCA(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }
}
