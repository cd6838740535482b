/*
 * Reads and writes the dashboard_org rows that link a team (org) to a dashboard. Each method
 * passes SQL with ? placeholders, plus the arguments in placeholder order, to the helpers it
 * inherits from TableDAO. Every statement filters on or sets created_by from the given user id, so
 * a user only reads or deletes links that user created.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.dao.TableDAO;
import com.renvalor.entity.mydashboard.DashboardOrg;
import com.renvalor.util.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Teams on dashboards (dashboard_org), with the dashboard and team names joined in.
 */
public class DashboardOrgDAO extends TableDAO {
    /**
     * Both joins are inner joins, so a link whose dashboard or org row is missing is left out. The
     * WHERE clause comes last so that callers can append their own ORDER BY.
     */
    private static final String SELECT_JOINED = "SELECT dorg.dashboard_org_id, dorg.dashboard_id, d.dashboard_name, dorg.org_id,"
            + " o.org_name, dorg.created_by FROM dashboard_org dorg JOIN dashboard d ON d.dashboard_id = dorg.dashboard_id"
            + " JOIN org o ON o.org_id = dorg.org_id WHERE dorg.created_by = ?";

    public DashboardOrgDAO(DatabaseType databaseType) {
        super(databaseType);
    }

    public int insert(int dashboardId, int orgId, int userId) {
        return insert("INSERT INTO dashboard_org (dashboard_id, org_id, created_by) VALUES (?, ?, ?)", dashboardId, orgId, userId);
    }

    /**
     * The existence check only compares queryOne's result with null, so any matching row counts
     * and the id it reads is discarded.
     */
    public boolean isTeamExistsWithinDashboard(int dashboardId, int orgId, int userId) {
        return queryOne("SELECT dashboard_org_id FROM dashboard_org WHERE dashboard_id = ? AND org_id = ? AND created_by = ?",
                rs -> rs.getInt(1), dashboardId, orgId, userId) != null;
    }

    /**
     * The arguments are orgId first, then dashboardId, to match this WHERE clause. This order
     * differs from the order that insert takes.
     */
    public int deleteByDashboardOrgId(int orgId, int dashboardId, int userId) {
        return update("DELETE FROM dashboard_org WHERE org_id = ? AND dashboard_id = ? AND created_by = ?", orgId, dashboardId, userId);
    }

    /** One row per dashboard of the user. */
    public List<DashboardOrg> selectDashboardbyUserId(int userId) {
        // DISTINCT turns a dashboard linked to several teams into a single row. Only the id and
        // name are set, so the other DashboardOrg fields keep their defaults.
        return query("SELECT DISTINCT d.dashboard_id, d.dashboard_name FROM dashboard d JOIN dashboard_org dorg"
                + " ON d.dashboard_id = dorg.dashboard_id WHERE dorg.created_by = ? ORDER BY d.dashboard_name", rs -> {
                    DashboardOrg dashboardOrg = new DashboardOrg();
                    dashboardOrg.setDashboardId(rs.getInt("dashboard_id"));
                    dashboardOrg.setDashboardName(rs.getString("dashboard_name"));
                    return dashboardOrg;
                }, userId);
    }

    /** Every team on every dashboard of the user. */
    public List<DashboardOrg> selectJoinedDataByDashboardOrg(int userId) {
        return query(SELECT_JOINED + " ORDER BY d.dashboard_name", DashboardOrgDAO::map, userId);
    }

    /**
     * Columns are read by name, so each name here must stay in SELECT_JOINED's select list, or the
     * read fails with SQLException.
     */
    private static DashboardOrg map(ResultSet rs) throws SQLException {
        DashboardOrg dashboardOrg = new DashboardOrg();
        dashboardOrg.setDashboardOrgId(rs.getInt("dashboard_org_id"));
        dashboardOrg.setDashboardId(rs.getInt("dashboard_id"));
        dashboardOrg.setDashboardName(rs.getString("dashboard_name"));
        dashboardOrg.setOrgId(rs.getInt("org_id"));
        dashboardOrg.setOrgName(rs.getString("org_name"));
        dashboardOrg.setCreatedBy(rs.getInt("created_by"));
        return dashboardOrg;
    }
}
