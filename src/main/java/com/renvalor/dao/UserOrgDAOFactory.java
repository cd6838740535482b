/*
 * Picks the user_org implementation for the teams database, building a new one on each call.
 * POSTGRES and H2 get their own forms; every other type gets the plain JDBC one.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class UserOrgDAOFactory {

    public static UserOrgDAO getUserOrgDAO() {
        switch (DatabaseType.findTeamsDB()) {
            case POSTGRES:
                return new UserOrgPostgresDAO();
            case H2:
                return new UserOrgResidentDAO();
            default:
                return new UserOrgDBDAO();
        }
    }
}
