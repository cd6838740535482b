/*
 * Builds a new IdpGroupMapperDAO on each call, on the database that DatabaseType.findTeamsDB
 * returns.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class IdpGroupMapperDAOFactory {

    public static IdpGroupMapperDAO getIdpGroupMapperDAO() {
        return new IdpGroupMapperDAO(DatabaseType.findTeamsDB());
    }
}
