/*
 * Stores and looks up API keys in the MySQL database. Keys are found by their own text or by user,
 * and new keys are inserted with their rate limit and source address. All rows go through the one
 * toData mapper.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The api_access table of the free offering (MySQL): API keys handed out at registration.
 */
public class APIAccessDAO extends TableDAO {

    public APIAccessDAO() {
        super(DatabaseType.MYSQL);
    }

    public APIAccessData select(String apiKey) {
        // Exact match on the key text; the result is a single row or whatever queryOne gives when
        // no row matches.
        return queryOne("SELECT * FROM api_access WHERE api_key = ?", APIAccessDAO::toData, apiKey);
    }

    /** The user's latest key (each registration adds one); null when the user has none. */
    public APIAccessData selectByUserId(int userId) {
        // The LIMIT 1 with the descending id returns the newest row, which is the one with the
        // highest auto-assigned id.
        return queryOne("SELECT * FROM api_access WHERE user_id = ? ORDER BY api_access_id DESC LIMIT 1", APIAccessDAO::toData, userId);
    }

    /**
     * Maps one row to the data bean; every column the inserts write is read back here.
     */
    private static APIAccessData toData(ResultSet rs) throws SQLException {
        APIAccessData data = new APIAccessData();
        data.setApiAccessId(rs.getInt("api_access_id"));
        data.setUserId(rs.getInt("user_id"));
        data.setApiKey(rs.getString("api_key"));
        data.setMaxCount(rs.getInt("max_count"));
        data.setTimePeriod(rs.getInt("time_period"));
        data.setIpAddress(rs.getString("ip_address"));
        return data;
    }

    public int insert(int userId, String apiKey, int maxCount, int timePeriod, String ipAddress) {
        // The bound values follow the column order of the statement, so adding a column means
        // changing both lists together.
        return insert("INSERT INTO api_access (user_id, api_key, max_count, time_period, ip_address) VALUES (?, ?, ?, ?, ?)",
                userId, apiKey, maxCount, timePeriod, ipAddress);
    }
}
