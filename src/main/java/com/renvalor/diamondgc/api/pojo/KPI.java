/*
 * Carries summary garbage collection metrics as a mutable bean with plain getters and setters and
 * no computation or validation. The three numeric figures are boxed Float, so each stays null
 * until set, while cpuTime is a string kept exactly as given.
 */
package com.renvalor.diamondgc.api.pojo;

public class KPI {

    private Float throughputPercentage;
    private Float averagePauseTime;
    private Float maxPauseTime;
    private String cpuTime;

    public Float getThroughputPercentage() {
        return throughputPercentage;
    }

    public void setThroughputPercentage(Float throughputPercentage) {
        this.throughputPercentage = throughputPercentage;
    }

    public Float getAveragePauseTime() {
        return averagePauseTime;
    }

    public void setAveragePauseTime(Float averagePauseTime) {
        this.averagePauseTime = averagePauseTime;
    }

    public Float getMaxPauseTime() {
        return maxPauseTime;
    }

    public void setMaxPauseTime(Float maxPauseTime) {
        this.maxPauseTime = maxPauseTime;
    }

    public String getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(String cpuTime) {
        this.cpuTime = cpuTime;
    }
}
