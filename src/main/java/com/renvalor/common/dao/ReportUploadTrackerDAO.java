/*
 * Reads and writes rows of the report_upload_tracker table, which holds per-user upload counts and
 * last-updated timestamps for the gc and ft kinds, each split into web and api. Each instance
 * method gets its own connection from JDBCConnector and its own prepared statement in
 * try-with-resources, so calls share only the static SQL strings and the logger. Lookups pass
 * their ResultSet to mapAll, which reads every row, or to map, which reads the first row only.
 * Some update and lookup methods run SQL text supplied by the caller and bind at most one
 * parameter. In those instance methods any exception is logged and rethrown as an
 * IllegalStateException with a fixed message, so the cause shows only in the log.
 */
package com.renvalor.common.dao;

import com.renvalor.academy.dao.AcademyQuestionDAO;
import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportUploadTrackerDAO {

    /**
     * Used by every method for error reporting; most messages append ExceptionUtil.getDetails of
     * the caught exception.
     */
    public static final Logger s_logger = LogManager.getLogger(ReportUploadTrackerDAO.class);
    
    /**
     * The column order sets the parameter indexes used in insert: 1 is user_id, 2 to 5 are the
     * four counts, and 6 to 9 are the four timestamps in the same gc-web, gc-api, ft-web, ft-api
     * order.
     */
    private static String INSERT_REPORT_UPLOAD_TRACKER_DATA_SQL = "INSERT INTO report_upload_tracker (user_id, gc_web_upload_count, gc_api_upload_count, ft_web_upload_count, ft_api_upload_count, " +
    		"gc_web_last_updated, gc_api_last_updated, ft_web_last_updated, ft_api_last_updated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    public void insert(ReportUploadTrackerData reportUploadTrackerData) {
        
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(INSERT_REPORT_UPLOAD_TRACKER_DATA_SQL);) {
            
        	// A user id of 0 is rejected before anything runs. The exception thrown here is caught
        	// by the handler below, logged along with the counts, and replaced by the generic
        	// insert failure.
        	if(reportUploadTrackerData.getUserId() == 0) {
				throw new IllegalStateException("User id is not valid.");
			} else {
				statement.setInt(1, reportUploadTrackerData.getUserId());
			}
        	
        	statement.setInt(2, reportUploadTrackerData.getGcWebUploadCount());
			statement.setInt(3, reportUploadTrackerData.getGcAPIUploadCount());
			statement.setInt(4, reportUploadTrackerData.getFtWebUploadCount());
			statement.setInt(5, reportUploadTrackerData.getFtAPIUploadCount());
        	
			// A missing timestamp is bound as SQL NULL. Otherwise its epoch milliseconds from
			// getTime go into a java.sql.Timestamp, so getTime() of 1000 is stored as one second
			// after the epoch.
			if(reportUploadTrackerData.getGcWebLastUpdated() == null) {
				statement.setNull(6, Types.TIMESTAMP);
			} else {
				statement.setTimestamp(6, new java.sql.Timestamp(reportUploadTrackerData.getGcWebLastUpdated().getTime()));
			}
			
			if(reportUploadTrackerData.getGcApiLastUpdated() == null) {
				statement.setNull(7, Types.TIMESTAMP);
			} else {
				statement.setTimestamp(7, new java.sql.Timestamp(reportUploadTrackerData.getGcApiLastUpdated().getTime()));
			}
			
			if(reportUploadTrackerData.getFtWebLastUpdated() == null) {
				statement.setNull(8, Types.TIMESTAMP);
			} else {
				statement.setTimestamp(8, new java.sql.Timestamp(reportUploadTrackerData.getFtWebLastUpdated().getTime()));
			}
			
			if(reportUploadTrackerData.getFtApiLastUpdated() == null) {
				statement.setNull(9, Types.TIMESTAMP);
			} else {
				statement.setTimestamp(9, new java.sql.Timestamp(reportUploadTrackerData.getFtApiLastUpdated().getTime()));
			}
            statement.execute();
                        
        } catch (Exception e) {
            // The log line carries the user id and the four counts but none of the timestamps.
            s_logger.error("Failed to insert data in report_upload_tracker : " + reportUploadTrackerData.getUserId()+ ", " + reportUploadTrackerData.getGcWebUploadCount()+ ", " + reportUploadTrackerData.getGcAPIUploadCount() + ", " + reportUploadTrackerData.getFtWebUploadCount() + ", " + reportUploadTrackerData.getFtAPIUploadCount() + ", because of: "
                    + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the report_upload_tracker data");
        }
    }
    
    private static String SELECT_ALL_REPORT_TRACKER_DATA_SQL = "SELECT * FROM report_upload_tracker WHERE user_id = ?";
    
    /**
     * Returns one object per row matching the user id, built by mapAll. The result is an empty
     * list, not null, when the user has no rows. The ResultSet is closed together with its
     * statement.
     */
    public List<ReportUploadTrackerData> selectAllReportsByUserId(int userId) {
        
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_REPORT_TRACKER_DATA_SQL)) {
            
            statement.setInt(1, userId);
            
            ResultSet resultSet = statement.executeQuery();
            List<ReportUploadTrackerData> reportsForUser = mapAll(resultSet);
            
            return reportsForUser;
            
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report tracker data");
        }
    }
    
    private static String SELECT_REPORT_TRACKER_DATA_SQL = "SELECT * FROM report_upload_tracker WHERE user_id = ?";

    /**
     * Runs the same query as selectAllReportsByUserId but keeps only the first row, through map.
     * Returns null when the user has no row. The query has no ORDER BY, so when there are several
     * rows the database decides which one comes first.
     */
    public ReportUploadTrackerData selectReportsByUserId(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_REPORT_TRACKER_DATA_SQL)) {
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			ReportUploadTrackerData reportsForUser = map(resultSet);
			return reportsForUser;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user report tracker data");
		}
	}
    
    /**
     * The caller supplies the full SQL, and the user id is bound to its first placeholder. Because
     * map copies only the columns present, the query may select any subset of the tracker columns;
     * the others are left unset. Returns null when nothing matches.
     */
    public ReportUploadTrackerData selectReportsByLastUpdatedDate(String query, int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query)) {
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			ReportUploadTrackerData reportsForUser = map(resultSet);
			return reportsForUser;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user report tracker data");
		}
	}
    
    /**
     * The caller-built SQL gets uploadCount as its first parameter. No user id is bound, so the
     * query text itself must select the rows to change.
     */
    public void updateReportUploadCount(String query, int uploadCount) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(query)) {
			statement.setInt(1, uploadCount);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to update report_upload_tracker - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update report_upload_tracker");
		}
	}
    
    /**
     * Executes caller-built SQL with no parameters bound, so every value must already be in the
     * text.
     */
    public void updateReportUploadTracker(String query) {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(query)) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to update report_upload_tracker - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update report_upload_tracker");
		}
	}
    
    /**
     * Reads all nine columns by name on every row, so the query must select all of them or getInt
     * and getTimestamp throw. Under JDBC rules a NULL count comes back as 0 and a NULL timestamp
     * as null.
     */
    public static List<ReportUploadTrackerData> mapAll(ResultSet resultSet) throws SQLException {
        
    	List<ReportUploadTrackerData> reportsForUser = new ArrayList<ReportUploadTrackerData>();
        
        while (resultSet.next()) {
        	ReportUploadTrackerData reportTrackerdata = new ReportUploadTrackerData();
        	reportTrackerdata.setUserId(resultSet.getInt("user_id"));
        	reportTrackerdata.setGcWebUploadCount(resultSet.getInt("gc_web_upload_count"));
        	reportTrackerdata.setGcAPIUploadCount(resultSet.getInt("gc_api_upload_count"));
        	reportTrackerdata.setFtWebUploadCount(resultSet.getInt("ft_web_upload_count"));
        	reportTrackerdata.setFtAPIUploadCount(resultSet.getInt("ft_api_upload_count"));
        	reportTrackerdata.setGcWebLastUpdated(resultSet.getTimestamp("gc_web_last_updated"));
        	reportTrackerdata.setGcApiLastUpdated(resultSet.getTimestamp("gc_api_last_updated"));
        	reportTrackerdata.setFtWebLastUpdated(resultSet.getTimestamp("ft_web_last_updated"));
        	reportTrackerdata.setFtApiLastUpdated(resultSet.getTimestamp("ft_api_last_updated"));
            reportsForUser.add(reportTrackerdata);
        }
        
        return reportsForUser;
    }
    
    /**
     * Moves the cursor once and copies only the columns that AcademyQuestionDAO.doesColumnExist
     * reports present. This lets a partial select, such as one holding just a last-updated column,
     * be mapped without error. Later rows are ignored, and null is returned when the result is
     * empty.
     */
    public static ReportUploadTrackerData map(ResultSet resultSet) throws Exception {
        
    	ReportUploadTrackerData reportTrackerdata = null;
        if (resultSet.next()) {
        	reportTrackerdata = new ReportUploadTrackerData();
        	if (AcademyQuestionDAO.doesColumnExist("user_id", resultSet)) {
        		reportTrackerdata.setUserId(resultSet.getInt("user_id"));
        	}
        	if (AcademyQuestionDAO.doesColumnExist("gc_web_upload_count", resultSet)) {
        		reportTrackerdata.setGcWebUploadCount(resultSet.getInt("gc_web_upload_count"));
        	}
        	if (AcademyQuestionDAO.doesColumnExist("gc_api_upload_count", resultSet)) {
        		reportTrackerdata.setGcAPIUploadCount(resultSet.getInt("gc_api_upload_count"));
        	}
        	if (AcademyQuestionDAO.doesColumnExist("ft_web_upload_count", resultSet)) {
        		reportTrackerdata.setFtWebUploadCount(resultSet.getInt("ft_web_upload_count"));
        	}
        	if (AcademyQuestionDAO.doesColumnExist("ft_api_upload_count", resultSet)) {
        		reportTrackerdata.setFtAPIUploadCount(resultSet.getInt("ft_api_upload_count"));
        	}
        	if (AcademyQuestionDAO.doesColumnExist("gc_web_last_updated", resultSet)) {
        		reportTrackerdata.setGcWebLastUpdated(resultSet.getTimestamp("gc_web_last_updated"));
        	}
        	if (AcademyQuestionDAO.doesColumnExist("gc_api_last_updated", resultSet)) {
        		reportTrackerdata.setGcApiLastUpdated(resultSet.getTimestamp("gc_api_last_updated"));
        	}
        	if (AcademyQuestionDAO.doesColumnExist("ft_web_last_updated", resultSet)) {
        		reportTrackerdata.setFtWebLastUpdated(resultSet.getTimestamp("ft_web_last_updated"));
        	}
        	if (AcademyQuestionDAO.doesColumnExist("ft_api_last_updated", resultSet)) {
        		reportTrackerdata.setFtApiLastUpdated(resultSet.getTimestamp("ft_api_last_updated"));
        	}
        }
        
        return reportTrackerdata;
    }
    
    
	/**
	 * Has no WHERE clause, so it removes every row of the table.
	 */
	private static String DELETE_UPLOAD_REPORT_TRACKER_DATA_SQL = "DELETE FROM report_upload_tracker";

	public void delete() {
		// Runs before any connection is opened, so an exception from it stops the delete from
		// being issued at all.
		DBDeleteUtil.canDelete();
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_UPLOAD_REPORT_TRACKER_DATA_SQL)) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete report_upload_tracker data");
			throw new IllegalStateException("Sorry, couldn't delete the report_upload_tracker data");
		}
	}
	
}
