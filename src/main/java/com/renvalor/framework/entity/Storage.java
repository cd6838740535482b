/*
 * Holds storage settings as plain strings for display; nothing here ties the endpoint, region or
 * gcs fields to type, so unused ones simply stay null.
 */
package com.renvalor.framework.entity;

/**
 * Where reports are stored: local disk or the remote storage settings (debug information).
 */
public class Storage {
    private String type;
    private String endPointURL;
    private String region;
    /**
     * The three gcs fields are independent strings; the class neither requires them together nor
     * checks their format.
     */
    private String gcsAccountId;
    private String gcsProjectId;
    private String gcsType;

    /**
     * Accessors store and return values unchanged.
     */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEndPointURL() { return endPointURL; }
    public void setEndPointURL(String endPointURL) { this.endPointURL = endPointURL; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getGcsAccountId() { return gcsAccountId; }
    public void setGcsAccountId(String gcsAccountId) { this.gcsAccountId = gcsAccountId; }
    public String getGcsProjectId() { return gcsProjectId; }
    public void setGcsProjectId(String gcsProjectId) { this.gcsProjectId = gcsProjectId; }
    public String getGcsType() { return gcsType; }
    public void setGcsType(String gcsType) { this.gcsType = gcsType; }
}
