/*
 * Stores and reads incident records in the yc_incidents_info table of the H2 database reached
 * through H2DBCreatorCore. Each method takes a connection, binds its arguments to a fixed or
 * assembled SQL statement, and closes everything with try-with-resources when the call ends. Reads
 * pass their statement to map, which takes the first row, or to mapAll, which takes every row;
 * both read columns by position from the second column on. Every method catches any exception and
 * only logs it, so writes fail silently and reads return null instead of throwing, which callers
 * must check.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.H2DBCreatorCore;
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

public class YCIncidentsResidentDAO implements YCIncidentsDAO{

	private static final Logger s_logger = LogManager.getLogger(YCIncidentsResidentDAO.class);

	
	public YCIncidentsResidentDAO() {
		
	}
	
	/**
	 * The column order here must match the setter indices in insertIncidentInfo: twelve columns,
	 * with created_at tenth and is_problematic_incident last.
	 */
	private String INSERT_YC_INCIDENT_INFO = "INSERT INTO yc_incidents_info (ou, incident_year_month,"
			+ " timestamp, appname, hostname, tags, hide_incident, filepath, summary, created_at, timezone, "
			+ "is_problematic_incident) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	
	
	@Override
	public void insertIncidentInfo(YCIncidentInfo incidentInfo) {
		
		try (Connection con = H2DBCreatorCore.getInstance().getConnection();) {
			
			// A null record is ignored: the connection is still opened and closed, but nothing is
			// written and nothing is logged.
			if(incidentInfo != null) {

				try (PreparedStatement psmt = con.prepareStatement(INSERT_YC_INCIDENT_INFO);) {
						
						psmt.setString(1, incidentInfo.getOu());
						psmt.setString(2, incidentInfo.getYearMonth());
						psmt.setString(3, incidentInfo.getTimestamp());
						psmt.setString(4, incidentInfo.getAppname());
						psmt.setString(5, incidentInfo.getHostname());
						psmt.setString(6, incidentInfo.getTags());
						psmt.setBoolean(7, incidentInfo.isHideIncident());
						psmt.setString(8, incidentInfo.getFilepath());
						psmt.setString(9, incidentInfo.getSummary());
						// created_at is bound as the text form of a Timestamp (date, a space, then
						// the time), which map and mapAll turn back into a LocalDateTime; a null
						// createdAt makes valueOf throw, and the insert is then only logged.
						psmt.setString(10, Timestamp.valueOf(incidentInfo.getCreatedAt()).toString());
						psmt.setString(11, incidentInfo.getTimezone());
						psmt.setBoolean(12, incidentInfo.isProblematicIncident());
						psmt.executeUpdate();
    
				} 
			}
		} catch (Exception e) {
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Filters on both ou and the stored year-month string, newest created_at first.
	 */
	private String SELECT_ALL_BY_YEAR_MONTH = "SELECT * FROM yc_incidents_info WHERE ou = ? AND incident_year_month = ? ORDER BY created_at DESC";
	
	@Override
	public List<YCIncidentInfo> selectIncidentsByYearMonth(String yearMonth,String ou) {
		
		try (Connection con = H2DBCreatorCore.getInstance().getConnection();) {
	
				try (PreparedStatement psmt = con.prepareStatement(SELECT_ALL_BY_YEAR_MONTH);) {
					psmt.setString(1, ou);
					psmt.setString(2, yearMonth);
					return mapAll(psmt);
				} 
		} catch (Exception e) {
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
		// Reached only after an exception was logged, so null signals failure, while an empty list
		// from mapAll means no rows matched.
		return null;

	}

	/**
	 * BETWEEN includes both ends, so rows created exactly at startDateTime or endDateTime are
	 * returned.
	 */
	private String SELECT_BY_DURATION = "SELECT * FROM yc_incidents_info WHERE ou = ? And created_at BETWEEN ? AND ? ORDER BY created_at DESC";

	
	@Override
	public List<YCIncidentInfo> selectIncidentsByYMD(LocalDateTime startDateTime, LocalDateTime endDateTime,String ou) {
		
		try (Connection con = H2DBCreatorCore.getInstance().getConnection();) {
	
				try (PreparedStatement psmt = con.prepareStatement(SELECT_BY_DURATION);) {
					psmt.setString(1, ou);
					// A null bound makes Timestamp.valueOf throw, which lands in the catch and
					// yields null.
					psmt.setTimestamp(2, Timestamp.valueOf(startDateTime));
					psmt.setTimestamp(3, Timestamp.valueOf(endDateTime));
					return mapAll(psmt);
				} 
		} catch (Exception e) {
			s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	
	/**
	 * filepath is not combined with ou here, so if several rows share a path, map keeps only
	 * whichever row the database returns first.
	 */
	private static final String SELECT_BY_FILEPATH = "SELECT * FROM yc_incidents_info WHERE filepath = ?";

	@Override
	public YCIncidentInfo selectIncidentByFilepath(String filepath) {
		
		try (Connection con = H2DBCreatorCore.getInstance().getConnection();) {
			
			try (PreparedStatement psmt = con.prepareStatement(SELECT_BY_FILEPATH);) {

				psmt.setString(1, filepath);
				return map(psmt);
			}
		} catch (Exception e) {
			s_logger.error("Failed in selectIncidentByFilepath(): " + ExceptionUtil.getDetails(e));
			// Failure gives null, the same value map returns when no row matches, so the two cases
			// look alike to the caller.
			return null;
		}
	}

	/**
	 * Removes every row of every ou.
	 */
	public static final String DELETE_ALL_SQL = "DELETE FROM yc_incidents_info";

	@Override
	public void delete() {
		try (Connection con = H2DBCreatorCore.getInstance().getConnection();
															
				PreparedStatement psmt = con.prepareStatement(DELETE_ALL_SQL);
				
				) {

			psmt.executeUpdate();

			s_logger.info("All records deleted from yc_incidents_info table.");

		} catch (Exception e) {
			
			s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The storage directory is compared with the filepath column, so the caller must pass the same
	 * path string that was inserted.
	 */
	private String DELETE_INCIDENT_BY_STORAGE_DIR = "DELETE FROM yc_incidents_info WHERE ou = ? AND filepath = ?";

	@Override
	public void deleteByStorageDir(String ou, String storageDir) {

		try (Connection con = H2DBCreatorCore.getInstance().getConnection();

				PreparedStatement psmt = con.prepareStatement(DELETE_INCIDENT_BY_STORAGE_DIR);

		) {
			
			psmt.setString(1, ou);
			psmt.setString(2, storageDir);

			psmt.executeUpdate();

			s_logger.info("Selected incident deleted from yc_incidents_info table.");

		} catch (Exception e) {

			s_logger.error("Failed to delete all records from yc_incidents_info table: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Reads at most one row and returns null when the result is empty; the first column is not
	 * read, and columns 2 to 13 map in table order to the fields that insertIncidentInfo writes.
	 */
	private YCIncidentInfo map(PreparedStatement psmt) throws SQLException {

		YCIncidentInfo incidentinfo = null;
		
		try (ResultSet rs = psmt.executeQuery();) {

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
				// Stored text with a space between date and time becomes ISO form by replacing the
				// space with T, which LocalDateTime.parse accepts; a null created_at throws here
				// and aborts the whole read.
				incidentinfo.setCreatedAt(LocalDateTime.parse(rs.getString(11).replace(" ", "T")));
				incidentinfo.setTimezone(rs.getString(12));
				incidentinfo.setProblematicIncident(rs.getBoolean(13));

			}
		}

		return incidentinfo;

	}

	/**
	 * Uses the same column mapping as map but collects every row, in the order set by the query's
	 * ORDER BY, into a new list that stays empty when nothing matches.
	 */
	private List<YCIncidentInfo> mapAll(PreparedStatement psmt) throws SQLException {

		List<YCIncidentInfo> incidentsInfo = new ArrayList<YCIncidentInfo>();
		
		try (ResultSet rs = psmt.executeQuery();) {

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
				incidentinfo.setCreatedAt(LocalDateTime.parse(rs.getString(11).replace(" ", "T")));
				incidentinfo.setTimezone(rs.getString(12));
				incidentinfo.setProblematicIncident(rs.getBoolean(13));

				incidentsInfo.add(incidentinfo);

			}
		}

		return incidentsInfo;

	}
	/**
	 * Deletes within an inclusive created_at range, limited to one ou.
	 */
	private String DELETE_INCIDENTS="DELETE FROM yc_incidents_info WHERE ou = ? AND created_at between ? and ? ";
	@Override
	public void delete(String ou, LocalDateTime startDateTime,LocalDateTime endDateTime) {

		
		try (Connection con = H2DBCreatorCore.getInstance().getConnection();) {

			try (PreparedStatement psmt = con.prepareStatement(DELETE_INCIDENTS);) {
				
				psmt.setString(1, ou);
				psmt.setTimestamp(2, Timestamp.valueOf(startDateTime));
				psmt.setTimestamp(3, Timestamp.valueOf(endDateTime));
				psmt.execute();
				
			} 
		} catch (Exception e) {
			s_logger.error("Failed in delete(): " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Changes tags only on rows matching both ou and filepath and leaves every other column as it
	 * was.
	 */
	public String UPDATE_TAGS_BY_OU = "UPDATE yc_incidents_info SET tags = ? WHERE ou = ? AND filepath = ?";

	private static final String DELETE_INCIDENT_INFO_OU = "DELETE FROM yc_incidents_info WHERE ou = ?";

	@Override
	public void updateTags(String ou, String tags,String filepath) {
		try (Connection con = H2DBCreatorCore.getInstance().getConnection();) {
			try (PreparedStatement psmt = con.prepareStatement(UPDATE_TAGS_BY_OU);) {

				psmt.setString(1, tags);
				psmt.setString(2, ou);
				psmt.setString(3, filepath);
				psmt.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to update tags: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public List<YCIncidentInfo> searchIncidents(String ou, LocalDateTime startDate, LocalDateTime endDate, String searchString) {

		// The query grows clause by clause while parameters gets the bind values in the same
		// order, so placeholders and values stay aligned.
		StringBuilder query = new StringBuilder("SELECT * FROM yc_incidents_info WHERE ou = ?");
		List<Object> parameters = new ArrayList<>();
		parameters.add(ou);

		// A null bound leaves that side of the range open; with both null and no search text,
		// every row of the ou is returned.
		if (startDate != null) {
			query.append(" AND created_at >= ?");
			parameters.add(Timestamp.valueOf(startDate));
		}

		if (endDate != null) {
			query.append(" AND created_at <= ?");
			parameters.add(Timestamp.valueOf(endDate));
		}

		if (searchString != null && !searchString.isEmpty()) {
			query.append(
					" AND (LOWER(appname) LIKE LOWER(?) OR LOWER(hostname) LIKE LOWER(?) OR LOWER(tags) LIKE LOWER(?) OR LOWER(summary) LIKE LOWER(?))");
			// For example, searchString "Err" becomes %err% and is bound four times; each column
			// is lowered as well, so the match is a case-insensitive substring search over
			// appname, hostname, tags and summary.
			String likeString = "%" + searchString.toLowerCase() + "%";
			parameters.add(likeString);
			parameters.add(likeString);
			parameters.add(likeString);
			parameters.add(likeString);
		}

		query.append(" ORDER BY created_at DESC");

		try (Connection con = H2DBCreatorCore.getInstance().getConnection();) {
			try (PreparedStatement pstmt = con.prepareStatement(query.toString());) {
				// JDBC indices start at 1, hence i + 1; setObject lets the String and Timestamp
				// values share one loop.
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
		try (Connection con = H2DBCreatorCore.getInstance().getConnection();) {

		try (PreparedStatement psmt = con.prepareStatement(DELETE_INCIDENT_INFO_OU);) {
			
			psmt.setString(1, ou);
		    psmt.executeUpdate();
			
		} 
	} catch (Exception e) {
		s_logger.error("Failed to deleteOU: " + ExceptionUtil.getDetails(e));
	}
	}

}
