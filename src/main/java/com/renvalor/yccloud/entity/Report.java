/*
 * Mirrors one yc_report row as YCReportDAO.map fills it; nothing is checked or converted here.
 */
package com.renvalor.yccloud.entity;

/**
 * A shared incident report of a team (yc_report).
 */
public class Report {
    /**
     * Stays 0 on a report built in code; YCReportDAO.insert returns the new id instead of setting
     * it here.
     */
    private int reportId;
    private int userId;
    private int orgId;
    private String ou;
    private String de;
    private String ts;

    public int getReportId() { return reportId; }
    public void setReportId(int reportId) { this.reportId = reportId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public int getOrgId() { return orgId; }
    public void setOrgId(int orgId) { this.orgId = orgId; }
    public String getOu() { return ou; }
    public void setOu(String ou) { this.ou = ou; }
    public String getDe() { return de; }
    public void setDe(String de) { this.de = de; }
    public String getTs() { return ts; }
    public void setTs(String ts) { this.ts = ts; }
}
