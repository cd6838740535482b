/*
 * Maps each garbage collection report metric or section to the fixed sentence that explains it,
 * with one constant per entry. Every constant passes its text to the single constructor, which
 * stores it in a private field that only getHelpText reads, so the text cannot change once the
 * enum class is initialized. Two constants take their text from HelpTextReportCompare, so
 * initializing this enum also initializes that one first. Constants are grouped by report section,
 * and declaration order is also the order that values() and ordinal() expose.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextGCReport {

    /**
     * These texts are plain prose with no HTML tags, unlike several in HelpTextReportCompare, so
     * escaping them on output loses nothing.
     */
    ALLOCATED("Indicates the actual size of memory allocated for each generation. This data point is gathered from the GC log, thus it may not match with the size that is specified by the JVM system properties (i.e. –Xmx, -Xms,…). Say you have configured total heap size (i.e. –Xmx) as 2gb, whereas at runtime if JVM has allocated only 1gb, then in this report you are going to see the allocated size as 1gb only."),
    PEAK("Indicates the maximum memory utilization of each generation during the GC cycle. Normally, this value won't exceed the allocated size, but in some cases, such as with G1 GC, the peak utilization may go beyond the allocated size."),
    THROUGHPUT("Percentage of time spent by the application executing business logic instead of garbage collection. High throughput indicates, GC overhead is low. Tip: One should aim for high throughput."),
    /**
     * Reuses the comparison enum's text instead of copying it: reading
     * HelpTextReportCompare.AVG_PAUSE_TIME here makes that enum initialize during this enum's
     * static initialization, which works because HelpTextReportCompare never refers back to
     * HelpTextGCReport; a reference in the other direction could read a constant before it is
     * assigned.
     */
    AVG_GC_TIME(HelpTextReportCompare.AVG_PAUSE_TIME.getHelpText()),
    /**
     * Borrowed the same way, so editing MAX_PAUSE_TIME in the comparison enum changes the text
     * shown here too.
     */
    MAX_GC_TIME(HelpTextReportCompare.MAX_PAUSE_TIME.getHelpText()),
    GC_DURATION_PAUSE_TIME("Summarizes the duration of each GC event into groups based on time ranges. This section provides a high-level overview of GC performance and can help identify any outliers or anomalies in the GC cycle."),
    GC_STATISTICS("Shows the summary of GC statistics based on 'real-time' data. For more details on the differences between user, sys, and real time"),
    /**
     * Totals across all collections; the MINOR_ and FULL_ entries below split the same kinds of
     * figures into minor-only and full-only variants.
     */
    TOTAL_GC_COUNT("Total number of garbage collection events, including both Minor and Full GCs"),
    TOTAL_RECLAIMED_BYTES("Total amount of memory removed from the heap through garbage collection"),
    TOTAL_AVG_TIME("Shows Average duration of each garbage collection event"),
    TOTAL_GC_TIME("Total amount of time spent on garbage collection, including both Minor and Full GC times"),
    GC_AVG_TIME_STD_DEV("Shows standard deviation of the duration of each garbage collection event"),
    GC_MIN_MAX_TIME("Shows minimum and maximum durations of garbage collection events"),
    GC_INTERVAL_AVG_TIME("Shows average time between garbage collection events"),
    MINOR_GC_COUNT("Shows the number of minor garbage collection events"),
    MINOR_GC_RECLAIMED("Shows total bytes freed up by minor garbage collections"),
    MINOR_GC_TOTAL_TIME("Shows total bytes freed up by minor garbage collections"),
    MINOR_GC_AVG_TIME_STD_DEV("Shows standard deviation of average time taken by the Minor GCs"),
    MINOR_GC_MIN_MAX_TIME("Shows minor GC duration statistics"),
    MINOR_GC_AVG_TIME("Shows average time taken by Minor Garbage Collections"),
    MINOR_GC_INTERVAL_AVG("Shows average time interval between Minor GCs"),
    FULL_GC_COUNT("Shows total number of Full GC events that occurred during the report's time period"),
    FULL_GC_TOTAL_TIME("Displays total time spent during Garbage Collections"),
    FULL_GC_AVG_TIME_STD_DEV("Displays average standard deviation time spent during Garbage collections"),
    FULL_GC_MIN_MAX_TIME("Shows time taken for the Full Garbage collection, which is used to identify performance issues "),
    FULL_GC_RECLAIMED("Shows memory removed by Full GC for optimization"),
    FULL_GC_AVG_TIME("Displays average time taken for Full GC cycles, useful for monitoring and optimizing GC performance"),
    FULL_GC_INTERVAL_AVG("Displays average time between Full GC cycles, useful for monitoring and optimizing GC performance"),

    /**
     * Start of the stop-the-world statistics group; several constants here are given no words, so
     * getHelpText returns an empty string for them rather than null.
     */
    PAUSE_TIME(""),
    CONCURRENT_TIME(""),
    GC_PAUSE_COUNT(""),
    GC_PAUSE_TOTAL_TIME(""),
    GC_PAUSE_AVG_TIME("Average time taken by the Stop the world GCs (i.e. total time taken by all Stop the world GCs / number of Stop the world GCs) "),
    GC_PAUSE_STD_DEV(""),
    GC_PAUSE_MIN_MAX_TIME(""),
    /**
     * The wording says "this phase", so these entries apply to whichever phase row a table is
     * showing rather than to one named phase.
     */
    PHASE_TOTAL_COUNT("Number of times this particular phase as run"),
    PHASE_TOTAL_PAUSE_TIME("Total cummulative time spent on this phase"),
    PHASE_AVG_TIME("Average Time of this phase"),
    PHASE_MIN_MAX_TIME("Minimum and Maximum time of this phase"),
    PHASE_AVG_INTERVAL_TIME("Average time interval between the phase"),
    /**
     * Allocation and promotion figures, where promotion means objects moving from the young to the
     * old generation.
     */
    OBJECT_STATS("Shows the number of objects created in the application during the selected time period"),
    TOTAL_CREATED_BYTES("Shows amount of memory allocated by the application"),
    TOTAL_PROMOTED_BYTES("Shows memory promoted from young to old generation"),
    AVG_CREATION_RATE("Shows the average rate of object creation"),
    AVG_PROMOTION_RATE("Shows average rate of object promotion from young to old generation"),
    /**
     * CPU group: the overall figure followed by its user-layer and kernel-layer parts.
     */
    CPU_STATS("Displays CPU time consumed by garbage collection"),
    CPU_TIME("Shows total CPU time consumed by the garbage collector"),
    USER_TIME("Shows the time spent by the user on the Java Process Layer"),
    SYS_TIME("Provides information on the time spent by the garbage collector on the kernel layer of the system"),

    /**
     * Diagnostic sections that explain what each analysis checks for, rather than describing a
     * single number.
     */
    MEMORY_LEAK("Identifies and provides information on the memory leak issue "),
    CONSECUTIVE_FULL_GC("Checks for consecutive Full GCs that makes the application to become unresponsive"),
    LONG_PAUSE("Describes the duration, frequency, and trend of these pauses"),
    SAFE_POINT_DURATION("Total amount of time Application threads are stopped in safe point"),
    ALLOCATION_STALL_METRICS("Measures an object allocation rate, and slows down when it is higher than what a GC algorithm requires"),
    STRING_DEDUPLICATION_METRICS("Indicates the statistics of memory usage reduction to identify the areas of optimization."),
    GC_CAUSES("Identifies and reports the cause of the GC triggers"),
    TENURING_SUMMARY("Summarizes the object aging in the Young generation of the JVM heap "),
    JVM_ARGUMENTS("Lists out the JVM arguments passed in the application"),

    /**
     * Pause and concurrent tables come in one pair per collector, each naming the phases that do
     * or do not stop application threads.
     */
    SHENANDOAH_PAUSE_GC_TIME("Shenandoah GC stops application threads during following phases: 'Pause Init Mark', 'Pause Final Mark', 'Pause Init Update', 'Pause Final Update' and 'Pause Full'. This table provides summary of these phases\";"),
    SHENANDOAH_CONCURRENT_GC_TIME("Following phases of Shenandoah GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Concurrent evacuation', 'Concurrent reset bitmaps', 'Concurrent Update', 'Concurrent Cleanup'. This table provides summary of these phases"),
    /**
     * Both literals are compile-time constants, so the + joins them into a single string at
     * compile time with no runtime cost.
     */
    Z_PAUSE_GC_TIME("Z GC stops application threads during following phases: 'Pause Mark Start', 'Pause Mark End', and 'Pause Relocate Start'. " +
            "This table provides summary of these phases"),
    Z_CONCURRENT_GC_TIME("Following phases of Shenandoah GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Concurrent evacuation', 'Concurrent reset bitmaps', " +
            "'Concurrent Update', 'Concurrent Cleanup'. This table provides summary of these phases"),
    G1_PAUSE_GC_TIME("G1 GC stops application threads during following phases: 'Young GC', 'Initial Mark', 'Remark', 'Cleanup'. " +
            "This table provides summary of these phases"),
    G1_CONCURRENT_GC_TIME("Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Root Region Scanning'. " +
            "This table provides summary of these phases"),
    CMS_PAUSE_GC_TIME("CMS GC stops application threads completely during following phases: 'Young GC', 'Initial Mark', 'Final Remark'. " +
            "This table provides summary of these phases"),
    CMS_CONCURRENT_GC_TIME("Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent Mark', 'Concurrent Preclean', 'Concurrent Abortable Preclean', 'Concurrent Sweep', 'Concurrent Reset'. " +
            "This table provides summary of these phases"),
    /**
     * Generic pause and concurrent texts with no collector-specific phase names, alongside the
     * per-collector pairs above.
     */
    PAUSE_GC_TIME("Application threads are fully paused during this phase. This table provides summary of pause phase"),
    CONCURRENT_GC_TIME("GC works concurrently executed with out stopping application threads. This table provides summary of concurrent phases"),
    /**
     * Separate minimum and maximum entries, unlike PHASE_MIN_MAX_TIME, which covers both in one
     * sentence.
     */
    MIN_TIME("Minimum time of this phase"),
    MAX_TIME("Maxmium time of this phase");

    /**
     * Set only by the constructor and never reassigned, so each constant's text is fixed once the
     * enum class is initialized.
     */
    private String helpText;

    /**
     * Runs once per constant during class initialization, in declaration order, and receives the
     * string given in that constant's declaration.
     */
    HelpTextGCReport(String helpText) {
        this.helpText = helpText;
    }

    /**
     * Returns the stored reference directly; because enum constants are singletons, every caller
     * shares the same String instance.
     */
    public String getHelpText() {
        return helpText;
    }
}
