/*
 * Each call gives a new DashboardOrgDAO, its database chosen by whether the offering is
 * enterprise.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.DatabaseType;

public class DashboardOrgDAOFactory {

    public static DashboardOrgDAO getDashboardOrgDAO() {
        // Enterprise offerings keep dashboards with their teams; every other offering uses MySQL.
        return new DashboardOrgDAO(AppOfferingEnum.isEnterprise() ? DatabaseType.findTeamsDB() : DatabaseType.MYSQL);
    }
}
