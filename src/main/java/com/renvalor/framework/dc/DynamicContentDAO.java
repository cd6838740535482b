/*
 * Looks up one piece of dynamic content by its type, always against the MySQL database chosen in
 * the constructor. It uses TableDAO's queryOne with a mapper that reads only the content column.
 */
package com.renvalor.framework.dc;

import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;

/**
 * Dynamic content (HTML snippets shown on the dashboards), by type: table dynamic_content
 * (type, content) of the hosted database.
 */
public class DynamicContentDAO extends TableDAO {

	public DynamicContentDAO() {
		super(DatabaseType.MYSQL);
	}

	/** The content of the type; null when there is none. */
	public String selectDynamicContentByType(String type) {
		return queryOne("SELECT content FROM dynamic_content WHERE type = ?", rs -> rs.getString("content"), type);
	}
}
