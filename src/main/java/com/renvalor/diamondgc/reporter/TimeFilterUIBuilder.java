/*
 * Builds the time-filter controls for a GC report. It derives three "last N units" options and a
 * start–end range from the log, serialises the "last" options as ordered JSON, and decides whether
 * the Filter and Reset buttons appear and whether custom filtering is offered. build fills a fresh
 * TimeFilterUIOptions on every call, and buildBeforeTimeOptions calls build and then sorts and
 * converts its options. Each step catches its own failures, so a partial result is returned
 * instead of an exception.
 */
package com.renvalor.diamondgc.reporter;

import com.google.gson.Gson;
import com.renvalor.diamondgc.entity.ButtonDisplayFormat;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeFilterUIOptions;
import com.renvalor.diamondgc.entity.TimeFilterWidget;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.Pair;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles building of TimeFilterJSON for the "before end time" options, mapping each
 * option's display label to a single-element list holding its filter value.
 */

public class TimeFilterUIBuilder
{
    /**
     * Number of "before end time" options produced per log.
     */
    public static final int TOTAL_OPTIONS = 3;
    private static final Logger s_logger = LogManager.getLogger(TimeFilterUIBuilder.class);

    private TimeFilterUIOptions timeFilterUIOptions = null;
    /**
     * Logs at least this long always get the Filter and Reset buttons.
     */
    public static final long TIME_FILTER_DISPLAY_THRESHOLD = 30 * 60 * 1000L; // Threshold is 30 minutes

    /**
     * Returns null only when there is no result or log. A failure in either sub-builder is logged
     * there and simply leaves that part of the options unset.
     */
    public TimeFilterUIOptions build(GCAnalysisResult result) {
        if (result == null || result.getGcLog() == null) {
            return null;
        }

        GCLog gcLog = result.getGcLog();

        long floatms =  gcLog.getRawJVMDuration();
        TimeFilterUIOptions timeFilterUIOptions = new TimeFilterUIOptions();
        buildBeforeEndTimeOptions(floatms, timeFilterUIOptions);
        buildStartEndTimeOption(gcLog, timeFilterUIOptions);
        return timeFilterUIOptions;
    }

    /**
     * Returns null when build yields nothing, and "" when anything here throws.
     */
    public String buildBeforeTimeOptions(GCAnalysisResult result) {
        try {
            TimeFilterUIOptions timeFilterUIOptions = build(result);
            if (timeFilterUIOptions == null) {
                return null;
            }

            List<TimeFilterInput> beforeEndTimeOption = timeFilterUIOptions.getBeforeEndTimeOptions();
            //sort so the insertion order of the Map follows the options' order
            beforeEndTimeOption.sort((first, second) -> {
                int periodComparison = Integer.compare(first.getTimePeriod(), second.getTimePeriod());
                if (periodComparison != 0) {
                    return periodComparison;
                } else {
                    return first.getTimeUnit().compareTo(second.getTimeUnit());
                }
            });

            // LinkedHashMap keeps the sorted order in the JSON. If two options produce the same
            // label, the later value replaces the earlier one but keeps the first one's position.
            Map<String, ArrayList<String>> map = new LinkedHashMap<>();
            for(TimeFilterInput option : beforeEndTimeOption) {
                StringBuilder keyBuilder = new StringBuilder();
                // The key uses the unit's display text, while the stored value uses its toString
                // form. A period of 10 therefore gives the key "Last 10 " plus the display text,
                // and the value "Last 10 " plus the unit's string.
                keyBuilder.append("Last ").append(option.getTimePeriod())
                        .append(" ").append(option.getTimeUnit().getDisplayText());

                StringBuilder timeFormatBuilder = new StringBuilder();
                timeFormatBuilder.append("Last ").append(option.getTimePeriod())
                        .append(" ").append(option.getTimeUnit().toString());

                ArrayList<String> ranges = new ArrayList<>(1);
                ranges.add(timeFormatBuilder.toString());
                map.put(keyBuilder.toString(), ranges);
            }

            String response = new Gson().toJson(map, Map.class);
            return response;

        } catch (Exception e) {
            s_logger.error("Failed to buildTimeFilterDropdown: " + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * Rounds a quarter of the duration into a whole count of some unit and offers one, two and
     * three multiples of it. The long division truncates before rounding.
     */
    protected static void buildBeforeEndTimeOptions(long floatms, TimeFilterUIOptions uiOptions) {
        // calculate time options based on (JVM duration in milli second) / 4
        try {
            Pair<Integer, TimeUnitType> result = DataFormatter.roundTo(floatms / 4);
            if (result == null || result.el0 == null || result.el1 == null) {
                s_logger.error("Result or its elements are null");
                return;
            }

            Integer interval = result.el0;
            Integer dataPoint = 0;

            for (int counter = 0; counter < TimeFilterUIBuilder.TOTAL_OPTIONS; counter++) {
                // The first option is the rounded value itself, and each later one adds the same
                // interval. A rounded result of 10 gives 10, 20 and 30 in one unit.
                dataPoint = (counter == 0) ? result.el0 : dataPoint + interval;
                uiOptions.addBeforeEndTimeOption(new TimeFilterInput(dataPoint, result.el1));
            }
        } catch(Exception e) {
            s_logger.error("Failed to buildBeforeEndTimeOptions: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    protected static void buildStartEndTimeOption(GCLog gcLog, TimeFilterUIOptions uiOptions) {
        try {
            // A missing start or end timestamp throws here and is caught, so no start–end option
            // is set.
            Calendar startTime = gcLog.getStartTimeStamp().getWhen();
            Calendar endTime = gcLog.getEndTimeStamp().getWhen();

            TimeFilterInput startEndTimeOption = new TimeFilterInput(startTime, endTime);
            uiOptions.setStartEndTimeOption(startEndTimeOption);
        } catch(Exception e) {
            s_logger.error("Failed to buildStartEndTime: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns null when there is no log or it came from the JStat parser. Logs at or over the
     * threshold get both buttons shown. Shorter logs that were already filtered get a disabled
     * Filter and a shown Reset, and all other cases get null.
     */
    public static TimeFilterWidget displayStatus(GCAnalysisResult result) {
        // returns the display state of the Filter and Reset buttons, or null if neither is shown
        try {
            if (result == null || result.getGcLog() == null)  {
                return null;
            }
            if (result.getGcLog().getParserType() == GCParserType.JStatParser) {
                return null;
            }

            if (GCUtil.rawJVMDuration(result.getGcLog()) >= TIME_FILTER_DISPLAY_THRESHOLD) {
                s_logger.info("JVM Duration is > threshold, Filter button and Reset button will be displayed");
                return new TimeFilterWidget(ButtonDisplayFormat.SHOW, ButtonDisplayFormat.SHOW);
            }
            if (result.getGcLog().isLogFiltered()) {
                s_logger.info("JVM Duration is < threshold and log is filtered. Filter button Disabled and Reset button will be displayed");
                return new TimeFilterWidget(ButtonDisplayFormat.DISABLED, ButtonDisplayFormat.SHOW);
            }
            s_logger.info("JVM Duration is < threshold and log is not filtered. Filter button and Reset button will NOT be displayed");
            return null;
        } catch(Exception e) {
            s_logger.error("Failed to display button status: " + ExceptionUtil.getDetails(e));
            s_logger.info("No Time Filtered Panel will be displayed");
            return null; // no button is displayed
        }
    }

    public static boolean displayCustomFilter(GCAnalysisResult result) {
        try {
            // Depends on the first event only. An empty or missing event list throws, and the
            // method then reports false.
            return result.getGcLog().getGcEvents().get(0).isWhenAbsolute();
        } catch (Exception e) {
            s_logger.error("Failed in isCustomFilter: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
