/*
 * Reads and writes cloud_trial on MySQL through TableDAO's queryOne and insert, binding the
 * trailing arguments to the placeholders in order.
 */
package com.renvalor.dao;

import com.renvalor.entity.CloudTrial;
import com.renvalor.util.DatabaseType;

/**
 * Cloud trials (cloud_trial, MySQL): one row per user and app.
 */
public class CloudTrialDAO extends TableDAO {

    public CloudTrialDAO() {
        super(DatabaseType.MYSQL);
    }

    public CloudTrial selectByCloudTrial(int userId, String app) {
        // Maps the matching row into a CloudTrial; SigninServletExternal treats a null result as
        // no trial yet.
        return queryOne("SELECT * FROM cloud_trial WHERE user_id = ? AND app = ?", rs -> {
            CloudTrial trial = new CloudTrial();
            trial.setCloudTrialId(rs.getInt("cloud_trial_id"));
            trial.setUserId(rs.getInt("user_id"));
            trial.setApp(rs.getString("app"));
            trial.setLastUpdatedDate(rs.getTimestamp("last_updated"));
            return trial;
        }, userId, app);
    }

    /** Starts the trial now; gives the new row id, or -1. */
    public int insert(int userId, String app) {
        // The database clock sets last_updated, so the start time does not depend on the
        // application server's clock.
        return insert("INSERT INTO cloud_trial (user_id, app, last_updated) VALUES (?, ?, CURRENT_TIMESTAMP)", userId, app);
    }
}
