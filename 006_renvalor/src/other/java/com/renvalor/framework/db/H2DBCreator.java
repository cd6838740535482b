/*
 * Sets up a file-based H2 database under the upload directory and hands out JDBC connections to
 * it. The static initializer runs createDB when the class loads, and createDB creates the
 * log_error table only for the enterprise offering. Failures at every step are logged and not
 * thrown, so callers see missing tables only as later query errors.
 */
package com.renvalor.framework.db;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class H2DBCreator {

    private static final Logger s_logger = LogManager.getLogger(H2DBCreator.class);

    private static final String DB_DRIVER = "org.h2.Driver";
    /**
     * The path is fixed once, at class initialization. AUTO_SERVER=TRUE is the H2 option that lets
     * several processes open the same database file. This field must stay declared above the
     * static block, or createDB would run while the URL is still null.
     */
    private static final String DB_URL    = "jdbc:h2:" + dbFilePath() + ";AUTO_SERVER=TRUE";
    private static final String DB_USER   = "username";
    private static final String DB_PASSWORD = "password";

    static{
	createDB();
    }


    public static String dbFilePath(){

	//Get upload directory
	String uploadDir = FileUtil.getUploadDirAbsFilePath();

	// A blank upload directory falls back to the working directory, giving "./database/yc-db".
	uploadDir = !StringUtil.isValid(uploadDir) ? "." : uploadDir;

	// The separator check avoids doubled separators: "/data/" and "/data" both give
	// "/data/database/yc-db".
	return (new StringBuilder(uploadDir))
		.append(uploadDir.endsWith(File.separator) ? "" : File.separatorChar)
		.append("database")
		.append(File.separator)
		.append("yc-db")
		.toString();
    }

    public static Connection getConnection() throws ClassNotFoundException, SQLException {
	 // Loading the driver class registers it with DriverManager before the connection is
	 // requested.
	 Class.forName(DB_DRIVER);
	 return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
    }

    public static void createDB(){

     try{
        if(AppOffering.isEnterprise()){

           s_logger.info("Local DB creation started.");

           createLogErrorTable();

           s_logger.info("Local DB created.");

        }else{

           s_logger.info("Local DB will not be created!");
        }

     }
     catch(Exception e){
	s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
     }
    }

    public static void createLogErrorTable(){

	try(Connection conn = getConnection();
            Statement stmt = conn.createStatement()){ 

            // IF NOT EXISTS makes repeated class loads or calls harmless once the table exists.
            String createUserTableSQL = "CREATE TABLE IF NOT EXISTS log_error (" +
                            "log_error_id INT AUTO_INCREMENT PRIMARY KEY, " +
                            "org VARCHAR(255), " +
                            "app VARCHAR(255), " +
                            "log_file VARCHAR(255), " +
                            "match_pattern VARCHAR(1250), " + 
                            "raw_log_line VARCHAR(1250), " + 
                            "occurred_at TIMESTAMP, " +
                            "last_updated_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + 
                            ")";

            stmt.executeUpdate(createUserTableSQL);

            s_logger.info("log_error table created successfully.");
           
 	}
 	catch(Exception e){
	    s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
	}
    }


    /**
     * Counts rows of the quoted "user" table, which this class does not create. Any failure, such
     * as a missing table, yields 0.
     */
    public static int userRowCount(){

	int count = 0;

	try(Connection conn = getConnection();
	    Statement stmt = conn.createStatement()){ 

	    try(ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM \"user\"")){
	
	    	if (rs.next()) {
	            count = rs.getInt(1);
	    	}
	    }
	}
	catch(Exception e){
	    s_logger.error("Failed to get row count: " + ExceptionUtil.getDetails(e));
	}

	return count;
    }

}
