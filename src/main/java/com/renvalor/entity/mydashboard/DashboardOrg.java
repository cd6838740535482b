/*
 * Mutable bean for one placement of a team on a dashboard: the link's id, the dashboard's id and
 * name, the team's id and name, and the createdBy id. It has no logic; ids that were never set
 * read as 0 and names as null, and every accessor reads or writes only its own field.
 */
package com.renvalor.entity.mydashboard;

/**
 * A team (org) placed on a user's dashboard (dashboard_org joined with dashboard and org).
 */
public class DashboardOrg {
    private int dashboardOrgId;
    private int dashboardId;
    private String dashboardName;
    private int orgId;
    private String orgName;
    private int createdBy;

    public int getDashboardOrgId() { return dashboardOrgId; }
    public void setDashboardOrgId(int dashboardOrgId) { this.dashboardOrgId = dashboardOrgId; }
    public int getDashboardId() { return dashboardId; }
    public void setDashboardId(int dashboardId) { this.dashboardId = dashboardId; }
    public String getDashboardName() { return dashboardName; }
    public void setDashboardName(String dashboardName) { this.dashboardName = dashboardName; }
    public int getOrgId() { return orgId; }
    public void setOrgId(int orgId) { this.orgId = orgId; }
    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }
    public int getCreatedBy() { return createdBy; }
    public void setCreatedBy(int createdBy) { this.createdBy = createdBy; }
}
