/*
 * Each call builds a new incidents DAO for the type that DatabaseType.findYcIncidentsDB reports,
 * stores it in the public static field and returns that field.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.util.DatabaseType;

public class YCIncidentsDAOFactory {
    public static YCIncidentsDAO ycIncidentsDAO;

    public static YCIncidentsDAO getYCIncidentsDAO() {

        DatabaseType dbType = DatabaseType.findYcIncidentsDB();
        switch (dbType) {
            case H2:
                ycIncidentsDAO = new YCIncidentsResidentDAO();
                break;
            case MYSQL:
                ycIncidentsDAO = new YCIncidentsRemoteDAO();
                break;
            case MSSQL:
                ycIncidentsDAO = new YCIncidentsRemoteMSSQLDAO();
                break;
            case POSTGRES:
                ycIncidentsDAO = new YcIncidentsPostgresDAO();
                break;
        }

        return ycIncidentsDAO;
    }
}
