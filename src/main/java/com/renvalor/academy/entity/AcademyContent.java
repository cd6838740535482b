/*
 * Holds one ac_content row as a plain bean with getters and setters: the posting user, the text,
 * its type and when it was last changed.
 */
package com.renvalor.academy.entity;

import java.sql.Timestamp;

/**
 * A question or answer text posted in the academy (ac_content).
 */
public class AcademyContent {
    private int acContentId;
    private int userId;
    private String content;
    /**
     * Kept as free text; nothing here limits it to question or answer values.
     */
    private String contentType;
    /**
     * Uses java.sql.Timestamp, which keeps the database column's sub-second precision.
     */
    private Timestamp lastUpdated;

    public int getAcContentId() { return acContentId; }
    public void setAcContentId(int acContentId) { this.acContentId = acContentId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public Timestamp getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(Timestamp lastUpdated) { this.lastUpdated = lastUpdated; }
}
