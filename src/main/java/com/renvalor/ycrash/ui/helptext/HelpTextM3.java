/*
 * Supplies fixed help strings for the panels of a metrics dashboard, one per constant. Each string
 * can be read through getHelpText or directly through the public helpText field. The text is
 * stored exactly as given to the constructor and contains no HTML markup, so it displays the same
 * as plain text or as HTML.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextM3 {
    M3("Reports the health of your application by monitoring micro-metrics"),
    JVMS("Displays real-time information, including the IP address and process ID of the JVM being monitored, for maximum visibility and control"),
    GC_THROUGHPUT("Percentage of time spent by the application executing business logic instead of garbage collection."),
    GC_PAUSETIME("Duration of pauses that occur during garbage collection, which can help identify potential performance issues"),
    OBJECT_CREATION_RATE("Number of objects created by the application over a time period, helping to identify any unexpected or excessive object creation."),
    PROBLEMS_DETECTED("Displays a timeline graph when issues or anomalies are detected in the application. You can click on each incident link to access a detailed report of the issue for further analysis and troubleshooting."),
    THREADS("Graph visualizes the distribution of threads across different thread states (RUNNABLE, BLOCKED, WAITING,...)"),
    CPU("Real-time CPU utilization of the application over time"),
    MEMORY("Real-time memory utilization of the application over time"),
    RESPONSE_TIME("Response Time utilization of the application over time");

    /**
     * The field is public and not final, so code outside the enum can assign it. getHelpText
     * returns the current value rather than the constructor's original argument.
     */
    public String helpText;

    HelpTextM3(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }
}
