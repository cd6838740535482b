/*
 * Writes idp_group_mapper rows on whichever database the constructor gets;
 * IdpGroupMapperDAOFactory supplies the teams database.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

/**
 * Which team an identity-provider group maps to (idp_group_mapper).
 */
public class IdpGroupMapperDAO extends TableDAO {

    public IdpGroupMapperDAO(DatabaseType databaseType) {
        super(databaseType);
    }

    /** Gives the new row id, or -1. */
    public int insert(String idpGroup, int orgId, int userId) {
        // userId fills the created_by column.
        return insert("INSERT INTO idp_group_mapper (idp_group, org_id, created_by) VALUES (?, ?, ?)", idpGroup, orgId, userId);
    }
}
