/*
 * Holds the JVM's JIT compiler figures as strings for DebugInfo: the compiler name, the total
 * compilation time and whether time monitoring is supported. Values pass through setters
 * unchanged.
 */
package com.renvalor.framework.entity;

/**
 * JIT compilation of the JVM (debug information).
 */
public class Compilation {
    private String name;
    private String totalCompilationTime;
    /**
     * A flag stored as text rather than a boolean, so readers must compare strings.
     */
    private String compilationTimeMonitoringSupported;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTotalCompilationTime() { return totalCompilationTime; }
    public void setTotalCompilationTime(String totalCompilationTime) { this.totalCompilationTime = totalCompilationTime; }
    public String getCompilationTimeMonitoringSupported() { return compilationTimeMonitoringSupported; }
    public void setCompilationTimeMonitoringSupported(String compilationTimeMonitoringSupported) { this.compilationTimeMonitoringSupported = compilationTimeMonitoringSupported; }
}
