/*
 * Renders header lines for a report: the file name, the dump timestamp and the JVM type. Each is a
 * paragraph with an icon and HTML-escaped text taken from the AnalysisResult or its ThreadDump.
 * Each returns an empty string when the value is not valid per StringUtil.isValid or when reading
 * it throws, so callers can concatenate the results unconditionally.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.nodes.Entities;

public class MiscHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(MiscHTMLBuilder.class);

    /**
     * Reads the uploaded file's original name directly from the result.
     */
    public static String fileName(AnalysisResult result) {

        StringBuilder builder = new StringBuilder();
        try {
            String fileName = result.getOriginalFileName();
            if (StringUtil.isValid(fileName)) {
                builder.append("<p><span class=\"icon-container\"><img src=\"assets/fastthread/images/icon-file.svg\" alt=\"File Icon\"></span>")
                .append(
                	"<span class=\"text\">File: " + Entities.escape(fileName) + "</span></p>");
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder().toString();
    }

    /**
     * Reads the pretty timestamp from the thread dump; a null dump throws inside the try, which is
     * logged, and yields "".
     */
    public static String timeStamp(AnalysisResult result) {

        StringBuilder builder = new StringBuilder();
        try {
			ThreadDump threadDump = result.getThreadDump();
			String dateString =  threadDump.getTimestampPrettyString();
            if (StringUtil.isValid(dateString)) {
				builder.append("<p><span class=\"icon-container\"><img src=\"assets/fastthread/images/icon-time.svg\" alt=\"Time Icon\"></span>")
				.append("<span class=\"text\">Timestamp: " + Entities.escape(dateString) + "</span></p>");
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder().toString();

    }

    /**
     * Reads the JVM type from the thread dump and labels it as the JVM Version.
     */
    public static String jvmInfo(AnalysisResult result) {

        StringBuilder builder = new StringBuilder();
        try {
			ThreadDump threadDump = result.getThreadDump();
			String JVMType =  threadDump.getJVMType();
            if (StringUtil.isValid(JVMType)) {
				builder.append("<p><span class=\"icon-container\"><img src=\"assets/fastthread/images/icon-vcs.svg\" alt=\"VCS Icon\"></span>")
				.append("<span class=\"text\">JVM Version: " + Entities.escape(JVMType) + "</span></p>");
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder().toString();
    }

}
