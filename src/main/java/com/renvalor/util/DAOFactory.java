/*
 * Builds the log-error DAO for the database type that DatabaseType.findLogErrorDB reports, making
 * a new instance on each call; a POSTGRES result raises UnsupportedOperationException instead of
 * returning a DAO.
 */
package com.renvalor.util;

import io.cyrizo.dao.logerror.LogErrorDAO;
import io.cyrizo.dao.logerror.LogErrorDBDAO;
import io.cyrizo.dao.logerror.LogErrorRemoteMSSQLDAO;
import io.cyrizo.dao.logerror.LogErrorResidentDBDAO;

public class DAOFactory {

	public static LogErrorDAO getLogErrorDAO() {
		DatabaseType databaseType = DatabaseType.findLogErrorDB();
		// Outside enterprise findLogErrorDB yields MYSQL, so only enterprise setups can reach the
		// H2, MSSQL or POSTGRES branches.
		switch (databaseType) {
			case H2:
				return new LogErrorResidentDBDAO();
			case MSSQL:
				return new LogErrorRemoteMSSQLDAO();
			case MYSQL:
				return new LogErrorDBDAO();
			case POSTGRES:
				throw new UnsupportedOperationException("PostGres DB is not supported!");
			default:
				throw new UnsupportedOperationException("Unable to select DB for this feature");
	    }
	}
	
}
