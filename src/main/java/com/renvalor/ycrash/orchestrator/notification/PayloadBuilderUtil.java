/*
 * Static helpers turn nullable incident metrics and tag text into display strings, using "-" when
 * a value is missing; an exception is logged with its details and also yields "-".
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PayloadBuilderUtil {

    public static final Logger s_logger = LogManager.getLogger(PayloadBuilderUtil.class);

    /**
     * Concatenating a Float uses Float.toString, so 50f gives "50.0%" and 12.5f gives "12.5%".
     */
    public static String buildCPU(Float value) {
        try {
            if (value == null)
                return "-";
            return value + "%";
        } catch (Exception e) {
            s_logger.error("Failed to get CPU format: " + ExceptionUtil.getDetails(e));
            return "-";
        }
    }

    public static String buildTags(String tags) {

        try {
            // Anything StringUtil.isValid rejects becomes "-"; otherwise the tags are returned
            // unchanged.
            if (!StringUtil.isValid(tags))
                return "-";
            return tags;
        } catch (Exception e){
            s_logger.error("Failed to get tags: " + ExceptionUtil.getDetails(e));
            return "-";
        }
    }

    /**
     * For WINDOWS the value is cast to long before formatting, dropping the fraction so 1536.7
     * becomes 1536; any other or null osType gets a percent suffix.
     */
    public static String buildMemory(Float value, OSType osType) {
        try {
            if (value == null)
                return "-";

            // Windows reports memory in bytes, other systems as a percentage
            if (osType == OSType.WINDOWS)
                return BytesFormatter.toStringInputInBytes((long) value.floatValue());
            else
                return value + "%";
        } catch (Exception e) {
            s_logger.error("Failed to get memory format: " + ExceptionUtil.getDetails(e));
            return "-";
        }
    }
}
