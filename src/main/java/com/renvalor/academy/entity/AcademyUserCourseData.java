/*
 * Links a user to an academy course they are enrolled in, with the certificate flag and the time
 * the row last changed.
 */
package com.renvalor.academy.entity;

import java.sql.Timestamp;

/**
 * A user enrolled in an academy course (ac_user_course).
 */
public class AcademyUserCourseData {
    private int acUserCourseId;
    private int userId;
    private int courseId;
    /**
     * A primitive boolean, so it is false until it is set.
     */
    private boolean certEnabled;
    private Timestamp lastUpdated;

    public int getAcUserCourseId() { return acUserCourseId; }
    public void setAcUserCourseId(int acUserCourseId) { this.acUserCourseId = acUserCourseId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public int getCourseId() { return courseId; }
    public void setCourseId(int courseId) { this.courseId = courseId; }
    public boolean isCertEnabled() { return certEnabled; }
    public void setCertEnabled(boolean certEnabled) { this.certEnabled = certEnabled; }
    public Timestamp getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(Timestamp lastUpdated) { this.lastUpdated = lastUpdated; }
}
