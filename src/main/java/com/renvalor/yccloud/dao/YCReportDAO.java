/*
 * Reads, adds and deletes yc_report rows against the MySQL database through TableDAO's helpers,
 * with map turning each row into a Report. insert is static and makes a new DAO per call, so
 * callers need no instance.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;
import com.renvalor.yccloud.entity.Report;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reports of a team that can be shared (yc_report).
 */
public class YCReportDAO extends TableDAO {

    public YCReportDAO() {
        super(DatabaseType.MYSQL);
    }

    /** Gives the new report_id, or -1. */
    public static int insert(int userId, int orgId, String ou, String de, String ts) {
        // The five values bind to the placeholders in order, so their order here must match the
        // column list.
        return new YCReportDAO().insert("INSERT INTO yc_report (user_id, org_id, ou, de, ts) VALUES (?, ?, ?, ?, ?)",
                userId, orgId, ou, de, ts);
    }

    public Report selectByReportId(int reportId) {
        return queryOne("SELECT * FROM yc_report WHERE report_id = ?", YCReportDAO::map, reportId);
    }

    public List<Report> selectByOrgId(int orgId) {
        return query("SELECT * FROM yc_report WHERE org_id = ?", YCReportDAO::map, orgId);
    }

    public int deleteByOrgId(int orgId) {
        return update("DELETE FROM yc_report WHERE org_id = ?", orgId);
    }

    /**
     * Columns are read by name, so the SELECT * queries must return report_id, user_id, org_id,
     * ou, de and ts.
     */
    private static Report map(ResultSet rs) throws SQLException {
        Report report = new Report();
        report.setReportId(rs.getInt("report_id"));
        report.setUserId(rs.getInt("user_id"));
        report.setOrgId(rs.getInt("org_id"));
        report.setOu(rs.getString("ou"));
        report.setDe(rs.getString("de"));
        report.setTs(rs.getString("ts"));
        return report;
    }
}
