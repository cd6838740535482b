/*
 * Reads and writes a team's threshold rows, always on the teams database. A team has one global
 * row, marked by a NULL app_name, and app rows named by app_name. Each method targets either the
 * global row with IS NULL or an app row with app_name = ?, never both. Threshold values travel as
 * strings. Reads share map, and writes return TableDAO row counts, 0 on failure.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCThreshold;
import com.renvalor.util.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Alert thresholds of a team (yc_threshold): the team's global row (app_name NULL) and one row
 * per app that overrides it.
 */
public class YCThresholdDAO extends TableDAO {
    /**
     * Column order used by insert; the placeholders after org_id and app_name must follow it.
     */
    private static final String COLUMNS = "gc_pause_time_limit, gc_throughput_limit, cpu_percentage_limit,"
            + " memory_percentage_limit, disk_percentage_limit, thread_cpu_percentage, socket_threads_size";

    public YCThresholdDAO() {
        super(DatabaseType.findTeamsDB());
    }

    /**
     * A static helper that builds a fresh DAO on each call. It returns every row of the team, the
     * global one included.
     */
    public static List<YCThreshold> select(int orgId) {
        YCThresholdDAO dao = new YCThresholdDAO();
        return dao.query("SELECT * FROM yc_threshold WHERE org_id = ?", YCThresholdDAO::map, orgId);
    }

    public static List<String> getAppNamesYCThreshold(int orgId) {
        // IS NOT NULL leaves out the global row.
        return new YCThresholdDAO().query("SELECT app_name FROM yc_threshold WHERE org_id = ? AND app_name IS NOT NULL",
                rs -> rs.getString("app_name"), orgId);
    }

    public YCThreshold selectByOrgId(int orgId, String appName) {
        // app_name = NULL is never true in SQL, so a null appName finds no row; the global row
        // needs selectByOrgIdForGlobal.
        return queryOne("SELECT * FROM yc_threshold WHERE org_id = ? AND app_name = ?", YCThresholdDAO::map, orgId, appName);
    }

    /** The team's global row (appName is not used: the global row has none). */
    public YCThreshold selectByOrgIdForGlobal(int orgId, String appName) {
        return queryOne("SELECT * FROM yc_threshold WHERE org_id = ? AND app_name IS NULL", YCThresholdDAO::map, orgId);
    }

    public Boolean selectGenericErrorByOrgId(int orgId) {
        // Null when the team has no global row or the query fails; a stored NULL flag reads as
        // false.
        return queryOne("SELECT generic_error FROM yc_threshold WHERE org_id = ? AND app_name IS NULL",
                rs -> rs.getBoolean("generic_error"), orgId);
    }

    public int insert(int orgId, String appName, String gcPauseTimeLimit, String gcThroughputLimit, String cpuPercentageLimit,
                      String memoryPercentageLimit, String diskPercentageLimit, String threadCpuPercentage,
                      String socketThreadsSize, boolean genericError) {
        // Ten placeholders: org_id, app_name, the seven COLUMNS, then generic_error. It returns
        // the row count, not a key. A null appName writes a global row.
        return update("INSERT INTO yc_threshold (org_id, app_name, " + COLUMNS + ", generic_error) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                orgId, appName, gcPauseTimeLimit, gcThroughputLimit, cpuPercentageLimit, memoryPercentageLimit,
                diskPercentageLimit, threadCpuPercentage, socketThreadsSize, genericError);
    }

    public int updateByOrgIdGlobal(String gcPauseTimeLimit, String gcThroughputLimit, String cpuPercentageLimit,
                                   String memoryPercentageLimit, String diskPercentageLimit, String threadCpuPercentage,
                                   String socketThreadsSize, int orgId, String appName) {
        // appName is not bound, so only the global row changes; generic_error is left as it is.
        return update("UPDATE yc_threshold SET gc_pause_time_limit = ?, gc_throughput_limit = ?, cpu_percentage_limit = ?,"
                + " memory_percentage_limit = ?, disk_percentage_limit = ?, thread_cpu_percentage = ?, socket_threads_size = ?"
                + " WHERE org_id = ? AND app_name IS NULL", gcPauseTimeLimit, gcThroughputLimit, cpuPercentageLimit,
                memoryPercentageLimit, diskPercentageLimit, threadCpuPercentage, socketThreadsSize, orgId);
    }

    public int updateByOrgId(String gcPauseTimeLimit, String gcThroughputLimit, String diskPercentageLimit,
                             String memoryPercentageLimit, String cpuPercentageLimit, String threadCpuPercentage,
                             String socketThreadsSize, int orgId, String appName) {
        // The argument order here is disk, memory, cpu, unlike the cpu, memory, disk order of
        // updateByOrgIdGlobal. The SQL follows this order, so a caller moving between the two must
        // reorder its arguments.
        return update("UPDATE yc_threshold SET gc_pause_time_limit = ?, gc_throughput_limit = ?, disk_percentage_limit = ?,"
                + " memory_percentage_limit = ?, cpu_percentage_limit = ?, thread_cpu_percentage = ?, socket_threads_size = ?"
                + " WHERE org_id = ? AND app_name = ?", gcPauseTimeLimit, gcThroughputLimit, diskPercentageLimit,
                memoryPercentageLimit, cpuPercentageLimit, threadCpuPercentage, socketThreadsSize, orgId, appName);
    }

    /** Clears the app's own values, so the team's global ones apply to it again. */
    public int updateAppSettingsRows(int orgId, String appName, String thresholdType) {
        // thresholdType is not used. The row stays in place, its threshold values set to NULL and
        // its generic_error kept.
        return update("UPDATE yc_threshold SET gc_pause_time_limit = NULL, gc_throughput_limit = NULL, cpu_percentage_limit = NULL,"
                + " memory_percentage_limit = NULL, disk_percentage_limit = NULL, thread_cpu_percentage = NULL,"
                + " socket_threads_size = NULL WHERE org_id = ? AND app_name = ?", orgId, appName);
    }

    public int deleteByOrgId(int orgId, String appName) {
        // Removes one app row. It never matches the global row, because app_name = ? is never true
        // for NULL.
        return update("DELETE FROM yc_threshold WHERE org_id = ? AND app_name = ?", orgId, appName);
    }

    public int deleteByOrgId(int orgId) {
        // Removes every row of the team, the global row and the app rows alike.
        return update("DELETE FROM yc_threshold WHERE org_id = ?", orgId);
    }

    private static YCThreshold map(ResultSet rs) throws SQLException {
        // Column values go to the YCThreshold constructor in its argument order; a stored NULL
        // generic_error becomes false.
        return new YCThreshold(rs.getInt("org_id"), rs.getString("app_name"), rs.getString("gc_pause_time_limit"),
                rs.getString("gc_throughput_limit"), rs.getString("cpu_percentage_limit"), rs.getString("memory_percentage_limit"),
                rs.getString("disk_percentage_limit"), rs.getString("thread_cpu_percentage"), rs.getString("socket_threads_size"),
                rs.getBoolean("generic_error"));
    }
}
