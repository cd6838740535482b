/*
 * Stores and reads per-organization pattern rows (org id, pattern text, api key) in one PostgreSQL
 * table through plain JDBC. Each public method gets a connection from the PostgresDBCreator
 * singleton and prepares one statement from static SQL strings built out of the shared column-name
 * constants. It binds the parameters and lets try-with-resources close the connection and
 * statement. Query results go through mapAll, which turns rows into entity objects. Exceptions
 * caught inside a method's try block are logged with a sanitized brief cause and rethrown as
 * IllegalStateException, so callers see unchecked failures instead of SQLException.
 */
package io.cyrizo.mypatterndao;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.YCAppLogMyPattern;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppLogMyPatternPostGresDAO implements YCAppLogMyPatternDAO  {
  private static final Logger s_logger = LogManager.getLogger(YCAppLogMyPatternPostGresDAO.class);

  /**
   * These column and table names are shared by the SQL strings below and by mapAll. They are not
   * final, but the SQL strings are built when the class loads, so reassigning a name later does
   * not change the SQL already built.
   */
  public static String ORG_ID = "org_id";
  public static String PATTERN = "pattern";
  public static String PATTERN_TABLE = "yc_applog_my_pattern";
  public static String API_KEY = "api_key";

  /**
   * last_updated is filled by the database's now() instead of a bound value, so the statement
   * takes exactly three parameters, in the order org id, pattern, api key.
   */
  private static String INSERT_MY_PATTERN_DATA_SQL = "INSERT INTO " + PATTERN_TABLE + " (" + ORG_ID + ", " +
                                                PATTERN + ", " + API_KEY +
                                                ", last_updated) VALUES (?, ?, ?, now())";

  /**
   * Returns the executeUpdate row count, which is 1 for a successful single-row insert. Zero is
   * accepted as an org id. The negative check runs before the try block, so that rejection is
   * thrown without being logged.
   */
  public int insert(int orgid, String pattern,String apiKey) {
    if (orgid < 0) {
      throw new IllegalStateException("Org Id can not be less than 0");
    }
    try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
        PreparedStatement statement = cxn.prepareStatement(INSERT_MY_PATTERN_DATA_SQL)) {
      statement.setInt(1, orgid);
      statement.setString(2, pattern);
      statement.setString(3,apiKey);
      return statement.executeUpdate();
    } catch (Exception ex) {
      // Only the org id goes into the log, not the pattern or key. The caught exception is not
      // chained into the new one, so callers see only the generic message.
      s_logger.error("Failed to insert " + PATTERN_TABLE + " data. : " + orgid + ", because of: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
      throw new IllegalStateException("Sorry, couldn't insert the " + PATTERN_TABLE + " data");
    }
  }
  /**
   * Rows are matched on both org id and the old pattern text, so every row of that org holding the
   * same old pattern is rewritten. Parameter order is new pattern, org id, old pattern.
   */
  private static String UPDATE_APP_PATTERN_SQL = "UPDATE " + PATTERN_TABLE + " " +
                                                 "SET " + PATTERN + " = ? " +
                                                 "WHERE " + ORG_ID + " = ?" +
                                                 " AND " + PATTERN + " = ?";

  /**
   * Returns the number of matched rows. 0 means the org had no row with oldPattern, and that is
   * not treated as an error.
   */
  public int update(int orgid, String updatedPattern, String oldPattern) {
    try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
            PreparedStatement statement = cxn.prepareStatement(UPDATE_APP_PATTERN_SQL)) {
      statement.setString(1, updatedPattern);
      statement.setInt(2, orgid);
      statement.setString(3, oldPattern);
      return statement.executeUpdate();
    } catch (Exception ex) {
      s_logger.error("Failed to Updated " + PATTERN_TABLE + " data. : " + orgid + ", because of: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
      throw new IllegalStateException("Sorry, couldn't update the " + PATTERN_TABLE + " data");
    }
  }

  public static String DELETE_APP_PATTERN = "delete from " + PATTERN_TABLE +
                                                     " where " + ORG_ID + " = ? and " + PATTERN + " = ?";
  /**
   * Removes rows that match both org id and the exact pattern and returns the count. Duplicate
   * rows with the same pair are all removed in one call.
   */
  public int delete(int orgid, String pattern) {
      try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
          PreparedStatement statement = cxn.prepareStatement(DELETE_APP_PATTERN)) {
           statement.setInt(1, orgid);
           statement.setString(2, pattern);
           return statement.executeUpdate();
    } catch (Exception ex) {
        s_logger.error("Failed to delete " + PATTERN_TABLE + " data. : " + orgid + ", because of: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
        throw new IllegalStateException("Sorry, couldn't delete the " + PATTERN_TABLE + " data");
    }
  }
  /**
   * This statement has no WHERE clause, so running it empties the whole table.
   */
  private static String  DELETE_APPLOG_MYPATTERN_DATA_SQL=  "delete from " +  PATTERN_TABLE + "";

  public void delete() {
    // The guard runs before any connection is opened, so if it throws, the table is left
    // untouched.
    DBDeleteUtil.canDelete();
      try (Connection ctx = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_APPLOG_MYPATTERN_DATA_SQL)) {
        s_logger.info("Delete method is calling in postgresdao");
          statement.execute();
      } catch (Exception ex) {
          s_logger.error("Failed to delete applogmypattern data - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
          throw new IllegalStateException("Sorry, couldn't delete the applogmypattern data");
      }
  }

  /**
   * SELECT * returns every column, but mapAll reads only the three named ones, so other columns
   * such as last_updated are ignored.
   */
  private static String SELECT_ALL_MY_PATTERN_SQL = "SELECT * from " + PATTERN_TABLE + " WHERE " + ORG_ID+ " = ?";

  public List<YCAppLogMyPattern> selectAll(int orgId) {
    try (Connection ctx = PostgresDBCreator.getInstance().getConnection();
          PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_MY_PATTERN_SQL)) {
        statement.setInt(1, orgId);
        ResultSet resultSet = statement.executeQuery();
      List<YCAppLogMyPattern> applog = mapAll(resultSet);
      return applog;
    } catch (Exception ex) {
      s_logger.error("Failed to select all " + PATTERN + " records " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
      throw new IllegalStateException("Sorry, couldn't retrieve all my pattern app log data.");
    }
  }

  /**
   * Reads forward from the cursor's current position until next() returns false, so an empty
   * result gives an empty list, never null. getInt turns a SQL NULL org_id into 0.
   */
  public static List<YCAppLogMyPattern> mapAll(ResultSet resultSet) throws SQLException  {
    List<YCAppLogMyPattern> appLogList = new ArrayList<>();

    while (resultSet.next()) {
      YCAppLogMyPattern applog = new YCAppLogMyPattern();
      applog.setOrgid(resultSet.getInt(ORG_ID));
      applog.setPattern(resultSet.getString(PATTERN));
      applog.setApiKey(resultSet.getString(API_KEY));
      appLogList.add(applog);
    }

    return appLogList;
  }

  /**
   * Removes all rows of one org whatever their pattern. No row count is returned, so an org with
   * no rows finishes silently.
   */
  private static String DELETE_MY_PATTERNS= "delete from " + PATTERN_TABLE +  " WHERE " + ORG_ID + " = ?";
  public void deleteByOrgId(int orgId) {
    try (Connection ctx = PostgresDBCreator.getInstance().getConnection();
         PreparedStatement statement = ctx.prepareStatement(DELETE_MY_PATTERNS)) {
      statement.setInt(1, orgId);
      statement.execute();
    } catch (Exception ex) {
        s_logger.error("Failed to deleteByOrgId  " + PATTERN_TABLE + " " + orgId + " records " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
      throw new IllegalStateException("Sorry, couldn't delete all " + orgId + " records " + PATTERN_TABLE + " data.");
    }
  }

  /**
   * Matches on api key across all orgs, so the list may mix org ids if one key is stored under
   * several orgs.
   */
  private static String SELECT_ALL_MY_PATTERN_API_KEY_SQL = "SELECT * from " + PATTERN_TABLE + " WHERE " + API_KEY+ " = ?";

  public List<YCAppLogMyPattern> selectAllAPIKey(String apiKey) {
    try (Connection ctx = PostgresDBCreator.getInstance().getConnection();
          PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_MY_PATTERN_API_KEY_SQL)) {
        statement.setString(1, apiKey);
        ResultSet resultSet = statement.executeQuery();
      List<YCAppLogMyPattern> applog = mapAll(resultSet);
      return applog;
    } catch (Exception ex) {
      // The log text and message are the same as in selectAll, so the two lookups cannot be told
      // apart from the log alone.
      s_logger.error("Failed to select all " + PATTERN + " records " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
      throw new IllegalStateException("Sorry, couldn't retrieve all my pattern app log data.");
    }
  }
}
