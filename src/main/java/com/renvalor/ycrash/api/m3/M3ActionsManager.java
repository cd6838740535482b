/*
 * Keeps and queries the history of M3 actions so that repeat captures of the same process can be
 * suppressed during a cooling period. History is kept either as one JSON document in StoreMan
 * storage or as rows loaded through the M3 actions DAO; both paths convert to an M3ActionsHistory
 * and share one check that compares each matching action's timestamp and reasons with the current
 * time. The cooling period comes from a system property converted to milliseconds, with a 24-hour
 * default. Timestamps use a hyphenated time format, so values read from the database have their
 * colons replaced before parsing.
 */
package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionType;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3ActionsManager {
    /**
     * The time part uses hyphens instead of colons, which is why database timestamps are rewritten
     * before parsing.
     */
    public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
    public static final int THRESHOLD_TIME_MINUTES = 120;
    /**
     * Default cooling period of 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final int  THRESHOLD_TIME_MILLIS = 24 * 60 * 60 * 1000;
    public static final String COOLING_PERIOD_PROPERTY = "coolingPeriod";
    public static final String HOURS = "hr";
    public static final String MINUTES = "min";
    private static final Logger s_logger = LogManager.getLogger(M3ActionsManager.class);
    /**
     * Parses in the JVM's default time zone; a string that does not match STANDARD_DATE_FORMAT
     * throws a ParseException to the caller.
     */
    public static Calendar buildCalendar(String timestampString) throws Exception {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(STANDARD_DATE_FORMAT);
        calendar.setTime(formatter.parse(timestampString));
        return calendar;
    }
    /**
     * Inverse of buildCalendar, so a string it produces can be parsed back by buildCalendar.
     */
    public static String buildCalendarString(Calendar calendar) throws Exception {
        Date date = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat(STANDARD_DATE_FORMAT);
        return dateFormat.format(date);
    }
    /**
     * Storage-backed check: loads the JSON history from the path and applies the shared check; a
     * missing history reads as null and yields false.
     */
    protected static boolean isActionTakenRecently(StoreMan storeMan, String m3ActionsHistoryStoragePath, String processId,
                                                   Calendar currentTime, Set<String> reasons) {
        M3ActionsHistory history = readActions(storeMan, m3ActionsHistoryStoragePath);
        return isActionTakenRecently(history, processId, currentTime, reasons);
    }
    /**
     * Database-backed check: colons in each stored timestamp become hyphens so buildCalendar can
     * parse them, e.g. 10:15:30 becomes 10-15-30; any failure, including the DAO call, yields
     * false.
     */
    public static boolean isActionTakenRecentlyFromDB(String org, String processId,
                                                   Calendar currentTime, Set<String> reasons, String host, String app) {
        try {
            List<M3Action> actions = M3DataDAOFactory.getM3ActionsInstance().selectAllByDurationProcess(org, host, app);
            M3ActionsHistory history = new M3ActionsHistory();
            for(M3Action m : actions){
                String ts = m.getTimestamp();
                ts =  ts.replace(":", "-");
                m.setTimestamp(ts);
                history.addAction(m);
            }
            return isActionTakenRecently(history, processId, currentTime, reasons);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }
    /**
     * True when some action for processId is within the cooling period and its
     * stored reasons include every requested reason. An empty reasons set matches any such action.
     */
    protected static boolean isActionTakenRecently(M3ActionsHistory history, String processId, Calendar currentTime,
                                                   Set<String> reasons) {
        // reasons must be non-null, since it is read here before the guarded block.
        s_logger.info("Reasons: " + reasons.toString());
        boolean isActionTakenRecently = Boolean.FALSE;
        try {
            if (history == null || history.getActions() == null) {
                return Boolean.FALSE;
            }
            Set<M3Action> actions = history.getActions();
            Calendar calendar;
            for (M3Action m3Action : actions) {
                // Only capture actions for this exact process count: the stored action must equal
                // the capture command followed by processId.
                if (!m3Action.getAction().equals(M3ActionType.CAPTURE.getCommand() + processId)) {
                    continue;
                }
                calendar = buildCalendar(m3Action.getTimestamp());
                Set<String> actionReasons = new HashSet<>();
                // Stored reasons may appear as "[cpu,mem]" or "cpu,mem,"; brackets are stripped
                // and the text split on commas, so both give {cpu, mem} because split drops the
                // trailing empty entry.
                actionReasons.addAll(Arrays.asList(m3Action.getReasons().replaceAll("[\\[\\]]", "").split(",")));
                long timeDifferenceInMillis = currentTime.getTimeInMillis() - calendar.getTimeInMillis();
                // Any one action that is recent enough and covers all requested reasons makes the
                // result true; a timestamp later than currentTime gives a negative difference and
                // also counts as recent.
                if (timeDifferenceInMillis <= getCoolingPeriod() && actionReasons.containsAll(reasons)) {
                    isActionTakenRecently = Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isActionTakenRecently: " + ExceptionUtil.getDetails(e));
        }
        s_logger.info("isActionTakenRecently: " + isActionTakenRecently);
        return isActionTakenRecently;
    }

    /**
     * Reads the coolingPeriod system property, parses it into a period and unit, and converts it
     * to milliseconds; e.g. a period of 2 with unit HOURS gives 2 * 60 * 60 * 1000 = 7,200,000. A
     * missing value or a parse error gives the 24-hour default.
     */
    public static int getCoolingPeriod(){
        try{
            String coolingPeriod = System.getProperty(COOLING_PERIOD_PROPERTY);
            if(!StringUtil.isValid(coolingPeriod)){
                return THRESHOLD_TIME_MILLIS;
            }
            TimeFilterInput parseBeforeEndTime = TimeFilterInputParser.parseBeforeEndTime(coolingPeriod);
            int timePeriod = parseBeforeEndTime.getTimePeriod();
            TimeUnitType timeUnit = parseBeforeEndTime.getTimeUnit();
            switch (timeUnit){
                case DAYS:
                case DAY:
                    timePeriod = timePeriod * 24 * 60 * 60 * 1000;
                    break;
                case SECOND:
                    timePeriod = timePeriod * 1000;
                    break;
                case HOUR:
                case HOURS:
                    timePeriod = timePeriod * 60 * 60 * 1000;
                    break;
                case MINUTES:
                case MINUTE:
                    timePeriod = timePeriod * 60 * 1000;
                    break;
                // Any unit not listed above falls back to the 24-hour default instead of failing.
                default:
                    timePeriod = THRESHOLD_TIME_MILLIS;
                    break;
            }
            return timePeriod;
        } catch (Exception e){
            s_logger.error("Failed to getCoolingPeriod from system property: " + ExceptionUtil.getDetails(e));
            return THRESHOLD_TIME_MILLIS;
        }
    }

    /**
     * Pairs each action with the next timestamp in iteration order, so timeStamps must hold at
     * least as many entries as actions; if it runs out, the exception is logged and false
     * returned. TreeSet needs M3Action to be comparable, and its ordering decides which entries
     * count as duplicates.
     */
    public static boolean saveActions(StoreMan storeMan, String m3ActionsHistoryStoragePath, Set<String> actions,
                                      Map<String, Set<String>> reasons, Set<String> timeStamps, boolean isDiscardedAction) {
        try{
            if (actions == null || actions.size() == 0) {
                return Boolean.FALSE;
            }
            Set<M3Action> m3Actions = new TreeSet<>();
            Iterator<String> timeStampItr = timeStamps.iterator();
            for (String action : actions) {
                M3Action m3Action = new M3Action(timeStampItr.next(), action, getReasons(reasons, action));
                m3Action.setDiscardedAction(isDiscardedAction);
                m3Actions.add(m3Action);
            }
            return saveActions(storeMan, m3ActionsHistoryStoragePath, m3Actions);
        }catch (Exception e){
            s_logger.error("Failed to save Actions: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * The reasons key is the second space-separated token of the action, e.g. "X 1234" looks up
     * "1234"; each reason is followed by a comma, giving "cpu,mem,". A null map gives an empty
     * string, and a missing key or an action without a space is logged and gives whatever was
     * built so far.
     */
    public static String getReasons(Map<String, Set<String>> reasons, String action){
        StringBuilder builder = new StringBuilder();
        try{
            if(reasons == null){
                return builder.toString();
            }
            Set<String> actualReason = reasons.get(action.split(" ")[1]);
            for (String reason: actualReason) {
                builder.append(reason).append(",");
            }
        }catch (Exception e){
            s_logger.error("Failed to get M3 actions reasons: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Merges the new actions into the existing history, or into a new one if none can be read, and
     * stores the whole history as a single JSON string, which readActions reads back as the first
     * entry.
     */
    public static boolean saveActions(StoreMan storeMan, String m3ActionsHistoryStoragePath, Set<M3Action> actions) {
        try {
            if (actions == null || actions.size() == 0) {
                return Boolean.FALSE;
            }
            M3ActionsHistory history = readActions(storeMan, m3ActionsHistoryStoragePath);
            if (history == null) {
                history = new M3ActionsHistory();
            }
            history.addActions(actions);
            String historyString = new Gson().toJson(history);
            List<String> content = new ArrayList<>();
            content.add(historyString);
            storeMan.create(m3ActionsHistoryStoragePath, content);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to save Actions: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Returns null when the path cannot be read, is empty, or holds invalid JSON; callers treat
     * null as having no history.
     */
    public static M3ActionsHistory readActions(StoreMan storeMan, String m3ActionsHistoryStoragePath) {
        try {
            List<String> content = storeMan.read(m3ActionsHistoryStoragePath);
            return new Gson().fromJson(content.get(0), M3ActionsHistory.class);
        } catch (Exception e) {
            s_logger.error("Actions History doesn't exist: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    /**
     * Joins reasons with commas and no trailing comma, unlike getReasons; {a, b, c} gives "a,b,c"
     * and an empty set gives an empty string.
     */
    public static String buildReasons(Set<String> reasons) {
        StringBuilder builder = new StringBuilder();
        int count = 1;
        for (String reason : reasons) {
            builder.append(reason);
            if (reasons.size() > 1 && count < reasons.size()) {
                builder.append(",");
            }
            count++;
        }
        return builder.toString();
    }
}
