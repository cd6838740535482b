/*
 * Mutable holder for one threshold set: eight numeric limits, an optional map of named
 * response-time limits and one boolean flag. Each float starts at the sentinel, so only a setter
 * call marks a value as present. Setting a float back to Float.MIN_VALUE makes it look unset
 * again.
 */
package com.renvalor.entity.threshold;

import java.util.Map;

/**
 * One set of alert thresholds (global or for one app) of threshold-settings.json. A value left
 * out keeps Float.MIN_VALUE, which Threshold reads as "not set" and replaces by its default.
 */
public class ThresholdValues {
    /**
     * Float.MIN_VALUE is the smallest positive float (about 1.4E-45), not a negative number, so it
     * is greater than 0. A test for "not set" must therefore compare for equality, not look for a
     * value below zero.
     */
    private float cpuPercentage = Float.MIN_VALUE;
    private float diskPercentage = Float.MIN_VALUE;
    private float memoryPercentage = Float.MIN_VALUE;
    private float gcMaxPauseTime = Float.MIN_VALUE;
    private float gcThroughputPercentage = Float.MIN_VALUE;
    private float threadConsistentCpuPercentage = Float.MIN_VALUE;
    private float socketReadThreadsSize = Float.MIN_VALUE;
    private float overallResponseTime = Float.MIN_VALUE;
    /**
     * No sentinel for this field: the map stays null when the value is left out, and each string
     * key maps to its own limit.
     */
    private Map<String, Float> transactionResponseTimes;
    /**
     * A plain boolean, so a value that is left out reads false; unlike the float fields it cannot
     * signal "not set".
     */
    private boolean deviceGenericError;

    public float getCpuPercentage() { return cpuPercentage; }
    public void setCpuPercentage(float cpuPercentage) { this.cpuPercentage = cpuPercentage; }
    public float getDiskPercentage() { return diskPercentage; }
    public void setDiskPercentage(float diskPercentage) { this.diskPercentage = diskPercentage; }
    public float getMemoryPercentage() { return memoryPercentage; }
    public void setMemoryPercentage(float memoryPercentage) { this.memoryPercentage = memoryPercentage; }
    public float getGcMaxPauseTime() { return gcMaxPauseTime; }
    public void setGcMaxPauseTime(float gcMaxPauseTime) { this.gcMaxPauseTime = gcMaxPauseTime; }
    public float getGcThroughputPercentage() { return gcThroughputPercentage; }
    public void setGcThroughputPercentage(float gcThroughputPercentage) { this.gcThroughputPercentage = gcThroughputPercentage; }
    public float getThreadConsistentCpuPercentage() { return threadConsistentCpuPercentage; }
    public void setThreadConsistentCpuPercentage(float threadConsistentCpuPercentage) { this.threadConsistentCpuPercentage = threadConsistentCpuPercentage; }
    public float getSocketReadThreadsSize() { return socketReadThreadsSize; }
    public void setSocketReadThreadsSize(float socketReadThreadsSize) { this.socketReadThreadsSize = socketReadThreadsSize; }
    public float getOverallResponseTime() { return overallResponseTime; }
    public void setOverallResponseTime(float overallResponseTime) { this.overallResponseTime = overallResponseTime; }
    public Map<String, Float> getTransactionResponseTimes() { return transactionResponseTimes; }
    public void setTransactionResponseTimes(Map<String, Float> transactionResponseTimes) { this.transactionResponseTimes = transactionResponseTimes; }
    public boolean isDeviceGenericError() { return deviceGenericError; }
    public void setDeviceGenericError(boolean deviceGenericError) { this.deviceGenericError = deviceGenericError; }
}
