/*
 * Plain mutable holder that TrialDAO.select fills row by row; it has no field for trial_start, and
 * its ints read 0 and app reads null until set.
 */
package com.renvalor.license.entity;

/**
 * A trial licence asked for by a user (trial).
 */
public class TrialData {
    private int trialId;
    private int userId;
    private String app;

    public int getTrialId() { return trialId; }
    public void setTrialId(int trialId) { this.trialId = trialId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
}
