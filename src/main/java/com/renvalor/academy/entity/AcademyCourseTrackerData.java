/*
 * Records one user's progress on one video of a course. The user, course and video ids identify
 * the row, and a status and a position hold the progress.
 */
package com.renvalor.academy.entity;

import java.sql.Timestamp;

/**
 * How far a user watched a course video (ac_course_tracker).
 */
public class AcademyCourseTrackerData {
    private int courseTrackerId;
    private int userId;
    private int courseId;
    private int videoId;
    /**
     * Typed as the VideoStatus enum; a stored text that matches no constant would come back as
     * null from VideoStatus.lineantValueOf.
     */
    private VideoStatus videoStatus;
    /**
     * Kept as a String rather than a number, so any parsing of the playback position is left to
     * the code that reads it.
     */
    private String videoTimestamp;
    private Timestamp lastUpdated;

    public int getCourseTrackerId() { return courseTrackerId; }
    public void setCourseTrackerId(int courseTrackerId) { this.courseTrackerId = courseTrackerId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public int getCourseId() { return courseId; }
    public void setCourseId(int courseId) { this.courseId = courseId; }
    public int getVideoId() { return videoId; }
    public void setVideoId(int videoId) { this.videoId = videoId; }
    public VideoStatus getVideoStatus() { return videoStatus; }
    public void setVideoStatus(VideoStatus videoStatus) { this.videoStatus = videoStatus; }
    public String getVideoTimestamp() { return videoTimestamp; }
    public void setVideoTimestamp(String videoTimestamp) { this.videoTimestamp = videoTimestamp; }
    public Timestamp getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(Timestamp lastUpdated) { this.lastUpdated = lastUpdated; }
}
