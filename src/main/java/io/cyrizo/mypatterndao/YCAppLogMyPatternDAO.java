/*
 * Contract for storing, renaming, deleting and listing text patterns keyed by organization id or
 * API key, plus clearing the whole store.
 */
package io.cyrizo.mypatterndao;

import io.cyrizo.entity.YCAppLogMyPattern;

import java.util.List;

public interface YCAppLogMyPatternDAO {

    int insert (int orgId, String pattern, String apiKey);

    int update (int orgId, String updatedPattern, String oldPattern);

    int delete (int orgId, String oldPattern);

    List<YCAppLogMyPattern> selectAll (int orgId);

    void delete();

    void deleteByOrgId(int orgId);
    
    List<YCAppLogMyPattern> selectAllAPIKey (String apiKey);

}
