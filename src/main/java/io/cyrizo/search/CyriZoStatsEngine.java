/*
 * Exposes a static stats computation for a cyriZo and a view that reads neither argument and
 * returns null, so callers must handle a null result.
 */
package io.cyrizo.search;

import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CyriZoStatsEngine {
    private static final Logger s_logger = LogManager.getLogger(CyriZoStatsEngine.class);

    public static LogAnalytics computeStats(CyriZo cyriZo, CyriZoView view) {
        LogAnalytics logStats = null;
        return logStats;
    }
}
