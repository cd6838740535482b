/*
 * Holds one video of an academy course, with the fields the page shows, and can also carry the
 * viewing user's progress row for that video. The course id links it to AcademyCourseData.
 */
package com.renvalor.academy.entity;

import java.sql.Timestamp;

/**
 * A video of an academy course (ac_video), with the user's progress on it.
 */
public class AcademyVideoData {
    private int videoId;
    private int courseId;
    private String title;
    private String description;
    private String presenter;
    private String thumbnail;
    private String url;
    /**
     * A plain int; nothing here states its unit.
     */
    private int totalDuration;
    private Timestamp lastUpdated;
    /**
     * Not part of the ac_video columns; it stays null until a caller attaches the user's tracker
     * row, so a video the user never watched has no tracker data.
     */
    private AcademyCourseTrackerData trackerData;

    public int getVideoId() { return videoId; }
    public void setVideoId(int videoId) { this.videoId = videoId; }
    public int getCourseId() { return courseId; }
    public void setCourseId(int courseId) { this.courseId = courseId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getPresenter() { return presenter; }
    public void setPresenter(String presenter) { this.presenter = presenter; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public int getTotalDuration() { return totalDuration; }
    public void setTotalDuration(int totalDuration) { this.totalDuration = totalDuration; }
    public Timestamp getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(Timestamp lastUpdated) { this.lastUpdated = lastUpdated; }
    public AcademyCourseTrackerData getTrackerData() { return trackerData; }
    public void setTrackerData(AcademyCourseTrackerData trackerData) { this.trackerData = trackerData; }
}
