/*
 * Holds the JVM's class-loading figures as strings for DebugInfo: loaded, total loaded and
 * unloaded class counts, plus the verbose flag. It has setters and getters only, with no parsing
 * or checks, so whoever fills it decides the text format.
 */
package com.renvalor.framework.entity;

/**
 * Class loading of the JVM (debug information).
 */
public class ClassLoading {
    private String loadedClassCount;
    private String totalLoadedClassCount;
    private String unLoadedClassCount;
    /**
     * A flag held as text rather than a boolean, so its value is whatever string the filler wrote.
     */
    private String verbose;

    public String getLoadedClassCount() { return loadedClassCount; }
    public void setLoadedClassCount(String loadedClassCount) { this.loadedClassCount = loadedClassCount; }
    public String getTotalLoadedClassCount() { return totalLoadedClassCount; }
    public void setTotalLoadedClassCount(String totalLoadedClassCount) { this.totalLoadedClassCount = totalLoadedClassCount; }
    public String getUnLoadedClassCount() { return unLoadedClassCount; }
    public void setUnLoadedClassCount(String unLoadedClassCount) { this.unLoadedClassCount = unLoadedClassCount; }
    public String getVerbose() { return verbose; }
    public void setVerbose(String verbose) { this.verbose = verbose; }
}
