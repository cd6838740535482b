/*
 * Lists the file kinds the assistant can pass to analysis, each with a readable name for display;
 * UNKNOWN covers any other file.
 */
package ai.brivetix.analysis;

/**
 * Kinds of uploaded files the assistant can send to the program's own analysis APIs.
 */
public enum LogFileType {
    GC_LOG("GC Log"),
    THREAD_DUMP("Thread Dump"),
    HEAP_DUMP("Heap Dump"),
    UNKNOWN("Unknown");

    private final String displayName;

    LogFileType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
