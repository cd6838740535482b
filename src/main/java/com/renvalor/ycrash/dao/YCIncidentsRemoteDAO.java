/*
 * Reads and writes rows of the yc_incidents_info table through JDBC. Each public method gets its
 * own connection from JDBCConnector, prepares one statement, binds its values by position, and
 * closes both in try-with-resources. The read methods pass their prepared statement to map, which
 * builds an incident from the first row only, or to mapAll, which builds one from every row. Every
 * public method catches any exception and logs it without rethrowing. A failed read therefore
 * returns null, and a failed write returns as if nothing happened. Calls share nothing but the SQL
 * strings.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.JDBCConnector;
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

public class YCIncidentsRemoteDAO implements YCIncidentsDAO {
	private static final Logger s_logger = LogManager.getLogger(YCIncidentsRemoteDAO.class);

	/**
	 * The twelve placeholders follow this column order, and insertIncidentInfo binds indices 1 to
	 * 12 in the same order, so a column added here needs its setter inserted at the matching
	 * index.
	 */
	private String INSERT_YC_INCIDENT_INFO = "INSERT INTO yc_incidents_info (ou, incident_year_month, timestamp, appname, hostname, tags, hide_incident, filepath, summary, created_at, timezone, is_problematic_incident) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	@Override
	public void insertIncidentInfo(YCIncidentInfo incidentInfo) {
		// The connection is opened before the null check, so a null incident still takes and
		// returns a connection and writes nothing.
		try (
			Connection connection = JDBCConnector.getConnection();
		) {
			if (incidentInfo != null) {
				try (
					PreparedStatement preparedStatement = connection.prepareStatement(INSERT_YC_INCIDENT_INFO);
				) {
					preparedStatement.setString(1, incidentInfo.getOu());
					preparedStatement.setString(2, incidentInfo.getYearMonth());
					// The timestamp column is bound as plain text, while created_at at index 10 is
					// bound as an SQL timestamp.
					preparedStatement.setString(3, incidentInfo.getTimestamp());
					preparedStatement.setString(4, incidentInfo.getAppname());
					preparedStatement.setString(5, incidentInfo.getHostname());
					preparedStatement.setString(6, incidentInfo.getTags());
					preparedStatement.setBoolean(7, incidentInfo.isHideIncident());
					preparedStatement.setString(8, incidentInfo.getFilepath());
					preparedStatement.setString(9, incidentInfo.getSummary());
					// Timestamp.valueOf throws on a null createdAt; the catch below logs it and no
					// row is inserted.
					preparedStatement.setTimestamp(10, Timestamp.valueOf(incidentInfo.getCreatedAt()));
					preparedStatement.setString(11, incidentInfo.getTimezone());
					preparedStatement.setBoolean(12, incidentInfo.isProblematicIncident());
					preparedStatement.executeUpdate();
				}
			}
		} catch (Exception e) {
			// Callers get no signal that the insert failed; only the log records it.
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Rows come back newest first by created_at.
	 */
	private String SELECT_ALL_BY_YEAR_MONTH = "SELECT * FROM yc_incidents_info WHERE ou = ? AND incident_year_month = ? ORDER BY created_at DESC";
	
	@Override
	public List<YCIncidentInfo> selectIncidentsByYearMonth(String yearMonth, String ou) {
		// Stays null if the connection or query fails, so null means an error, while an empty list
		// from mapAll means no matching rows.
		List<YCIncidentInfo> incidentInfo = null;
		try (
			Connection connection = JDBCConnector.getConnection();
		) {
			try (
				PreparedStatement preparedStatement = connection.prepareStatement(SELECT_ALL_BY_YEAR_MONTH);
			) {
				// ou is bound first and yearMonth second, following the WHERE clause rather than
				// the method's parameter order.
				preparedStatement.setString(1, ou);
				preparedStatement.setString(2, yearMonth);
				incidentInfo = mapAll(preparedStatement);
			}
		} catch (Exception e) {
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
		return incidentInfo;
	}
	
	/**
	 * BETWEEN includes both ends, so rows created exactly at the start or the end instant are
	 * returned.
	 */
	private String SELECT_BY_DURATION = "SELECT * FROM yc_incidents_info WHERE ou = ? And created_at BETWEEN ? AND ? ORDER BY created_at DESC";

	@Override
	public List<YCIncidentInfo> selectIncidentsByYMD(LocalDateTime startDateTime, LocalDateTime endDateTime, String ou) {
		List<YCIncidentInfo> incidentInfo = null;
		try (
			Connection connection = JDBCConnector.getConnection();
		) {
			try (
				PreparedStatement preparedStatement = connection.prepareStatement(SELECT_BY_DURATION);
			) {
				preparedStatement.setString(1, ou);
				// A null start or end makes Timestamp.valueOf throw, which is logged, and the
				// method returns null.
				preparedStatement.setTimestamp(2, Timestamp.valueOf(startDateTime));
				preparedStatement.setTimestamp(3, Timestamp.valueOf(endDateTime));
				incidentInfo = mapAll(preparedStatement);
			}
		} catch (Exception e) {
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
		return incidentInfo;
	}

	/**
	 * Filters on filepath alone, across every ou, with no ORDER BY, so when several rows share a
	 * path, the row map keeps is up to the database.
	 */
	private static final String SELECT_BY_FILEPATH = "SELECT * FROM yc_incidents_info WHERE filepath = ?";

	@Override
	public YCIncidentInfo selectIncidentByFilepath(String filepath) {
		YCIncidentInfo incidentInfo = null;
		try (
			Connection connection = JDBCConnector.getConnection();
		) {
			try (
				PreparedStatement preparedStatement = connection.prepareStatement(SELECT_BY_FILEPATH);
			) {
				preparedStatement.setString(1, filepath);
				incidentInfo = map(preparedStatement);
			}
		} catch (Exception e) {
			s_logger.error("Failed in selectIncidentByFilepath(): " + ExceptionUtil.getDetails(e));
		}
		return incidentInfo;
	}
	
	/**
	 * Uses the same inclusive bounds as SELECT_BY_DURATION, so calling delete with the bounds of
	 * an earlier selectIncidentsByYMD call removes exactly the rows it listed, as long as none
	 * were added in between.
	 */
	private String DELETE_INCIDENTS = "DELETE FROM yc_incidents_info WHERE ou = ? AND created_at between ? and ? ";
	
	@Override
	public void delete(String ou, LocalDateTime startDateTime, LocalDateTime endDateTime) {
		try (
			Connection connection = JDBCConnector.getConnection();
		) {
			try (
				PreparedStatement preparedStatement = connection.prepareStatement(DELETE_INCIDENTS);
			) {
				preparedStatement.setString(1, ou);
				preparedStatement.setTimestamp(2, Timestamp.valueOf(startDateTime));
				preparedStatement.setTimestamp(3, Timestamp.valueOf(endDateTime));
				// Whether any rows were deleted is neither checked nor reported.
				preparedStatement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed in delete() to get the incidents info: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * The storage directory is compared with the filepath column, so only an exact path match
	 * inside the given ou is removed.
	 */
	private String DELETE_INCIDENT_BY_STORAGE_DIR = "DELETE FROM yc_incidents_info WHERE ou = ? AND filepath = ?";
	/**
	 * Has no WHERE clause, so it removes the rows of every ou.
	 */
	public static final String DELETE_ALL_SQL = "DELETE FROM yc_incidents_info";

	@Override
	public void deleteByStorageDir(String ou, String storageDir) {
	    try (
			Connection connection = JDBCConnector.getConnection()
	    ) {
	        try (
	        	PreparedStatement preparedStatement = connection.prepareStatement(DELETE_INCIDENT_BY_STORAGE_DIR)
	        ) {
	            preparedStatement.setString(1, ou);
	            preparedStatement.setString(2, storageDir);
	            preparedStatement.executeUpdate();
	            // Logged whenever the update succeeds, even when no row matched, because the
	            // update count is ignored.
	            s_logger.info("Selected incident deleted from yc_incidents_info table.");
	        } 
	    } catch (Exception e) {
	    	s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
	    }
	}

	@Override
	public void delete() {
		try (
			Connection connection = JDBCConnector.getConnection();
		) {
			try (
				PreparedStatement preparedStatement = connection.prepareStatement(DELETE_ALL_SQL);
			) {
				preparedStatement.executeUpdate();
				s_logger.info("All records deleted from log_error table.");
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Advances the cursor once, so only the first row is read; returns null when the query yields
	 * no rows.
	 */
	private YCIncidentInfo map(PreparedStatement preparedStatement) throws SQLException {
		YCIncidentInfo incidentinfo = null;
		try (
			ResultSet resultSet = preparedStatement.executeQuery();
		) {
			if (resultSet.next()) {
				incidentinfo = new YCIncidentInfo();
				incidentinfo.setOu(resultSet.getString("ou"));
				incidentinfo.setYearMonth(resultSet.getString("incident_year_month"));
				incidentinfo.setTimestamp(resultSet.getString("timestamp"));
				incidentinfo.setAppname(resultSet.getString("appname"));
				incidentinfo.setHostname(resultSet.getString("hostname"));
				String tagVal = resultSet.getString("tags");
				incidentinfo.setTags(tagVal);
				String hideVal = resultSet.getString("hide_incident");
	            // hide_incident is read as text here, and only the exact string "1" yields true;
	            // null or any other text, such as "true", yields false.
	            incidentinfo.setHideIncident("1".equals(hideVal));
				incidentinfo.setFilepath(resultSet.getString("filepath"));
				incidentinfo.setSummary(resultSet.getString("summary"));
				// getTimestamp returns null for an SQL NULL, and toLocalDateTime then throws; the
				// exception goes to the calling method's catch.
				incidentinfo.setCreatedAt(resultSet.getTimestamp("created_at").toLocalDateTime());
				incidentinfo.setTimezone(resultSet.getString("timezone"));
				incidentinfo.setProblematicIncident(resultSet.getBoolean("is_problematic_incident"));
			}
		}
		return incidentinfo;
	}
	
	/**
	 * Returns an empty list, never null, when no row matches.
	 */
	private List<YCIncidentInfo> mapAll(PreparedStatement preparedStatement) throws SQLException {
		List<YCIncidentInfo> incidentsInfo = new ArrayList<YCIncidentInfo>();
		try (
			ResultSet resultSet = preparedStatement.executeQuery();
		) {
			while (resultSet.next()) {
				YCIncidentInfo incidentinfo = new YCIncidentInfo();
				incidentinfo.setOu(resultSet.getString("ou"));
				incidentinfo.setYearMonth(resultSet.getString("incident_year_month"));
				incidentinfo.setTimestamp(resultSet.getString("timestamp"));
				incidentinfo.setAppname(resultSet.getString("appname"));
				incidentinfo.setHostname(resultSet.getString("hostname"));
				String tagVal = resultSet.getString("tags");
				incidentinfo.setTags(tagVal);
				// Unlike map, this reads hide_incident with getBoolean, which gives false for SQL
				// NULL.
				incidentinfo.setHideIncident(resultSet.getBoolean("hide_incident"));
				incidentinfo.setFilepath(resultSet.getString("filepath"));
				incidentinfo.setSummary(resultSet.getString("summary"));
				incidentinfo.setCreatedAt(resultSet.getTimestamp("created_at").toLocalDateTime());
				incidentinfo.setTimezone(resultSet.getString("timezone"));
				incidentinfo.setProblematicIncident(resultSet.getBoolean("is_problematic_incident"));
				incidentsInfo.add(incidentinfo);
			}
		}
		return incidentsInfo;
	}

	/**
	 * The tags column is replaced as a whole rather than merged, and only the row matching both ou
	 * and filepath changes.
	 */
	public String UPDATE_TAGS_BY_OU = "UPDATE yc_incidents_info SET tags = ? WHERE ou = ? AND filepath = ?";

	@Override
	public void updateTags(String ou, String tags, String filepath) {
		// The connection and statement share one resource block, so they close in reverse order,
		// statement first.
		try (
				Connection connection = JDBCConnector.getConnection();
				PreparedStatement pstmt = connection.prepareStatement(UPDATE_TAGS_BY_OU);
		) {
			pstmt.setString(1, tags);
			pstmt.setString(2, ou);
			pstmt.setString(3, filepath);
			pstmt.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update tags: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Removes every incident of the given ou, whatever its date or path.
	 */
	private static final String DELETE_INCIDENT_INFO_OU = "DELETE FROM yc_incidents_info WHERE ou = ?";
	
	@Override
	public List<YCIncidentInfo> searchIncidents(String ou, LocalDateTime startDate, LocalDateTime endDate, String searchString) {
	    // Only placeholders are appended to the SQL; their values are collected in parameters in
	    // the same order, and that order is what ties each value to its "?".
	    StringBuilder query = new StringBuilder("SELECT * FROM yc_incidents_info WHERE ou = ?");
	    List<Object> parameters = new ArrayList<>();
	    parameters.add(ou);
	    
	    // A null start or end leaves that side of the range open, so with both null every row of
	    // the ou matches.
	    if (startDate != null) {
	        query.append(" AND created_at >= ?");
	        parameters.add(Timestamp.valueOf(startDate));
	    }
	    
	    if (endDate != null) {
	        query.append(" AND created_at <= ?");
	        parameters.add(Timestamp.valueOf(endDate));
	    }
	    
	    // A null or empty search string adds no text filter at all.
	    if (searchString != null && !searchString.isEmpty()) {
	        query.append(" AND (LOWER(appname) LIKE LOWER(?) OR LOWER(hostname) LIKE LOWER(?) OR LOWER(tags) LIKE LOWER(?) OR LOWER(summary) LIKE LOWER(?))");
	        // Both sides are lowercased, so the search string "Web" becomes "%web%" and matches an
	        // appname of "MyWebApp"; the one pattern is bound four times, once for each column.
	        String likeString = "%" + searchString.toLowerCase() + "%";
	        parameters.add(likeString);
	        parameters.add(likeString);
	        parameters.add(likeString);
	        parameters.add(likeString);
	    }
	    
	    query.append(" ORDER BY created_at DESC");

	    List<YCIncidentInfo> incidents = null;
	    
	    try (
			Connection connection = JDBCConnector.getConnection();
	    ) {
	        try (
	        	PreparedStatement pstmt = connection.prepareStatement(query.toString());
	        ) {
	            // With both dates and a search string there are 1 + 2 + 4 = 7 values, bound at
	            // indices 1 to 7.
	            for (int i = 0; i < parameters.size(); i++) {
	                pstmt.setObject(i + 1, parameters.get(i));
	            }
	            
	            incidents = mapAll(pstmt);
	        }
	    } catch (Exception e) {
	        s_logger.error("Failed to do search incidents: " + ExceptionUtil.getDetails(e));
	    }
	    
	    return incidents;
	}

	@Override
	public void deleteOU(String ou) {
		try (
			Connection connection = JDBCConnector.getConnection();
		) {
			try (
				PreparedStatement preparedStatement = connection.prepareStatement(DELETE_INCIDENT_INFO_OU);
			) {
				preparedStatement.setString(1, ou);
				// The update count is ignored, so an ou with no rows is not reported.
				preparedStatement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to deleteOU: " + ExceptionUtil.getDetails(e));
		}
	}

}
