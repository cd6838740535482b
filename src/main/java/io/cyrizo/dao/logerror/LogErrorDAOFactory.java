/*
 * Picks a LogErrorDAO implementation from the configured log-error database type. Each call
 * creates a new instance and also stores it in the shared static field.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.util.DatabaseType;

public class LogErrorDAOFactory {
    public static LogErrorDAO logErrorDao;

    public static LogErrorDAO getLogErrorDAO() {

        switch (DatabaseType.findLogErrorDB()){

            case POSTGRES:
                logErrorDao = new LogErrorPostgresDAO();
                break;
            case MYSQL:
                logErrorDao = new LogErrorDBDAO();
                break;

            case H2:
                logErrorDao = new LogErrorResidentDBDAO();
                break;

            case MSSQL:
                logErrorDao = new LogErrorRemoteMSSQLDAO();
                break;

            // For any other type the field keeps whatever an earlier call set, which may be null,
            // and that value is returned.
            default:
                break;

        }
        return logErrorDao;
    }
}
