/*
 * Reads and writes rows of the yc_admin_incident_delete table, each holding an org's delete
 * frequency, who configured it and when, a bucket name and an active flag. Every method opens its
 * own connection from JDBCConnector and closes it through try-with-resources, so calls share
 * nothing but the static SQL strings and the logger. Reads go through map or mapAll, which copy
 * the same seven columns into YCAdminIncidentDelete objects. insert only logs a failure and
 * returns normally, while the select, update and delete methods log and then throw an
 * IllegalStateException.
 */
package com.renvalor.ycrash.dao.delete;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAdminIncidentDeleteDAO {
		
		public static final Logger s_logger = LogManager.getLogger(YCAdminIncidentDeleteDAO.class);
		
		/**
		 * The column order here matches parameter indexes 1 to 6 in insert; delete_incident_id,
		 * which the mappers read back, is given no value by this statement.
		 */
		private static String INSERT_DELETE_DURATION = 
				"INSERT INTO yc_admin_incident_delete (org_id, delete_frequency, who_configured, when_configured, bucket_name, is_active) VALUES (?, ?, ?, ?, ?, ?)";
		
		/**
		 * whoServed is stored in who_configured and whenServed in when_configured. Because any
		 * exception, including a failed connection, is caught and logged, a caller can't tell from
		 * the method whether the row was written.
		 */
		public static void insert(int orgId,int deleteFrequency,int whoServed, String whenServed,String bucketName, boolean isActive) {
			try (Connection cxn = JDBCConnector.getConnection();) {
				try (PreparedStatement statement = cxn.prepareStatement(INSERT_DELETE_DURATION);) {
					statement.setInt(1, orgId);
					statement.setInt(2, deleteFrequency);
					statement.setInt(3, whoServed);
					statement.setString(4, whenServed);
					statement.setString(5, bucketName);
					statement.setBoolean(6, isActive);		
					// The boolean from execute is discarded, so no row count reaches the caller.
					statement.execute();
				}
			} catch (Exception e) {
				s_logger.error("Failed to insert duration data. Due to:  " + ExceptionUtil.getDetails(e));
			}
		}
		
	// insert method end ...!
		
		private static String SELECT_ALL_SQL_BY_ORGID =
				"SELECT * from yc_admin_incident_delete where org_id = ?";

			/**
			 * Selects the yc_admin_incident_delete row of an org by SELECT_ALL_SQL_BY_ORGID SQL query 
			 *
			 * @param orgId
			 * @return the row, or null if there is none
			 */
			public static YCAdminIncidentDelete selectByOrgId(int orgId) {
				try (Connection ctx = JDBCConnector.getConnection()) {
					try (PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_SQL_BY_ORGID)) {
						statement.setInt(1, orgId);
						// The ResultSet is not a resource of its own here; JDBC closes it when the
						// statement closes at the end of this block, after map has finished
						// reading it.
						ResultSet resultSet = statement.executeQuery();
						// map reads at most the first row, so if an org has several rows the
						// others are ignored and the order among them is up to the database.
						return map(resultSet);
					}
				} catch (Exception e) {
					s_logger.error("Failed to select report by report id - " + ExceptionUtil.getDetails(e));
					throw new IllegalStateException("Sorry, couldn't retrieve yc_admin_incident_delete data");
				}
			}

		// selectByOrgId() method end.. !
			
			private static String SELECT_ALL_SQL =
					"SELECT * from yc_admin_incident_delete";

				/**
				 * Selects all yc_admin_incident_delete rows by SELECT_ALL_SQL SQL query 
				 *
				 * @return
				 */
				public static List<YCAdminIncidentDelete> selectAll() {
					try (Connection ctx = JDBCConnector.getConnection()) {
						try (PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_SQL)) {
						
							ResultSet resultSet = statement.executeQuery();
							
							return mapAll(resultSet);
						}
					} catch (Exception e) {
						s_logger.error("Failed to select report by report id - " + ExceptionUtil.getDetails(e));
						throw new IllegalStateException("Sorry, couldn't retrieve yc_admin_incident_delete data");
					}
				}

		// selectAll() method end.. !
				
				protected static List<YCAdminIncidentDelete> mapAll(ResultSet resultSet) throws Exception {
					List<YCAdminIncidentDelete> frequencyList = new ArrayList<YCAdminIncidentDelete>();
					
					// Each next call moves to the following row and a fresh object is built per
					// row; with no rows the loop never runs and an empty list is returned.
					while (resultSet.next()) {
					YCAdminIncidentDelete ycAdminIncidentDelete = new YCAdminIncidentDelete();
					
					ycAdminIncidentDelete.setDeletIncidentId(resultSet.getInt("delete_incident_id"));
					ycAdminIncidentDelete.setOrgId(resultSet.getInt("org_id"));
					// delete_frequency is read as a string here, while insert and
					// updateDeleteFrequencyByorgId bind it as an int.
					ycAdminIncidentDelete.setDeleteFrequency(resultSet.getString("delete_frequency"));
					ycAdminIncidentDelete.setWhoConfigured(resultSet.getInt("who_configured"));
					ycAdminIncidentDelete.setWhenConfigured(resultSet.getString("when_configured"));
					ycAdminIncidentDelete.setBucketName(resultSet.getString("bucket_name"));
					ycAdminIncidentDelete.setActive(resultSet.getBoolean("is_active"));
					
					
					frequencyList.add(ycAdminIncidentDelete);
					}
					return frequencyList;
				}
		// mapAll(ResultSet resultSet) method end.. !
				
				protected static YCAdminIncidentDelete map(ResultSet resultSet) throws Exception {
					// Stays null when the query matched no row, which selectByOrgId passes
					// straight to its caller.
					YCAdminIncidentDelete ycAdminIncidentDelete = null;
					if (resultSet.next()) {
					ycAdminIncidentDelete = new YCAdminIncidentDelete();
					ycAdminIncidentDelete.setDeletIncidentId(resultSet.getInt("delete_incident_id"));
					ycAdminIncidentDelete.setOrgId(resultSet.getInt("org_id"));
					ycAdminIncidentDelete.setDeleteFrequency(resultSet.getString("delete_frequency"));
					ycAdminIncidentDelete.setWhoConfigured(resultSet.getInt("who_configured"));
					ycAdminIncidentDelete.setWhenConfigured(resultSet.getString("when_configured"));
					ycAdminIncidentDelete.setBucketName(resultSet.getString("bucket_name"));
					ycAdminIncidentDelete.setActive(resultSet.getBoolean("is_active"));      
				}
			return ycAdminIncidentDelete;
		}
		
		// map(ResultSet resultSet) method end.. !
				
				private static String UPDATE_DELETE_FREQUENCY_SQL_BY_USERID =
					"UPDATE yc_admin_incident_delete set delete_frequency = ?, when_configured = ?  WHERE org_id = ?";

				/**
				 * Updates the delete frequency and configuration time of an org
				 * 
				 * @param deleteFrequency
				 * @param whenConfigured
				 * @param orgId
				 * @return number of updated rows
				 */
				public static int updateDeleteFrequencyByorgId(int deleteFrequency,String whenConfigured, int orgId) {
					try (Connection cxn = JDBCConnector.getConnection();) {
						try (PreparedStatement statement = cxn.prepareStatement(UPDATE_DELETE_FREQUENCY_SQL_BY_USERID);) {
						
							// The guard runs after the statement is prepared but before any value
							// is bound. For orgId 0 the IllegalStateException is caught below,
							// logged, and replaced by one reading "Sorry, couldn't update delete
							// frequency".
							if (orgId > 0) {
								statement.setInt(1, deleteFrequency);
								statement.setString(2, whenConfigured);
								statement.setInt(3, orgId);	
							} else {
								throw new IllegalStateException("Org Id isn't valid!");
							}
							// Returns the number of rows matched; an org with no row gives 0,
							// since this statement never creates one.
							return statement.executeUpdate();
						}
					} catch (Exception e) {
						s_logger.error("Failed to update delete frequency" + ExceptionUtil.getDetails(e));
						throw new IllegalStateException("Sorry, couldn't update delete frequency");
					}
				}
			//updateDeleteFrequencyByorgId() method end.. !
						
				private static String UPDATE_IS_ACTIVE_SQL_BY_USERID =
					"UPDATE yc_admin_incident_delete set is_active = ?  WHERE org_id = ?";

				/**
				 * Same orgId guard as updateDeleteFrequencyByorgId, but only is_active changes, so
				 * when_configured keeps its earlier value.
				 */
				public static int updateStatusByorgId(boolean isActive, int orgId) {
					try (Connection cxn = JDBCConnector.getConnection();) {
						try (PreparedStatement statement = cxn.prepareStatement(UPDATE_IS_ACTIVE_SQL_BY_USERID);) {
							
							if (orgId > 0) {
								statement.setBoolean(1, isActive);
								statement.setInt(2, orgId);	
							} else {
								throw new IllegalStateException("Org Id isn't valid!");
							}
							return statement.executeUpdate();
						}
					} catch (Exception e) {
						s_logger.error("Failed to update status of yc_admin_incident_delete" + ExceptionUtil.getDetails(e));
						throw new IllegalStateException("Sorry, couldn't update status");
					}
				}
		// updateStatusByorgId() method end.. !
				
				
				private static String DELETE_YC_ADMIN_DELETE =
						"DELETE FROM yc_admin_incident_delete";

				// removes all existing data!
					public void delete() {
					
						// Runs before the connection is opened and outside the try, so anything it
						// throws reaches the caller without being logged here.
						DBDeleteUtil.canDelete();
						try (Connection ctx = JDBCConnector.getConnection()) {
							try (PreparedStatement statement = ctx.prepareStatement(DELETE_YC_ADMIN_DELETE)) {
								// With no WHERE clause this removes the rows of every org at once.
								statement.execute();
							}
						} catch (Exception e) {
							s_logger.error("Failed to delete yc_admin_incident_delete data");
							throw new IllegalStateException("Sorry, couldn't delete the yc_admin_incident_delete data");
						}
					}
				// delete() method end...... !

		
				// removes the data of the given org
				private static String DELETE_YC_ADMIN_INCIDENT_DATA_BY_ORG_ID_SQL =
						"DELETE FROM yc_admin_incident_delete WHERE org_id = ?";

				/**
				 * Unlike delete it does not call DBDeleteUtil.canDelete, and unlike the update
				 * methods it does not check orgId; an org with no rows simply deletes nothing and
				 * raises no error.
				 */
				public void deleteByOrgId(int orgId) {
						try (Connection ctx = JDBCConnector.getConnection()) {
							try (PreparedStatement statement = ctx.prepareStatement(DELETE_YC_ADMIN_INCIDENT_DATA_BY_ORG_ID_SQL)) {
								statement.setInt(1, orgId);	
								statement.execute();
							}
						} catch (Exception e) {
							s_logger.error("Failed to delete yc_admin_incident_delete data by org id");
							throw new IllegalStateException("Sorry, couldn't delete the yc_admin_incident_delete data by org id");
						}
					}
			// deleteByOrgId() method end.... !
		
		}
