/*
 * Carries operating system and process figures for a debug view, all as strings set one by one by
 * whoever collects them; the class holds no logic, computes nothing and leaves every field null
 * until its setter runs.
 */
package com.renvalor.framework.entity;

/**
 * The operating system as the JVM sees it (debug information).
 */
public class OperatingSystem {
    /**
     * Name, architecture and version are kept verbatim as given.
     */
    private String name;
    private String arch;
    private String version;
    /**
     * Counts and loads are kept as text, so parsing or comparing them is up to the reader, and no
     * range is enforced here.
     */
    private String availableProcessors;
    private String systemLoadAverage;
    private String processCpuLoad;
    /**
     * CPU time sits with the loads but is a time, not a fraction, and this class attaches no unit
     * to it.
     */
    private String processCpuTime;
    private String systemCpuLoad;
    /**
     * Memory sizes are separate strings; used and percent are not derived from free and total in
     * this class, so the code that fills it must keep them consistent.
     */
    private String committedVirtualMemorySize;
    private String freePhysicalMemorySize;
    private String totalPhysicalMemorySize;
    private String usedPhysicalMemorySize;
    private String physicalMemoryUsagePercent;
    /**
     * Swap follows the same free, total and used layout as physical memory, again with no
     * derivation here.
     */
    private String freeSwapSpaceSize;
    private String totalSwapSpaceSize;
    private String usedSwapSpaceSize;

    /**
     * Each getter returns the stored string as is and each setter replaces it, with no copying,
     * trimming or validation.
     */
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getArch() { return arch; }
    public void setArch(String arch) { this.arch = arch; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getAvailableProcessors() { return availableProcessors; }
    public void setAvailableProcessors(String availableProcessors) { this.availableProcessors = availableProcessors; }
    public String getSystemLoadAverage() { return systemLoadAverage; }
    public void setSystemLoadAverage(String systemLoadAverage) { this.systemLoadAverage = systemLoadAverage; }
    public String getProcessCpuLoad() { return processCpuLoad; }
    public void setProcessCpuLoad(String processCpuLoad) { this.processCpuLoad = processCpuLoad; }
    public String getProcessCpuTime() { return processCpuTime; }
    public void setProcessCpuTime(String processCpuTime) { this.processCpuTime = processCpuTime; }
    public String getSystemCpuLoad() { return systemCpuLoad; }
    public void setSystemCpuLoad(String systemCpuLoad) { this.systemCpuLoad = systemCpuLoad; }
    public String getCommittedVirtualMemorySize() { return committedVirtualMemorySize; }
    public void setCommittedVirtualMemorySize(String committedVirtualMemorySize) { this.committedVirtualMemorySize = committedVirtualMemorySize; }
    public String getFreePhysicalMemorySize() { return freePhysicalMemorySize; }
    public void setFreePhysicalMemorySize(String freePhysicalMemorySize) { this.freePhysicalMemorySize = freePhysicalMemorySize; }
    public String getTotalPhysicalMemorySize() { return totalPhysicalMemorySize; }
    public void setTotalPhysicalMemorySize(String totalPhysicalMemorySize) { this.totalPhysicalMemorySize = totalPhysicalMemorySize; }
    public String getUsedPhysicalMemorySize() { return usedPhysicalMemorySize; }
    public void setUsedPhysicalMemorySize(String usedPhysicalMemorySize) { this.usedPhysicalMemorySize = usedPhysicalMemorySize; }
    public String getPhysicalMemoryUsagePercent() { return physicalMemoryUsagePercent; }
    public void setPhysicalMemoryUsagePercent(String physicalMemoryUsagePercent) { this.physicalMemoryUsagePercent = physicalMemoryUsagePercent; }
    public String getFreeSwapSpaceSize() { return freeSwapSpaceSize; }
    public void setFreeSwapSpaceSize(String freeSwapSpaceSize) { this.freeSwapSpaceSize = freeSwapSpaceSize; }
    public String getTotalSwapSpaceSize() { return totalSwapSpaceSize; }
    public void setTotalSwapSpaceSize(String totalSwapSpaceSize) { this.totalSwapSpaceSize = totalSwapSpaceSize; }
    public String getUsedSwapSpaceSize() { return usedSwapSpaceSize; }
    public void setUsedSwapSpaceSize(String usedSwapSpaceSize) { this.usedSwapSpaceSize = usedSwapSpaceSize; }
}
