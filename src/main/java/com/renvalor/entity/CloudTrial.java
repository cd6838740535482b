/*
 * A plain bean mirroring one trial row. The ids link the trial and the user, app holds the app
 * name as text, and no field is checked or derived.
 */
package com.renvalor.entity;

import java.util.Date;

/**
 * A user's trial of a cloud app (cloud_trial); the trial runs from lastUpdatedDate.
 */
public class CloudTrial {
    private int cloudTrialId;
    private int userId;
    private String app;
    private Date lastUpdatedDate;

    public int getCloudTrialId() { return cloudTrialId; }
    public void setCloudTrialId(int cloudTrialId) { this.cloudTrialId = cloudTrialId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public Date getLastUpdatedDate() { return lastUpdatedDate; }
    public void setLastUpdatedDate(Date lastUpdatedDate) { this.lastUpdatedDate = lastUpdatedDate; }
}
