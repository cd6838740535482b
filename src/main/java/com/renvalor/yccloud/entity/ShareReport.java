/*
 * Carries one yc_share_report row as YCShareReportDAO fills it.
 */
package com.renvalor.yccloud.entity;

/**
 * How a report is shared (yc_share_report): with anyone, or with the users listed in emailAddress (comma separated).
 */
public class ShareReport {
    private int shareId;
    /**
     * Holds the report_id of the yc_report row being shared, read from the yc_report_id column.
     */
    private int ycReportId;
    /**
     * Kept as free text; nothing here checks it against ShareReportType.
     */
    private String sharingType;
    private String emailAddress;

    public int getShareId() { return shareId; }
    public void setShareId(int shareId) { this.shareId = shareId; }
    public int getYcReportId() { return ycReportId; }
    public void setYcReportId(int ycReportId) { this.ycReportId = ycReportId; }
    public String getSharingType() { return sharingType; }
    public void setSharingType(String sharingType) { this.sharingType = sharingType; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
}
