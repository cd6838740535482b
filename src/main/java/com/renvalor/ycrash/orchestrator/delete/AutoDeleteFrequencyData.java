/*
 * Holds the three auto-delete settings as raw strings: how many days incidents are kept, how many
 * hours local temporary data is kept, and when the job runs. AutoDeleteIncidentsTask hands an
 * instance to DeleteIncidentMan. No parsing or validation happens here, and the values can change
 * after construction.
 */
package com.renvalor.ycrash.orchestrator.delete;

public class AutoDeleteFrequencyData {
    /**
     * Kept as text rather than a number, so any conversion is left to the code that reads it.
     */
    private String incidentRetentionPeriodInDays;
    private String localTempRetentionPeriodInHours;
    /**
     * Not read by AutoDeleteIncidentsTask itself.
     */
    private String runJobAt;

    public AutoDeleteFrequencyData(String incidentRetentionPeriodInDays, String localTempRetentionPeriodInHours, String runJobAt) {
        this.incidentRetentionPeriodInDays = incidentRetentionPeriodInDays;
        this.localTempRetentionPeriodInHours = localTempRetentionPeriodInHours;
        this.runJobAt = runJobAt;
    }

    public String getIncidentRetentionPeriodInDays() { return incidentRetentionPeriodInDays; }

    public void setIncidentRetentionPeriodInDays(String incidentRetentionPeriodInDays) {
        this.incidentRetentionPeriodInDays = incidentRetentionPeriodInDays;
    }

    public String getLocalTempRetentionPeriodInHours() { return localTempRetentionPeriodInHours; }

    public void setLocalTempRetentionPeriodInHours(String localTempRetentionPeriodInHours) {
        this.localTempRetentionPeriodInHours = localTempRetentionPeriodInHours;
    }

    public String getRunJobAt() {
        return runJobAt;
    }

    public void setRunJobAt(String runJobAt) {
        this.runJobAt = runJobAt;
    }
}
