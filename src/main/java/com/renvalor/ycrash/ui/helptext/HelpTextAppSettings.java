/*
 * Maps each element of an application-settings page to a fixed help string, which the constructor
 * stores once per constant and getHelpText returns. Most strings are plain prose. Some contain
 * HTML anchor markup, which becomes a link only where the text is inserted into a page as HTML; if
 * the text is escaped, the tags show as literal characters. Three global percentage constants
 * build their text during class initialization by calling getHelpText on constants declared
 * earlier in the list, so the order of declarations matters.
 */
package com.renvalor.ycrash.ui.helptext;

/**
 * Enum constants are created in declaration order during class initialization, each passing its
 * literal to the constructor. ordinal() and values() follow the same order, so inserting a
 * constant shifts the ordinal of every constant after it.
 */
public enum HelpTextAppSettings {
    APP_SETTINGS("Customize your application's observability behavior with ease"),
    /**
     * The anchor follows the last sentence with no space between them, and the literal ends with a
     * trailing space that is kept in the stored value.
     */
    MASK_SENSITIVE("Lets you set a numerical value to hide sensitive information in the heap report. This helps protect confidential data. The masked data will still be included in the report, but will be replaced with the symbol *<a href=\"https://docs.vendor.example/server/app-settings/mask-data.html\" class=\"hyperlink underline\" target=\"-blank\">'help?'</a> "),
    HEAD_lINE("The 'Headline Feature' is a quick and easy way to communicate important information with your team. For example, you could use this feature to announce a critical system update, alert team members to an urgent issue, or share important news or milestones. Simply type your message into the designated field and it will be displayed prominently on the dashboard for all team members to see.\""),
    DOWNLOAD_DUMPS("The 'Download Dumps' feature enables the download of dumps from the 'Summary' page in the incident report. Enabling this feature allows your team members to download the dumps and analyze them in their own environment. Note that this feature should only be enabled for trusted parties, as it may contain sensitive information."),
    KEY_REGISTRY(""),
    PARALLEL_PARSING("Enhance your heap analysis by enabling parallel processing of heap dumps. Experience faster and more efficient analysis with this property."),
    ONLY_TROUBLE_SHOOT("It will displays exclusively the Troubleshooting Report on the main heap report page"),
    ONLY_PERFORMANCE_REPORT("It helps you the ability to refine your heap analysis process by focusing solely on the performance aspect."),
    MONITOR_MACRO_METRICS("In the default m3 mode, yCrash monitors a range of micro metrics. While these metrics provide valuable insights, they can also trigger lot of incident reports for minor instabilities or fluctuations in the application. When numerous incidents are generated, the sensitivity of the reports can get lost. When Monitor Micro Metrics property is passed, yCrash application will monitor only CPU and Memory only (i.e. macro metrics) only. It will reduce number of incidents created on the dashboard."),
    /**
     * The two literals joined by + are compile-time constants, so they fold into one string. The
     * anchor follows the final period directly, with no space between them.
     */
    DELETE_REPORT("The 'Delete report access' feature allows an admin to grant a team member the ability to delete a report from the 'Summary' page in the incident report. However, granting this access should be done with caution, as it could result in the accidental deletion of important information."
            +
            "<a href=\"https://docs.vendor.example/server/app-settings/delete-report.html\" class=\"hyperlink underline\" target=\"-blank\">'help?'</a>"),
    /**
     * The two parts are joined directly, so "seconds." is followed by "If" with no space. The
     * escaped quotes place a literal double-quote character before and after the anchor.
     */
    GC_MAX_PAUSE_GLOBAL("Maximum garbage collection pause time defined in seconds."
            +
            "If pause time goes above this value, then a warning message will be reported. Default value is 5 seconds. Learn more \"<a href=\"https://blog.vendor.example/2016/10/01/garbage-collection-kpi/\" class=\"hyperlink underline\" target=\"-blank\"> Click here </a>\""),
    /**
     * Holds the same sentence as GC_THROUGHPUT_APP plus a default-value sentence. The two are
     * separate literals, so editing one leaves the other unchanged.
     */
    GC_THROUGHPUT_GLOBAL(
            "If the total amount of time an application spends in Garbage collection drops below this percentage, then a warning message will be reported. Default value is 90 %. Learn more \"<a href=\"https://blog.vendor.example/2016/10/01/garbage-collection-kpi/\" class=\"hyperlink underline\" target=\"-blank\"> Click here </a>\""),
    /**
     * The three per-application percentage texts state no default value. Their global counterparts
     * further down reuse these texts and append DEFAULT_PERCENTAGE.
     */
    MEMORY_PERCENTAGE_APP("If application memory utilization goes beyond this percentage, then a warning message will be reported."),
    CPU_PERCENTAGE_APP("If application CPU utilization goes beyond this percentage, then a warning message will be reported."),
    DISK_PERCENTAGE_APP(
            "If overall host (or container) disk utilization goes beyond this percentage on any one file mount, then a warning message will be reported."),

    /**
     * Holds only the default-value sentence that the three global percentage constants append. It
     * must stay declared before them, because they read it while the enum is being initialized.
     */
    DEFAULT_PERCENTAGE("Default value is 80%."),
    /**
     * Holds the same text as GC_MAX_PAUSE_GLOBAL minus its default-value sentence, with two spaces
     * after "Learn more". It is kept as its own literal rather than derived from the global entry.
     */
    GC_MAX_PAUSE_APP(
            "Maximum garbage collection pause time defined in seconds."
            +
            "If pause time goes above this value, then a warning message will be reported. Learn more  \"<a href=\"https://blog.vendor.example/2016/10/01/garbage-collection-kpi/\" class=\"hyperlink underline\" target=\"-blank\"> Click here </a>\""),
    GC_THROUGHPUT_APP(
            "If the total amount of time an application spends in Garbage collection drops below this percentage, then a warning message will be reported. Learn more \"<a href=\"https://blog.vendor.example/2016/10/01/garbage-collection-kpi/\" class=\"hyperlink underline\" target=\"-blank\"> Click here </a>\""),
    /**
     * These two thresholds state their defaults inside their own literals instead of appending
     * DEFAULT_PERCENTAGE, and their defaults differ from it: 40% and 10%.
     */
    THREAD_CPU_PERCENTAGE(
            "If thread CPU percentage goes beyond this percentage, then a warning message will be reported. Default value is 40%"),
    SOCKET_THREADS_PERCENTAGE(
            "If the number of active socket threads exceeds this threshold, then a warning message will be reported. Default value is 10%"),
    /**
     * Worked trace: MEMORY_PERCENTAGE_APP returns "...then a warning message will be reported."
     * and DEFAULT_PERCENTAGE returns "Default value is 80%.". This constant therefore holds
     * "...will be reported.Default value is 80%.", with no space at the join. The call works
     * because both referenced constants are declared above. Naming a later constant here by its
     * simple name is an illegal forward reference and does not compile.
     */
    MEMORY_PERCENTAGE_GLOBAL(MEMORY_PERCENTAGE_APP.getHelpText() + DEFAULT_PERCENTAGE.getHelpText()),
    CPU_PERCENTAGE_GLOBAL(CPU_PERCENTAGE_APP.getHelpText() + DEFAULT_PERCENTAGE.getHelpText()),
    DISK_PERCENTAGE_GLOBAL(DISK_PERCENTAGE_APP.getHelpText() + DEFAULT_PERCENTAGE.getHelpText()),
    /**
     * Four texts cover the threshold feature: the section description, global settings,
     * per-application settings and the popup for adding a per-application entry.
     */
    THRESHOLD("yCrash monitors certain metrics to detect the problems in the application. If these metrics values are breached beyond a certain threshold then alerts are generated. yCrash provides a mechanism to customize these threshold values."),
    THRESHOLD_GLOBAL_SETTINGS("Configure threshold values that apply universally across all monitored applications. Customize these values to ensure consistent monitoring and alerting standards for your entire environment."),
    THRESHOLD_APP_SETTINGS("Use this feature to customize threshold values for each application"),
    THRESHOLD_ADD_POPUP("Customize threshold values for the chosen application. You can change the default threshold values displayed in the metrics table to suit your needs."),
    /**
     * Discard texts follow the same layout as the threshold group: section, global,
     * per-application, then one popup text for each scope.
     */
    DISCARD_SETTINGS("Use the Discard Settings to suppress false positives and non-serious issues in the incident report."),
    DISCARD_SETTINGS_GLOBAL("Configure global discard settings to consistently suppress false positives and non-serious issues across all your applications."),
    DISCARD_SETTINGS_APP("Configure global discard settings to suppress false positives and non-serious issues for the specific application"),
    /**
     * This popup text and DISCARD_SETTINGS_APP_POPUP have identical literals. Equal literals are
     * interned, so both constants refer to one String instance, but editing one literal leaves the
     * other text as it was.
     */
    DISCARD_SETTINGS_GLOBAL_POPUP("Specify the error statement that you want to suppress. Tool will suppress the matching errors in the incident report. Example: 'analysis tells that your application is suffering from long running GC events.' OR 'threads are looping on line .* If threads loop infinitely, CPU consumption will start to spike up'"),
    DISCARD_SETTINGS_APP_POPUP("Specify the error statement that you want to suppress. Tool will suppress the matching errors in the incident report. Example: 'analysis tells that your application is suffering from long running GC events.' OR 'threads are looping on line .* If threads loop infinitely, CPU consumption will start to spike up'"),
    /**
     * This anchor uses single-quoted attributes and target "_blank", unlike the double-quoted
     * anchors elsewhere in this enum, so its quotes need no escaping inside the Java literal.
     */
    LOG_ERROR_SETTINGS("When you are monitoring your application in m3 mode (micro-metrics monitoring), you can instruct the yc-360 script to capture 360° troubleshooting artifacts when a specific error statement appears in your application log file. For more details <a href='https://docs.vendor.example/server/app-settings/log-error-settings.html' class='hyperlink' target='_blank'>refer here </a>"),
    LOG_ERROR_GLOBAL_SETTINGS(
            "In m3 mode (micro-metrics monitoring), you can instruct yc-360 script to capture 360° troubleshooting artifacts when a specific error statement appears in log files across all your applications."),
    LOG_ERROR_APP_SETTINGS(
            "In m3 mode (micro-metrics monitoring), you can instruct yc-360 script to capture 360° troubleshooting artifacts when an error statement appears in a specific application's log files."),
    /**
     * This popup text and LOG_ERROR_APP_SETTINGS_POPUP are identical literals, kept as separate
     * constants so that each scope can change its wording on its own.
     */
    LOG_ERROR_GLOBAL_SETTINGS_POPUP(
            "Specify the error statement that the yc-360 script should monitor in the application log file."),
    LOG_ERROR_APP_SETTINGS_POPUP("Specify the error statement that the yc-360 script should monitor in the application log file."),
    LOG_ERROR_FREQUENCY("Specify how many times the log error statement needs to appear in the time frame (in minutes) within which it must occur inorder to take action."),
    /**
     * The three incident-deletion texts cover the section title, automatic deletion by retention
     * period and manual selection of incidents.
     */
    DELETE_INICDENTS_TITILE("Use this feature to delete old incidents or incidents that are no longer needed."),
    DELETE_INCIDENTS_AUTO("Select a retention period for incidents. Incidents will be retained according to your selection, and older incidents will be automatically deleted."),
    DELETE_INCIDENTS_MANUAL("Filter incidents by time period. Manually select the incidents that are no longer needed and delete them.");

    /**
     * Assigned only by the constructor and never reassigned in this enum. Because each constant is
     * a single instance, every caller reads the same value.
     */
    private String helpText;

    /**
     * Enum constructors are implicitly private, so only the constant declarations above call this
     * one. It stores the argument unchanged.
     */
    HelpTextAppSettings(
            String helpText
    ) {
        this.helpText = helpText;
    }

    /**
     * Returns the stored String reference. The result is identical on every call and, because
     * String is immutable, cannot be altered through it.
     */
    public String getHelpText() {
        return helpText;
    }
}
