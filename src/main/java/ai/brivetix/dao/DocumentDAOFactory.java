/*
 * Builds a new document store on each call, chosen by the database type DatabaseType.findTeamsDB
 * reports.
 */
package ai.brivetix.dao;

import com.renvalor.util.DatabaseType;

public class DocumentDAOFactory {
    public static DocumentsDAO documentDao = null;
    
    public static DocumentsDAO getDAO() {
        switch(DatabaseType.findTeamsDB()) {
        case H2:
            documentDao = new DocumentResidentDAO();
            break;
        case MYSQL:
            documentDao = new DocumentDBDAO();
            break;
        case POSTGRES:
            documentDao = new DocumentPostgresDAO();
            break;
        // Other types leave documentDao untouched, so the earlier instance, or null, is returned.
        default:
            break;
        }
        return documentDao;
    }
}
