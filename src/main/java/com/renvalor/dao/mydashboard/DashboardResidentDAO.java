/*
 * Reuses every DashboardDBDAO query unchanged and only points them at the teams database.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.util.DatabaseType;

/**
 * Dashboards on the enterprise database (findTeamsDB: the resident H2 unless another is configured).
 */
public class DashboardResidentDAO extends DashboardDBDAO {

    public DashboardResidentDAO() {
        super(DatabaseType.findTeamsDB());
    }
}
