/*
 * Saves a batch of actions to the actions history file through M3ActionsManager, pairing each
 * action with a timestamp and its reasons. Errors are logged and not rethrown.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.m3.M3ActionsManager;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3Actions;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3ActionsRawFileDAO implements M3ActionsDAO {

    private static final Logger s_logger = LogManager.getLogger(M3ActionsRawFileDAO.class);

    @Override
    public void insertActions(StoreMan storeMan,
                              String ou,
                              String m3ActionsHistoryStoragePath,
                              Set<String> listOfActions,
                              Map<String, Set<String>> timeStampAndActionReasonMap,
                              Set<String> uniqueTimeStamps,
                              boolean isDiscarded,
                              Map<String, String> timeStampAndTimeZoneMap,
                              Set<String> uniqueTimeStampsInGMT,
                              HttpServletRequest request
    ) {

        try {
            // A null or empty action set returns before anything else is read, so uniqueTimeStamps
            // may then be null.
            if (listOfActions == null || listOfActions.size() == 0) {
                return ;
            }
            // The TreeSet orders entries by M3Action's natural ordering and drops any that compare
            // equal, so the saved set can hold fewer entries than listOfActions.
            Set<M3Action> m3Actions = new TreeSet<>();
            // Actions and timestamps are paired by position in each set's iteration order; if
            // there are fewer timestamps than actions, next() throws NoSuchElementException, the
            // catch logs it and nothing is saved.
            Iterator<String> timeStampIterator = uniqueTimeStamps.iterator();
            for (String action  : listOfActions) {
                // Reasons are looked up per action from the timestamp-keyed reason map by
                // M3ActionsManager.getReasons.
                m3Actions.add(new M3Action(timeStampIterator.next(),action,M3ActionsManager.getReasons(timeStampAndActionReasonMap, action)));
            }
            // saveActions receives the whole set only after every action has been built.
            M3ActionsManager.saveActions(storeMan,m3ActionsHistoryStoragePath,m3Actions);
        } catch (Exception e) {
            s_logger.error("Failed to save Actions: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public List<M3Action> selectAllByDurationProcess(String org) {
        //TODO: read from raw file
        return null;
    }

    @Override
    public List<M3Actions> selectAllByDurationProcess(String startTime, String endTime, String app, String org, String jvm) {
//TODO: read from raw file
        return null;
    }

    @Override
    public void deleteAll() {

    }

    @Override
    public List<M3Action> selectAllByDurationProcess(String org, String host, String app) {
        //TODO: read from raw file
        return null;
    }

    @Override
    public void updateM3DetectedIncidentIsDiscarded(String timeStamp, String host, String org, String app) {
//TODO: read from raw file
    }

}
