/*
 * Renders the sections of an HDSub heap report as HTML fragments and prepares heap size figures
 * for display. The system property and histogram builders emit one table row per item, each cell
 * carrying its own heading and tooltip, while the JVM argument builder emits one list item per
 * flag. All three return a "No Data Found" placeholder for null or empty input, and text taken
 * from the data is escaped for HTML attributes first. buildFormattedHeapStats expresses raw heap
 * sizes in one shared unit, and isHDSubDataValid decides whether any section has data at all. Each
 * method catches and logs its own exceptions instead of throwing.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.FormattedJVMHeapStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.reporter.HeapStatsHTMLBuilder;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.util.HDSubsitutePretty;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(HDSubHTMLBuilder.class);

    /**
     * Rows follow the map's iteration order. The placeholder is a bare td spanning two columns,
     * matching the key and value cells, and is not wrapped in a tr. If an entry throws partway,
     * the rows built so far are returned.
     */
    public static String buildSystemProperties(Map<String, String> systemProperties){
        StringBuilder builder = new StringBuilder();
        if(systemProperties == null || systemProperties.isEmpty()){
            return builder.append("<td colspan=\"2\">No Data Found</td>").toString();
        }

        try {

            for(Map.Entry<String, String> sysProperty: systemProperties.entrySet()) {
                // Key and value are escaped for HTML attributes, and each of the two cells puts a
                // heading with tooltip text ahead of its content.
                builder.append("<tr class=\"item\">")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">")
                        .append("Key")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">")
                        .append("Key of the System property")
                        .append("</span></span></p>")
                        .append("<div class=\"cell-content\">").append(SecurityUtil.forHtmlAttribute(sysProperty.getKey())).append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">")
                        .append("Value")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">")
                        .append("Value of the System property")
                        .append("</span></span></p>")
                        .append("<div class=\"cell-content\">").append(SecurityUtil.forHtmlAttribute(sysProperty.getValue())).append("</div>")
                    .append("</td>")
                    .append("</tr>");
            }
        } catch (Exception e){
            s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Produces one four-column row per class, in list order: name, share of memory, size and
     * instance count. The colspan 4 placeholder matches that width.
     */
    public static String buildHeapHistogram(List<ObjectStatistics> objStats){
        StringBuilder builder = new StringBuilder();

        if(objStats == null || objStats.isEmpty()){
            return builder.append("<td colspan=\"4\">No Data Found</td>").toString();
        }

        try {
            for (ObjectStatistics objStat : objStats) {
                // The class name is escaped first and only then passed to hdSubPretty, so that
                // formatter sees the escaped text. The raw percentage sets the bar width in the
                // inline style, so 12.5 becomes "width: 12.5%", while the label beside the bar
                // goes through DataFormatter.decimalFormat. Size goes through
                // BytesFormatter.toString and count through DataFormatter.prettyNumber.
                builder.append("<tr class=\"item\">")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">")
                        .append("Name")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">")
                        .append("Name of the class that is occupying memory")
                        .append("</span></span></p>")
                        .append("<div class=\"cell-content\">").append(HDSubsitutePretty.hdSubPretty(SecurityUtil.forHtmlAttribute(objStat.getClassName()))).append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">")
                        .append("Percentage")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">")
                        .append("Percentage of the memory occupied by the class")
                        .append("</span></span></p>")
                        .append("<div class=\"cell-content\">")
                        .append("<div class=\"progress\">")
                        .append("<div class=\"progress-bar-container\">")
                        .append("<div class=\"progress-bar tall\">")
                        .append("<div class=\"progress-info\" style=\"width: " + objStat.getPercentage() + "%\">")
                        .append("<span class=\"progress-made\"></span>\n")
                        .append("</div>")
                        .append("</div>")
                        .append("<p class=\"progress-value\">" + DataFormatter.decimalFormat(objStat.getPercentage()) + "%</p>")
                        .append("</div>")
                        .append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">")
                        .append("Size")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">")
                        .append("Size of the memory occupied by the class")
                        .append("</span></span></p>")
                        .append("<div class=\"cell-content\">").append(BytesFormatter.toString(objStat.getSize())).append("</div>")
                        .append("</td>")
                        .append("<td>")
                        .append("<p class=\"cell-heading\">")
                        .append("Count")
                        .append("<span class=\"info-tooltip\">")
                        .append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
                        .append("<span class=\"tooltip\" role=\"tooltip\">")
                        .append("Number of class instances that are present in the memory")
                        .append("</span></span></p>")
                        .append("<div class=\"cell-content\">").append(DataFormatter.prettyNumber(objStat.getCount())).append("</div>")
                        .append("</td>")
                    .append("</tr>");
            }
        } catch (Exception e){
            s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
        }
        // As in the other builders, an exception partway returns the rows already appended rather
        // than nothing.
        return builder.toString();

    }

    /**
     * Emits one escaped li per flag and skips any flag that StringUtil.isValid rejects. The
     * placeholder appears only for null or empty input, so a list whose every flag is rejected
     * yields an empty string. The items come back bare, with no enclosing list element.
     */
    public static String buildJVMArguments(List<String> flags){
        StringBuilder builder = new StringBuilder();
        if(flags == null || flags.isEmpty()){
            return builder.append("<p class=\"flags-error\">No Data Found</p>").toString();
        }

        try {
            for(String flag: flags) {
                if(!StringUtil.isValid(flag)){
                    continue;
                }
                builder.append("<li>").append(SecurityUtil.forHtmlAttribute(flag)).append("</li>");
            }
        } catch (Exception e){
            s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();

    }

    /**
     * Returns null for null input and also when any step throws, because the result is assigned
     * only after every value has been computed.
     */
    public static FormattedJVMHeapStats buildFormattedHeapStats(JVMHeapStats heapStats){
        FormattedJVMHeapStats formattedHeapStats = null;
        try {

            if(heapStats == null){
                return formattedHeapStats;
            }

            // One unit is chosen from the whole stats object, so every figure below is expressed
            // in that same unit and the areas can be compared side by side.
            BytesFormatter.Format bytesFormat = BytesFormatter.preferedFormat(heapStats);

            // The text forms carry no unit suffix; the unit travels separately as bytesFormat in
            // the result.
            String peakYoungGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakYoungGenSize(), bytesFormat);
            String youngGensize = BytesFormatter.toStringNoSuffix(heapStats.getYoungGenSize(), bytesFormat);
            String peakOldGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakOldGenSize(), bytesFormat);
            String oldGensize = BytesFormatter.toStringNoSuffix(heapStats.getOldGenSize(), bytesFormat);
            String peakPermGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakPermGenSize(), bytesFormat);
            String permGensize = BytesFormatter.toStringNoSuffix(heapStats.getPermGenSize(), bytesFormat);
            String peakMetaSpacesize = BytesFormatter.toStringNoSuffix(heapStats.getPeakMetaSpaceSize(), bytesFormat);
            String metaSpacesize = BytesFormatter.toStringNoSuffix(heapStats.getMetaSpaceSize(), bytesFormat);

            // Overall sizes use the same unit as the individual areas, so the totals and their
            // parts stay consistent.
            String peakTotalGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakOverallSize(), bytesFormat);
            String totalGensize = BytesFormatter.toStringNoSuffix(heapStats.getOverallSize(), bytesFormat);

            // These are float forms of the same sizes in the same unit. longValue() throws if a
            // getter returns null, which sends control to the catch and makes the method return
            // null.
            float peakYoungGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakYoungGenSize().longValue(), bytesFormat);
            float youngGensizeFloat = BytesFormatter.convertTo(heapStats.getYoungGenSize().longValue(), bytesFormat);
            float peakOldGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakOldGenSize().longValue(), bytesFormat);
            float oldGensizeFloat = BytesFormatter.convertTo(heapStats.getOldGenSize().longValue(), bytesFormat);
            float peakPermGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakPermGenSize().longValue(), bytesFormat);
            float permGensizeFloat = BytesFormatter.convertTo(heapStats.getPermGenSize().longValue(), bytesFormat);
            float peakMetaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getPeakMetaSpaceSize().longValue(), bytesFormat);
            float metaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getMetaSpaceSize().longValue(), bytesFormat);

            float peakTotalGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakOverallSize().longValue(), bytesFormat);
            float totalGensizeFloat = BytesFormatter.convertTo(heapStats.getOverallSize().longValue(), bytesFormat);

            // The arguments go as the ten text values, then the unit, then the ten floats, each
            // group ordered peak then current for young, old, perm, metaspace and overall. Values
            // of the same type would be mislabelled without error if their positions were swapped.
            formattedHeapStats = new FormattedJVMHeapStats(
                    peakYoungGensize,
                    youngGensize,
                    peakOldGensize,
                    oldGensize,
                    peakPermGensize,
                    permGensize,
                    peakMetaSpacesize,
                    metaSpacesize,
                    peakTotalGensize,
                    totalGensize,
                    bytesFormat,
                    peakYoungGensizeFloat,
                    youngGensizeFloat,
                    peakOldGensizeFloat,
                    oldGensizeFloat,
                    peakPermGensizeFloat,
                    permGensizeFloat,
                    peakMetaSpacesizeFloat,
                    metaSpacesizeFloat,
                    peakTotalGensizeFloat,
                    totalGensizeFloat
            );
        } catch (Exception e){
            s_logger.error("Failed to build formatted JVMHeapStats: " + ExceptionUtil.getDetails(e));
        }
        return formattedHeapStats;
    }

    /**
     * True as soon as any one of the four HeapStatsHTMLBuilder checks passes: heap info, class
     * histogram, system properties or flags, tested left to right with short-circuit. A null hdSub
     * throws inside the try and gives false, as does any other exception.
     */
    public static boolean isHDSubDataValid(HDSub hdSub){
        try {

            if (HeapStatsHTMLBuilder.isHeapInfoAvailable(hdSub.getHeapInfo())
                    || HeapStatsHTMLBuilder.isHistogramExists(hdSub.getHeapClassHistogram())
                    || HeapStatsHTMLBuilder.isSystemPropertiesExists(hdSub.getSystemProperties())
                    || HeapStatsHTMLBuilder.isFlagsExists(hdSub.getFlags())) {
                return Boolean.TRUE;
            }
        } catch (Exception e){
            s_logger.error("Failed to check heap sub is valid: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
