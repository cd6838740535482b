/*
 * Stores, lists and removes incident records in the yc_incidents_info table, opening a fresh
 * connection from H2DBCreator for each call and closing it before returning. Each method binds its
 * arguments into its own SQL string. Both select methods then pass the prepared statement to map,
 * which runs it and builds YCIncidentInfo objects by column position. Every public method catches
 * any exception and only logs it, so callers never see an error: writes silently change nothing
 * and selects return null rather than a list. Every statement filters on ou except the
 * unconditional delete().
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.H2DBCreator;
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

public class YCIncidentsResidentDAO implements YCIncidentsDAO {
    private static final Logger s_logger = LogManager.getLogger(YCIncidentsResidentDAO.class);

    /**
     * Twelve placeholders in column order; the setter indexes in insertIncidentInfo, and the read
     * positions in map, must stay aligned with this list.
     */
    private String INSERT_YC_INCIDENT_INFO = "INSERT INTO yc_incidents_info (ou, incident_year_month, timestamp, appname, hostname, tags, hide_incident, filepath, summary, created_at, timezone, is_problematic_incident)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Override
    public void insertIncidentInfo(final YCIncidentInfo incidentinfo) {
        try (Connection connection = H2DBCreator.getInstance().getConnection()) {

            // A null incident still opens and closes a connection but writes nothing and logs
            // nothing.
            if (incidentinfo != null) {

                try (PreparedStatement statement = connection.prepareStatement(INSERT_YC_INCIDENT_INFO)) {
                    statement.setString(1, incidentinfo.getOu());
                    statement.setString(2, incidentinfo.getYearMonth());
                    statement.setString(3, incidentinfo.getTimestamp());
                    statement.setString(4, incidentinfo.getAppname());
                    statement.setString(5, incidentinfo.getHostname());
                    statement.setString(6, incidentinfo.getTags());
                    statement.setBoolean(7, incidentinfo.isHideIncident());
                    statement.setString(8, incidentinfo.getFilepath());
                    statement.setString(9, incidentinfo.getSummary());
                    // Timestamp.valueOf throws NullPointerException when createdAt is null; the
                    // catch below logs it and no row is inserted.
                    statement.setTimestamp(10, Timestamp.valueOf(incidentinfo.getCreatedAt()));
                    statement.setString(11, incidentinfo.getTimezone());
                    statement.setBoolean(12, incidentinfo.isProblematicIncident());

                    statement.executeUpdate();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The query binds ou first and then the year-month, the reverse of the argument order of
     * selectIncidentsByYearMonth.
     */
    private String SELECT_ALL_BY_YEAR_MONTH = "SELECT * FROM yc_incidents_info WHERE ou = ? AND incident_year_month = ?";

    @Override
    public List<YCIncidentInfo> selectIncidentsByYearMonth(final String yearMonth, final String ou) {
        try (Connection connection = H2DBCreator.getInstance().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_ALL_BY_YEAR_MONTH)) {
                statement.setString(1, ou);
                statement.setString(2, yearMonth);

                // map returns an empty list when no row matches, so null from this method means
                // only that the query failed.
                final List<YCIncidentInfo> ll = map(statement);
                return ll;
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * BETWEEN includes both bounds, so with a range from 10:00 to 12:00 a row created exactly at
     * 12:00 is returned; results come newest first.
     */
    private String SELECT_BY_DURATION = "SELECT * FROM yc_incidents_info WHERE ou = ? And created_at BETWEEN ? AND ? ORDER BY created_at DESC";

    @Override
    public List<YCIncidentInfo> selectIncidentsByYMD(final LocalDateTime fromDate, final LocalDateTime toDate, final String ou) {
        try (Connection connection = H2DBCreator.getInstance().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_BY_DURATION)) {
                statement.setString(1, ou);
                statement.setTimestamp(2, Timestamp.valueOf(fromDate));
                statement.setTimestamp(3, Timestamp.valueOf(toDate));
                // As with the year-month query, a null fromDate or toDate makes Timestamp.valueOf
                // throw, and the method then returns null.
                List<YCIncidentInfo> ll = map(statement);
                return ll;
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Public, and without any ou condition, so delete() empties the table for every ou at once.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM yc_incidents_info";

    @Override
    public void delete() {

        try (Connection connection = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(DELETE_ALL_SQL)) {
            statement.executeUpdate();
            s_logger.info("All records deleted from yc_incidents_info table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * filepath must equal storageDir exactly; every row of that ou stored under the same path is
     * removed together.
     */
    private String DELETE_INCIDENT_BY_STORAGE_DIR = "DELETE FROM yc_incidents_info WHERE ou = ? AND filepath = ?";

    @Override
    public void deleteByStorageDir(final String ou, final String storageDir) {
        try (Connection connection = H2DBCreator.getInstance().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(DELETE_INCIDENT_BY_STORAGE_DIR)) {
                statement.setString(1, ou);
                statement.setString(2, storageDir);
                statement.executeUpdate();
                s_logger.info("Selected incident deleted from yc_incidents_info table.");
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Reads result columns 2 to 13, each one position above the matching insert parameter, so
     * column 1 is never read; the mapping depends on the table keeping one leading column followed
     * by the inserted columns in insert order.
     */
    private List<YCIncidentInfo> map(final PreparedStatement statement) throws SQLException {
        final List<YCIncidentInfo> incidentsInfo = new ArrayList<>();
        try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                YCIncidentInfo incidentinfo = new YCIncidentInfo();
                incidentinfo.setOu(resultSet.getString(2));
                incidentinfo.setYearMonth(resultSet.getString(3));
                incidentinfo.setTimestamp(resultSet.getString(4));
                incidentinfo.setAppname(resultSet.getString(5));
                incidentinfo.setHostname(resultSet.getString(6));
                incidentinfo.setTags(resultSet.getString(7));
                incidentinfo.setHideIncident(resultSet.getBoolean(8));
                incidentinfo.setFilepath(resultSet.getString(9));
                incidentinfo.setSummary(resultSet.getString(10));
                // A null created_at makes toLocalDateTime throw NullPointerException, which aborts
                // the whole select, and the caller gets null instead of a partial list.
                incidentinfo.setCreatedAt((resultSet.getTimestamp(11)).toLocalDateTime());
                incidentinfo.setTimezone(resultSet.getString(12));
                incidentinfo.setProblematicIncident(resultSet.getBoolean(13));
                incidentsInfo.add(incidentinfo);
            }
        }
        return incidentsInfo;
    }

    /**
     * Uses the same inclusive bounds as SELECT_BY_DURATION, so for the same ou and range it
     * removes exactly the rows that selectIncidentsByYMD would list.
     */
    private String DELETE_INCIDENTS = "DELETE FROM yc_incidents_info WHERE ou = ? AND created_at between ? and ? ";

    @Override
    public void delete(final String ou, final LocalDateTime fromDate, final LocalDateTime toDate) {
        try (Connection connection = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(DELETE_INCIDENTS)) {
            statement.setString(1, ou);
            statement.setTimestamp(2, Timestamp.valueOf(fromDate));
            statement.setTimestamp(3, Timestamp.valueOf(toDate));
            // The affected-row count is not read, so deleting zero rows looks the same to the
            // caller as deleting many.
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed in delete(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Replaces the whole tags value rather than merging it, and applies it to every row sharing
     * this ou and filepath.
     */
    public String UPDATE_TAGS_BY_OU = "UPDATE yc_incidents_info SET tags = ? WHERE ou = ? AND filepath = ?";

    @Override
    public void updateTags(final String ou, final String tags, String filepath) {
        try (Connection connection = H2DBCreator.getInstance().getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(UPDATE_TAGS_BY_OU)) {
                statement.setString(1, tags);
                statement.setString(2, ou);
                statement.setString(3, filepath);
                statement.executeUpdate();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update tags: " + ExceptionUtil.getDetails(e));
        }
    }

}
