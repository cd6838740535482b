/*
 * Chooses the pattern DAO for the configured samples database, H2 or PostgreSQL, as reported by
 * DatabaseType.findM3SamplesDB on every call. Each match builds a fresh instance, stores it in the
 * public static field and returns it.
 */
package io.cyrizo.mypatterndao;

import com.renvalor.util.DatabaseType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppLogMyPatternDAOFactory {

    private static final Logger s_logger =LogManager.getLogger(YCAppLogMyPatternDAOFactory.class);
    public static YCAppLogMyPatternDAO appLogMyPatternDAO;

    public static YCAppLogMyPatternDAO getappLogMyPatternDAO(){

        switch(DatabaseType.findM3SamplesDB()) {

            case H2:
                appLogMyPatternDAO = new YCAppLogMyPatternH2DAO();
                s_logger.info("H2 DAO factory is getappLogMyPatternDAO :"+appLogMyPatternDAO.getClass());
                break;

            case POSTGRES:
                appLogMyPatternDAO = new YCAppLogMyPatternPostGresDAO();
                s_logger.info("PostGres DAO factory is getappLogMyPatternDAO :"+appLogMyPatternDAO.getClass());
                break;

            // Other database types leave the shared field as an earlier call set it.
            default:
                break;
        }

        s_logger.info("Dao factory is getappLogMyPatternDAO :"+appLogMyPatternDAO.getClass());

        return  appLogMyPatternDAO;

    }
}
