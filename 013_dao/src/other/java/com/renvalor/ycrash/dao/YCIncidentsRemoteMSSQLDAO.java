/*
 * Stores and reads incident records in the yc_incidents_info table of a SQL Server database,
 * implementing YCIncidentsDAO. Each public method takes a fresh connection from the MSSQLDBCreater
 * singleton, binds its arguments into one prepared statement and lets try-with-resources close
 * both the statement and the connection. The two query methods hand their bound statement to map,
 * which turns each result row into a YCIncidentInfo. No method throws: failures are caught and
 * logged with ExceptionUtil details, after which the query methods return null and the write
 * methods simply return.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.MSSQLDBCreater;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCIncidentInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCIncidentsRemoteMSSQLDAO implements YCIncidentsDAO {
    private final static Logger s_logger = LogManager.getLogger(YCIncidentsResidentDAO.class);

     /**
      * Placeholder positions match this column list one for one, so reordering the columns means
      * renumbering every setter in insertIncidentInfo.
      */
     private String INSERT_YC_INCIDENT_INFO = "INSERT INTO yc_incidents_info (ou, incident_year_month, timestamp, appname, hostname, tags, hide_incident, filepath, summary, created_at, timezone, is_problematic_incident) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Override
    public void insertIncidentInfo(YCIncidentInfo info) {
        try (Connection conn = MSSQLDBCreater.getInstance().getConnection()) {
            // A null info inserts nothing and logs nothing, though a connection is still opened
            // and closed.
            if (info != null) {
                try (PreparedStatement stmt = conn.prepareStatement(INSERT_YC_INCIDENT_INFO)) {
                    stmt.setString(1, info.getOu());
                    stmt.setString(2, info.getYearMonth());
                    stmt.setString(3, info.getTimestamp());
                    stmt.setString(4, info.getAppname());
                    stmt.setString(5, info.getHostname());
                    stmt.setString(6, info.getTags());
                    stmt.setBoolean(7, info.isHideIncident());
                    stmt.setString(8, info.getFilepath());
                    stmt.setString(9, info.getSummary());
                    // Timestamp.valueOf throws NullPointerException when createdAt is null; that
                    // lands in the catch below, so no row is inserted.
                    stmt.setTimestamp(10, Timestamp.valueOf(info.getCreatedAt()));
                    stmt.setString(11, info.getTimezone());
                    stmt.setBoolean(12, info.isProblematicIncident());
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
        }
    }

    private String SELECT_ALL_BY_YEAR_MONTH = "SELECT * FROM yc_incidents_info WHERE ou = ? AND incident_year_month = ?";

    @Override
    public List<YCIncidentInfo> selectIncidentsByYearMonth(String year_month, String ou) {

        try (Connection conn = MSSQLDBCreater.getInstance().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(SELECT_ALL_BY_YEAR_MONTH)) {
                stmt.setString(1, ou);
                stmt.setString(2, year_month);
                // Returns an empty list when no row matches; null comes only from the catch
                // branch, so callers must handle both.
                return map(stmt);
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * BETWEEN includes both end points, and rows come back newest first by created_at.
     */
    private String SELECT_BY_DURATION = "SELECT * FROM yc_incidents_info WHERE ou = ? And created_at BETWEEN ? AND ? ORDER BY created_at DESC";
    public static final String DELETE_ALL_SQL = "DELETE FROM yc_incidents_info";

    @Override
    public List<YCIncidentInfo> selectIncidentsByYMD(LocalDateTime dateTime1, LocalDateTime dateTime2, String ou) {
        try (Connection conn = MSSQLDBCreater.getInstance().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(SELECT_BY_DURATION)) {
                stmt.setString(1, ou);
                stmt.setTimestamp(2, Timestamp.valueOf(dateTime1));
                // A null bound makes Timestamp.valueOf throw, so the method logs the error and
                // returns null without querying.
                stmt.setTimestamp(3, Timestamp.valueOf(dateTime2));
                return map(stmt);
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    @Override
    public void delete() {
        try (Connection conn = MSSQLDBCreater.getInstance().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(DELETE_ALL_SQL)) {
                // No WHERE clause, so rows for every ou are removed.
                stmt.executeUpdate();
                s_logger.info("All records deleted from yc_incidents_info table.");
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
        }
    }

    private String DELETE_INCIDENT_BY_STORAGE_DIR = "DELETE FROM yc_incidents_info WHERE ou = ? AND filepath = ?";

    @Override
    public void deleteByStorageDir(String ou, String storageDir) {
        try (Connection conn = MSSQLDBCreater.getInstance().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(DELETE_INCIDENT_BY_STORAGE_DIR)) {
                stmt.setString(1, ou);
                // filepath must equal storageDir exactly; if nothing matches, no row is deleted
                // and the info line below is still logged.
                stmt.setString(2, storageDir);
                stmt.executeUpdate();
                s_logger.info("Selected incident deleted from yc_incidents_info table.");
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Reads columns by position rather than by name, relying on SELECT * returning them in table
     * order. Column 1 is skipped, and columns 2 through 13 fill ou through the problematic flag in
     * the same order as the insert column list. Adding or reordering table columns shifts these
     * indexes.
     */
    private List<YCIncidentInfo> map(PreparedStatement stmt) throws SQLException {
        List<YCIncidentInfo> incidents_info = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                YCIncidentInfo incidentinfo = new YCIncidentInfo();
                incidentinfo.setOu(rs.getString(2));
                incidentinfo.setYearMonth(rs.getString(3));
                incidentinfo.setTimestamp(rs.getString(4));
                incidentinfo.setAppname(rs.getString(5));
                incidentinfo.setHostname(rs.getString(6));
                incidentinfo.setTags(rs.getString(7));
                incidentinfo.setHideIncident(rs.getBoolean(8));
                incidentinfo.setFilepath(rs.getString(9));
                incidentinfo.setSummary(rs.getString(10));
                // A NULL created_at makes getTimestamp return null and this call throw, which
                // aborts the whole query and makes the calling select method return null.
                incidentinfo.setCreatedAt(rs.getTimestamp(11).toLocalDateTime());
                incidentinfo.setTimezone(rs.getString(12));
                incidentinfo.setProblematicIncident(rs.getBoolean(13));
                incidents_info.add(incidentinfo);
            }
        }
        return incidents_info;
    }

    /**
     * Uses the same inclusive range as SELECT_BY_DURATION, so it removes the rows that
     * selectIncidentsByYMD would return for the same ou and bounds.
     */
    private String DELETE_INCIDENTS = "DELETE FROM yc_incidents_info WHERE ou = ? AND created_at between ? and ? ";

    @Override
    public void delete(String ou, LocalDateTime time1, LocalDateTime time2) {
        try (Connection conn = MSSQLDBCreater.getInstance().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(DELETE_INCIDENTS)) {
                stmt.setString(1, ou);
                stmt.setTimestamp(2, Timestamp.valueOf(time1));
                stmt.setTimestamp(3, Timestamp.valueOf(time2));
                // execute is used rather than executeUpdate, and the deleted row count is not
                // read.
                stmt.execute();
            }
        } catch (Exception e) {
            s_logger.error("Failed in delete(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Tags are replaced outright, not merged, on every row whose ou and filepath match.
     */
    public String UPDATE_TAGS_BY_OU = "UPDATE yc_incidents_info SET tags = ? WHERE ou = ? AND filepath = ?";

    @Override
    public void updateTags(String ou, String tags, String inputDir) {
        try (Connection conn = MSSQLDBCreater.getInstance().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(UPDATE_TAGS_BY_OU)) {
                stmt.setString(1, tags);
                stmt.setString(2, ou);
                // inputDir is matched against the filepath column, the same key that
                // deleteByStorageDir uses.
                stmt.setString(3, inputDir);
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update tags: " + ExceptionUtil.getDetails(e));
        }
    }
}
