/*
 * Each call gives a new YCAnalysisLimitDAO bound to the teams database.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class YCAnalysisLimitDAOFactory {

    public static YCAnalysisLimitDAO getYCAnalysisLimitDAO() {
        return new YCAnalysisLimitDAO(DatabaseType.findTeamsDB());
    }
}
