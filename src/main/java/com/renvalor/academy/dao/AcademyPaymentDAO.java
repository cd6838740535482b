/*
 * Reads academy payment rows from the MySQL database. Both queries pass rows to the one shared
 * mapper, so a new column needs adding in map only once.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Academy payments (ac_payment), latest first.
 */
public class AcademyPaymentDAO extends TableDAO {

    public AcademyPaymentDAO() {
        super(DatabaseType.MYSQL);
    }

    public AcademyPaymentData selectActivePayment(int userId, int courseId, String status, boolean isActive) {
        // The status comparison is an exact match on the stored text, for example
        // PaymentStatus.SUCCEEDED.getStatus(). The descending payment_date order puts the newest
        // matching payment first.
        return queryOne("SELECT * FROM ac_payment WHERE user_id = ? AND course_id = ? AND status = ? AND is_active = ?"
                + " ORDER BY payment_date DESC", AcademyPaymentDAO::map, userId, courseId, status, isActive);
    }

    public List<AcademyPaymentData> selectByUserId(int userId) {
        // Returns every payment of the user, newest first; AcademyUtil.isPaidUser relies on this
        // order and looks only at the first element.
        return query("SELECT * FROM ac_payment WHERE user_id = ? ORDER BY payment_date DESC", AcademyPaymentDAO::map, userId);
    }

    /**
     * Maps one row to a payment bean; is_active is read with getBoolean, so a SQL NULL becomes
     * false.
     */
    private static AcademyPaymentData map(ResultSet rs) throws SQLException {
        AcademyPaymentData data = new AcademyPaymentData();
        data.setAcPaymentId(rs.getInt("ac_payment_id"));
        data.setUserId(rs.getInt("user_id"));
        data.setCourseId(rs.getInt("course_id"));
        data.setStatus(rs.getString("status"));
        data.setActive(rs.getBoolean("is_active"));
        data.setPaymentDate(rs.getTimestamp("payment_date"));
        data.setLastUpdated(rs.getTimestamp("last_updated"));
        return data;
    }
}
