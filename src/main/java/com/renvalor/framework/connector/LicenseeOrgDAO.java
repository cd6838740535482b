/*
 * Reads and deletes licensee_org rows through the query helpers inherited from TableDAO, on
 * whichever database type the caller passes in. Both selects turn a row into a LicenseeOrg with
 * map. TableDAO decides what queryOne returns when no row, or more than one, matches.
 */
package com.renvalor.framework.connector;

import com.renvalor.dao.TableDAO;
import com.renvalor.entity.LicenseeOrg;
import com.renvalor.util.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Licensee teams of the enterprise edition (licensee_org).
 */
public class LicenseeOrgDAO extends TableDAO {

    public LicenseeOrgDAO(DatabaseType databaseType) {
        super(databaseType);
    }

    public LicenseeOrg selectByLicenseeName(String licenseeName) {
        return queryOne("SELECT * FROM licensee_org WHERE licensee_name = ?", LicenseeOrgDAO::map, licenseeName);
    }

    public LicenseeOrg selectByOrgId(int orgId) {
        return queryOne("SELECT * FROM licensee_org WHERE org_id = ?", LicenseeOrgDAO::map, orgId);
    }

    public int deleteByOrgId(int orgId) {
        return update("DELETE FROM licensee_org WHERE org_id = ?", orgId);
    }

    /**
     * Reads columns by name, so the query must return licensee_org_id, licensee_name and org_id.
     * SELECT * meets this.
     */
    private static LicenseeOrg map(ResultSet rs) throws SQLException {
        LicenseeOrg licenseeOrg = new LicenseeOrg();
        licenseeOrg.setLicenseeOrgId(rs.getInt("licensee_org_id"));
        licenseeOrg.setLicensee_name(rs.getString("licensee_name"));
        licenseeOrg.setOrgId(rs.getInt("org_id"));
        return licenseeOrg;
    }
}
