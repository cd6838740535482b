/*
 * Builds a new OrgDAO on each call, on the teams database from DatabaseType.findTeamsDB.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class OrgDAOFactory {

    public static OrgDAO getOrgDAO() {
        return new OrgDAO(DatabaseType.findTeamsDB());
    }
}
