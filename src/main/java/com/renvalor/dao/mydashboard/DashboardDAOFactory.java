/*
 * Builds a new DashboardResidentDAO on enterprise offerings, otherwise a new DashboardDBDAO, on
 * each call.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.util.AppOfferingEnum;

public class DashboardDAOFactory {
    public static DashboardDAO getDashboardDAO() {
        return AppOfferingEnum.isEnterprise() ? new DashboardResidentDAO() : new DashboardDBDAO();
    }
}
