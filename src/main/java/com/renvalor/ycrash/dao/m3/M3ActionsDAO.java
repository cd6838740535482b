/*
 * Declares storage of actions recorded for an org: a batch insert carrying actions, their reasons
 * keyed by timestamp and the timestamps in local time and GMT, lookups by org or by org, host and
 * app, marking one incident as discarded, and deleting every entry.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3Actions;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface M3ActionsDAO {

    /**
     * The StoreMan and history path are what the raw-file implementation writes to; the other
     * parameters carry the actions, their reasons and timestamps.
     */
    void insertActions(StoreMan storeMan,
                       String ou,
                       String m3ActionsHistoryStoragePath,
                       Set<String> listOfActions,
                       Map<String, Set<String>> timeStampAndActionReasonMap,
                       Set<String> uniqueTimeStamps,
                       boolean isDiscarded,
                       Map<String, String> timeStampTimeZoneMap,
                       Set<String> uniqueTimeStampsInGMT,
                       HttpServletRequest request
    );

    List<M3Action> selectAllByDurationProcess(String org);

    List<M3Action> selectAllByDurationProcess(String org, String host, String app);

    void updateM3DetectedIncidentIsDiscarded(String timeStamp, String host, String org, String app);

    /**
     * This has the same name as the M3Action lookups, but it returns M3Actions entries for a
     * window from startTime to endTime.
     */
    List<M3Actions> selectAllByDurationProcess(String startTime, String endTime, String app, String org, String jvm);

    void deleteAll();
}
