/*
 * Keeps one reset key per user and app: selectByUserId reads it, insertReset creates the row, and
 * updateResetKey replaces the key and time of an existing row.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

/**
 * The password-reset key mailed to a user, one per user and app (reset_password_key, MySQL).
 */
public class ResetPasswordKeyDAO extends TableDAO {

    public ResetPasswordKeyDAO() {
        super(DatabaseType.MYSQL);
    }

    /** The user's current key for the app; 0 when there is none. */
    public int selectByUserId(int userId, String app) {
        Integer key = queryOne("SELECT reset_key FROM reset_password_key WHERE user_id = ? AND app = ?",
                rs -> rs.getInt("reset_key"), userId, app);
        // A missing row becomes 0, so a stored key of 0 cannot be told apart from no key.
        return key == null ? 0 : key;
    }

    public int updateResetKey(int userId, int resetKey, String app) {
        // Changes nothing when the user has no row for the app yet, so a first key must go through
        // insertReset.
        return update("UPDATE reset_password_key SET reset_key = ?, last_updated = CURRENT_TIMESTAMP WHERE user_id = ? AND app = ?",
                resetKey, userId, app);
    }

    public int insertReset(int userId, int resetKey, String app) {
        return insert("INSERT INTO reset_password_key (user_id, reset_key, app, last_updated) VALUES (?, ?, ?, CURRENT_TIMESTAMP)",
                userId, resetKey, app);
    }
}
