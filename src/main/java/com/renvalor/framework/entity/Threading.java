/*
 * Carries JVM thread statistics and feature flags for a debug view, all as strings; the class only
 * stores and returns them, derives and checks nothing, and every field starts null.
 */
package com.renvalor.framework.entity;

/**
 * Threads of the JVM (debug information).
 */
public class Threading {
    /**
     * Counts are text, so a reader that needs numbers must parse them; nothing here ensures that
     * peak is at least the current count or that daemon threads stay within it.
     */
    private String threadCount;
    private String peakThreadCount;
    private String daemonThreadCount;
    /**
     * totalStartedThreadCount is its own string, not computed from the other counts.
     */
    private String totalStartedThreadCount;
    /**
     * The two deadlock counts are kept side by side and filled independently; this class does not
     * relate one to the other.
     */
    private String deadlockedThreadCount;
    private String monitoredDeadlockedThreadCount;
    /**
     * CPU and user time of the current thread are stored as given; no unit is attached here, so
     * readers must know how the collector formatted them.
     */
    private String currentThreadCpuTime;
    private String currentThreadUserTime;
    /**
     * The Supported and Enabled flags are strings rather than booleans, so a missing flag reads
     * null instead of false and readers must compare text.
     */
    private String currentThreadCpuTimeSupported;
    private String objectMonitorUsageSupported;
    private String synchronizerUsageSupported;
    /**
     * Enabled and Supported come in pairs for allocated memory, contention monitoring and CPU
     * time; each is a separate field, so an Enabled value is kept even when its Supported partner
     * says otherwise.
     */
    private String threadAllocatedMemoryEnabled;
    private String threadAllocatedMemorySupported;
    private String threadContentionMonitoringEnabled;
    private String threadContentionMonitoringSupported;
    private String threadCpuTimeEnabled;
    private String threadCpuTimeSupported;

    /**
     * Getters and setters pass the string straight through, with no trimming, copying or
     * validation.
     */
    public String getThreadCount() { return threadCount; }
    public void setThreadCount(String threadCount) { this.threadCount = threadCount; }
    public String getPeakThreadCount() { return peakThreadCount; }
    public void setPeakThreadCount(String peakThreadCount) { this.peakThreadCount = peakThreadCount; }
    public String getDaemonThreadCount() { return daemonThreadCount; }
    public void setDaemonThreadCount(String daemonThreadCount) { this.daemonThreadCount = daemonThreadCount; }
    public String getTotalStartedThreadCount() { return totalStartedThreadCount; }
    public void setTotalStartedThreadCount(String totalStartedThreadCount) { this.totalStartedThreadCount = totalStartedThreadCount; }
    public String getDeadlockedThreadCount() { return deadlockedThreadCount; }
    public void setDeadlockedThreadCount(String deadlockedThreadCount) { this.deadlockedThreadCount = deadlockedThreadCount; }
    public String getMonitoredDeadlockedThreadCount() { return monitoredDeadlockedThreadCount; }
    public void setMonitoredDeadlockedThreadCount(String monitoredDeadlockedThreadCount) { this.monitoredDeadlockedThreadCount = monitoredDeadlockedThreadCount; }
    public String getCurrentThreadCpuTime() { return currentThreadCpuTime; }
    public void setCurrentThreadCpuTime(String currentThreadCpuTime) { this.currentThreadCpuTime = currentThreadCpuTime; }
    public String getCurrentThreadUserTime() { return currentThreadUserTime; }
    public void setCurrentThreadUserTime(String currentThreadUserTime) { this.currentThreadUserTime = currentThreadUserTime; }
    public String getCurrentThreadCpuTimeSupported() { return currentThreadCpuTimeSupported; }
    public void setCurrentThreadCpuTimeSupported(String currentThreadCpuTimeSupported) { this.currentThreadCpuTimeSupported = currentThreadCpuTimeSupported; }
    public String getObjectMonitorUsageSupported() { return objectMonitorUsageSupported; }
    public void setObjectMonitorUsageSupported(String objectMonitorUsageSupported) { this.objectMonitorUsageSupported = objectMonitorUsageSupported; }
    public String getSynchronizerUsageSupported() { return synchronizerUsageSupported; }
    public void setSynchronizerUsageSupported(String synchronizerUsageSupported) { this.synchronizerUsageSupported = synchronizerUsageSupported; }
    public String getThreadAllocatedMemoryEnabled() { return threadAllocatedMemoryEnabled; }
    public void setThreadAllocatedMemoryEnabled(String threadAllocatedMemoryEnabled) { this.threadAllocatedMemoryEnabled = threadAllocatedMemoryEnabled; }
    public String getThreadAllocatedMemorySupported() { return threadAllocatedMemorySupported; }
    public void setThreadAllocatedMemorySupported(String threadAllocatedMemorySupported) { this.threadAllocatedMemorySupported = threadAllocatedMemorySupported; }
    public String getThreadContentionMonitoringEnabled() { return threadContentionMonitoringEnabled; }
    public void setThreadContentionMonitoringEnabled(String threadContentionMonitoringEnabled) { this.threadContentionMonitoringEnabled = threadContentionMonitoringEnabled; }
    public String getThreadContentionMonitoringSupported() { return threadContentionMonitoringSupported; }
    public void setThreadContentionMonitoringSupported(String threadContentionMonitoringSupported) { this.threadContentionMonitoringSupported = threadContentionMonitoringSupported; }
    public String getThreadCpuTimeEnabled() { return threadCpuTimeEnabled; }
    public void setThreadCpuTimeEnabled(String threadCpuTimeEnabled) { this.threadCpuTimeEnabled = threadCpuTimeEnabled; }
    public String getThreadCpuTimeSupported() { return threadCpuTimeSupported; }
    public void setThreadCpuTimeSupported(String threadCpuTimeSupported) { this.threadCpuTimeSupported = threadCpuTimeSupported; }
}
