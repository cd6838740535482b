/*
 * Stores, searches and deletes incident records in the Postgres table yc_incidents_info, where
 * almost every query is scoped by an ou value. Each method takes its own connection from the
 * PostgresDBCreator singleton inside try-with-resources, binds its parameters and runs one
 * statement, so the only state shared between calls is the fixed SQL text. Reads hand the executed
 * statement to map for a single record or mapAll for a list, and both build YCIncidentInfo objects
 * by column position. Every public method catches any exception and logs a sanitized brief, then
 * either returns nothing or returns null.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCIncidentInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YcIncidentsPostgresDAO implements YCIncidentsDAO  {
    private static final Logger s_logger = LogManager.getLogger(YcIncidentsPostgresDAO.class);
    /**
     * The column order here fixes the parameter indexes 1 to 12 below, and the readers expect the
     * same order at result positions 2 to 13.
     */
    private String INSERT_YC_INCIDENT_INFO = "INSERT INTO yc_incidents_info (ou, incident_year_month, timestamp, appname, hostname, tags, hide_incident, filepath, summary, created_at, timezone, is_problematic_incident) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    @Override
    public void insertIncidentInfo(YCIncidentInfo incidentInfo) {
        // The connection is opened before the null check, so a null argument still opens and
        // closes a connection but writes nothing.
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            if (incidentInfo != null) {
                try (PreparedStatement pstmt = connection.prepareStatement(INSERT_YC_INCIDENT_INFO)) {
                    pstmt.setString(1, incidentInfo.getOu());
                    pstmt.setString(2, incidentInfo.getYearMonth());
                    pstmt.setString(3, incidentInfo.getTimestamp());
                    pstmt.setString(4, incidentInfo.getAppname());
                    pstmt.setString(5, incidentInfo.getHostname());
                    pstmt.setString(6, incidentInfo.getTags());
                    pstmt.setBoolean(7, incidentInfo.isHideIncident());
                    pstmt.setString(8, incidentInfo.getFilepath());
                    pstmt.setString(9, incidentInfo.getSummary());
                    // A null createdAt makes Timestamp.valueOf throw a NullPointerException, which
                    // the catch below absorbs, so no row is inserted.
                    pstmt.setTimestamp(10, Timestamp.valueOf(incidentInfo.getCreatedAt()));
                    pstmt.setString(11, incidentInfo.getTimezone());
                    pstmt.setBoolean(12, incidentInfo.isProblematicIncident());
                    pstmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    private String SELECT_ALL_BY_YEAR_MONTH = "SELECT * FROM yc_incidents_info WHERE ou = ? AND incident_year_month = ? ORDER BY created_at DESC";
    @Override
    public List<YCIncidentInfo> selectIncidentsByYearMonth(String incidentYearMonth, String ou) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(SELECT_ALL_BY_YEAR_MONTH)) {
                pstmt.setString(1, ou);
                pstmt.setString(2, incidentYearMonth);
                // When no row matches, the result is an empty list, because null is returned only
                // from the catch block.
                return mapAll(pstmt);
            }
        } catch (Exception e) {
            s_logger.error("Failed in selectIncidentsByYearMonth(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            return null;
        }
    }

    /**
     * BETWEEN includes both bounds, so a record created exactly at startDateTime or at endDateTime
     * is returned.
     */
    private String SELECT_BY_DURATION = "SELECT * FROM yc_incidents_info WHERE ou = ? And created_at BETWEEN ? AND ? ORDER BY created_at DESC";
    @Override
    public List<YCIncidentInfo> selectIncidentsByYMD(LocalDateTime startDateTime, LocalDateTime endDateTime, String ou) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_DURATION)) {
                pstmt.setString(1, ou);
                // A null start or end makes Timestamp.valueOf throw, so the method logs the error
                // and returns null instead of a list.
                pstmt.setTimestamp(2, Timestamp.valueOf(startDateTime));
                pstmt.setTimestamp(3, Timestamp.valueOf(endDateTime));
                return mapAll(pstmt);
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            return null;
        }
    }
    /**
     * The statement has no WHERE clause, so it removes rows for every ou at once.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM yc_incidents_info";
    @Override
    public void delete() {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL_SQL)) {
                pstmt.executeUpdate();
                // This message is logged after any successful execution, including one that
                // deleted zero rows.
                s_logger.info("All records deleted from yc_incidents_info table.");
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * A row is matched by ou plus filepath, and every row with that pair is removed.
     */
    private String DELETE_INCIDENT_BY_STORAGE_DIR = "DELETE FROM yc_incidents_info WHERE ou = ? AND filepath = ?";
    @Override
    public void deleteByStorageDir(String ou, String storageDir) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(DELETE_INCIDENT_BY_STORAGE_DIR)) {
                pstmt.setString(1, ou);
                pstmt.setString(2, storageDir);
                pstmt.executeUpdate();
                // The message is written even when no row had this ou and filepath.
                s_logger.info("Selected incident deleted from yc_incidents_info table.");
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Only the first row of the result is read, and the method returns null when the query yields
     * none. Column 1 is never read, and positions 2 to 13 follow the insert column order.
     */
    private YCIncidentInfo map(PreparedStatement pstmt) throws SQLException {
        YCIncidentInfo incidentinfo = null;
        try (ResultSet resultSet = pstmt.executeQuery()) {
            if (resultSet.next()) {
                incidentinfo = new YCIncidentInfo();
                incidentinfo.setOu(resultSet.getString(2));
                incidentinfo.setYearMonth(resultSet.getString(3));
                incidentinfo.setTimestamp(resultSet.getString(4));
                incidentinfo.setAppname(resultSet.getString(5));
                incidentinfo.setHostname(resultSet.getString(6));
                incidentinfo.setTags(resultSet.getString(7));
                incidentinfo.setHideIncident(resultSet.getBoolean(8));
                incidentinfo.setFilepath(resultSet.getString(9));
                incidentinfo.setSummary(resultSet.getString(10));
                // Here created_at comes in through getTimestamp, whereas mapAll parses the same
                // column from its text form.
                incidentinfo.setCreatedAt(resultSet.getTimestamp(11).toLocalDateTime());
                incidentinfo.setTimezone(resultSet.getString(12));
                incidentinfo.setProblematicIncident(resultSet.getBoolean(13));
            }
        }
        return incidentinfo;
    }

    /**
     * Rows are appended in the order the query returns them, so the ORDER BY created_at DESC in
     * the callers carries over to the list.
     */
    private List<YCIncidentInfo> mapAll(PreparedStatement pstmt) throws SQLException {
        List<YCIncidentInfo> incidentsInfo = new ArrayList<>();
        try (ResultSet resultSet = pstmt.executeQuery()) {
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
                // Turn the Postgres timestamp text into ISO-8601 form so OffsetDateTime can parse it
                String ts = resultSet.getString(11).replace(" ", "T").replace("+00", "+00:00");
                // For text shaped like yyyy-MM-dd HH:mm:ss+00, the two replacements give
                // yyyy-MM-ddTHH:mm:ss+00:00. toLocalDateTime then drops the offset and keeps the
                // clock fields as stored.
                OffsetDateTime odt = OffsetDateTime.parse(ts);
                incidentinfo.setCreatedAt(odt.toLocalDateTime());
                incidentinfo.setTimezone(resultSet.getString(12));
                incidentinfo.setProblematicIncident(resultSet.getBoolean(13));
                incidentsInfo.add(incidentinfo);
            }
        }
        return incidentsInfo;
    }

    /**
     * Both bounds are inclusive, and only rows of the given ou inside the range are removed.
     */
    private String DELETE_INCIDENTS = "DELETE FROM yc_incidents_info WHERE ou = ? AND created_at between ? and ? ";
    @Override
    public void delete(String ou, LocalDateTime startDateTime, LocalDateTime endDateTime) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(DELETE_INCIDENTS)) {
                pstmt.setString(1, ou);
                pstmt.setTimestamp(2, Timestamp.valueOf(startDateTime));
                pstmt.setTimestamp(3, Timestamp.valueOf(endDateTime));
                // The affected-row count from execute is ignored, so deleting nothing is not
                // distinguished from deleting rows.
                pstmt.execute();
            }
        } catch (Exception e) {
            s_logger.error("Failed in delete(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * The new tags replace the stored value entirely rather than being appended. Every row
     * matching both ou and filepath is updated.
     */
    public String UPDATE_TAGS_BY_OU = "UPDATE yc_incidents_info SET tags = ? WHERE ou = ? AND filepath = ?";

    /**
     * This lookup has no ou condition, so it matches a filepath in any ou.
     */
    private static final String SELECT_BY_FILEPATH = "SELECT * FROM yc_incidents_info WHERE filepath = ?";
    private static final String DELETE_INCIDENT_INFO_OU = "DELETE FROM yc_incidents_info WHERE ou = ?";

    @Override
    public void updateTags(String ou, String tags, String filepath) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(UPDATE_TAGS_BY_OU)) {
                pstmt.setString(1, tags);
                pstmt.setString(2, ou);
                pstmt.setString(3, filepath);
                pstmt.executeUpdate();
            }
        } catch (Exception exception) {
            s_logger.error("Failed to update tags: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(exception)));
        }
    }

    @Override
    public List<YCIncidentInfo> searchIncidents(String ou, LocalDateTime startDate, LocalDateTime endDate, String searchString) {
        // Each condition appended below pushes its values onto parameters in the same order as its
        // placeholders, so the binding loop can use position i+1.
        StringBuilder query = new StringBuilder("SELECT * FROM yc_incidents_info WHERE ou = ?");
        List<Object> parameters = new ArrayList<>();
        parameters.add(ou);
        // A null start or end bound leaves that side of the created_at range open.
        if (startDate != null) {
            query.append(" AND created_at >= ?");
            parameters.add(Timestamp.valueOf(startDate));
        }
        if (endDate != null) {
            query.append(" AND created_at <= ?");
            parameters.add(Timestamp.valueOf(endDate));
        }
        // A null or empty search string skips the text filter, so only the ou and date conditions
        // apply.
        if (searchString != null && !searchString.isEmpty()) {
            query.append(" AND (LOWER(appname) LIKE LOWER(?) OR LOWER(hostname) LIKE LOWER(?) OR LOWER(tags) LIKE LOWER(?) OR LOWER(summary) LIKE LOWER(?))");
            // Example: searchString "GC" with only a start date gives "%gc%" four times. That
            // makes six parameters in total: ou, the start Timestamp, then the pattern for
            // appname, hostname, tags and summary. Because both sides go through LOWER, the match
            // ignores case.
            String likeString = "%" + searchString.toLowerCase() + "%";
            parameters.add(likeString);
            parameters.add(likeString);
            parameters.add(likeString);
            parameters.add(likeString);
        }
        query.append(" ORDER BY created_at DESC");
        try(Connection connection = PostgresDBCreator.getInstance().getConnection()){
            try (PreparedStatement pstmt = connection.prepareStatement(query.toString())) {
                // setObject lets the driver pick the SQL type from each value's Java class, either
                // String or Timestamp.
                for (int i = 0; i < parameters.size(); i++) {
                    pstmt.setObject(i + 1, parameters.get(i));
                }
                return mapAll(pstmt);
            }
        } catch (Exception exception) {
            s_logger.error("Failed to do search incidents: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(exception)));
        }
        // Null is reached only through the catch block. A search that runs but finds nothing
        // returns an empty list.
        return null;
    }

    @Override
    public YCIncidentInfo selectIncidentByFilepath(String filepath) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_FILEPATH)) {
                pstmt.setString(1, filepath);
                // The caller gets null both when no row matches and when the query fails.
                return map(pstmt);
            }
        } catch (Exception exception) {
            s_logger.error("Failed in selectIncidentByFilepath(): "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(exception)));
        }
        return null;
    }

    @Override
    public void deleteOU(String ou) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(DELETE_INCIDENT_INFO_OU)) {
                pstmt.setString(1, ou);
                pstmt.executeUpdate();
            }
        } catch (Exception exception) {
            s_logger.error("Failed to deleteOU: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(exception)));
        }
    }
}
