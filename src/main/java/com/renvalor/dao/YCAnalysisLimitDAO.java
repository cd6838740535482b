/*
 * Reads one team limit row by id into a YCAnalysisLimit, on the database given to the constructor.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCAnalysisLimit;
import com.renvalor.util.DatabaseType;

/**
 * Team limits (yc_analysis_limit).
 */
public class YCAnalysisLimitDAO extends TableDAO {

    public YCAnalysisLimitDAO(DatabaseType databaseType) {
        super(databaseType);
    }

    public YCAnalysisLimit selectByYCAnalysisLimitId(int ycAnalysisLimitId) {
        // Only the id and the two monthly limits are copied, and a SQL NULL limit reads as 0. The
        // result is null when no row matches or the query fails.
        return queryOne("SELECT * FROM yc_analysis_limit WHERE yc_analysis_limit_id = ?", rs -> {
            YCAnalysisLimit limit = new YCAnalysisLimit();
            limit.setYcAnalysisLimitId(rs.getInt("yc_analysis_limit_id"));
            limit.setIcMonthlyLimit(rs.getInt("ic_monthly_limit"));
            limit.setAcMonthlyLimit(rs.getInt("ac_monthly_limit"));
            return limit;
        }, ycAnalysisLimitId);
    }
}
