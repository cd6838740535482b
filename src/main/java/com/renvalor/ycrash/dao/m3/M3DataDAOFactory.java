/*
 * Chooses the implementation of each M3 data access interface from the database type that
 * DatabaseType.findM3SamplesDB() reports. Every getter builds a new instance on each call, stores
 * it in its public static field and returns that field; MySQL makes every getter throw
 * UnsupportedOperationException. Types without a matching case leave the field untouched, so the
 * getter returns whatever an earlier call stored, or null if none did.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.util.DatabaseType;
import com.renvalor.ycrash.dao.m3.h2.GCMetricsH2DAO;
import com.renvalor.ycrash.dao.m3.h2.LPH2DAO;
import com.renvalor.ycrash.dao.m3.h2.M3ActionsH2DAO;
import com.renvalor.ycrash.dao.m3.h2.ResponseTimeMetricsH2DAO;
import com.renvalor.ycrash.dao.m3.h2.TDMetricsH2DAO;
import com.renvalor.ycrash.dao.m3.h2.TopMetricsH2DAO;
import com.renvalor.ycrash.dao.m3.h2.TransactionsH2DAO;
import com.renvalor.ycrash.dao.m3.mssql.GCMetricsMSSQLDAO;
import com.renvalor.ycrash.dao.m3.mssql.M3ActionsMSSQLDAO;
import com.renvalor.ycrash.dao.m3.mssql.TDMetricsMSSQLDAO;
import com.renvalor.ycrash.dao.m3.mssql.TopMetricsMSSQLDAO;
import com.renvalor.ycrash.dao.m3.postgresEE.GCMetricsPostgresSQLDAO;
import com.renvalor.ycrash.dao.m3.postgresEE.LPPostgresDAO;
import com.renvalor.ycrash.dao.m3.postgresEE.M3ActionsPostgresSQLDAO;
import com.renvalor.ycrash.dao.m3.postgresEE.ResponseTimeMetricsPostgresSQLDAO;
import com.renvalor.ycrash.dao.m3.postgresEE.TDMetricsPostgresSQLDAO;
import com.renvalor.ycrash.dao.m3.postgresEE.TopMetricsPostgresSQLDAO;
import com.renvalor.ycrash.dao.m3.postgresEE.TransactionsPostgresDAO;

public class M3DataDAOFactory {

    /**
     * Each field holds the instance built by the latest call to its getter, and is what that
     * getter returns when the database type has no case.
     */
    public static GCMetricsDAO gcMetricsDAO;
    public static TDMetricsDAO tdMetricsDAO;
    public static TopMetricsDAO topMetricsDAO;
    public static M3ActionsDAO m3ActionsDAO;
    public static ResponseTimeMetricsDAO responsetimeMetricsDAO;
    public static TransactionsDAO transactionsDAO;
    public static LPDAO lpDAO;

    public static GCMetricsDAO getGCMetricInstance() {
        // The type is looked up on every call rather than kept, so a change in the reported type
        // takes effect on the next call.
        DatabaseType databaseType = DatabaseType.findM3SamplesDB();
        switch (databaseType) {
            case H2 :
                gcMetricsDAO = new GCMetricsH2DAO();
                break;
            case MSSQL:
                gcMetricsDAO = new GCMetricsMSSQLDAO();
                break;
            case MYSQL:
                // MySQL throws instead of falling through, so callers get an exception rather than
                // an earlier or null instance.
                throw new UnsupportedOperationException("MySQL DB is not supported!");
            case POSTGRES:
                gcMetricsDAO = new GCMetricsPostgresSQLDAO();
                break;
            // Any other type keeps the previous gcMetricsDAO, possibly null.
            default:
                break;
        }
        return gcMetricsDAO;
    }
    public static TDMetricsDAO getTDMetricInstance() {
        // Same selection as getGCMetricInstance, yielding the TDMetrics classes for H2, MSSQL and
        // Postgres.
        DatabaseType databaseType = DatabaseType.findM3SamplesDB();
        switch (databaseType) {
            case H2 :
                tdMetricsDAO = new TDMetricsH2DAO();
                break;
            case MSSQL:
                tdMetricsDAO = new TDMetricsMSSQLDAO();
                break;
            case MYSQL:
                throw new UnsupportedOperationException("MySQL DB is not supported!");
            case POSTGRES:
                tdMetricsDAO = new TDMetricsPostgresSQLDAO();
                break;
            default:
                break;
        }
        return tdMetricsDAO;
    }

    public static TopMetricsDAO getTopMetricInstance() {
        // Same selection for the top metrics classes; this getter and the GC, TD and actions
        // getters are the only ones with an MSSQL case.
        DatabaseType databaseType = DatabaseType.findM3SamplesDB();
        switch (databaseType) {
            case H2 :
                topMetricsDAO = new TopMetricsH2DAO();
                break;
            case MSSQL:
                topMetricsDAO = new TopMetricsMSSQLDAO();
                break;
            case MYSQL:
                throw new UnsupportedOperationException("MySQL DB is not supported!");
            case POSTGRES:
                topMetricsDAO = new TopMetricsPostgresSQLDAO();
                break;
            default:
                break;
        }
        return topMetricsDAO;
    }

    public static M3ActionsDAO getM3ActionsInstance() {
        // Same selection for actions; every call replaces m3ActionsDAO with a fresh instance.
        DatabaseType databaseType = DatabaseType.findM3SamplesDB();
        switch (databaseType) {
            case H2 :
                m3ActionsDAO = new M3ActionsH2DAO();
                break;
            case MSSQL:
                m3ActionsDAO = new M3ActionsMSSQLDAO();
                break;
            case MYSQL:
                throw new UnsupportedOperationException("MySQL DB is not supported!");
            case POSTGRES:
                m3ActionsDAO = new M3ActionsPostgresSQLDAO();
                break;
            default:
                break;
        }
        return m3ActionsDAO;
    }  public static ResponseTimeMetricsDAO getResponseTimeMetricsDAO() {
        // There is no MSSQL case here, so with MSSQL this falls to default and returns the
        // previous responsetimeMetricsDAO, which is null unless it was set earlier.
        DatabaseType databaseType = DatabaseType.findM3SamplesDB();
        switch (databaseType) {
            case H2 :
                responsetimeMetricsDAO = new ResponseTimeMetricsH2DAO();
                break;
            case MYSQL:
                throw new UnsupportedOperationException("MySQL DB is not supported!");
            case POSTGRES:
                responsetimeMetricsDAO = new ResponseTimeMetricsPostgresSQLDAO();
                break;
            default:
                break;
        }
        return responsetimeMetricsDAO;
    }

    public static TransactionsDAO getTransactionsDAO() {
        // As with response times, only H2 and Postgres build an instance; MSSQL returns the
        // earlier value or null.
        DatabaseType databaseType = DatabaseType.findM3SamplesDB();
        switch (databaseType) {
            case H2 :
                transactionsDAO = new TransactionsH2DAO();
                break;
            case MYSQL:
                throw new UnsupportedOperationException("MySQL DB is not supported!");
            case POSTGRES:
                transactionsDAO = new TransactionsPostgresDAO();
                break;
            default:
                break;
        }
        return transactionsDAO;
    }

    public static LPDAO getLPDAO() {
        // Like getTransactionsDAO, MSSQL and any unlisted type return the last stored lpDAO or
        // null.
        DatabaseType databaseType = DatabaseType.findM3SamplesDB();
        switch (databaseType) {
            case H2 :
                lpDAO = new LPH2DAO();
                break;
            case MYSQL:
                throw new UnsupportedOperationException("MySQL DB is not supported!");
            case POSTGRES:
                lpDAO = new LPPostgresDAO();
                break;
            default:
                break;
        }
        return lpDAO;
    }
}
