/*
 * Supplies the explanatory text for each metric and section of the side-by-side incident report
 * comparison, plus an optional video prompt. Constants declared with one argument go through the
 * one-argument constructor, which delegates to the two-argument one with an empty video string, so
 * getVideo returns an empty string rather than null for them. Only COMPARE_REPORT supplies its own
 * video text. Several texts embed HTML tags and links, so they must be inserted into a page as
 * markup to display correctly. HelpTextGCReport reads two of these constants while it initializes.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextReportCompare {

    /**
     * The second argument is an HTML snippet whose anchor carries a data-video-id attribute and
     * class names; it is stored in video, not in helpText.
     */
    COMPARE_REPORT("Find the root cause faster by comparing two incident reports side-by-side",
            "Don't know how to compare reports? Watch this <a class=\"hyperlink medium video-trigger\" data-video-id=\"IHmq6FAEK5k\">Video</a>"),
    PROBLEMS("Brief Summary of issues found in your garbage collection data"),
    /**
     * Contains bold tags and an anchor that opens in a new tab, so this text must be rendered as
     * HTML; escaping it would show the tags literally.
     */
    GC_THROUGHPUT("Percentage of time spent by the application executing business logic instead of garbage collection. High throughput indicates, GC overhead is low. <b>Tip:</b> One should aim for high throughput.<a href=\"https://blog.vendor.example/2023/06/01/how-to-aim-for-high-gc-throughput/\" class=\"hyperlink underline\" target=\"_blank\">help?</a>"),
    /**
     * Also serves as the text of HelpTextGCReport.AVG_GC_TIME, which reads it by reference, so a
     * change here appears in both reports.
     */
    AVG_PAUSE_TIME("Average pause time taken by a single garbage collection event to complete."),
    /**
     * Shared the same way with HelpTextGCReport.MAX_GC_TIME.
     */
    MAX_PAUSE_TIME("Longest pause time taken by a single garbage collection event to complete."),
    TOTAL_CREATED_BYTES("Total amount of objects created by the application during its execution.<b>Tip</b>: For best performance, create as minimal objects as possible. <a href=\"https://blog.vendor.example/2023/06/01/what-is-total-created-bytes/\" class=\"hyperlink underline\" target=\"_blank\">help?</a>"),
    OBJECT_CREATION_RATE("Number of objects created by the application in a unit of time (e.g. per second). A high creation rate can increase the frequency of garbage collection events, impacting overall performance. <b>Tip</b>: To optimize performance, minimize the rate of object creation. <a href=\"https://blog.vendor.example/2023/06/01/how-to-minimize-object-creation-rate/\" class=\"hyperlink underline\" target=\"_blank\">help?</a>"),
    OBJECT_PROMOTION_RATE("Rate at which objects are moved from the young generation to the old generation of the heap, which can impact the frequency of full garbage collection events and overall performance. <b>Tip</b>: To optimize performance, minimize the rate of object promotion."),
    ALLOCATED_HEAP_SIZE("The amount of memory that has been allocated for the Java heap, as reported by the garbage collector. Note that this value may not always match the size specified by the JVM system properties (i.e. -Xmx). Assume you have a configured heap size (i.e. -Xmx) as 2gb, but at runtime, JVM has allocated 1gb, then you will see the allocated size reported as 1gb here."),
    PEAK_HEAP_SIZE("The highest memory utilization of each generation. It can be helpful for tuning the JVM's heap size and may exceed the allocated size in certain algorithms, such as G1 GC."),
    HEAP_USAGE_GRAPH("A visual representation of the JVM's heap memory usage over time, useful for identifying patterns and anomalies in memory usage."),
    THREAD_PROBLEMS("Indications of potential issues with threads in the application, such as deadlocks, blocked threads, and long-running threads."),
    THREAD_COUNT("Number of active threads executing in the application"),
    THREAD_GROUPS("A thread pool is a collection of pre-initialized worker threads that are ready to execute tasks in an application. Thread pools are used to manage the creation and destruction of threads, as well as the allocation of resources. Monitoring the thread pool can help identify any issues related to thread starvation or blocking, which can lead to reduced performance or even application failure."),
    GC_THREAD_COUNT("Displays the number of threads that are used by the garbage collector in the JVM. Garbage collection is the process of reclaiming memory that is no longer being used by the program. "),
    THREAD_STATES("Thread states in Java refer to the different stages that a thread can be in during its lifetime. This section displays the current state of each thread, which can help you identify any threads that may be stuck or waiting for a resource. The thread states include new, runnable, blocked/waiting, timed waiting, and terminated");

    /**
     * Public, so callers can read it directly as well as through getHelpText.
     */
    public String helpText;

    public String video;

    /**
     * Delegates with an empty video, so every constant ends up with a non-null video field.
     */
    HelpTextReportCompare(String helpText) {
        this(helpText, "");
    }

    /**
     * Stores both values exactly as given, with no trimming or checks.
     */
    HelpTextReportCompare(String helpText, String video) {
        this.helpText = helpText;
        this.video = video;

    }

    public String getHelpText() {
        return helpText;
    }

    /**
     * Returns the HTML snippet for COMPARE_REPORT and an empty string for all other constants.
     */
    public String getVideo() {
        return video;
    }
}
