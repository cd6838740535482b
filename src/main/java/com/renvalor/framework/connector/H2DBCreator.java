package com.renvalor.framework.connector;

import com.renvalor.framework.db.H2DBCreatorCore;

/**
 * The resident H2 database under the upload dir, by the name these callers use: the same
 * singleton as framework.db.H2DBCreatorCore (one URL, one pool, one schema).
 */
public final class H2DBCreator {

    private H2DBCreator() {
    }

    public static H2DBCreatorCore getInstance() {
        return H2DBCreatorCore.getInstance();
    }
}
