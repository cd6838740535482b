/*
 * Stores and reads incident records in the yc_incidents_info table of an MSSQL database through
 * plain JDBC. Every public method takes its own connection from the MSSQLDBCreater singleton and
 * prepares one statement, and try-with-resources closes both. No state is shared between calls
 * apart from the SQL string fields. Rows become YCIncidentInfo objects through map, which keeps
 * only the first row, or through mapAll, which collects every row in query order. Any exception is
 * caught and logged, not thrown, so the list queries return null on failure, while an empty list
 * means the query ran and matched nothing.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.MSSQLDBCreater;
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

/**
 * This class is responsible for handling the yc_incidents_info table on MSSQL.
 */
public class YCIncidentsRemoteMSSQLDAO implements YCIncidentsDAO{
	
	private static final Logger s_logger = LogManager.getLogger(YCIncidentsRemoteMSSQLDAO.class);
	
	/**
	 * The twelve placeholders follow the column list order, and insertIncidentInfo binds them by
	 * position 1 to 12, so a column added here needs a setter in the same slot there.
	 */
	private String INSERT_YC_INCIDENT_INFO ="INSERT INTO yc_incidents_info "
			+ "(ou, incident_year_month, timestamp, appname, hostname, tags, hide_incident, filepath, summary, created_at, timezone, is_problematic_incident) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	// Use a try-with-resources statement to create a new connection, prep statement, and execute query
	// Will automatically close ps and c at the end of try, or if exception is thrown
	@Override
	public void insertIncidentInfo(YCIncidentInfo incidentInfo) {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();) {
			// A null incidentInfo is skipped after the connection is already open, so nothing is
			// inserted and nothing is logged.
			if (incidentInfo != null) {
				try (PreparedStatement ps = c.prepareStatement(INSERT_YC_INCIDENT_INFO);){
					ps.setString(1, incidentInfo.getOu());
					ps.setString(2, incidentInfo.getYearMonth());
					ps.setString(3, incidentInfo.getTimestamp());
					ps.setString(4, incidentInfo.getAppname());
					ps.setString(5, incidentInfo.getHostname());
					ps.setString(6, incidentInfo.getTags());
					ps.setBoolean(7, incidentInfo.isHideIncident());
					ps.setString(8, incidentInfo.getFilepath());
					ps.setString(9, incidentInfo.getSummary());
					// Timestamp.valueOf throws on a null createdAt, and that exception lands in
					// the catch below, so the row is not inserted.
					ps.setTimestamp(10, Timestamp.valueOf(incidentInfo.getCreatedAt()));
					ps.setString(11, incidentInfo.getTimezone());
					ps.setBoolean(12, incidentInfo.isProblematicIncident());
					// executeUpdate() works in both insert and update cases
					ps.executeUpdate();
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Newest rows come first because of the descending created_at order, and mapAll keeps that
	 * order.
	 */
	private String SELECT_ALL_BY_YEAR_MONTH = "SELECT * FROM yc_incidents_info WHERE ou = ? AND incident_year_month = ? ORDER BY created_at DESC";

	@Override
	public List<YCIncidentInfo> selectIncidentsByYearMonth(String yearMonth, String ou) {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();){
			try (PreparedStatement ps = c.prepareStatement(SELECT_ALL_BY_YEAR_MONTH);){
				ps.setString(1, ou);
				ps.setString(2, yearMonth);
				return mapAll(ps);
			}
		} catch (Exception e) {
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
		// This is reached only when an exception was caught, since the try block otherwise always
		// returns the list from mapAll.
		return null;
	}
	/**
	 * BETWEEN includes both ends, so a row created exactly at endDateTime is returned.
	 */
	private String SELECT_BY_DURATION = "SELECT * FROM yc_incidents_info WHERE ou = ? And created_at BETWEEN ? AND ? ORDER BY created_at DESC";

	private static final String SELECT_BY_FILEPATH = "SELECT * FROM yc_incidents_info WHERE filepath = ?";

	public static final String DELETE_ALL_SQL = "DELETE FROM yc_incidents_info";

	
	@Override
	public List<YCIncidentInfo> selectIncidentsByYMD(LocalDateTime startDateTime, LocalDateTime endDateTime, String ou){
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();){
			try (PreparedStatement ps = c.prepareStatement(SELECT_BY_DURATION);){
				ps.setString(1, ou);
				// A null start or end makes Timestamp.valueOf throw, which is logged and gives a
				// null result.
				ps.setTimestamp(2, Timestamp.valueOf(startDateTime));
				ps.setTimestamp(3, Timestamp.valueOf(endDateTime));
				return mapAll(ps);
			}
		} catch (Exception e) {
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * Runs the query and maps only the first row; any further rows are ignored, and null is
	 * returned when there is no row. Positions 2 to 13 are read from SELECT *, so column 1 is not
	 * mapped and the table's column order must match these indexes.
	 */
	private YCIncidentInfo map(PreparedStatement ps) throws SQLException {
		YCIncidentInfo incidentinfo = null;
		try (ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				incidentinfo = new YCIncidentInfo();
	
				incidentinfo.setOu(rs.getString(2));
				incidentinfo.setYearMonth(rs.getString(3));
				incidentinfo.setTimestamp(rs.getString(4));
				incidentinfo.setAppname(rs.getString(5));
				incidentinfo.setHostname(rs.getString(6));
				incidentinfo.setTags(rs.getString(7));
				incidentinfo.setHideIncident(rs.getBoolean(8));
				incidentinfo.setFilepath(rs.getString(9));
				incidentinfo.setSummary(rs.getString(10));
				// A null created_at would make toLocalDateTime throw, and the whole lookup would
				// then fail.
				incidentinfo.setCreatedAt(rs.getTimestamp(11).toLocalDateTime());
				incidentinfo.setTimezone(rs.getString(12));
				incidentinfo.setProblematicIncident(rs.getBoolean(13));
			}
		}
		return incidentinfo;
	}

	@Override
	public YCIncidentInfo selectIncidentByFilepath(String filepath) {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();){
			try (PreparedStatement ps = c.prepareStatement(SELECT_BY_FILEPATH);){
				ps.setString(1, filepath);
				return map(ps);
			}
		} catch (Exception e) {
			s_logger.error("Failed in selectIncidentByFilepath(): " + ExceptionUtil.getDetails(e));
		}
		// This method returns null both when no row matches and when the query fails; only the log
		// tells the two cases apart.
		return null;
	}

	
	@Override
	public void delete() {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();) {
			try (PreparedStatement ps = c.prepareStatement(DELETE_ALL_SQL);) {
				// With no WHERE clause, every row of every ou is removed.
				ps.executeUpdate();
				s_logger.info("All records deleted from yc_incidents_info table.");
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * The storageDir argument is compared with filepath, so only rows whose stored filepath equals
	 * it exactly are deleted.
	 */
	private String DELETE_INCIDENT_BY_STORAGE_DIR = "DELETE FROM yc_incidents_info WHERE ou = ? AND filepath = ?"; 

	
	@Override
	public void deleteByStorageDir(String ou, String storageDir) {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();) {
			try (PreparedStatement ps = c.prepareStatement(DELETE_INCIDENT_BY_STORAGE_DIR);){
				ps.setString(1, ou);
				ps.setString(2, storageDir);
				ps.executeUpdate();
				s_logger.info("Selected incident deleted from yc_incidents_info table.");
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Uses the same column mapping as map, but reads every row and returns an empty list when
	 * nothing matches.
	 */
	private List<YCIncidentInfo> mapAll(PreparedStatement ps) throws SQLException {
		List<YCIncidentInfo> incidentsInfo = new ArrayList<YCIncidentInfo>();
		try (ResultSet rs = ps.executeQuery()) {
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
				// Here created_at is read as text, and the space between the date and the time is
				// replaced by T so that LocalDateTime.parse accepts the ISO form. For example,
				// "yyyy-MM-dd HH:mm:ss.fff" becomes "yyyy-MM-ddTHH:mm:ss.fff". If the driver
				// renders the value in another layout, parse throws, the exception reaches the
				// caller's catch, and null is returned.
				incidentinfo.setCreatedAt(LocalDateTime.parse(rs.getString(11).replace(" ", "T")));
				incidentinfo.setTimezone(rs.getString(12));
				incidentinfo.setProblematicIncident(rs.getBoolean(13));
				incidentsInfo.add(incidentinfo);
			}
		}
		return incidentsInfo;
	}
	
	/**
	 * Both bounds are inclusive, as with SELECT_BY_DURATION.
	 */
	private String DELETE_INCIDENTS= "DELETE FROM yc_incidents_info WHERE ou = ? AND created_at between ? and ? ";


	@Override
	public void delete(String ou, LocalDateTime startDateTime, LocalDateTime endDateTime) {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();) {
			try (PreparedStatement ps = c.prepareStatement(DELETE_INCIDENTS);) {
				ps.setString(1, ou);
				ps.setTimestamp(2, Timestamp.valueOf(startDateTime));
				ps.setTimestamp(3, Timestamp.valueOf(endDateTime));
				// execute() returns boolean whether result set or not.
				ps.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed in delete(): " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The placeholder order is tags, ou, filepath, and updateTags binds them in that order even
	 * though its parameters arrive as ou, tags, filepath.
	 */
	public String UPDATE_TAGS_BY_OU = "UPDATE yc_incidents_info "
			+ "SET tags = ? WHERE ou = ? AND filepath = ?";

	private static final String DELETE_INCIDENT_INFO_OU = "DELETE FROM yc_incidents_info WHERE ou = ?";

	private static final String DROP_TABLE = "drop table yc_incidents_info";

	@Override
	public void updateTags(String ou, String tags, String filepath) {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();) {
			try (PreparedStatement ps = c.prepareStatement(UPDATE_TAGS_BY_OU);){
				ps.setString(1, tags);
				ps.setString(2, ou);
				ps.setString(3, filepath);
				ps.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to update tags: " + ExceptionUtil.getDetails(e));
		}
		
	}

	@Override
	public List<YCIncidentInfo> searchIncidents(String ou, LocalDateTime startDate, LocalDateTime endDate, String searchString) {
	    // ou is always the first placeholder, and each optional filter appends its SQL and its
	    // values together, so parameters stays in placeholder order.
	    StringBuilder query = new StringBuilder("SELECT * FROM yc_incidents_info WHERE ou = ?");
	    List<Object> parameters = new ArrayList<>();
	    parameters.add(ou);

	    if (startDate != null) {
	        query.append(" AND created_at >= ?");
	        parameters.add(Timestamp.valueOf(startDate));
	    }

	    if (endDate != null) {
	        query.append(" AND created_at <= ?");
	        parameters.add(Timestamp.valueOf(endDate));
	    }

	    // A null or empty searchString adds no text filter.
	    if (searchString != null && !searchString.isEmpty()) {
	        query.append(" AND (LOWER(appname) LIKE LOWER(?) OR LOWER(hostname) LIKE LOWER(?)" 
	                + " OR LOWER(tags) LIKE LOWER(?) OR LOWER(summary) LIKE LOWER(?))");
	        // The term is lowercased here and LOWER is also applied to each column, so matching
	        // ignores case. For example, "Foo" becomes "%foo%" and is bound to all four
	        // placeholders. With every filter set, the list holds 1 + 1 + 1 + 4 = 7 values.
	        String likeString = "%" + searchString.toLowerCase() + "%";
	        parameters.add(likeString);
	        parameters.add(likeString);
	        parameters.add(likeString);
	        parameters.add(likeString);
	    }

	    query.append(" ORDER BY created_at DESC");

	    try (Connection c = MSSQLDBCreater.getInstance().getConnection();) {
	        try (PreparedStatement pstmt = c.prepareStatement(query.toString());){
		        // JDBC parameter indexes start at 1, hence i + 1.
		        for (int i = 0; i < parameters.size(); i++) {
		            pstmt.setObject(i + 1, parameters.get(i));
		        }
		        return mapAll(pstmt);
	        }
	    } catch (Exception e) {
	    	s_logger.error("Failed to do search incidents: " + ExceptionUtil.getDetails(e));
	    }
	    return null;
	}
	
	@Override
	public void deleteOU(String ou) {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();) {
			// Removes every row of the given ou, whatever its date or filepath.
			try (PreparedStatement ps = c.prepareStatement(DELETE_INCIDENT_INFO_OU);) {
				ps.setString(1, ou);
				ps.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to deleteOU: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Removes the table itself, not just its rows, so later calls on this DAO fail with SQL errors
	 * until the table exists again.
	 */
	public void dropTable() {
		try (Connection c = MSSQLDBCreater.getInstance().getConnection();) {
			try (PreparedStatement ps = c.prepareStatement(DROP_TABLE);) {
				ps.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to dropTable: " + ExceptionUtil.getDetails(e));
		}
	}
}
