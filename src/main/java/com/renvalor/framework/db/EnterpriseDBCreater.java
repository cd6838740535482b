/*
 * Base for setting up the enterprise local database. init sets up credentials and then calls
 * createDB, which creates and alters the local tables in a fixed order, but only when AppOffering
 * reports an enterprise offering.
 */
package com.renvalor.framework.db;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EnterpriseDBCreater implements IEnterpriseDBCreater {
	private static final Logger s_logger = LogManager.getLogger(EnterpriseDBCreater.class);

	protected void init() {
		initCredentials();
		createDB();
	}

	public void createDB() {
		try {
			if (AppOffering.isEnterprise()) {
				s_logger.info("Local DB creation started.");

				createResourceTables();
				createLogErrorTable();
				createYCIncidentsInfoTable();
				createKeyValueTable();
				// The alter steps run after the create steps because they change the incidents
				// table created just before.
				alterYCIncidentsInfoTable();
				alterYcIncidentsInfoTableSummaryColumn();
				createM3MetricsTables();

				s_logger.info("Local DB created.");
			} else {
				s_logger.info("Local DB will not be created!");
			}
		} catch (Exception e) {
			// An exception from any step ends the sequence here and skips the later steps. It is
			// logged, not rethrown.
			s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The tables the DAOs query, from the DDL files shipped under sql/h2 on the classpath.
	 */
	protected void createResourceTables() throws Exception {
		try (java.sql.Connection connection = getConnection()) {
			SQLResourceRunner.run(connection, "sql/h2");
		}
	}
}
