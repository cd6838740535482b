/*
 * Holds JVM memory figures as display strings for a debug view; every field is a String or a
 * MemoryStats, so values arrive already formatted and the class only stores and returns them.
 */
package com.renvalor.framework.entity;

/**
 * Heap and non-heap memory of the JVM (debug information).
 */
public class Memory {
    private String freeHeapMemory;
    private String freeNonHeapMemory;
    /**
     * Heap usage comes as a MemoryStats with init, used, committed and max, while
     * heapMemoryUsagePercent sits beside it as a separate string and is not derived from it here.
     */
    private MemoryStats heapMemoryUsage;
    private String heapMemoryUsagePercent;
    private MemoryStats nonHeapMemoryUsage;
    /**
     * Stored as text like the rest; every field stays null until its setter runs, and getters
     * return values unchanged with no defaults.
     */
    private String objectPendingFinalizationCount;
    private String verbose;

    public String getFreeHeapMemory() { return freeHeapMemory; }
    public void setFreeHeapMemory(String freeHeapMemory) { this.freeHeapMemory = freeHeapMemory; }
    public String getFreeNonHeapMemory() { return freeNonHeapMemory; }
    public void setFreeNonHeapMemory(String freeNonHeapMemory) { this.freeNonHeapMemory = freeNonHeapMemory; }
    public MemoryStats getHeapMemoryUsage() { return heapMemoryUsage; }
    public void setHeapMemoryUsage(MemoryStats heapMemoryUsage) { this.heapMemoryUsage = heapMemoryUsage; }
    public String getHeapMemoryUsagePercent() { return heapMemoryUsagePercent; }
    public void setHeapMemoryUsagePercent(String heapMemoryUsagePercent) { this.heapMemoryUsagePercent = heapMemoryUsagePercent; }
    public MemoryStats getNonHeapMemoryUsage() { return nonHeapMemoryUsage; }
    public void setNonHeapMemoryUsage(MemoryStats nonHeapMemoryUsage) { this.nonHeapMemoryUsage = nonHeapMemoryUsage; }
    public String getObjectPendingFinalizationCount() { return objectPendingFinalizationCount; }
    public void setObjectPendingFinalizationCount(String objectPendingFinalizationCount) { this.objectPendingFinalizationCount = objectPendingFinalizationCount; }
    public String getVerbose() { return verbose; }
    public void setVerbose(String verbose) { this.verbose = verbose; }
}
