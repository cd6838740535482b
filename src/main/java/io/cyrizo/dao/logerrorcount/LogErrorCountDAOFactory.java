package io.cyrizo.dao.logerrorcount;

/**
 * DAO Factory class
 *
 */
public class LogErrorCountDAOFactory {
	
	/**
	 * This method returns LogErrorCount DAO object
	 * 
	 * @return LogErrorCountDAO - implementation object. 
	 */
	public static LogErrorCountDAO getLogErrorCountDAO() {
		// Always returns a new CyriZo-based instance; the DB variant is never chosen here.
		return new LogErrorCountLSDAO();
	}

}
