/*
 * Builds a new LicenseeOrgDAO on each call, bound to the database that DatabaseType.findTeamsDB
 * returns.
 */
package com.renvalor.dao;

import com.renvalor.framework.connector.LicenseeOrgDAO;
import com.renvalor.util.DatabaseType;

public class LicenseeOrgDAOFactory {

    public static LicenseeOrgDAO getLicenseeOrgDao() {
        return new LicenseeOrgDAO(DatabaseType.findTeamsDB());
    }
}
