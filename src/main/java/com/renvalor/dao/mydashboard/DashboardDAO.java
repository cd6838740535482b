/*
 * Declares the two dashboard operations that the MySQL and enterprise-database forms share.
 */
package com.renvalor.dao.mydashboard;

/**
 * Dashboards (table dashboard): named groups of teams.
 */
public interface DashboardDAO {

    Boolean isDashboardExists(String dashboardName);

    /** Gives the new dashboard_id, or -1. */
    int insert(String dashboardName);
}
