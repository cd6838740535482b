/*
 * Turns the startTime, endTime and beforeEndTime request parameters into a TimeFilterInput, or
 * into null when none is present. An absolute range uses one or both timestamps, while
 * beforeEndTime gives a relative period as a number plus a unit; mixing the two kinds is rejected.
 * Every parse problem surfaces as an IllegalArgumentException whose message names the bad value.
 * buildURLSuffix echoes the same parameters back, URL-encoded, so they can be appended to a link.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeFilterInputParser {
    
    private static final Logger s_logger = LogManager.getLogger(TimeFilterInputParser.class);

    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String BEFORE_END_TIME = "beforeEndTime";
    public static final String ST = "st";
    public static final String ET = "et";
    public static final String INVALID_COMBINATION = "Invalid combination. Allowed Parameters are:startTime orendTime or startTime, endTime or beforeEndTime.";
    public static final String CORRECT_FORMAT = "It should be of format: 2017-12-25T10:00:00.000-0700";
    /**
     * These space-led messages are appended after the offending value; for an unrecognized unit
     * "x" the message reads "x is invalid Time unit. …".
     */
    public static final String INVALID_TIME = " is invalid Time. "+CORRECT_FORMAT;
    public static final String INVALID_TIME_UNIT = " is invalid Time unit. Allowed values are: "+ TimeUnitType.textValues();
    public static final String INVALID_TIME_PERIOD = " is invalid Time Period. It should be an integer. Example: 3, 30, 300, 3000";
    public static final String NO_SUFFIX = "";

    /**
     * Returns null when no parameter is valid. An IllegalArgumentException is logged and rethrown.
     * Any other exception, such as one from a null request, is replaced by a generic
     * IllegalArgumentException, so callers need to catch only that type.
     */
    public static TimeFilterInput parse(HttpServletRequest request) {
        try {
            String startTime = request.getParameter(START_TIME), endTime = request.getParameter(END_TIME),
                    beforeEndTime = request.getParameter(BEFORE_END_TIME);
            
            boolean isStartTime = StringUtil.isValid(startTime), isEndTime = StringUtil.isValid(endTime), isBeforeEndTime = StringUtil.isValid(beforeEndTime);

            if(!isStartTime && !isEndTime && !isBeforeEndTime) {
                return null;
            }

            // Runs before any parsing, so a forbidden mix fails even when each value is well
            // formed on its own.
            validateInputCombination(isStartTime, isEndTime, isBeforeEndTime);
                
            if(isBeforeEndTime) {
                return parseBeforeEndTime(beforeEndTime);
            }
            if(!isStartTime && !isEndTime) {
                return null;
            }
            return parseStartEndTime(startTime, endTime);

        } catch(IllegalArgumentException iae) {
            s_logger.error("IllegalArgumentException: "+iae.getMessage());
            throw iae;
        } catch(Exception e) {
            throw new IllegalArgumentException("Failed to parse time filters");
        }
    }

    private static TimeFilterInput parseStartEndTime(String startTime, String endTime) {
        Calendar startTimeCalendar = null, endTimeCalendar = null;

        if (StringUtil.isValid(startTime)) {
            startTimeCalendar = createCalendar(startTime);
        }
        if(StringUtil.isValid(endTime)) {
            endTimeCalendar = createCalendar(endTime);
        }
        return new TimeFilterInput(startTimeCalendar, endTimeCalendar);
    }

    /**
     * Splits the text at its first letter: "30 min" yields period "30 " (trimmed to 30) and unit
     * text "min". Text with no letter leaves the unit text empty. Text starting with a letter
     * leaves the period empty, which fails as an invalid period. Whether a unit is accepted is
     * decided by TimeUnitType.parse.
     */
    public static TimeFilterInput parseBeforeEndTime(String beforeEndTime) {
        int index  = 0;
        
        //Get first letter index
        for(index  = 0; index < beforeEndTime.length(); index ++) {
            if(Character.isLetter(beforeEndTime.charAt(index))) {
                break;
            }
        }

        String timePeriodString = beforeEndTime.substring(0, index);
        String timeUnitString = beforeEndTime.substring(index);


        int timePeriod = 0;
        try {
            timePeriod = Integer.valueOf(timePeriodString.trim());
        } catch(NumberFormatException nfe) {
            throw new IllegalArgumentException(timePeriodString+INVALID_TIME_PERIOD);
        }

        TimeUnitType tu = TimeUnitType.parse(timeUnitString);
        if(tu == null) {
            throw new IllegalArgumentException(timeUnitString+INVALID_TIME_UNIT);
        }

        return new TimeFilterInput(timePeriod, tu);
    }

    /**
     * Allowed: startTime alone, endTime alone, both together, or beforeEndTime alone.
     * beforeEndTime combined with either absolute time throws.
     */
    private static void validateInputCombination(boolean isStartTime, boolean isEndTime, boolean isBeforeEndTime) {
        if(isStartTime && isEndTime && isBeforeEndTime) {
            throw new IllegalArgumentException(INVALID_COMBINATION);
        }

        if (isStartTime && isBeforeEndTime) {
            throw new IllegalArgumentException(INVALID_COMBINATION);
        }
        
        if( isEndTime && isBeforeEndTime) {
            throw new IllegalArgumentException(INVALID_COMBINATION);
        }
    }

    /**
     * Tries three readings in turn. First the documented pattern with milliseconds and a numeric
     * offset such as -0700; then year-day-month with a space and no offset, read in the default
     * zone; then the URL-decoded text with the documented pattern. An IllegalArgumentException
     * carrying the raw timestamp is thrown only when all three fail, and each failed attempt is
     * logged.
     */
    public static Calendar createCalendar(String timeStamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Calendar startCalendar = null ;
        try {
            // The calendar is created before parsing, so it already exists when the fallback below
            // reuses it.
            startCalendar = Calendar.getInstance();
            startCalendar.setTime(formatter.parse(timeStamp));

            return startCalendar;
        }catch(Exception e) {
            s_logger.error("Failed to create Calendar Object: "+ExceptionUtil.getDetails(e));
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");
            Date d = sdf.parse(timeStamp);
            String newDate;
            // The fallback date is formatted in the first pattern and parsed back, which gives the
            // same instant.
            newDate = formatter.format(d);

            startCalendar.setTime(formatter.parse(newDate));
            return startCalendar;



        }catch(Exception e) {
            s_logger.error("Failed to create Calendar time: "+ExceptionUtil.getDetails(e));
           return  decodeCreateCalendar(timeStamp);

        }
    }

    private static Calendar decodeCreateCalendar(String timeStamp){
        try {
            // Handles timestamps that arrive still percent-encoded, for example with %3A in place
            // of each colon.
            String decodedTimestamp = URLDecoder.decode(timeStamp, "UTF-8");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(formatter.parse(decodedTimestamp));

            return startCalendar;
        }catch(Exception e) {
            s_logger.error("Failed to create Calendar Object: "+ExceptionUtil.getDetails(e));
        }
        throw new IllegalArgumentException(timeStamp+INVALID_TIME);
    }

    /**
     * Appends each valid parameter in the order startTime, endTime, beforeEndTime, URL-encoded and
     * joined by "&" with no leading "&". No combination check is made. A null request or an
     * encoding failure gives an empty string. Example: startTime and endTime give
     * "startTime=…&endTime=…".
     */
    public static String buildURLSuffix(HttpServletRequest request) {
        try {
            if(request == null) {
                return NO_SUFFIX;
            }

            String startTime = request.getParameter(START_TIME), endTime = request.getParameter(END_TIME),
                    beforeEndTime = request.getParameter(BEFORE_END_TIME);
            
            boolean isStartTime = StringUtil.isValid(startTime), isEndTime = StringUtil.isValid(endTime), isBeforeEndTime = StringUtil.isValid(beforeEndTime);

            StringBuilder suffix = new StringBuilder();
            boolean isParameterBuilt = Boolean.FALSE;
            if(isStartTime) {
                suffix.append(START_TIME).append("=").append(URLEncoder.encode(startTime,"UTF-8"));
                isParameterBuilt = Boolean.TRUE;
            }

            if(isEndTime) {
                if (isParameterBuilt) {
                    suffix.append("&");
                }
                suffix.append(END_TIME).append("=").append(URLEncoder.encode(endTime,"UTF-8"));
                isParameterBuilt = Boolean.TRUE;
            }

            if(isBeforeEndTime) {
                if (isParameterBuilt) {
                    suffix.append("&");
                }
                suffix.append(BEFORE_END_TIME).append("=").append(URLEncoder.encode(beforeEndTime,"UTF-8"));
                isParameterBuilt = Boolean.TRUE;
            }

            return suffix.toString();
        } catch(Exception e) {
            s_logger.error("Failed to create Calendar Object: "+ExceptionUtil.getDetails(e));
        }

        return NO_SUFFIX;
    }
}
