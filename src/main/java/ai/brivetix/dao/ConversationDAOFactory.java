/*
 * Builds a new conversation store on each call, chosen by the database type
 * DatabaseType.findTeamsDB reports.
 */
package ai.brivetix.dao;

import com.renvalor.util.DatabaseType;

public class ConversationDAOFactory {
    public static ConversationDAO conDao = null;
    
    public static ConversationDAO getDAO() {
        switch(DatabaseType.findTeamsDB()) {
        case H2:
            conDao = new ConversationResidentDAO();
            break;
        case MYSQL:
            conDao = new ConversationDBDAO();
            break;
        case POSTGRES:
            conDao = new ConversationPostgresDAO();
            break;
        // Other types leave conDao untouched, so the earlier instance, or null, is returned.
        default:
            break;
        }
        return conDao;
    }
}
