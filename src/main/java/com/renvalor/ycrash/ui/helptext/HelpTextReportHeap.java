/*
 * Holds the help text for each section of a heap-dump analysis report; the constructor stores each
 * text and getHelpText returns it. Several texts end with a trailing space, which is part of the
 * stored value and is returned as is. No text contains markup, so the strings render the same as
 * plain text or as HTML.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextReportHeap {
    OVERVIEW("Summarizes the information about the identified issues during the heap analysis "),
    LEAK_SUSPECT("Contains information on the suspected objects or memory areas that are causing the leak."),
    DOMINATOR_TREE("Displays data about the application's large objects and their memory usage."),
    HISTOGRAM(
            "Provides a summary of object count and memory usage, helping you identify which classes consume the most memory."),
    THREADS("Displays a list of all threads captured in the heap dump. Use this section to analyze thread activity, identify deadlocks, or diagnose performance issues related to thread contention."),
    /**
     * The duplicate-related sections are covered separately for classes, strings, objects and
     * primitive arrays, each with its own independent literal.
     */
    DUPLICATE_CLASSES("Displays classes loaded by multiple class loaders."),
    GC_ROOTS("Displays the root objects that are keeping other objects alive in memory."),
    UNREACHABLE_OBJECTS("Displays the objects that are eligible for GC "),
    DUPLICATE_STRINGS("Displays the same string objects that show up in multiple instances in a memory."),
    DUPLICATE_OBJECTS("Displays the same objects that are available in an application"),
    DUPLICATE_PRIMITIVE_ARRAYS("Displays the same primitive arrays available in an application"),
    /**
     * The three inefficiency texts share one sentence pattern and differ in the kind of container
     * they name: collections, object arrays and primitive arrays. Only the object-arrays text ends
     * with a trailing space.
     */
    INEFFICIENT_COLLECTIONS(
            "Displays the information of the size and number of inefficient collections that cause memory overhead in an application"),
    INEFFICIENT_OBJECT_ARRAYS(
            "Displays the information of the size and number of inefficient object arrays that cause memory overhead in an application "),
    INEFFICEIENT_PRIMITIVE_ARRAYS(
            "Displays the information of the size and number of inefficient primitive arrays that cause memory overhead in an application."),
    OBJECT_HEADERS(
            "Contains metadata about the objects like (Class information, Hash code, Synchronization lock, ...) in the heap."),
    BOXED_NUMBERS(
            "Displays the information on the size and number of boxed objects on memory overhead added to the application by boxer wrapper objects"),
    OBJ_WAITING_FOR_FINALIZATION(
            "Displays information on the memory wastage of unfinalized objects built up in the internal queue of java.lang.ref.Finalize in the application"),
    HEAP_SETTINGS("Gives recommendations for your heap size to save considerable amount of memory."),
    SYSTEM_PROPERTIES("Displays information of the system properties passed in an application."),
    OQL("Object Query Language (OQL) is a powerful tool that allows you to query and analyze data within your heap dump.");

    /**
     * Private and assigned once by the implicitly private constructor, so each text can be read
     * only through getHelpText.
     */
    private String helpText;

    HelpTextReportHeap(String helpText) {
        this.helpText = helpText;
    }

    /**
     * Returns the stored String reference unchanged on every call.
     */
    public String getHelpText() {
        return helpText;
    }
}
