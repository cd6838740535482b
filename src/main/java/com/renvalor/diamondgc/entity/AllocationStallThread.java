/*
 * Mutable holder of stall-time figures for one affected thread, filled through setters after the
 * no-argument constructor and read back through getters. No method checks or derives values, so
 * the total, average and maximum only agree with each other if the caller sets them that way.
 */
package com.renvalor.diamondgc.entity;

public class AllocationStallThread {
    private String affectedThread;
    private float totalStallTime;
    private float avgStallTime;
    private float maxStallTime;

    /**
     * Until the setters run, the thread name is null and all three times are 0.
     */
    public AllocationStallThread() {}

    public void setAffectedThread(String affectedThread) {
        this.affectedThread = affectedThread;
    }

    public void setTotalStallTime(float totalStallTime) {
        this.totalStallTime = totalStallTime;
    }

    public void setAvgStallTime(float avgStallTime) {
        this.avgStallTime = avgStallTime;
    }

    public void setMaxStallTime(float maxStallTime) {
        this.maxStallTime = maxStallTime;
    }

    public String getAffectedThread() {
        return affectedThread;
    }

    public float getTotalStallTime() {
        return totalStallTime;
    }

    public float getAvgStallTime() {
        return avgStallTime;
    }

    public float getMaxStallTime() {
        return maxStallTime;
    }
}
