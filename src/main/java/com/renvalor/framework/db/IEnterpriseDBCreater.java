/*
 * Contract for a database setup backend: hand out JDBC connections, load credentials, report
 * whether config exists, and create or alter the application's tables.
 */
package com.renvalor.framework.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IEnterpriseDBCreater {

    Connection getConnection() throws ClassNotFoundException, SQLException;
    void createLogErrorTable();
    void createYCIncidentsInfoTable();
    void createKeyValueTable();
    boolean isConfigPresent();
    void initCredentials();
    void alterYCIncidentsInfoTable();
    void alterYcIncidentsInfoTableSummaryColumn() throws SQLException;
    void createM3MetricsTables();
}
