/*
 * Picks the key_value data-access implementation that matches the database type reported by
 * DatabaseType.findCalendarDB(), creating a new instance on each call.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.util.DatabaseType;

public class KeyValueDAOFactory {

    /**
     * Shared static holder that is overwritten on every getDAOInstance() call, so concurrent
     * callers may see each other's instance.
     */
    public static KeyValueDAO keyvalueDao;

    public static KeyValueDAO getDAOInstance() {

        DatabaseType currentDBType = DatabaseType.findCalendarDB();
        switch (currentDBType) {
            case MYSQL:
                keyvalueDao = new KeyValueRemoteDAO();
                break;
            case MSSQL:
                keyvalueDao = new KeyValueRemoteMSSQLDAO();
                break;
            case H2:
                keyvalueDao = new KeyValueResidentDAO();
                break;
            case POSTGRES:
                keyvalueDao = new KeyValuePostgresDAO();
                break;
            // For an unmatched type the field keeps whatever an earlier call stored, or stays null
            // if no earlier call matched.
            default:
                break;
        }

        return keyvalueDao;

    }

}
