package com.renvalor.license.dao;

import com.renvalor.dao.TableDAO;
import com.renvalor.license.entity.TrialData;
import com.renvalor.util.DatabaseType;

import java.util.List;

/**
 * Trial licences (trial, MySQL), latest first.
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
}
