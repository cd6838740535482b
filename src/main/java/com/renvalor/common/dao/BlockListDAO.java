/*
 * Loads the whole block list from the MySQL database, reading only the domain column into
 * BlockListData objects that callers compare against.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.BlockListData;
import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;

import java.util.List;

/**
 * Email domains refused at sign-up (block_list, MySQL).
 */
public class BlockListDAO extends TableDAO {

    public BlockListDAO() {
        super(DatabaseType.MYSQL);
    }

    public List<BlockListData> selectAll() {
        // There is no filter or ORDER BY, so the rows come back in whatever order the database
        // returns.
        return query("SELECT bad_domain_name FROM block_list", rs -> {
            BlockListData data = new BlockListData();
            data.setBadDomainName(rs.getString("bad_domain_name"));
            return data;
        });
    }
}
