/*
 * Stores and reads per-organization log patterns in an H2 database through JDBC, reusing the table
 * name, column names and row mapper declared by the PostgreSQL DAO so both back ends share one
 * schema. Each method opens its own connection and prepared statement in try-with-resources, binds
 * its parameters and runs one statement. Most methods take connections from H2DBCreator, while the
 * table drop and the per-organization delete use H2DBCreatorCore. Any failure is logged with
 * sanitized brief details and rethrown as an IllegalStateException that carries no cause.
 */
package io.cyrizo.mypatterndao;

import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.DBDeleteUtil;

import io.cyrizo.entity.YCAppLogMyPattern;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.renvalor.util.ExceptionUtil.dbLogSanitization;
import static com.renvalor.util.ExceptionUtil.getBriefDetails;
import static io.cyrizo.mypatterndao.YCAppLogMyPatternPostGresDAO.API_KEY;
import static io.cyrizo.mypatterndao.YCAppLogMyPatternPostGresDAO.ORG_ID;
import static io.cyrizo.mypatterndao.YCAppLogMyPatternPostGresDAO.PATTERN;
import static io.cyrizo.mypatterndao.YCAppLogMyPatternPostGresDAO.PATTERN_TABLE;
import static io.cyrizo.mypatterndao.YCAppLogMyPatternPostGresDAO.mapAll;

public class YCAppLogMyPatternH2DAO implements YCAppLogMyPatternDAO {

    private static final Logger s_logger = LogManager.getLogger(YCAppLogMyPatternH2DAO.class);

    /**
     * Org id, pattern and API key are bound in that order; last_updated is filled by the database
     * clock rather than by a parameter.
     */
    private static String INSERT_MY_PATTERN_DATA_SQL = "INSERT INTO " + PATTERN_TABLE + " ("+
            ORG_ID + ", " + PATTERN +", "+ API_KEY +",last_updated) VALUES (?, ?, ?, now())";

    @Override
    public int insert(int orgid, String pattern, String apiKey) {

        // Only negative ids are rejected here, before any connection is opened; zero passes.
        if(orgid < 0) {
            throw new IllegalStateException("Org Id can not be less than 0");
        }

        try(Connection cxn = H2DBCreator.getInstance().getConnection();
            PreparedStatement statement = cxn.prepareStatement(INSERT_MY_PATTERN_DATA_SQL))
        {
            statement.setInt(1,orgid);
            statement.setString(2,pattern);
            statement.setString(3,apiKey);
            return statement.executeUpdate();
        }
        catch(Exception e) {
            s_logger.error("Failed to insert " + PATTERN_TABLE + " data. : "+orgid+", because of: "+ dbLogSanitization(getBriefDetails(e)));
            // The caught exception is not chained, so callers see only this message; the detail
            // survives only in the log line above.
            throw new IllegalStateException("Sorry, couldn't insert the " + PATTERN_TABLE + " data");
        }
    }

    /**
     * Matches rows by org and current pattern text, so every row of that org with an identical
     * pattern is rewritten; last_updated is left unchanged.
     */
    private static String UPDATE_APP_PATTERN_SQL = "UPDATE " + PATTERN_TABLE + " SET " +PATTERN + " = ? WHERE " +
            ORG_ID + " = ? AND " + PATTERN + " = ?";


    @Override
    public int update(int orgid, String updatedPattern, String oldPattern) {

        try(Connection cxn = H2DBCreator.getInstance().getConnection();
            PreparedStatement statement = cxn.prepareStatement(UPDATE_APP_PATTERN_SQL)) {
            // Bind order follows the SQL: new value first, then the two WHERE keys; e.g. update(5,
            // "b", "a") sets "b" where org is 5 and pattern is "a", returning 0 if no such row
            // exists.
            statement.setString(1, updatedPattern);
            statement.setInt(2, orgid);
            statement.setString(3, oldPattern);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to Updated " + PATTERN_TABLE + " data. : " + orgid + ", because of: " + dbLogSanitization(getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't update the " + PATTERN_TABLE + " data");
        }
    }

    /**
     * Removes only rows matching both org and exact pattern text; the returned count is 0 when
     * nothing matched.
     */
    public static String DELETE_APP_PATTERN =   "delete from "+ PATTERN_TABLE + " where " + ORG_ID + " = ? and " + PATTERN + " = ?";

    @Override
    public int delete(int orgid, String pattern) {

        try(Connection cxn = H2DBCreator.getInstance().getConnection();
            PreparedStatement statement = cxn.prepareStatement(DELETE_APP_PATTERN)) {
            statement.setInt(1, orgid);
            statement.setString(2, pattern);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to delete " + PATTERN_TABLE + " data. : " + orgid + ", because of: " + dbLogSanitization(getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't delete the " + PATTERN_TABLE + " data");
        }
    }

    /**
     * Drops the whole table, not just its rows, so later calls on this DAO fail until the table is
     * created again.
     */
    private static String DROP_APPLOG_MYPATTERN_DATA_SQL = "drop table "+PATTERN_TABLE+"";

    @Override
    public void delete() {

        // Called before the connection is opened, so any exception it throws prevents the drop.
        DBDeleteUtil.canDelete();

        try(Connection ctx = H2DBCreatorCore.getInstance().getConnection();
            PreparedStatement statement = ctx.prepareStatement(DROP_APPLOG_MYPATTERN_DATA_SQL)) {
            statement.execute();
        }
        catch (Exception e) {
            s_logger.error("Failed to delete applogmypattern data - " + dbLogSanitization(getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't delete the applogmypattern data");
        }
    }

    private static String SELECT_ALL_MY_PATTERN_SQL ="SELECT * from " + PATTERN_TABLE + " WHERE " + ORG_ID + " = ?";

    @Override
    public List<YCAppLogMyPattern> selectAll(int orgId) {

        try(Connection ctx = H2DBCreator.getInstance().getConnection();
            PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_MY_PATTERN_SQL))
        {
            statement.setInt(1,orgId);
            ResultSet resultSet = statement.executeQuery();
            // The rows are mapped inside the try block because closing the statement also closes
            // its result set.
            return  mapAll(resultSet);
        }
        catch (Exception e) {
            s_logger.error("Failed to select all " + PATTERN + " records " + dbLogSanitization(getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve all my pattern app log data.");
        }
    }

    //API_KEY
    private static String SELECT_ALL_MY_PATTERN_API_KEY_SQL ="SELECT * from " + PATTERN_TABLE + " WHERE " + API_KEY + " = ?";

    @Override
    public List<YCAppLogMyPattern> selectAllAPIKey(String apiKey) {

        try(Connection ctx = H2DBCreator.getInstance().getConnection();
            PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_MY_PATTERN_API_KEY_SQL))
        {
            // Matches on API key alone, so rows from any organization sharing that key are
            // returned.
            statement.setString(1,apiKey);
            ResultSet resultSet = statement.executeQuery();
            return  mapAll(resultSet);
        }
        catch (Exception e) {
            s_logger.error("Failed to select all " + PATTERN + " records " + dbLogSanitization(getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve all my pattern app log data.");
        }
    }

    private static String DELETE_MY_PATTERNS = "delete from "+ PATTERN_TABLE + " WHERE " + ORG_ID + " = ?" ;
    @Override
    public void deleteByOrgId(int orgId) {
        try(Connection ctx = H2DBCreatorCore.getInstance().getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_MY_PATTERNS))
        {
            statement.setInt(1,orgId);
            // execute is used and its row count discarded, so callers cannot tell whether any rows
            // existed for the org.
            statement.execute();
        }
        catch (Exception e) {
            s_logger.error("Failed to deleteByOrgId  " + PATTERN_TABLE +" "+orgId+ " records " + dbLogSanitization(getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't delete all "+orgId +" records "+ PATTERN_TABLE +" data." );
        }
    }
}
