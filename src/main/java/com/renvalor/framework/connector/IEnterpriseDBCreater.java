package com.renvalor.framework.connector;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * All enterprise connectors have to implement this interface to create the common cloud db
 */
public interface IEnterpriseDBCreater {
    /**
     * Connection to the schema used to create all required tables
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public Connection getConnection() throws ClassNotFoundException, SQLException;

    /**
     * Check if the system is configured with the config required for table creation
     *
     * @return true if the required config is present
     */
    public boolean isConfigPresent();

    /**
     * Initialize db credentials
     */
    public void initCredentials();

    /**
     * Create the user table
     */
    public void createUserTable();

    /**
     * All the table creation methods go here
     */
    public void createSeatLicenseTrackerTable();

    /**
     * Each create method takes no arguments, so table names and column definitions are fixed by
     * the implementing connector.
     */
    public void createYCAnalysisLimitTable();

    public void createOrgTable();

    public void createUserOrgTable();

    public void createIdpGroupMapperTable();

    public void createLicenseeOrgTable();

    public void createLogErrorTable();

    public void createYCIncidentsInfoTable();

    public void createKeyValueTable();
    
    public void alterYCIncidentsInfoTable();

    public void createGCMetricsTables();
    
    public void createRole();

    public void insertRoles();

	public void updateUserOrg();
	
	/**
	 * Unlike the fixed creators above, both the index name and the target table name come from the
	 * caller.
	 */
	public void createIndex(String indexName, String tableName);

}
