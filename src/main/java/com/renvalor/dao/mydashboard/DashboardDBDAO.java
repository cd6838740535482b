/*
 * Implements DashboardDAO on TableDAO; the protected constructor lets a subclass choose another
 * database.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;

/**
 * Dashboards on the cloud database (MySQL).
 */
public class DashboardDBDAO extends TableDAO implements DashboardDAO {

    public DashboardDBDAO() {
        this(DatabaseType.MYSQL);
    }

    protected DashboardDBDAO(DatabaseType databaseType) {
        super(databaseType);
    }

    @Override
    public Boolean isDashboardExists(String dashboardName) {
        // Also false when the query fails, because queryOne then gives null.
        return queryOne("SELECT dashboard_id FROM dashboard WHERE dashboard_name = ?", rs -> rs.getInt(1), dashboardName) != null;
    }

    @Override
    public int insert(String dashboardName) {
        // Two arguments select TableDAO.insert(String, Object...), not this one-argument method,
        // so this does not call itself.
        return insert("INSERT INTO dashboard (dashboard_name) VALUES (?)", dashboardName);
    }
}
