/*
 * Forwards getInstance to the connector package's singleton, so both class names share one pool
 * and the table scripts run only once.
 */
package com.renvalor.framework.db;

/**
 * The SQL Server database by the name DatabaseType uses: the same singleton as
 * framework.connector.MSSQLDBCreater.
 */
public final class MSSQLDBCreater {

    private MSSQLDBCreater() {
    }

    public static com.renvalor.framework.connector.MSSQLDBCreater getInstance() {
        return com.renvalor.framework.connector.MSSQLDBCreater.getInstance();
    }
}
