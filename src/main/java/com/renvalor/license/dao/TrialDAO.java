/*
 * Reads and updates the MySQL trial table through the inherited query and update helpers. select
 * maps each matching row to a TrialData that holds only the id, user and app, so trial_start is
 * never read here, and the newest trial comes first. The IS NULL guard in updateTrialStart keeps
 * the first start time: the first call on a new trial returns 1, and any later call or an unknown
 * id returns 0.
 */
package com.renvalor.license.dao;

import com.renvalor.dao.TableDAO;
import com.renvalor.license.entity.TrialData;
import com.renvalor.util.DatabaseType;

import java.util.List;

/**
 * Trial licences (trial, MySQL), latest first; a trial starts (trial_start) when its request is verified.
 */
public class TrialDAO extends TableDAO {

    public TrialDAO() {
        super(DatabaseType.MYSQL);
    }

    public List<TrialData> select(int userId, String app) {
        return query("SELECT trial_id, user_id, app FROM trial WHERE user_id = ? AND app = ? ORDER BY trial_id DESC", rs -> {
            TrialData data = new TrialData();
            data.setTrialId(rs.getInt("trial_id"));
            data.setUserId(rs.getInt("user_id"));
            data.setApp(rs.getString("app"));
            return data;
        }, userId, app);
    }

    /** Starts the trial now unless it has started already; gives the count of rows changed. */
    public int updateTrialStart(int trialId) {
        return update("UPDATE trial SET trial_start = CURRENT_TIMESTAMP WHERE trial_id = ? AND trial_start IS NULL", trialId);
    }
}
