/*
 * Decides which database backs each feature. Every public finder defers to findEnterpriseDB when
 * AppOffering reports an enterprise offering. Otherwise each finder returns a fixed type: POSTGRES
 * for the two M3 finders and MYSQL for the rest.
 */
package com.renvalor.util;

import com.renvalor.framework.connector.PostgressJDBCConnector;
import com.renvalor.framework.db.MSSQLDBCreater;

public enum DatabaseType {

	H2, MYSQL, MSSQL, POSTGRES;
	
	/**
	 * Checks run in priority order, so with both Postgres and MSSQL configured the result is
	 * POSTGRES. With neither configured it falls back to the embedded H2.
	 */
	private static DatabaseType findEnterpriseDB() {
		if (PostgressJDBCConnector.isConfigPresent()) {
			return DatabaseType.POSTGRES;
		}
		if (MSSQLDBCreater.getInstance().isConfigPresent()) {
			return DatabaseType.MSSQL;
		}
		return DatabaseType.H2;
	}
	
	public static DatabaseType findTeamsDB() {
		if (AppOffering.isEnterprise()) {
			return findEnterpriseDB();
		}
		return DatabaseType.MYSQL;
	}
	
	/**
	 * Outside enterprise the M3 lookups fall back to POSTGRES. The others use MYSQL.
	 */
	public static DatabaseType findM3DB() {
		if (AppOffering.isEnterprise()) {
			return findEnterpriseDB();
		}
		return DatabaseType.POSTGRES;
	}

	public static DatabaseType findCalendarDB() {
		if (AppOffering.isEnterprise()) {
			return findEnterpriseDB();
		}
		return DatabaseType.MYSQL;
	}
	
	/**
	 * Mirrors findM3DB, giving POSTGRES outside enterprise.
	 */
	public static DatabaseType findM3SamplesDB() {
		if (AppOffering.isEnterprise()) {
			return findEnterpriseDB();
		}
		return DatabaseType.POSTGRES;
	}

	public static DatabaseType findYcIncidentsDB() {
		if (AppOffering.isEnterprise()) {
			return findEnterpriseDB();
		}
		return DatabaseType.MYSQL;
	}

	public static DatabaseType findLogErrorDB() {
		if (AppOffering.isEnterprise()) {
			return findEnterpriseDB();
		}
		return DatabaseType.MYSQL;
	}
}
