/*
 * Names the time units found in GC logs, maps their short log text (such as "ms" or "hrs") to
 * constants, and converts durations between units. Callers read a unit with parse, then pass a
 * float duration and its source unit to normalize or a normalizeTo method. The three-argument
 * normalize picks the method for the target unit, and most paths round the result through format
 * to at most two decimal places. computeTimeUnits chooses milliseconds or seconds for a reported
 * figure, and textValues builds a cached, comma-separated list of every short text.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.PostParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum TimeUnitType {
    /**
     * Singular and plural forms are separate constants with their own short text, so "hr" and
     * "hrs" each parse to a distinct value.
     */
    MICROSECOND("us", "Micro Seconds"),
    MILLISECOND("ms", "Milli Seconds"),
    SECOND("sec", "Seconds"),
    MINUTE("min", "min"),
    MINUTES("mins", "min(s)"),
    HOUR("hr", "Hour(s)"),
    HOURS("hrs", "Hour(s)"),
    DAY("day", "Day(s)"),
    DAYS("days", "Day(s)"),
    MONTH("month", "Month"),
    MONTHS("months", "Month(s)"),
    YEAR("year", "Year"),
    YEARS("years", "Year(s)");

    /**
     * The short token that parse matches and toString returns; displayText is the human-readable
     * label.
     */
    private String text;
    private String displayText;

    private static final Logger s_logger = LogManager.getLogger(PostParser.class);

    TimeUnitType(String text, String displayText) {
        this.text = text;
        this.displayText = displayText;
    }

    /**
     * Returns null when StringUtil.isValid rejects the input or no short text matches. Matching
     * trims the input and ignores case, so " MS " gives MILLISECOND, and the first match in
     * declaration order wins.
     */
    public static TimeUnitType parse(String text) {
        TimeUnitType timeUnitType = null;
        try {
            if (!StringUtil.isValid(text)) {
                return null;
            }

            text = text.trim();

            for (TimeUnitType v : TimeUnitType.values()) {
                if (v.text.equalsIgnoreCase(text)) {
                    timeUnitType = v;
                    break;
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        return timeUnitType;
    }

    public String getText() {
        return text;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Lazily filled by textValues on its first call and returned as-is afterwards.
     */
    private static String s_textValue;

    /**
     * Joins every short text in declaration order with ", ", giving "us, ms, sec, min, mins, hr,
     * ...". The built string is stored in s_textValue and reused on later calls.
     */
    public static String textValues() {
        if (StringUtil.isValid(s_textValue)) {
            return s_textValue;
        }

        boolean isFirstElement = Boolean.TRUE;
        StringBuilder sb = new StringBuilder();
        for (TimeUnitType t : TimeUnitType.values()) {
            if (isFirstElement == false) {
                sb.append(", ");
            }
            sb.append(t.getText());
            isFirstElement = Boolean.FALSE;
        }

        s_textValue = sb.toString();

        return s_textValue;
    }

    /**
     * Only MILLISECOND scales the value, multiplying by 1000, so 1.5 becomes 1500.0; every other
     * unit returns the time unchanged.
     */
    public static float normalize(float time, TimeUnitType tu) {
        float result = 0;
        try {
            if (tu == TimeUnitType.MILLISECOND) {
                result = time * 1000;
            } else {
                result = time;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalize: " + ExceptionUtil.getDetails(e));
        }

        return result;
    }

    /**
     * SECOND returns the time unchanged; every other unit is divided by 1000, so 2500 with
     * MILLISECOND gives 2.5.
     */
    public static float normalizeSeconds(float time, TimeUnitType tu) {
        float result = 0;
        try {
            if (tu == TimeUnitType.SECOND) {
                result = time;
            } else {
                result = time / 1000;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(e));
        }

        return result;
    }

    /**
     * Rounds to at most two fractional digits by formatting and parsing the text back.
     * DecimalFormat rounds half-even by default, so 12.3456 becomes 12.35.
     */
    public static double format(double data) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        // Locale-neutral symbols keep the formatted text parseable by Double.parseDouble
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Grouping separators would make the formatted text unparseable
        df.setGroupingUsed(false);
        return Double.parseDouble(df.format(data));
    }

    /**
     * Dispatches on the target unit. Only MICROSECOND, MILLISECOND, SECOND, MINUTE, HOUR and DAY
     * targets are handled; any other target leaves the result at -1, which format returns as -1.0.
     */
    public static double normalize(float time, TimeUnitType fromTu, TimeUnitType toTu) {
        double result = -1;
        try {
            switch(toTu) {
                case MICROSECOND:
                    result = normalizeToMicroSeconds(time, fromTu);
                    break;
                case MILLISECOND:
                    result = normalizeToMilliSeconds(time, fromTu);
                    break;
                // normalizeToSeconds does not round, so this branch gets its two-decimal rounding
                // from the format call in the finally block. For example, 90 MILLISECOND becomes
                // 0.09.
                case SECOND:
                    result = normalizeToSeconds(time, fromTu);
                    break;
                // Example: 90 SECOND goes to normalizeToMinutes, which computes 90/60 = 1.5, and
                // format keeps it as 1.5.
                case MINUTE:
                    result = normalizeToMinutes(time, fromTu);
                    break;
                case HOUR:
                    result = normalizeToHours(time, fromTu);
                    break;
                case DAY:
                    result = normalizeToDays(time, fromTu);
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(e));
        } finally {
            return format(result);
        }
    }

    /**
     * Handles source units MICROSECOND through DAY; plural, MONTH and YEAR sources keep the -1
     * default. The float is multiplied left to right, so 2.5 MILLISECOND gives 2500.0.
     */
    public static double normalizeToMicroSeconds(float time, TimeUnitType fromTu) {
        double result = -1;
        try {
            switch(fromTu) {
                case MICROSECOND:
                    result = time;
                    break;
                case MILLISECOND:
                    result = time * 1000;
                    break;
                case SECOND:
                    result = time * 1000 * 1000;
                    break;
                case MINUTE:
                    result = time * 60 * 1000 * 1000;
                    break;
                case HOUR:
                    result = time * 60 * 60 * 1000 * 1000;
                    break;
                case DAY:
                    result = time * 24 * 60 * 60 * 1000 * 1000;
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(e));
        } finally {
            return format(result);
        }
    }

    /**
     * Example: 1500 MICROSECOND is divided by 1000 and gives 1.5. Plural, MONTH and YEAR sources
     * return -1.0.
     */
    public static double normalizeToMilliSeconds(float time, TimeUnitType fromTu) {
        double result = -1;
        try {
            switch(fromTu) {
                case MICROSECOND:
                    result = time/1000;
                    break;
                case MILLISECOND:
                    result = time;
                    break;
                case SECOND:
                    result = time * 1000;
                    break;
                case MINUTE:
                    result = time * 60 * 1000;
                    break;
                case HOUR:
                    result = time * 60 * 60 * 1000;
                    break;
                case DAY:
                    result = time * 24 * 60 * 60 * 1000;
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(e));
        } finally {
            return format(result);
        }
    }

    /**
     * Unlike its sibling methods, this one accepts plural units and counts a MONTH as 30 days and
     * a YEAR as 365 days. It returns the raw double without calling format. For example, 2 HOURS
     * gives 7200.0 and 1 MONTH gives 2,592,000.0.
     */
    public static double normalizeToSeconds(float time, TimeUnitType fromTu) {
        double result = -1;
        try {
            switch(fromTu) {
                case MICROSECOND:
                    result = time/(1000 * 1000);
                    break;
                case MILLISECOND:
                    result = time/1000;
                    break;
                case SECOND:
                    result = time;
                    break;
                case MINUTE:
                case MINUTES:
                    result = time * 60;
                    break;
                case HOUR:
                case HOURS:
                    result = time * 60 * 60;
                    break;
                case DAY:
                case DAYS:
                    result = time * 24 * 60 *60;

                    break;
                case MONTH:
                case MONTHS:
                    result = time * 30 * 24 * 60 * 60;
                    break;
                case YEAR:
                case YEARS:
                    result = time * 365 * 24 * 60 * 60;
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(e));
        } finally {
            return result;
        }
    }

    /**
     * Example: 45000 MILLISECOND is divided by 60000 and gives 0.75. Plural and longer source
     * units return -1.0.
     */
    public static double normalizeToMinutes(float time, TimeUnitType fromTu) {
        double result = -1;
        try {
            switch(fromTu) {
                case MICROSECOND:
                    result = time/(1000 * 1000 * 60);
                    break;
                case MILLISECOND:
                    result = time/(1000 * 60);
                    break;
                case SECOND:
                    result = time/60;
                    break;
                case MINUTE:
                    result = time;
                    break;
                case HOUR:
                    result = time * 60;
                    break;
                case DAY:
                    result = time * 24 * 60;
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(e));
        } finally {
            return format(result);
        }
    }

    /**
     * Example: 5400 SECOND is divided by 3600 and gives 1.5. Because of the two-decimal rounding,
     * very small inputs such as a few microseconds come out as 0.0.
     */
    public static double normalizeToHours(float time, TimeUnitType fromTu) {
        double result = -1;
        try {
            switch(fromTu) {
                case MICROSECOND:
                    // The long literal keeps the divisor 3,600,000,000 from overflowing the int
                    // range.
                    result = time/(1000L * 1000 * 60 * 60);
                    break;
                case MILLISECOND:
                    result = time/(1000 * 60 * 60);
                    break;
                case SECOND:
                    result = time/(60 * 60);
                    break;
                case MINUTE:
                    result = time/60;
                    break;
                case HOUR:
                    result = time;
                    break;
                case DAY:
                    result = time * 24;
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(e));
        } finally {
            return format(result);
        }
    }

    /**
     * Example: 36 HOUR is divided by 24 and gives 1.5. Inputs smaller than about 0.005 day round
     * to 0.0.
     */
    public static double normalizeToDays(float time, TimeUnitType fromTu) {
        double result = -1;
        try {
            switch(fromTu) {
                case MICROSECOND:
                    // The divisor 86,400,000,000 exceeds the int range, so the long literal is
                    // needed for it.
                    result = time/(1000L * 1000 * 60 * 60 * 24);
                    break;
                case MILLISECOND:
                    result = time/(1000 * 60 * 60 * 24);
                    break;
                case SECOND:
                    result = time/(60 * 60 * 24);
                    break;
                case MINUTE:
                    result = time/(24 * 60);
                    break;
                case HOUR:
                    result = time/24;
                    break;
                case DAY:
                    result = time;
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to normalizeToSeconds: " + ExceptionUtil.getDetails(e));
        } finally {
            return format(result);
        }
    }

    /**
     * Chooses MILLISECOND only when both figures fall under their thresholds. For example, avg 0.4
     * and max 3 gives MILLISECOND, while avg 0.4 and max 6 gives SECOND.
     */
    public static TimeUnitType computeTimeUnits(float avgTime, float maxTime) {
        TimeUnitType timeUnitType = SECOND;

        if(avgTime < 1 && maxTime < 5) {
            timeUnitType = MILLISECOND;
        }

        return timeUnitType;
    }
}
