/*
 * Contract for recording, looking up by ou, and clearing per-ou flags that say whether the
 * database is in sync with the file system.
 */
package com.renvalor.ycrash.dao;

public interface KeyValueDAO {

    void insert(String ou, Boolean isDBSyncWithFS);

    Boolean selectByOU(String ou);

    void delete();
}
