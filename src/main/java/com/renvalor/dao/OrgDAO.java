/*
 * Inserts, reads, renames and deletes org rows on the database passed in. Every select maps its
 * rows through the one map method, so the column-to-field mapping lives in one place.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.util.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The org table (teams).
 */
public class OrgDAO extends TableDAO {

    public OrgDAO(DatabaseType databaseType) {
        super(databaseType);
    }

    /** Gives the new org_id, or -1. */
    public int insert(Org org) {
        // The argument order must match the six columns: name, the two monthly limits, creator,
        // limit id, then the idp flag.
        return insert("INSERT INTO org (org_name, ic_monthly_limit, ac_monthly_limit, created_by, yc_analysis_limit_id, is_idp_group)"
                + " VALUES (?, ?, ?, ?, ?, ?)", org.getOrgName(), org.getICMonthlyLimit(), org.getACMonthlyLimit(),
                org.getCreatedBy(), org.getYcAnalysisLimitId(), org.isIdpGroup());
    }

    public Org selectByOrgId(int orgId) {
        return queryOne("SELECT * FROM org WHERE org_id = ?", OrgDAO::map, orgId);
    }

    public Org selectByOrgName(String orgName) {
        return queryOne("SELECT * FROM org WHERE org_name = ?", OrgDAO::map, orgName);
    }

    public List<Org> selectAll() {
        return query("SELECT * FROM org", OrgDAO::map);
    }

    public int updateOrgNameByOrgId(String orgName, int orgId) {
        // When no org has the id, no row changes.
        return update("UPDATE org SET org_name = ? WHERE org_id = ?", orgName, orgId);
    }

    public int deleteByOrgId(int orgId) {
        return update("DELETE FROM org WHERE org_id = ?", orgId);
    }

    private static Org map(ResultSet rs) throws SQLException {
        // The two nulls fill constructor slots that no column here feeds, so those fields are null
        // on every Org loaded by this DAO.
        Org org = new Org(rs.getInt("org_id"), rs.getString("org_name"), rs.getInt("ic_monthly_limit"),
                rs.getInt("ac_monthly_limit"), rs.getInt("created_by"), null, null,
                rs.getInt("yc_analysis_limit_id"), rs.getBoolean("is_idp_group"));
        return org;
    }
}
