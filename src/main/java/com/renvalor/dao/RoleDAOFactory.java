/*
 * Builds a new RoleDAO on each call, on the teams database from DatabaseType.findTeamsDB.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class RoleDAOFactory {

    public static RoleDAO getRoleDAO() {
        return new RoleDAO(DatabaseType.findTeamsDB());
    }
}
