/*
 * Renders the native memory tracking report as HTML strings and inline script fragments, built
 * from the summary, per-region and trend entities, and derives warning sections from the same
 * data. Each region table is produced by a header builder and a cell builder that walk the regions
 * in one fixed order and drop a missing region in the same way, so headings and cells line up.
 * Region and trend table cells pass their size text through convert, which rescales a "<number>
 * <unit>" string by one step of 1024. nmtProblems gathers region labels from the trend-growth
 * check and the over-allocation check, then wraps them in warning blocks and records the joined
 * labels in a caller-supplied list. Every method is static, and the only shared state is the
 * logger.
 */
package com.renvalor.nm.report;

import com.google.gson.Gson;
import com.renvalor.diamondgc.analyzer.MemoryLeakMetaSpaceAnalyzer;
import com.renvalor.framework.trend.Trend;
import com.renvalor.nm.analyzer.NativeMemoryAnalysisOrchestrator;
import com.renvalor.nm.entity.NMTHeader;
import com.renvalor.nm.entity.NativeMemoryAnalysisResult;
import com.renvalor.nm.entity.NativeMemoryRegionTrends;
import com.renvalor.nm.entity.NativeMemoryRegions;
import com.renvalor.nm.entity.NativeMemorySummary;
import com.renvalor.nm.entity.NativeMemoryTrendData;
import com.renvalor.nm.entity.NmtProblems;
import com.renvalor.nm.entity.ReservedCommitted;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.ui.helptext.HelpTextNMTReport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static builders for the HTML and inline script fragments of the native memory report. The region
 * order is written out again in several maps and lists below. Each header builder and its matching
 * cell builder must list the regions in the same order, or the cells land under the wrong
 * headings.
 */
public class NativeMemoryHtmlBuilder
{
    /**
     * Every method here shares this logger. Failures that a builder catches are written at error
     * level through ExceptionUtil.getBriefDetails and then absorbed, so the caller gets a partial
     * or empty string instead of an exception. Failures that are not caught, such as a malformed
     * size reaching convert from a table builder, never reach this logger.
     */
    public static final Logger s_logger = LogManager.getLogger(NativeMemoryHtmlBuilder.class);

    /**
     * These are the placeholder tokens that nmtProblemStatement replaces inside NmtProblems
     * problem text. They are used as regex patterns, so they must stay plain letters.
     */
    public static final String RESERVED_MEMORY = "reservedMemory";
    /**
     * nmtProblemStatement replaces this token after the reserved token. A problem text that lacks
     * it passes through that second replaceAll unchanged, so NmtProblems text may use either
     * token, both or neither.
     */
    public static final String COMMITTED_MEMORY = "committedMemory";
    /**
     * A trend series needs more than this many samples (21 or more) before its growth is analysed.
     * Shorter series yield no values for the trend check.
     */
    public static final int LIMIT = 20;
    /**
     * nmtProblems passes this as the lead text of the "Memory Over Allocated Regions" section.
     * buildMemoryUtilizationWarnings then appends the bulleted region list directly after it, with
     * nothing in between, which is why the sentence ends by introducing "the following Regions".
     */
    public static final String MEMORY_OVER_ALLOCATED = "The committed (i.e. used) memory in the following regions are low, utilizing less than 50% of its reserved (i.e. allocated) capacity. This underutilization may lead to suboptimal performance & inefficient memory usage. You can consider lowering the following Regions size.";

    /**
     * The percentage in this sentence is fixed text. It is not linked to any value computed in
     * this class, so if the threshold that isNativeMemoryUnderAllocated applies ever changes, this
     * wording has to be edited by hand to match.
     */
    public static final String MEMORY_UNDER_ALLOCATED =  "The committed (i.e. used) memory in the following regions are high, exceeding 90% of its"
            + " reserved (i.e. allocated) capacity. This overutilization may lead to performance degradation, inefficient resource"
            + " management, and potential system instability. Investigate whether any memory leak is happening in those regions."
            + " If there are no memory leaks, then consider increasing the following regions size.";

    /**
     * nmtProblems hands this to buildTrendUtilizationWarnings as its statement argument, together
     * with the "Memory Leak Suspected" title, when at least one region's committed trend is found
     * to be increasing.
     */
    public static final String PERSISENT_GROWTH = "The following memory regions are showing consistent growth, which might be caused by an increase in traffic volume or a potential memory leak. This warrants further investigation to identify and address the root cause:";

    /**
     * This text begins with a space because it follows " is" or " are" directly.
     */
    public static final String NMT_TREND_PROBLEMSTATEMENT = " consistently growing. It  might be caused because of increase in the traffic volume or memory leak.";

    /**
     * Reserved and committed rows appear only when their pretty text passes StringUtil.isValid.
     * The class and thread totals are always shown. getTotalSize() must be non-null. A null
     * summary gives "".
     */
    public static String buildNativeMemorySummary(NativeMemorySummary nativeMemorySummary)
    {
        // Returning "" rather than null lets the page code append the result directly. A summary
        // that is present but lacks a total size is not caught here and fails on the first
        // getTotalSize() call below.
        if (nativeMemorySummary == null)
        {
            return "";
        }

        StringBuilder nativeMemorySummaryOutput = new StringBuilder();

        nativeMemorySummaryOutput.append("<div class='table-responsive'><table id=\"customers\" class=\"table\">")
                .append("<tbody><tr>");

        // Summary sizes are shown exactly as the pretty text arrives, with no call to convert. So
        // "2048 KB" stays "2048 KB" here, while the same figure in the region table would read
        // "2.00 mb". A text that StringUtil.isValid rejects drops only this row.
        if (StringUtil.isValid(nativeMemorySummary.getTotalSize().getPrettyReservedSize()))
        {
            // The tooltip text is concatenated into a double-quoted title attribute with no
            // escaping. Help text that contains a double quote would end the attribute early, so
            // HelpTextNMTReport entries used here must avoid that character.
            nativeMemorySummaryOutput.append("<tr><th style='width:30%;'>Reserved Size &nbsp;<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"" + HelpTextNMTReport.NMT_SUMMARY_RESERVED.getHelpText() + "\"></i></th>")
                    .append("<td style='text-align:left;width:30%;'><b>")
                    .append(nativeMemorySummary.getTotalSize().getPrettyReservedSize())
                    .append("</b></td></tr>");
        }
        // This follows the same rule as the reserved row. An invalid committed text removes only
        // its own row, and the reserved, classes and threads rows are still written, so the table
        // can end up with two, three or four rows.
        if (StringUtil.isValid(nativeMemorySummary.getTotalSize().getPrettyCommittedSize()))
        {
            nativeMemorySummaryOutput.append("<tr><th style='width:30%;'>Committed Size&nbsp;<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"" + HelpTextNMTReport.NMT_SUMMARY_COMMITTED.getHelpText() + "\"></i></th>")
                    .append("<td style='text-align:left;width:30%;'><b>")
                    .append(nativeMemorySummary.getTotalSize().getPrettyCommittedSize())
                    .append("</b></td></tr>");
        }
        // StringBuilder.append prints getTotalClasses() in its plain string form, with no unit or
        // number formatting. This row and the threads row are written whether or not the size rows
        // above appeared.
        nativeMemorySummaryOutput
                .append("<tr><th style='width:30%;'>Total Classes &nbsp;<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"" + HelpTextNMTReport.NMT_TOTAL_CLASSES.getHelpText() + "\"></i></th>")
                .append("<td style='text-align:left;width:30%;'><b>")
                .append(nativeMemorySummary.getTotalClasses())
                .append("</b></td></tr>");


        // Threads always come after classes, so the last two rows keep a fixed order no matter
        // which size rows were dropped.
        nativeMemorySummaryOutput
                .append("<tr><th style='width:30%;'>Total Threads &nbsp;<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"" + HelpTextNMTReport.NMT_TOTAL_THREADS.getHelpText() + "\"></i></th>")
                .append("<td style='text-align:left;width:30%;'><b>")
                .append(nativeMemorySummary.getTotalThreads())
                .append("</b></td></tr>");


        // Only the tbody, table and wrapper div are closed here. Each row above closed its own tr.
        nativeMemorySummaryOutput
                .append("</tbody>")
                .append("</table></div>");

        return nativeMemorySummaryOutput.toString();
    }
    /**
     * Writes a header row, then Committed and Reserved rows, one column per region that is
     * present. A null input gives "".
     */
    public static String buildNativeMemoryRegions(NativeMemoryRegions nativeMemoryRegions)
    {
        // A missing regions object gives "" instead of an empty table, so no headings are shown
        // when there is nothing to list.
        if(nativeMemoryRegions == null)
        {
            return "";
        }

        StringBuilder memoryRegionsOutput = new StringBuilder();

        // The header cells come from buildTableHeaderNMTRegions reading the same object before any
        // cell is written. Header and body therefore see the same set of null regions, which is
        // what keeps the column counts equal.
        memoryRegionsOutput.append("<div class='table-responsive nmt-regions'><table id=\"customers\" class='table'><tbody><tr>")
                .append(buildTableHeaderNMTRegions(nativeMemoryRegions))
                .append("</tr>")
                .append("<tr>");
        // Cells follow the insertion order of this LinkedHashMap. That order must stay identical
        // to headersMap in buildTableHeaderNMTRegions. Both builders drop a region whose getter
        // returns null, so a region added here needs a header entry at the same position. The
        // string keys never reach the output; only the getters are used.
        Map<String,Function<NativeMemoryRegions, ReservedCommitted>> regionMapper = new LinkedHashMap<>();
        // TotalMemory is inserted first, so the overall figure is always the leftmost data column.
        // Its heading in buildTableHeaderNMTRegions is titled "JVM".
        regionMapper.put("TotalMemory",NativeMemoryRegions::getTotalMemory);
        regionMapper.put("JavaHeap",NativeMemoryRegions::getJavaHeap);
        regionMapper.put("ClassSize",NativeMemoryRegions::getClassSize);
        regionMapper.put("Thread",NativeMemoryRegions::getThread);
        regionMapper.put("Code",NativeMemoryRegions::getCode);
        regionMapper.put("GC",NativeMemoryRegions::getGC);
        regionMapper.put("Compiler",NativeMemoryRegions::getCompiler);
        regionMapper.put("Internal",NativeMemoryRegions::getInternal);
        regionMapper.put("Symbol",NativeMemoryRegions::getSymbol);
        regionMapper.put("NMT",NativeMemoryRegions::getNMT);
        regionMapper.put("ArenaChunk",NativeMemoryRegions::getArenaChunk);
        regionMapper.put("GcCardSet", NativeMemoryRegions::getGcCardSet);
        regionMapper.put("SharedClassSpace", NativeMemoryRegions::getSharedClassSpace);
        regionMapper.put("Tracing", NativeMemoryRegions::getTracing);
        regionMapper.put("Module", NativeMemoryRegions::getModule);
        regionMapper.put("SafePoint", NativeMemoryRegions::getSafePoint);
        regionMapper.put("Synchronization", NativeMemoryRegions::getSynchronization);
        regionMapper.put("Serviceability", NativeMemoryRegions::getServiceability);
        regionMapper.put("Metaspace", NativeMemoryRegions::getMetaspace);
        regionMapper.put("StringDeDuplication", NativeMemoryRegions::getStringDeDuplication);
        regionMapper.put("Unknown", NativeMemoryRegions::getUnknown);
        regionMapper.put("ObjMonitors",NativeMemoryRegions::getObjMonitors);
        regionMapper.put("PooledFreeChunks",NativeMemoryRegions::getPooledFreeChunks);
        regionMapper.put("MemoryTracking",NativeMemoryRegions::getMemoryTracking);
        regionMapper.put("Others",NativeMemoryRegions::getOthers);
        regionMapper.put("Arguments",NativeMemoryRegions::getArguments);
        regionMapper.put("Logging",NativeMemoryRegions::getLogging);
        regionMapper.put("Synchronizer", NativeMemoryRegions::getSynchronizer);


        // The Committed row is written before the Reserved row. Every cell goes through convert. A
        // pretty size that is null, or not of the form "<number> <unit>", therefore throws out of
        // this method uncaught.
        appendMemoryRow(memoryRegionsOutput,"Committed",nativeMemoryRegions,regionMapper, ReservedCommitted::getPrettyCommittedSize,HelpTextNMTReport.NMT_NATIVE_REGIONS_COMMITTED);
        // The reserved row walks the same regionMapper as the committed row. Its cells therefore
        // line up with both the header and the committed cells, even when some regions are absent.
        appendMemoryRow(memoryRegionsOutput,"Reserved",nativeMemoryRegions,regionMapper,ReservedCommitted::getPrettyReservedSize,HelpTextNMTReport. NMT_NATIVE_REGIONS_RESERVED);

        memoryRegionsOutput.append("</tbody></table>")
                .append("</div>");

        return memoryRegionsOutput.toString();
    }

    /**
     * Writes one table row: a label cell with its help-text tooltip, then one cell per region,
     * using the given getter to pick the committed or reserved text.
     */
    private static void appendMemoryRow(StringBuilder memoryRegionsOutput, String rowLabel,NativeMemoryRegions nativeMemoryRegions, Map<String, Function<NativeMemoryRegions, ReservedCommitted>> regionMapper, Function<ReservedCommitted, String> getter,HelpTextNMTReport nmtHelpText)
    {
        // The label cell comes first, so it sits under the empty first header cell. The help text
        // is placed into a double-quoted title attribute without escaping, just like the header
        // tooltips.
        memoryRegionsOutput.append("<tr>")
        .append("<td><b>").append(rowLabel).append("&nbsp;</b><i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\""+nmtHelpText.getHelpText()+"\"></i></td>");
        // values() on a LinkedHashMap returns entries in insertion order, and that order is the
        // column order. A HashMap here would scramble the cells against the header.
        for(Function<NativeMemoryRegions, ReservedCommitted> memoryFunction:regionMapper.values())
        {
            // Each getter runs once per row, so every region is read twice per table: once for the
            // committed row and once for the reserved row. The two reads must return the same
            // non-null or null state, or one row gains or loses a cell.
            ReservedCommitted reservedCommitted = memoryFunction.apply(nativeMemoryRegions);
            // A null region produces no cell at all. This matches the header builder, which drops
            // the column for the same region, so the two stay aligned.
            if(reservedCommitted != null)
            {
                // Trace: a committed text of "2048 KB" is written as "2.00 mb", and "512 KB" stays
                // as given. A null text or a malformed one throws out of convert, and nothing on
                // this path catches it.
                memoryRegionsOutput.append("<td>").append(convert(getter.apply(reservedCommitted))).append("</td>");
            }
        }
        memoryRegionsOutput.append("</tr>");

    }



    /**
     * Rescales a size text of the form "<number> <unit>" by one step of 1024 and writes the result
     * with two decimals and a lowercase unit. A value below 1024, or a unit with no case, comes
     * back as the original text. Malformed input throws IllegalArgumentException to the caller.
     * Only a failure inside the switch is logged, and in that case the input is returned.
     */
    public static String convert(String value) {

        // The input must be exactly "<number> <unit>" with a single space between. split drops
        // trailing empty strings but keeps leading ones. So "2048 KB" and "2048 KB " pass, while "
        // 2048 KB" or "2048  KB" yields three parts and throws. A null value throws
        // NullPointerException here.
        String[] parts = value.split(" ");
        // Exactly two parts are required. "2048" alone gives one part and throws, and so does ""
        // because it also splits into a single empty part.
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid input format: " + value);
        }

        // The number keeps whatever form the caller wrote, since parseFloat below accepts signs,
        // decimals and exponents such as "1.5e3".
        String valueStr = parts[0];
        // The unit is matched in any case, but a scaled result is always written with a lowercase
        // unit. An unscaled value keeps its original spelling, so one column can show both "512
        // KB" and "2.00 mb".
        String unit = parts[1].toLowerCase();

        float numValue;
        // Float.parseFloat throws NumberFormatException, which is a subclass of
        // IllegalArgumentException. This catch therefore rewraps it with the text that failed to
        // parse.
        try {
            // parseFloat also accepts "NaN" and "Infinity". NaN fails every >= 1024 test below, so
            // "NaN KB" comes back unchanged, while "Infinity KB" passes the first test and is
            // formatted as an infinite mb value.
            numValue = Float.parseFloat(valueStr); // Convert String to float
        } catch (IllegalArgumentException e) {
            // The original NumberFormatException is kept as the cause. The new message names only
            // the numeric part, so "12x KB" reports "Invalid value: 12x".
            throw new IllegalArgumentException("Invalid value: " + valueStr, e); // Throw exception with custom message
        }

        // Only exceptions thrown inside this block are logged and turned into the unchanged input.
        // The split and parse errors above escape to the caller.
        try {
            // The cases have no break. A number below 1024 drops into the next case, whose test
            // sees the same number and also fails. It then leaves the switch and the original text
            // is returned unchanged, so "512 KB" stays "512 KB". At most one step of scaling
            // happens: "2048 KB" becomes "2.00 mb", but "3145728 KB" becomes "3072.00 mb", not gb.
            // Units outside kb, mb, gb and tb, such as "bytes", also come back exactly as given.
            switch (unit) {
                // The test is inclusive, so exactly 1024 scales: "1024 KB" gives 1024 / 1024 = 1.0
                // and prints "1.00 mb".
                case "kb":
                    if (numValue >= 1024) {
                        // float holds whole numbers exactly only up to 16777216. A larger input
                        // may already be rounded when it is parsed, before this division.
                        float mb = numValue / 1024;
                        // String.format uses the JVM default locale, which decides the decimal
                        // separator. Under an English locale, 1536 kb gives 1536 / 1024 = 1.5 and
                        // prints "1.50 mb".
                        return String.format("%.2f mb", mb);
                    }
                // Reached directly for mb input. For example, "1536 MB" gives 1536 / 1024 = 1.5
                // and returns "1.50 gb", while "800 MB" fails the test and ends up returned as
                // given.
                case "mb":
                    if (numValue >= 1024) {
                        float gb = numValue / 1024;
                        return String.format("%.2f gb", gb);
                    }
                case "gb":
                    // For gb input, "2048 GB" gives 2.0 and returns "2.00 tb". "1000 GB" stays
                    // "1000 GB".
                    if (numValue >= 1024) {
                        float tb = numValue / 1024;
                        return String.format("%.2f tb", tb);
                    }
                case "tb":
                    // tb is the last case. "1024 TB" returns "1.00 pb". Input already given in pb
                    // has no case at all, so it falls out of the switch and is returned untouched.
                    if (numValue >= 1024) {
                        float pb = numValue / 1024;
                        return String.format("%.2f pb", pb);
                    }
            }
        } catch (Exception e) {
            // A failure while formatting is only logged. Execution continues to the final return,
            // which hands back the input text unchanged.
            s_logger.error("Exception comes while converting the values in NMT:" + ExceptionUtil.getBriefDetails(e));
        }

        // Three paths end here: a value below 1024, a unit with no case, and a logged formatting
        // failure. Each returns the caller's text with its original unit spelling, not the
        // lowercase copy.
        return value;
    }

    /**
     * Writes the trend header row, then one row per sample from buildCommittedMemoryRegionTrendss.
     * A null input gives "".
     */
    public static String combinedReservedCommittedRegionsWise(NativeMemoryRegionTrends regions)
    {
        // A missing trends object gives "" instead of an empty table frame.
        if(regions == null)
        {
            return "";
        }

        StringBuilder combinedReservedandCommittedRegions = new StringBuilder();

        // The header row and the data rows come from two separate methods, each with its own copy
        // of the region order. Both list the same regions in the same sequence, starting with the
        // overall JVM, and both leave out a region whose list is null or empty. Both rules must be
        // kept in step.
        combinedReservedandCommittedRegions
                .append("<div class='table-responsive nmt-trends'><table id=\"customers\" class='table'><tbody>")
                .append(buildTableHeaderNMTTrends(regions))
                .append(buildCommittedMemoryRegionTrendss(regions));

        combinedReservedandCommittedRegions
                .append("</tbody></table>")
                .append("</div>");

        return combinedReservedandCommittedRegions.toString();
    }

    /**
     * Builds the header cells for buildNativeMemoryRegions: an empty corner cell, then one th per
     * region whose getter returns non-null, each with its title and a help-text tooltip. No tr is
     * written here, because buildNativeMemoryRegions supplies it. Creating a bound method
     * reference on a null object throws NullPointerException, so nativeMemoryRegions must be
     * non-null.
     */
    public static String buildTableHeaderNMTRegions(NativeMemoryRegions nativeMemoryRegions)
    {
        StringBuilder tableBuilder = new StringBuilder();
        // The empty first header cell sits above the row-label column that appendMemoryRow fills
        // with "Committed" or "Reserved".
        tableBuilder.append("<th>").append("</th>");
        // The keys are method references bound to nativeMemoryRegions. Each is a separate object,
        // so no two entries collide. A getter is only called when the loop below reaches it.
        Map<Supplier<Object>, NMTHeader> headersMap = new LinkedHashMap<>();
        // The overall total heads the first data column under the short title "JVM". This matches
        // the TotalMemory entry that regionMapper inserts first.
        headersMap.put(nativeMemoryRegions::getTotalMemory, new NMTHeader("JVM", HelpTextNMTReport.NMT_JVM.getHelpText()));
        headersMap.put(nativeMemoryRegions::getJavaHeap, new NMTHeader("Heap", HelpTextNMTReport.NMT_HEAP.getHelpText()));
        headersMap.put(nativeMemoryRegions::getClassSize, new NMTHeader("Class Size", HelpTextNMTReport.NMT_CLASSSIZE.getHelpText()));
        headersMap.put(nativeMemoryRegions::getThread, new NMTHeader("Thread", HelpTextNMTReport.NMT_THREAD.getHelpText()));
        headersMap.put(nativeMemoryRegions::getCode, new NMTHeader("Code", HelpTextNMTReport.NMT_CODE.getHelpText()));
        headersMap.put(nativeMemoryRegions::getGC, new NMTHeader("GC", HelpTextNMTReport.NMT_GC.getHelpText()));
        headersMap.put(nativeMemoryRegions::getCompiler, new NMTHeader("Compiler", HelpTextNMTReport.NMT_COMPILER.getHelpText()));
        headersMap.put(nativeMemoryRegions::getInternal, new NMTHeader("Internal", HelpTextNMTReport.NMT_INTERNAL.getHelpText()));
        headersMap.put(nativeMemoryRegions::getSymbol, new NMTHeader("Symbol", HelpTextNMTReport.NMT_SYMBOL.getHelpText()));
        headersMap.put(nativeMemoryRegions::getNMT, new NMTHeader("NMT", HelpTextNMTReport.NMT_NMT.getHelpText()));
        headersMap.put(nativeMemoryRegions::getArenaChunk, new NMTHeader("Arena Chunk", HelpTextNMTReport.NMT_AREACHUNK.getHelpText()));
        headersMap.put(nativeMemoryRegions::getGcCardSet, new NMTHeader("GC Card",HelpTextNMTReport.GC_CARD_SET.getHelpText()));
        headersMap.put(nativeMemoryRegions::getSharedClassSpace, new NMTHeader("Shared Class",HelpTextNMTReport.SHARED_CLASS_SPACE.getHelpText()));
        headersMap.put(nativeMemoryRegions::getTracing, new NMTHeader("Tracing",HelpTextNMTReport.TRACING.getHelpText()));
        headersMap.put(nativeMemoryRegions::getModule, new NMTHeader("Module",HelpTextNMTReport.MODULE.getHelpText()));
        headersMap.put(nativeMemoryRegions::getSafePoint, new NMTHeader("Safepoint",HelpTextNMTReport.SAFE_POINT.getHelpText()));
        headersMap.put(nativeMemoryRegions::getSynchronization, new NMTHeader("Synchronization",HelpTextNMTReport.SYNCHRONIZATION.getHelpText()));
        headersMap.put(nativeMemoryRegions::getServiceability, new NMTHeader("Serviceability",HelpTextNMTReport.SERVICEABILITY.getHelpText()));
        headersMap.put(nativeMemoryRegions::getMetaspace, new NMTHeader("Metaspace",HelpTextNMTReport.META_SPACE.getHelpText()));
        headersMap.put(nativeMemoryRegions::getStringDeDuplication, new NMTHeader("String Deduplication",HelpTextNMTReport.STRING_DEDUPLICATION.getHelpText()));
        headersMap.put(nativeMemoryRegions::getUnknown, new NMTHeader("Unknown",HelpTextNMTReport.UNKNOWN.getHelpText()));
        headersMap.put(nativeMemoryRegions::getObjMonitors, new NMTHeader("Object Monitors",HelpTextNMTReport.OBJECT_MONITORS.getHelpText()));
        headersMap.put(nativeMemoryRegions::getPooledFreeChunks, new NMTHeader("Pooled Free Chunks",HelpTextNMTReport.POOLED_FREE_CHUNKS.getHelpText()));
        headersMap.put(nativeMemoryRegions::getMemoryTracking, new NMTHeader("Memory Tracking",HelpTextNMTReport.MEMORY_TRACKING.getHelpText()));
        headersMap.put(nativeMemoryRegions::getOthers, new NMTHeader("Others",HelpTextNMTReport.OTHERS.getHelpText()));
        headersMap.put(nativeMemoryRegions::getArguments, new NMTHeader("Arguments",HelpTextNMTReport.ARGUMENTS.getHelpText()));
        headersMap.put(nativeMemoryRegions::getLogging, new NMTHeader("Logging",HelpTextNMTReport.LOGGING.getHelpText()));
        headersMap.put(nativeMemoryRegions::getSynchronizer, new NMTHeader("Synchronizer",HelpTextNMTReport.SYNCHRONIZER.getHelpText()));




        // A LinkedHashMap yields entries in insertion order, so the put sequence above is the
        // heading order. Each getter is called once, here, and not at the put calls.
        for (Entry<Supplier<Object>, NMTHeader> m : headersMap.entrySet())
        {
            // A header is written only when the getter returns non-null. appendMemoryRow uses the
            // same rule for its cells.
            if(m.getKey().get() != null)
            {
                NMTHeader nmtHeader = m.getValue();
                // The header's second value, built from getHelpText() above, fills the title
                // attribute without escaping. The title text is followed by a non-breaking space
                // and the question-mark icon, in the same layout as the body's row labels.
                tableBuilder.append("<th>").append(nmtHeader.getTitle()).append("&nbsp;")
                        .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"")
                        .append(nmtHeader.getHelpTextNMTReport()).append("\"></i>")
                        .append("</th>");
            }
        }

        return tableBuilder.toString();
    }

    /**
     * Builds the full header row of the trend table, including its tr and /tr, unlike
     * buildTableHeaderNMTRegions, which returns bare cells. A column is written for each region
     * whose trend list is non-null and non-empty. The first data column is titled "Overall JVM"
     * rather than "JVM". The argument must be non-null, because bound method references
     * dereference it when the map is built.
     */
    public static String buildTableHeaderNMTTrends( NativeMemoryRegionTrends nativeMemoryfortrends)
    {
        StringBuilder tableBuilder = new StringBuilder();
        // The empty first header cell sits above the per-sample row labels written by
        // buildCommittedMemoryRegionTrendss.
        tableBuilder.append("<tr class='nmt-trends-row-first'><th>")
                .append("</th>");
        // Headers come out in insertion order, which must match the cell order in
        // buildCommittedMemoryRegionTrendss. A region whose trend list is null or empty gets no
        // header.
        Map<Supplier<List<ReservedCommitted>>, NMTHeader> headersMapTrends = new LinkedHashMap<>();

        // Overall JVM is inserted first, matching the first data cell of each row that
        // buildCommittedMemoryRegionTrendss writes.
        headersMapTrends.put(nativeMemoryfortrends::getTotalMemoryTrend, new NMTHeader("Overall JVM", HelpTextNMTReport.NMT_OVERALL_JVM.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getJavaHeapTrend, new NMTHeader("Heap", HelpTextNMTReport.NMT_HEAP.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getClassSizeTrend, new NMTHeader("Class Size", HelpTextNMTReport.NMT_CLASSSIZE.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getThreadTrend, new NMTHeader("Thread", HelpTextNMTReport.NMT_THREAD.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getCodeTrend, new NMTHeader("Code", HelpTextNMTReport.NMT_CODE.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getGCTrend, new NMTHeader("GC", HelpTextNMTReport.NMT_GC.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getCompilerTrend, new NMTHeader("Compiler", HelpTextNMTReport.NMT_COMPILER.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getInternalTrend, new NMTHeader("Internal", HelpTextNMTReport.NMT_INTERNAL.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getSymbolTrend, new NMTHeader("Symbol", HelpTextNMTReport.NMT_SYMBOL.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getNMTTrend, new NMTHeader("NMT", HelpTextNMTReport.NMT_NMT.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getArenaChunkTrend, new NMTHeader("Arena Chunk", HelpTextNMTReport.NMT_AREACHUNK.getHelpText()));
        // From this entry on the getters drop the Trend suffix, but each still returns a list of
        // samples, as the map's key type requires, and is tested the same way.
        headersMapTrends.put(nativeMemoryfortrends::getGcCardSet, new NMTHeader("GC card",HelpTextNMTReport.GC_CARD_SET.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getSharedClassSpace, new NMTHeader("Shared Class",HelpTextNMTReport.SHARED_CLASS_SPACE.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getTracing, new NMTHeader("Tracing",HelpTextNMTReport.TRACING.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getModule, new NMTHeader("Module",HelpTextNMTReport.MODULE.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getSafePoint, new NMTHeader("Safepoint",HelpTextNMTReport.SAFE_POINT.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getSynchronization, new NMTHeader("Synchronization",HelpTextNMTReport.SYNCHRONIZATION.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getServiceability, new NMTHeader("Serviceability",HelpTextNMTReport.SERVICEABILITY.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getMetaspace, new NMTHeader("Metaspace",HelpTextNMTReport.META_SPACE.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getStringDeDuplication, new NMTHeader("String Deduplication",HelpTextNMTReport.STRING_DEDUPLICATION.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getUnknown, new NMTHeader("Unknown",HelpTextNMTReport.UNKNOWN.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getObjMonitors, new NMTHeader("Object Monitors",HelpTextNMTReport.OBJECT_MONITORS.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getPooledFreeChunks, new NMTHeader("Pooled Free Chunks",HelpTextNMTReport.POOLED_FREE_CHUNKS.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getMemoryTracking, new NMTHeader("Memory Tracking",HelpTextNMTReport.MEMORY_TRACKING.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getOthers, new NMTHeader("Others",HelpTextNMTReport.OTHERS.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getArguments, new NMTHeader("Arguments",HelpTextNMTReport.ARGUMENTS.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getLogging, new NMTHeader("Logging",HelpTextNMTReport.LOGGING.getHelpText()));
        headersMapTrends.put(nativeMemoryfortrends::getSynchronizer, new NMTHeader("Synchronizer",HelpTextNMTReport.SYNCHRONIZER.getHelpText()));

        for (Entry<Supplier<List<ReservedCommitted>>, NMTHeader> m : headersMapTrends.entrySet())
        {
            // Each list getter is called once here. The row builder fetches the lists again on its
            // own, so headings and cells agree only when both reads give the same list.
            List<ReservedCommitted> trendList = m.getKey().get();
            if(trendList != null && !trendList.isEmpty())
            {
                // Each heading is laid out as the title, a non-breaking space and the tooltip
                // icon, the same as in the regions header. The help text goes into the title
                // attribute unescaped.
                tableBuilder.append("<th>").append(m.getValue().getTitle()).append("&nbsp;<i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"").append(m.getValue().getHelpTextNMTReport()).append("\"></i></th>");
            }
        }
        // The row is closed here, so the caller appends the data rows straight after this string.
        return tableBuilder.append("</tr>").toString();
    }

    /**
     * Returns null rather than "" for a null or empty list, unlike the other builders here.
     * Appending that null to a StringBuilder writes the text "null", so callers check first. The
     * output is bare <td> pairs, committed then reserved, with no <tr>. "-" is shown where
     * StringUtil.isValid rejects a size. An element whose getters throw is logged and skipped.
     */
    public static String buildCommittedMemoryRegionTrendsColumnWise( List<ReservedCommitted> trendRegion)
    {
        if(trendRegion == null || trendRegion.size() == 0)
        {

            return null;
        }

        StringBuilder committedRegionTrendHtmlOutput = new StringBuilder();
        // Each sample becomes two cells, committed first, in list order. Three samples therefore
        // give six cells, paired as committed and reserved for samples one to three.
        for (ReservedCommitted reservecommit : trendRegion)
        {
            try
            {
                // The texts are shown as they arrive, without convert, so units keep their
                // original spelling. A text that StringUtil.isValid rejects becomes "-" and still
                // occupies its cell, which keeps the pairs aligned.
                String commit = StringUtil.isValid(reservecommit.getPrettyCommittedSize()) ? reservecommit.getPrettyCommittedSize() : "-";
                String reserve = StringUtil.isValid(reservecommit.getPrettyReservedSize()) ? reservecommit.getPrettyReservedSize() : "-";
                // Both texts are computed before anything is appended. A getter that throws
                // therefore leaves no half pair in the output, and the whole sample is skipped.
                committedRegionTrendHtmlOutput
                        .append("<td>").append(commit).append("</td>")
                        .append("<td>").append(reserve).append("</td>");
            }
            catch(Exception e)
            {
                s_logger.error("Failed to get the data in for the in buildCommittedMemoryRegionTrends() , due to " + ExceptionUtil.getBriefDetails(e));
            }
        }
        return committedRegionTrendHtmlOutput.toString();
    }

    /**
     * Writes two rows, committed then reserved, that share one onclick. reservedData and
     * committedData are inserted as script expressions, while divId and title are wrapped in
     * double quotes. region prefixes each row heading, for example "Heap&nbsp;Committed Size". A
     * null or empty list gives "".
     */
    public static String buildCommittedMemoryRegionTrends( List<ReservedCommitted> trendRegion, String region, String reservedData, String committedData, String divId, String title)
    {
        if(trendRegion == null || trendRegion.isEmpty())
        {
            return "";
        }

        // Two parallel lists collect the texts, so that the whole committed row can be written
        // before the reserved row begins.
        List<String> commitData = new ArrayList<>();
        List<String> reserveData = new ArrayList<>();
        for (ReservedCommitted reserveCommit : trendRegion)
        {
            try
            {
                // Both texts are computed before either list is touched. A failure therefore skips
                // both, and the two lists keep the same length, so the committed and reserved rows
                // have equal cell counts.
                String commit = StringUtil.isValid(reserveCommit.getPrettyCommittedSize()) ? reserveCommit.getPrettyCommittedSize() : "-";
                String reserve = StringUtil.isValid(reserveCommit.getPrettyReservedSize()) ? reserveCommit.getPrettyReservedSize() : "-";
                commitData.add(commit);
                reserveData.add(reserve);
            }

            catch(Exception e)
            {
                s_logger.error("Failed to get the data in buildCommittedMemoryRegionTrends(), due to " + ExceptionUtil.getBriefDetails(e));
            }
        }
        StringBuilder committedRegionTrendHtmlOutput = new StringBuilder();
        // The onclick sits on the row, so clicking any cell in it calls graphTrend with the same
        // four arguments. The trend table cells and the trend buttons pass six arguments to
        // graphTrend instead. reservedData and committedData must already be valid script text.
        committedRegionTrendHtmlOutput
                .append("<tr onclick='graphTrend(" + reservedData + ", " + committedData + ", \"" + divId + "\", \"" + title + "\");'>")
                .append("<th>").append(region).append("&nbsp;").append("Committed Size").append("</th>");
        // Cells follow the sample order of trendRegion, and the texts are not passed through
        // convert. An invalid text shows as "-".
        for (String commit : commitData)
        {
            committedRegionTrendHtmlOutput
                    .append("<td>").append(commit).append("</td>");
        }
        committedRegionTrendHtmlOutput.append("</tr>");

        // The same onclick is repeated on the reserved row, so either row opens the same graph
        // with the same series.
        committedRegionTrendHtmlOutput
                .append("<tr onclick='graphTrend(" + reservedData + ", " + committedData + ", \"" + divId + "\", \"" + title + "\");'>")
                .append("<th>").append(region).append("&nbsp;").append("Reserved Size").append("</th>");
        for (String reserve : reserveData)
        {
            committedRegionTrendHtmlOutput
                    .append("<td>").append(reserve).append("</td>");
        }
        committedRegionTrendHtmlOutput.append("</tr>");

        return committedRegionTrendHtmlOutput.toString();
    }

    /**
     * Builds the body rows of the trend table, one tr per sample of the heap trend. Each row has a
     * numbered label cell and then, for each region with samples, a cell holding the converted
     * committed and reserved text for that sample, whose onclick hands the region's whole series
     * as JSON to graphTrend. A null argument gives "". An empty heap list gives no rows at all,
     * whatever the other regions hold.
     */
    public static String buildCommittedMemoryRegionTrendss(NativeMemoryRegionTrends nativeMemoryRegionTrends)
    {
        if(nativeMemoryRegionTrends == null)
        {
            return ""; 
        }

        // The size tests and the per-sample get(i) reads below use these locals. The series handed
        // to graphsNativeMemoryRegionTrend are fetched again through the getters, so both reads
        // must return the same list.
        List<ReservedCommitted> javaHeapTrendRegion =nativeMemoryRegionTrends.getJavaHeapTrend();
        List<ReservedCommitted> classSizeTrendRegion = nativeMemoryRegionTrends.getClassSizeTrend();
        List<ReservedCommitted> threadTrendRegion = nativeMemoryRegionTrends.getThreadTrend();
        List<ReservedCommitted> codeTrendRegion = nativeMemoryRegionTrends.getCodeTrend();
        List<ReservedCommitted> gcTrendRegion = nativeMemoryRegionTrends.getGCTrend();
        List<ReservedCommitted> compilerTrendRegion = nativeMemoryRegionTrends.getCompilerTrend();
        List<ReservedCommitted> internalTrendRegion = nativeMemoryRegionTrends.getInternalTrend();
        List<ReservedCommitted> symbolTrendRegion = nativeMemoryRegionTrends.getSymbolTrend();
        List<ReservedCommitted> nmtTrendRegion = nativeMemoryRegionTrends.getNMTTrend();
        List<ReservedCommitted> areaChunkTrendRegion = nativeMemoryRegionTrends.getArenaChunkTrend();
        List<ReservedCommitted> gcCardSetTrendRegion = nativeMemoryRegionTrends.getGcCardSet();
        List<ReservedCommitted> sharedClassTrendRegion = nativeMemoryRegionTrends.getSharedClassSpace();
        List<ReservedCommitted> tracingTrendRegion = nativeMemoryRegionTrends.getTracing();
        List<ReservedCommitted> moduleTrendRegion = nativeMemoryRegionTrends.getModule();
        List<ReservedCommitted> safePointTrendRegion = nativeMemoryRegionTrends.getSafePoint();
        List<ReservedCommitted> synchronizationTrendRegion = nativeMemoryRegionTrends.getSynchronization();
        List<ReservedCommitted> serviceabilityTrendRegion = nativeMemoryRegionTrends.getServiceability();
        List<ReservedCommitted> metaSpaceTrendRegion = nativeMemoryRegionTrends.getMetaspace();
        List<ReservedCommitted> stringDeDuplicationRegion = nativeMemoryRegionTrends.getStringDeDuplication();
        List<ReservedCommitted> unknownTrendRegion = nativeMemoryRegionTrends.getUnknown();
        List<ReservedCommitted> objMonitorsRegion = nativeMemoryRegionTrends.getObjMonitors();
        List<ReservedCommitted> pooledTrendRegion = nativeMemoryRegionTrends.getPooledFreeChunks();
        List<ReservedCommitted> memoryTrackingRegion = nativeMemoryRegionTrends.getMemoryTracking();
        List<ReservedCommitted> othersRegion = nativeMemoryRegionTrends.getOthers();
        // The total is read after most other regions, but its column still comes first in each
        // row. Cell order is fixed by the sequence of if-blocks in the loop, not by the order of
        // these reads.
        List<ReservedCommitted> totaljvmTrendRegion = nativeMemoryRegionTrends.getTotalMemoryTrend();
        List<ReservedCommitted> argumentsRegion = nativeMemoryRegionTrends.getArguments();
        List<ReservedCommitted> loggingRegion = nativeMemoryRegionTrends.getLogging();
        List<ReservedCommitted> synchronizerRegion = nativeMemoryRegionTrends.getSynchronizer();


        // isJsp is concatenated into the script without quotes, so graphTrend receives the boolean
        // literal false here. createButton, by contrast, passes the quoted string "true".
        String isJsp = "false";
        StringBuilder committedRegionTrendHtmlOutput = new StringBuilder();
        NativeMemoryTrendData totalMemoryTrendData = null;
        // Series data is built only for a region whose list holds at least one sample. A region
        // left null here has its column left out of every row below.
        if(totaljvmTrendRegion != null && totaljvmTrendRegion.size() > 0){
            // graphsNativeMemoryRegionTrend turns the samples into two parallel string arrays.
            // Gson later writes them as JSON arrays inside the onclick of every cell in this
            // column.
            totalMemoryTrendData= graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getTotalMemoryTrend());
        }
        NativeMemoryTrendData  javaHeapTrend = null;
        if(javaHeapTrendRegion != null && javaHeapTrendRegion.size() > 0 ){
            javaHeapTrend= graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getJavaHeapTrend());
        }
        NativeMemoryTrendData classSize = null;
        if(classSizeTrendRegion != null && classSizeTrendRegion.size() > 0){
            classSize= graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getClassSizeTrend());
        }
        NativeMemoryTrendData thread = null;
        if(threadTrendRegion != null && threadTrendRegion.size() > 0){
            thread=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getThreadTrend());
        }

        NativeMemoryTrendData code = null;
        if(codeTrendRegion != null && codeTrendRegion.size() > 0) {
            code=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getCodeTrend());
        }
        NativeMemoryTrendData gc = null;
        if(gcTrendRegion != null && gcTrendRegion.size() > 0) {
            gc=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getGCTrend());
        }
        NativeMemoryTrendData compiler = null;
        if(compilerTrendRegion != null && compilerTrendRegion.size() > 0) {
            compiler=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getCompilerTrend());
        }
        NativeMemoryTrendData internal = null;
        if(internalTrendRegion != null && internalTrendRegion.size() > 0) {
            internal=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getInternalTrend());
        }

        NativeMemoryTrendData symbol = null;
        if(symbolTrendRegion != null && symbolTrendRegion.size() > 0) {
            symbol=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSymbolTrend());
        }
        NativeMemoryTrendData nmt = null;
        if(nmtTrendRegion != null && nmtTrendRegion.size() > 0) {
            nmt=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getNMTTrend());
        }
        NativeMemoryTrendData areaChunk = null;
        if(areaChunkTrendRegion != null && areaChunkTrendRegion.size() > 0) {
            areaChunk=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getArenaChunkTrend());
        }
        NativeMemoryTrendData gcCardSet = null;
        if(gcCardSetTrendRegion != null && gcCardSetTrendRegion.size() > 0) {
            gcCardSet=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getGcCardSet());
        }

        NativeMemoryTrendData sharedclass = null;
        if(sharedClassTrendRegion != null && sharedClassTrendRegion.size() > 0) {
            sharedclass=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSharedClassSpace());
        }
        NativeMemoryTrendData tracing = null;
        if(tracingTrendRegion != null && tracingTrendRegion.size() > 0) {
            tracing=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getTracing());
        }
        NativeMemoryTrendData module = null;
        if(moduleTrendRegion != null && moduleTrendRegion.size() > 0) {
            module=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getModule());
        }
        NativeMemoryTrendData safePoint = null;
        if(safePointTrendRegion != null && safePointTrendRegion.size() > 0) {
            safePoint=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSafePoint());
        }
        NativeMemoryTrendData synchronization = null;
        if(synchronizationTrendRegion != null && synchronizationTrendRegion.size() > 0) {
            synchronization=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSynchronization());
        }
        NativeMemoryTrendData serviceability = null;
        if(serviceabilityTrendRegion != null && serviceabilityTrendRegion.size() > 0) {
            serviceability=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getServiceability());
        }
        NativeMemoryTrendData metaSpace = null;
        if(metaSpaceTrendRegion != null && metaSpaceTrendRegion.size() > 0) {
            metaSpace=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getMetaspace());
        }
        NativeMemoryTrendData stringDeDuplication = null;
        if(stringDeDuplicationRegion != null && stringDeDuplicationRegion.size() > 0) {
            stringDeDuplication=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getStringDeDuplication());
        }
        NativeMemoryTrendData unknown = null;
        if(unknownTrendRegion != null && unknownTrendRegion.size() > 0) {
            unknown=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getUnknown());
        }

        NativeMemoryTrendData objMonitors = null;
        if(objMonitorsRegion != null && objMonitorsRegion.size() > 0) {
            objMonitors=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getObjMonitors());
        }
        NativeMemoryTrendData pooledFreeChunks = null;
        if(pooledTrendRegion != null && pooledTrendRegion.size() > 0) {
            pooledFreeChunks=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getPooledFreeChunks());
        }
        NativeMemoryTrendData memoryTracking = null;
        if(memoryTrackingRegion != null && memoryTrackingRegion.size() > 0) {
            memoryTracking=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getMemoryTracking());
        }
        NativeMemoryTrendData others = null;
        if(othersRegion != null && othersRegion.size() > 0) {
            others=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getOthers());
        }
        NativeMemoryTrendData arguments = null;
        if(argumentsRegion != null && argumentsRegion.size() > 0) {
            arguments=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getArguments());
        }

        NativeMemoryTrendData logging = null;
        if(loggingRegion != null && loggingRegion.size() > 0) {
            logging=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getLogging());
        }
        NativeMemoryTrendData synchronizer = null;
        if(synchronizerRegion != null && synchronizerRegion.size() > 0) {
            synchronizer=graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSynchronizer());
        }
        // One Gson instance serves every cell in the table.
        Gson gson = new Gson();

        // This separator goes between the committed and reserved text in each cell, giving for
        // example "1.50 gb&nbsp;/&nbsp;2.00 gb".
        String slash = "&nbsp;/&nbsp;";
        // The row count comes from the heap trend alone, so javaHeapTrend must be non-null here.
        // Every other region list that is non-empty is read with get(i), so each must hold at
        // least as many samples as the heap list. A shorter list throws IndexOutOfBoundsException
        // and ends the whole table. Rows are numbered from 1, so sample 0 is labelled "Committed /
        // Reserved Size 1".
        for(int i = 0; i < javaHeapTrendRegion.size(); i++)
        {
            // Each row opens with a label cell, and the data cells that follow must match, in
            // number and order, the heading columns from buildTableHeaderNMTTrends. A region
            // present in one but not the other shifts every later cell.
            committedRegionTrendHtmlOutput

                    .append("<tr>")
                    .append("<th>").append("<b>Committed").append(" / ").append("Reserved Size </b>").append(i+1).append("</th>");

            // Each region's cell uses the same div id that buildTableButtons passes for that
            // region, so a cell click and that region's button both draw into the same container.
            // Only regions whose series data was built above get a cell.
            if(totalMemoryTrendData != null){
                // Each cell in a column embeds the region's full reserved and committed series as
                // JSON, not only sample i. Clicking any sample of a region therefore opens the
                // same whole-trend graph. The output grows with samples times columns times series
                // length.
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(totalMemoryTrendData.getReservedSize()) + ", " + gson.toJson(totalMemoryTrendData.getCommittedSize()) +  ",\"totalJVMTrend\", \" Overall JVM Memory Trend Graph \", \"Overall JVM Memory\", "+isJsp+");'>")
                        .append(convert(totaljvmTrendRegion.get(i).getPrettyCommittedSize())).append(slash).append(convert(totaljvmTrendRegion.get(i).getPrettyReservedSize()))
                        .append("</td>");
            }
            // The heap list sets the loop bound, so get(i) is always in range for this column. The
            // other regions depend on their lists being at least as long.
            if(javaHeapTrend != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(javaHeapTrend.getReservedSize()) + ", " + gson.toJson(javaHeapTrend.getCommittedSize()) + ",\"javaHeapTrend\", \" Heap Trend Graph \", \"Heap\", "+isJsp+");'>")
                        .append(convert(javaHeapTrendRegion.get(i).getPrettyCommittedSize())).append(slash).append(convert(javaHeapTrendRegion.get(i).getPrettyReservedSize()))
                        .append("</td>");
            }
            // Class size and every later region follow the same pattern. Committed comes before
            // reserved, joined by the slash separator, and both are passed through convert, so a
            // malformed text throws and ends the whole table.
            if(classSize != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(classSize.getReservedSize()) + ", " + gson.toJson(classSize.getCommittedSize()) + ",\"classSizeTrend\", \" Class Size Trend Graph \",\"Class Size\", "+isJsp+");'>")
                        .append(convert(classSizeTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(classSizeTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(thread != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(thread.getReservedSize()) + ", " + gson.toJson(thread.getCommittedSize()) + ",\"threadTrend\", \" Thread Trend Graph \",\"Thread\", "+isJsp+");'>")
                        .append(convert(threadTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(threadTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(code != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(code.getReservedSize()) + ", " + gson.toJson(code.getCommittedSize()) + ",\"codeTrend\", \" Code Trend Graph \", \"Code\", "+isJsp+");'>")
                        .append(convert(codeTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(codeTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(gc != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(gc.getReservedSize()) + ", " + gson.toJson(gc.getCommittedSize()) + ",\"gcTrend\", \" GC Trend Graph\", \"GC\", "+isJsp+");'>")
                        .append(convert(gcTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(gcTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(compiler != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(compiler.getReservedSize()) + ", " + gson.toJson(compiler.getCommittedSize()) + ",\"compilerTrend\", \" Compiler Trend Graph \",\"Compiler\", "+isJsp+");'>")
                        .append(convert(compilerTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(compilerTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(internal != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(internal.getReservedSize()) + ", " + gson.toJson(internal.getCommittedSize()) + ",\"internalTrend\", \" Internal Trend Graph \",\"Internal\", "+isJsp+");'>")
                        .append(convert(internalTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(internalTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(symbol != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(symbol.getReservedSize()) + ", " + gson.toJson(symbol.getCommittedSize()) + ",\"symbolTrend\", \" Symbol Trend Graph \" ,\"Symbol\", "+isJsp+");'>")
                        .append(convert(symbolTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(symbolTrendRegion.get(i).getPrettyReservedSize()))
                        .append("</td>");
            }
            if(nmt != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(nmt.getReservedSize()) + ", " + gson.toJson(nmt.getCommittedSize()) + ",\"nmtTrend\", \" NMT Trend Graph\", \"NMT\", "+isJsp+");'>")
                        .append(convert(nmtTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(nmtTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            // The div id "arenaChunkTrend" matches the one buildTableButtons uses for this region.
            // The last graphTrend argument here is "Area Chunk", while the button passes
            // "Arenachunk".
            if(areaChunk != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(areaChunk.getReservedSize()) + ", " + gson.toJson(areaChunk.getCommittedSize()) + ",\"arenaChunkTrend\", \" Arenachunk Trend Graph\",\"Area Chunk\", "+isJsp+");'>")
                        .append(convert(areaChunkTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(areaChunkTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            // This region's label argument is "Gc Card". The div id "gcCardSetTrend" is the same
            // one the button for this region uses.
            if(gcCardSet != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(gcCardSet.getReservedSize()) + ", " + gson.toJson(gcCardSet.getCommittedSize()) + ",\"gcCardSetTrend\", \" Gc Card Set Trend Graph \", \"Gc Card\", "+isJsp+");'>")
                        .append(convert(gcCardSetTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(gcCardSetTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(sharedclass != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(sharedclass.getReservedSize()) + ", " + gson.toJson(sharedclass.getCommittedSize()) + ",\"sharedclassTrend\", \" Shared Class Trend Graph \",\"Shared Class\", "+isJsp+");'>")
                        .append(convert(sharedClassTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(sharedClassTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(tracing != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(tracing.getReservedSize()) + ", " + gson.toJson(tracing.getCommittedSize()) + ",\"tracingTrend\", \" Tracing Trend Graph \",\"Tracing\", "+isJsp+");'>")
                        .append(convert(tracingTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(tracingTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(module != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(module.getReservedSize()) + ", " + gson.toJson(module.getCommittedSize()) + ",\"moduleTrend\", \" Module Trend Graph \", \"Module\", "+isJsp+");'>")
                        .append(convert(moduleTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(moduleTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(safePoint != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(safePoint.getReservedSize()) + ", " + gson.toJson(safePoint.getCommittedSize()) + ",\"safePointTrend\", \" Safepoint Trend Graph\", \"Safe Point\", "+isJsp+");'>")
                        .append(convert(safePointTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(safePointTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(synchronization != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(synchronization.getReservedSize()) + ", " + gson.toJson(synchronization.getCommittedSize()) + ",\"synchronizationTrend\", \" Synchronization Trend Graph \",\"Synchronization\", "+isJsp+");'>")
                        .append(convert(synchronizationTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(synchronizationTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(serviceability != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(serviceability.getReservedSize()) + ", " + gson.toJson(serviceability.getCommittedSize()) + ",\"serviceabilityTrend\", \" Serviceability Trend Graph \",\"Serviceability\", "+isJsp+");'>")
                        .append(convert(serviceabilityTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(serviceabilityTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            // The div id "metaSpaceTrend" is shared with the Metaspace button, and the label
            // passed here is "MetaSpace".
            if(metaSpace != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(metaSpace.getReservedSize()) + ", " + gson.toJson(metaSpace.getCommittedSize()) + ",\"metaSpaceTrend\", \" Metaspace Trend Graph \", \"MetaSpace\", "+isJsp+");'>")
                        .append(convert(metaSpaceTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(metaSpaceTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(stringDeDuplication != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(stringDeDuplication.getReservedSize()) + ", " + gson.toJson(stringDeDuplication.getCommittedSize()) + ",\"stringDeDuplicationTrend\", \" String Deduplication Trend Graph\", \"String DeDuplication\", "+isJsp+");'>")
                        .append(convert(stringDeDuplicationRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(stringDeDuplicationRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(unknown != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(unknown.getReservedSize()) + ", " + gson.toJson(unknown.getCommittedSize()) + ",\"unknownTrend\", \" Unknown Trend Graph\",\"Unknown\", "+isJsp+");'>")
                        .append(convert(unknownTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(unknownTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(objMonitors != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(objMonitors.getReservedSize()) + ", " + gson.toJson(objMonitors.getCommittedSize()) + ",\"objMonitorsTrend\", \" Object Monitors Trend Graph \", \"Object Monitors\", "+isJsp+");'>")
                        .append(convert(objMonitorsRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(objMonitorsRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            // The div id "pooledTrend" matches the button's, although the button's visible text is
            // the shortened "Pooled FC".
            if(pooledFreeChunks != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(pooledFreeChunks.getReservedSize()) + ", " + gson.toJson(pooledFreeChunks.getCommittedSize()) + ",\"pooledTrend\", \" Pooled Free Chunks Trend Graph\" ,\"Pooled Free Chunks\", "+isJsp+");'>")
                        .append(convert(pooledTrendRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(pooledTrendRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(memoryTracking != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(memoryTracking.getReservedSize()) + ", " + gson.toJson(memoryTracking.getCommittedSize()) + ",\"memoryTrackingTrend\", \" Memory Tracking Trend Graph\",\"Memory Tracking\", "+isJsp+");'>")
                        .append(convert(memoryTrackingRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(memoryTrackingRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(others != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(others.getReservedSize()) + ", " + gson.toJson(others.getCommittedSize()) + ",\"othersTrend\", \"Others Trend Graph\",\"Others\", "+isJsp+");'>")
                        .append(convert(othersRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(othersRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            // The last three regions use div ids that start with a capital letter, such as
            // "ArgumentsTrend". buildTableButtons uses the same capitalised ids, so the two still
            // match.
            if(arguments != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(arguments.getReservedSize()) + ", " + gson.toJson(arguments.getCommittedSize()) + ",\"ArgumentsTrend\", \" Arguments Trend Graph\",\"Arguments\", "+isJsp+");'>")
                        .append(convert(argumentsRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(argumentsRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(logging != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(logging.getReservedSize()) + ", " + gson.toJson(logging.getCommittedSize()) + ",\"LoggingTrend\", \" Logging Trend Graph\",\"Logging\", "+isJsp+");'>")
                        .append(convert(loggingRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(loggingRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            if(synchronizer != null){
                committedRegionTrendHtmlOutput
                        .append("<td onclick='graphTrend(" + gson.toJson(synchronizer.getReservedSize()) + ", " + gson.toJson(synchronizer.getCommittedSize()) + ",\"SynchronizerTrend\", \" Synchronizer Trend Graph\",\"Synchronizer\", "+isJsp+");'>")
                        .append(convert(synchronizerRegion.get(i).getPrettyCommittedSize()))
                        .append(slash).append(convert(synchronizerRegion.get(i).getPrettyReservedSize())).append("</td>");
            }
            // A row is closed only after every region has been considered. If any get(i) or
            // convert call above throws, the method exits without closing the row.
            committedRegionTrendHtmlOutput.append("</tr>");
        }

        return committedRegionTrendHtmlOutput.toString();
    }

    /**
     * Turns a sample list into two parallel arrays holding the pretty size strings (such as "512
     * MB"), not numbers. Null or empty input returns a NativeMemoryTrendData built with its
     * no-argument constructor.
     */
    public static NativeMemoryTrendData graphsNativeMemoryRegionTrend(List<ReservedCommitted> trendRegion)
    {
        // An empty object is returned instead of null, so callers can call getReservedSize() and
        // getCommittedSize() on the result without a null check. What those getters give for this
        // object depends on NativeMemoryTrendData.
        if(trendRegion == null || trendRegion.size() == 0)
        {
            return new NativeMemoryTrendData();
        }

        // Both arrays are sized to the input. When no getter fails, they hold exactly one entry
        // per sample, in list order.
        String[] reserveData = new String[trendRegion.size()];
        String[] commitData = new String[trendRegion.size()];
        // index advances only after both slots of an element are written. An element whose getters
        // throw is skipped and the next one overwrites its slot. Later samples move up by one, and
        // the unused tail of both arrays stays null. The reserved and committed arrays stay
        // aligned by position.
        int index = 0;
        for (ReservedCommitted js : trendRegion)
        {
            try
            {
                // The pretty texts are stored unconverted, so a sample of "2048 KB" is charted as
                // "2048 KB", not "2.00 mb".
                reserveData[index] = js.getPrettyReservedSize();
                commitData[index] = js.getPrettyCommittedSize();
                index++;
            }
            catch(Exception e)
            {
                s_logger.error("Failed to get the data in graphsNativeMemoryRegionTrend() , due to " + ExceptionUtil.getBriefDetails(e));
            }
        }
        return new NativeMemoryTrendData(reserveData, commitData);
    }

    /**
     * nativeMemoryRegionTrends must be non-null. A region gets a control whenever its list is
     * non-null, even when the list is empty. An empty list yields the NativeMemoryTrendData from
     * the no-argument constructor.
     */
    public static String buildTableButtons(NativeMemoryRegionTrends nativeMemoryRegionTrends, boolean ismobiledevice)
    {
        StringBuilder trendControls = new StringBuilder();
        // One Gson instance serialises every region's series during this call. The series are
        // built again here, separately from the table builder's own calls to
        // graphsNativeMemoryRegionTrend.
        Gson gson = new Gson();
        if(nativeMemoryRegionTrends.getTotalMemoryTrend() != null){
            NativeMemoryTrendData totalMemoryTrendData = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getTotalMemoryTrend());
            // The arguments to createTrendControl are, in order: the element id, reserved JSON,
            // committed JSON, graph container id, graph title, name passed to graphTrend, visible
            // label and device flag. Every region below uses this same order.
            trendControls.append(createTrendControl("totalJVMTrendRegion",gson.toJson(totalMemoryTrendData.getReservedSize()),gson.toJson(totalMemoryTrendData.getCommittedSize()) , "totalJVMTrend", "Overall JVM Memory Trend Graph", "Overall JVM", "Overall JVM",ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getJavaHeapTrend() != null) {
            NativeMemoryTrendData javaHeapTrendData = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getJavaHeapTrend());
            trendControls.append(createTrendControl("javaHeapTrendRegion",gson.toJson(javaHeapTrendData.getReservedSize()),gson.toJson(javaHeapTrendData.getCommittedSize()), "javaHeapTrend", "Java Heap Trend Graph", "Heap","Heap", ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getClassSizeTrend() != null) {
            NativeMemoryTrendData classSizeTrendData = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getClassSizeTrend());
            trendControls.append(createTrendControl("classSizeTrendRegion",gson.toJson(classSizeTrendData.getReservedSize()),gson.toJson(classSizeTrendData.getCommittedSize()),"classSizeTrend", "Class Size Trend Graph", "Class Size", "Class Size", ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getThreadTrend() != null) {
            NativeMemoryTrendData threadTrendData = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getThreadTrend());
            trendControls.append(createTrendControl("threadTrendRegion",gson.toJson(threadTrendData.getReservedSize()),gson.toJson(threadTrendData.getCommittedSize()),"threadTrend", "Thread Trend Graph", "Thread", "Thread",ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getCodeTrend() != null) {
            NativeMemoryTrendData codeTrendDeta = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getCodeTrend());
            trendControls.append(createTrendControl("codeTrendRegion",gson.toJson(codeTrendDeta.getReservedSize()),gson.toJson(codeTrendDeta.getCommittedSize()),"codeTrend", "Code Trend Graph", "Code", "Code", ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getGCTrend() != null) {
            NativeMemoryTrendData gcTrendData = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getGCTrend());
            trendControls.append(createTrendControl("gcTrendRegion",gson.toJson(gcTrendData.getReservedSize()),gson.toJson(gcTrendData.getCommittedSize()),"gcTrend", "GC Trend Graph", "GC", "GC", ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getCompilerTrend() != null) {
            NativeMemoryTrendData compilerTrendData = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getCompilerTrend());
            trendControls.append(createTrendControl("compilerTrendRegion",gson.toJson(compilerTrendData.getReservedSize()),gson.toJson(compilerTrendData.getCommittedSize()), "compilerTrend", "Compiler Trend Graph", "Compiler", "Compiler",ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getInternalTrend() != null) {
            NativeMemoryTrendData internalTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getInternalTrend());
            trendControls.append(createTrendControl("internalTrendRegion",gson.toJson(internalTrend.getReservedSize()),gson.toJson(internalTrend.getCommittedSize()),"internalTrend", "Internal Trend Graph", "Internal", "Internal", ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getSymbolTrend() != null) {
            NativeMemoryTrendData symbolTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSymbolTrend());
            trendControls.append(createTrendControl("symbolTrendRegion",gson.toJson(symbolTrend.getReservedSize()),gson.toJson(symbolTrend.getCommittedSize()),"symbolTrend", "Symbol Trend Graph", "Symbol", "Symbol", ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getNMTTrend() != null) {
            NativeMemoryTrendData nmtTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getNMTTrend());
            trendControls.append(createTrendControl("nmtTrendRegion",gson.toJson(nmtTrend.getReservedSize()),gson.toJson(nmtTrend.getCommittedSize()),"nmtTrend", "NMT Trend Graph", "NMT", "NMT", ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getArenaChunkTrend() != null) {
            NativeMemoryTrendData arenaChunkTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getArenaChunkTrend());
            // For this region, graphTrend receives the name "Arenachunk" while the visible label
            // reads "Arena Chunk". The two strings are independent, and either can change without
            // affecting the other.
            trendControls.append(createTrendControl("arenaChunkTrendRegion",gson.toJson(arenaChunkTrend.getReservedSize()),gson.toJson(arenaChunkTrend.getCommittedSize()),"arenaChunkTrend", "Arena Chunk Trend Graph", "Arenachunk", "Arena Chunk", ismobiledevice));
        }
        if(nativeMemoryRegionTrends.getGcCardSet() != null) {
            NativeMemoryTrendData gccardSetTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getGcCardSet());
            // graphTrend receives the name "GC card" here, while the visible label is "GC Card".
            trendControls.append(createTrendControl("gcCardSetTrendRegion",gson.toJson(gccardSetTrend.getReservedSize()),gson.toJson(gccardSetTrend.getCommittedSize()),"gcCardSetTrend", "GC Card Set Trend Graph", "GC card","GC Card", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getSharedClassSpace() != null) {
            NativeMemoryTrendData sharedclassTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSharedClassSpace());
            trendControls.append(createTrendControl("sharedclassTrendRegion", gson.toJson(sharedclassTrend.getReservedSize()), gson.toJson(sharedclassTrend.getCommittedSize()), "sharedclassTrend", "Shared Class Trend Graph", "Shared Class", "Shared Class", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getTracing() != null) {
            NativeMemoryTrendData tracingTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getTracing());
            trendControls.append(createTrendControl("tracingTrendRegion", gson.toJson(tracingTrend.getReservedSize()), gson.toJson(tracingTrend.getCommittedSize()), "tracingTrend", "Tracing Trend Graph", "Tracing", "Tracing", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getModule() != null) {
            NativeMemoryTrendData moduleTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getModule());
            trendControls.append(createTrendControl("moduleTrendRegion", gson.toJson(moduleTrend.getReservedSize()), gson.toJson(moduleTrend.getCommittedSize()), "moduleTrend", "Module Trend Graph", "Module", "Module", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getSafePoint() != null) {
            NativeMemoryTrendData safePointTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSafePoint());
            trendControls.append(createTrendControl("safePointTrendRegion",gson.toJson(safePointTrend.getReservedSize()),gson.toJson(safePointTrend.getCommittedSize()), "safePointTrend", "Safepoint Trend Graph", "Safepoint", "Safepoint", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getSynchronization() != null) {
            NativeMemoryTrendData synchronizationTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSynchronization());
            trendControls.append(createTrendControl("synchronizationTrendRegion",gson.toJson(synchronizationTrend.getReservedSize()),gson.toJson(synchronizationTrend.getCommittedSize()), "synchronizationTrend", "Synchronization Trend Graph", "Synchronization", "Synchronization", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getServiceability() != null) {
            NativeMemoryTrendData serviceabilityTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getServiceability());
            trendControls.append(createTrendControl("serviceabilityTrendRegion",gson.toJson(serviceabilityTrend.getReservedSize()),gson.toJson(serviceabilityTrend.getCommittedSize()), "serviceabilityTrend", "Serviceability Trend Graph", "Serviceability", "Serviceability", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getMetaspace() != null) {
            NativeMemoryTrendData metaspaceTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getMetaspace());
            trendControls.append(createTrendControl("metaSpaceTrendRegion",gson.toJson(metaspaceTrend.getReservedSize()),gson.toJson(metaspaceTrend.getCommittedSize()), "metaSpaceTrend", "Metaspace Trend Graph", "MetaSpace", "Metaspace", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getStringDeDuplication() != null) {
            NativeMemoryTrendData stringDeDuplication = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getStringDeDuplication());
            trendControls.append(createTrendControl("stringDeDuplicationTrendRegion",gson.toJson(stringDeDuplication.getReservedSize()),gson.toJson(stringDeDuplication.getCommittedSize()), "stringDeDuplicationTrend", "String Deduplication Trend Graph","String Deduplication", "String Deduplication",ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getUnknown() != null) {
            NativeMemoryTrendData unknownTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getUnknown());
            trendControls.append(createTrendControl("unknownTrendRegion",gson.toJson(unknownTrend.getReservedSize()),gson.toJson(unknownTrend.getCommittedSize()), "unknownTrend", "Unknown Trend Graph", "Unknown", "Unknown", ismobiledevice));
        }

        if (nativeMemoryRegionTrends.getObjMonitors() != null) {
            NativeMemoryTrendData objMonitorsTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getObjMonitors());
            trendControls.append(createTrendControl("objMonitorsTrendRegion",gson.toJson(objMonitorsTrend.getReservedSize()),gson.toJson(objMonitorsTrend.getCommittedSize()), "objMonitorsTrend", "Object Monitors Trend Graph", "Object Monitors", "Object Monitors",ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getPooledFreeChunks() != null) {
            NativeMemoryTrendData pooledTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getPooledFreeChunks());
            trendControls.append(createTrendControl("pooledTrendRegion",gson.toJson(pooledTrend.getReservedSize()),gson.toJson(pooledTrend.getCommittedSize()), "pooledTrend", "Pooled Free Chunks Trend Graph", "Pooled Free Chunks", "Pooled FC",ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getMemoryTracking() != null) {
            NativeMemoryTrendData memoryTrackingTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getMemoryTracking());
            // The visible label is shortened to "Mem Tracking", while graphTrend still receives
            // "Memory Tracking".
            trendControls.append(createTrendControl("memoryTrackingTrendRegion",gson.toJson(memoryTrackingTrend.getReservedSize()),gson.toJson(memoryTrackingTrend.getCommittedSize()), "memoryTrackingTrend", "Memory Tracking Trend Graph", "Memory Tracking", "Mem Tracking",ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getOthers() != null) {
            NativeMemoryTrendData othersTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getOthers());
            trendControls.append(createTrendControl("othersTrendRegion",gson.toJson(othersTrend.getReservedSize()),gson.toJson(othersTrend.getCommittedSize()), "othersTrend", "Others Trend Graph", "Others", "Others",ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getArguments() != null) {
            NativeMemoryTrendData argumentTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getArguments());
            // The last three regions use capitalised element and div ids, such as
            // "ArgumentsTrendRegion". Any page code that looks these up has to use the same
            // spelling.
            trendControls.append(createTrendControl("ArgumentsTrendRegion",gson.toJson(argumentTrend.getReservedSize()),gson.toJson(argumentTrend.getCommittedSize()), "ArgumentsTrend", "Arguments Trend Graph", "Arguments", "Arguments",ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getLogging() != null) {
            NativeMemoryTrendData loggingTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getLogging());
            trendControls.append(createTrendControl("LoggingTrendRegion",gson.toJson(loggingTrend.getReservedSize()),gson.toJson(loggingTrend.getCommittedSize()), "LoggingTrend", "Logging Trend Graph", "Logging", "Logging", ismobiledevice));
        }
        if (nativeMemoryRegionTrends.getSynchronizer() != null) {
            NativeMemoryTrendData synchronizerTrend = graphsNativeMemoryRegionTrend(nativeMemoryRegionTrends.getSynchronizer());
            trendControls.append(createTrendControl("SynchronizerTrendRegion",gson.toJson(synchronizerTrend.getReservedSize()),gson.toJson(synchronizerTrend.getCommittedSize()), "SynchronizerTrend", "Synchronizer Trend Graph", "Synchronizer", "Synchronizer", ismobiledevice));
        }

        // A trends object whose lists are all null gives "". Otherwise the controls follow the
        // fixed region order above, starting with the overall JVM.
        return trendControls.toString();
    }

    /**
     * Returns a list link when ismobiledevice is true and a table-row button otherwise. If
     * building the link throws, the button is returned instead, so the region still gets a
     * control.
     */
    private static String createTrendControl(String buttonId, String reservedData, String committedData, String divId,String title,String buttonName, String type, boolean ismobiledevice) {
        // The initial "" is never what the method returns. Either the try assigns a result, the
        // catch assigns one, or an exception leaves the method.
        String result = "";
        try{

            // On a mobile device the control is a list item with a link. Everywhere else it is a
            // table row with a button.
            result = ismobiledevice ? createLink(buttonId,reservedData,committedData, divId, title,buttonName,type) : createButton(buttonId,reservedData,committedData, divId, title,buttonName,type);
        }
        catch (Exception e){
            s_logger.error("Failed in createTrendControl :"+ExceptionUtil.getBriefDetails(e));
            // This fallback sits outside any try. If createButton is what failed, it is called
            // again here, and an exception from that call reaches buildTableButtons uncaught.
            result = createButton(buttonId,reservedData,committedData, divId, title,buttonName,type);
        }
        return result;
    }

    /**
     * buttonName is passed to graphTrend, while type is the visible label. For example, the pooled
     * chunks chart is labelled "Pooled FC". reservedData and committedData are inserted as script
     * expressions, so callers pass JSON text. divId, title and buttonName are wrapped in double
     * quotes.
     */
    private static String createButton(String buttonId, String reservedData, String committedData, String divId,String title,String buttonName, String type) {

        // Because isJsp is written inside quotes, graphTrend receives the string "true" rather
        // than a boolean.
        boolean isJsp = true;
        // The button sits in a one-cell table row of its own, so buildTableButtons returns a run
        // of rows meant to go inside a table. The element id is placed in single quotes, and the
        // onclick attribute is single-quoted as well.
        return "<tr><td style='border:0px;padding:5px 10px;margin:0px'>"
                + "<button id='" + buttonId + "' class='button-class' onclick='graphTrend(" + reservedData + ", " + committedData + ", \"" + divId + "\", \"" + title + "\", \"" + buttonName + "\", \""+isJsp+"\")'>"
                + type
                + "</button></td></tr>";
    }

    /**
     * The link ignores buttonId and divId. It always targets the literal " mobileChartContainer ",
     * surrounding spaces included, and isJsp arrives as the quoted string "false".
     */
    private static String createLink(String buttonId, String reservedData, String committedData, String divId,String title,String buttonName, String type) {

        boolean isJsp = false;
        // Only reservedData, committedData, title and buttonName reach the call here. type
        // supplies the visible link text, as it does for the button.
        return "<li><a onclick='graphTrend(" + reservedData + ", " + committedData + ", \" mobileChartContainer \", \"" + title + "\", \"" + buttonName + "\", \""+isJsp+"\")'>"
                + type
                + "</a></li>";
    }

    /**
     * Builds the body of a JavaScript object literal, not strict JSON. Single-word keys are bare
     * identifiers. Multi-word keys are quoted and keep their leading space, as in " Class Size".
     * Every entry ends in "},", so the result carries a trailing comma and no enclosing braces.
     * Regions that are null are left out. nativeMemoryAnalysisResult and its regions must be
     * non-null.
     */
    public static String buildNativeMemoryRegionJson(NativeMemoryAnalysisResult nativeMemoryAnalysisResult)
    {
        StringBuilder regionBuilder = new StringBuilder();
        // regions is read once into nativeRegions for the null tests below, but each append
        // fetches it again through the result. Both reads must return the same object for the
        // tests to guard the appends.
        NativeMemoryRegions nativeRegions = nativeMemoryAnalysisResult.getRegions();
        // The unit labels are fixed text. The sizes are appended as getReservedSize() and
        // getCommittedSize() return them, with no conversion here. One entry looks like: JVM: {
        // reservedSize: <r>, committedSize: <c>, reservedSizeUnit: "MB", committedSizeUnit: "MB"
        // },
        String reservedUnitAndCommitedUnit = ", reservedSizeUnit: \"MB\", committedSizeUnit: \"MB\" },";
        String commitedSize = ", committedSize: ";

        // The sizes are printed by StringBuilder.append in their default text form, not as the
        // pretty text. The unit labels come from the fixed "MB" strings above, not from the values
        // themselves.
        if(nativeRegions.getTotalMemory()!= null) {
            regionBuilder.append("JVM: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getTotalMemory().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getTotalMemory().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }

        if(nativeRegions.getJavaHeap() != null) {
            regionBuilder.append("Heap: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getJavaHeap().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getJavaHeap().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }

        if(nativeRegions.getClassSize() != null) {
            regionBuilder.append("\" Class Size\": { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getClassSize().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getClassSize().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getThread() != null) {
            // From this entry on, most single-word keys start with a space before the identifier.
            // In a script object literal that space is harmless, and the key is still read as
            // Thread.
            regionBuilder.append(" Thread: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getThread().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getThread().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getCode() != null) {
            regionBuilder.append(" Code: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getCode().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getCode().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }

        if(nativeRegions.getGC() != null) {
            regionBuilder.append(" GC: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getGC().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getGC().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getCompiler() != null) {
            regionBuilder.append(" Compiler: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getCompiler().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getCompiler().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }

        if(nativeRegions.getInternal() != null) {
            regionBuilder.append(" Internal: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getInternal().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getInternal().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getSymbol() != null) {
            regionBuilder.append(" Symbol: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getSymbol().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getSymbol().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getNMT() != null) {
            regionBuilder.append(" NMT: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getNMT().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getNMT().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }

        if(nativeRegions.getArenaChunk() != null) {
            regionBuilder.append("\" Arena Chunk\": { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getArenaChunk().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getArenaChunk().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getGcCardSet() != null) {
            // This key is "GcCard", while the region table heads the same region "GC Card". Any
            // page code that looks up this object must use the key as written here.
            regionBuilder.append(" GcCard: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getGcCardSet().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getGcCardSet().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getSharedClassSpace() != null) {
            regionBuilder.append("\" Shared Class\": { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getSharedClassSpace().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getSharedClassSpace().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getTracing() != null) {
            regionBuilder.append(" Tracing: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getTracing().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getTracing().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getModule() != null) {
            regionBuilder.append(" Module: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getModule().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getModule().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);

        }
        if(nativeRegions.getSafePoint() != null) {
            regionBuilder.append(" Safepoint: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getSafePoint().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getSafePoint().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);

        }
        if(nativeRegions.getSynchronization() != null) {
            regionBuilder.append(" Synchronization: { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getSynchronization().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getSynchronization().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);

        }
        if(nativeRegions.getServiceability() != null) {
            regionBuilder.append(" Serviceability: { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getServiceability().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getServiceability().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);

        }
        if(nativeRegions.getMetaspace() != null) {
            regionBuilder.append(" Metaspace: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getMetaspace().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getMetaspace().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);

        }
        if(nativeRegions.getStringDeDuplication() != null) {
            regionBuilder.append("\" String Deduplication\": { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getStringDeDuplication().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getStringDeDuplication().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getUnknown() != null) {
            regionBuilder.append(" Unknown: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getUnknown().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getUnknown().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getObjMonitors() != null) {
            regionBuilder.append("\" Object Monitors\": { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getObjMonitors().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getObjMonitors().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getPooledFreeChunks() != null) {
            // The key "Pooled FC" matches the short button label from buildTableButtons, not the
            // table heading "Pooled Free Chunks".
            regionBuilder.append("\" Pooled FC\": { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getPooledFreeChunks().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getPooledFreeChunks().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getMemoryTracking() != null) {
            // The key keeps the full name " Memory Tracking", leading space included, unlike the
            // "Mem Tracking" button label.
            regionBuilder.append("\" Memory Tracking\": { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getMemoryTracking().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getMemoryTracking().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getOthers() != null) {
            regionBuilder.append(" Others: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getOthers().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getOthers().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getArguments() != null) {
            regionBuilder.append(" Arguments: { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getArguments().getReservedSize()).append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getArguments().getCommittedSize()).append(reservedUnitAndCommitedUnit);

        }
        if(nativeRegions.getLogging() != null) {
            regionBuilder.append(" Logging: { reservedSize: ").append(nativeMemoryAnalysisResult.getRegions().getLogging().getReservedSize())
                    .append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getLogging().getCommittedSize())
                    .append(reservedUnitAndCommitedUnit);
        }
        if(nativeRegions.getSynchronizer() != null) {
            regionBuilder.append(" Synchronizer: { reservedSize: ")
                    .append(nativeMemoryAnalysisResult.getRegions().getSynchronizer().getReservedSize()).append(commitedSize)
                    .append(nativeMemoryAnalysisResult.getRegions().getSynchronizer().getCommittedSize()).append(reservedUnitAndCommitedUnit);
        }

        // When every region is null the result is "". Otherwise it always ends in "},", so the
        // caller must supply the surrounding braces.
        return regionBuilder.toString();
    }

    /**
     * Returns a warning block only when isNativeMemoryUnderAllocated accepts the region. A null
     * region, a region it rejects, or any exception (which is logged) gives "".
     */
    public static String nmtProblemStatement(ReservedCommitted reservedCommitted, NmtProblems nmtProblem)
    {
        try{
            // The null test comes first, so isNativeMemoryUnderAllocated never receives a null
            // region. A region it rejects produces no block at all, not an empty frame.
            if(reservedCommitted == null || !NativeMemoryAnalysisOrchestrator.isNativeMemoryUnderAllocated(reservedCommitted))
            {
                return "";
            }

            // The tokens reservedMemory and committedMemory in the problem text are replaced by
            // converted sizes, so a reserved size of "2048 MB" appears as "2.00 gb". replaceAll
            // reads its first argument as a regex and its second as a replacement pattern. The
            // tokens are plain letters, and the sizes go in literally as long as they contain no
            // '$' or '\'. Reserved is replaced before committed. The inserted sizes do not contain
            // either token, so the order does not change the result.
            String problemStatement = nmtProblem.getProblemStatement().replaceAll(RESERVED_MEMORY, convert(reservedCommitted.getPrettyReservedSize())).replaceAll(COMMITTED_MEMORY, convert(reservedCommitted.getPrettyCommittedSize()));
            // The NmtProblems heading becomes the h2 title, and its icon is written just before
            // that title. The finished sentence, with sizes already substituted, forms the block
            // body.
            return nmtProblemStatementsWarningBuilder(problemStatement, nmtProblem.getProblemHeading(), nmtProblem.getIcon(), nmtProblem.getTooltip());
        }
        catch(Exception e){
            s_logger.error("Failed at nmtProblemStatement() , due to "+ ExceptionUtil.getBriefDetails(e));
        }
        // Reached only after the try block threw. Both normal paths return from inside the try.
        return "";
    }


    /**
     * Returns the labels of regions that isNativeMemoryOverAllocated flags, in the fixed order
     * listed. The overall JVM total is not checked here. Each collect call catches its own
     * failure, so one bad region only loses its own label. Null input gives an empty list.
     */
    public static List<String> generateMemoryProblemStatementsOverAllocated(NativeMemoryRegions nativeMemoryRegions)
    {
        List < String > problemStatements = new ArrayList<>();
        try{
            // An empty list is returned for null input, never null, so callers such as nmtProblems
            // can test size() directly.
            if(nativeMemoryRegions == null)
            {
                return problemStatements;
            }
            // Labels are added in the order of these calls, not the table's column order. For
            // example, Code is checked before Thread here, while the table shows Thread first.
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getJavaHeap(), "Heap Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getClassSize(), "Class Size Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getCode(), "Code Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getThread(), "Thread Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getCompiler(), "Compiler Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getInternal(), "Internal Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getSymbol(), "Symbol Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getNMT(), "NMT Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getArenaChunk(), "Arenachunk Region");
            // GC is checked after Arenachunk here, later than its position in the region table.
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getGC(), "GC Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getGcCardSet(), "GC Card Set Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getOthers(), "Other Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getSharedClassSpace(), "Shared Class Space Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getTracing(), "Tracing Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getModule(), "Module Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getSafePoint(), "Safepoint Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getSynchronization(), "Synchronization Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getServiceability(), "Serviceability Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getMetaspace(), "Metaspace Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getStringDeDuplication(), "String Deduplication Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getObjMonitors(), "Object Monitors Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getUnknown(), "Unknown Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getPooledFreeChunks(), "Pooled Free Chunks Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getMemoryTracking(), "Memory Tracking Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getArguments(), "Arguments Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getLogging(), "Logging Region");
            collectMemoryProblemStatementsOverAllocated(problemStatements, nativeMemoryRegions.getSynchronizer(), "Synchronizer Region");
        }

        catch(Exception e){
            s_logger.error("Failed at nmtProblemStatement() , due to "+ ExceptionUtil.getBriefDetails(e));
        }
        return problemStatements;
    }

    /**
     * Returns the labels of regions that isNativeMemoryUnderAllocated flags. Unlike the
     * over-allocated list, this one checks the JVM total but does not check Arguments, Logging or
     * Synchronizer. Null input gives an empty list.
     */
    public static List<String> generateMemoryProblemStatementsUnderAllocated(NativeMemoryRegions nativeMemoryRegions)
    {
        List < String > problemStatements = new ArrayList<>();
        try{
            if(nativeMemoryRegions == null)
            {
                return problemStatements;
            }
            // The JVM total is checked first, so its label, when flagged, leads the list. A
            // flagged total and flagged individual regions can appear together.
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getTotalMemory(), "JVM Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getJavaHeap(), "Heap Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getClassSize(), "Class Size Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getCode(), "Code Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getThread(), "Thread Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getCompiler(), "Compiler Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getInternal(), "Internal Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getSymbol(), "Symbol Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getNMT(), "NMT Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getArenaChunk(), "Arenachunk Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getGC(), "GC Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getGcCardSet(), "GC Card Set Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getOthers(), "Other Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getSharedClassSpace(), "Shared Class Space Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getTracing(), "Tracing Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getModule(), "Module Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getSafePoint(), "Safepoint Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getSynchronization(), "Synchronization Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getServiceability(), "Serviceability Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getMetaspace(), "Metaspace Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getStringDeDuplication(), "String Deduplication Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getObjMonitors(), "Object Monitors Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getUnknown(), "Unknown Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getPooledFreeChunks(), "Pooled Free Chunks Region");
            collectProblemStatementsUnderallocated(problemStatements, nativeMemoryRegions.getMemoryTracking(), "Memory Tracking Region");
        }

        catch(Exception e){
            s_logger.error("Failed at nmtProblemStatement() , due to "+ ExceptionUtil.getBriefDetails(e));
        }
        return problemStatements;
    }

    /**
     * Returns the labels of regions whose committed sizes findTrend reports as INCREASING, in the
     * fixed order listed. Only series with more than LIMIT samples carry any values into that
     * check. A region whose list is null is skipped. Null input gives an empty list.
     */
    public static List<String> generateMemoryProblemStatementsPersistent(NativeMemoryRegionTrends nativeMemoryRegionTrends)
    {
        List < String > problemStatements = new ArrayList<>();
        try{
            if(nativeMemoryRegionTrends == null)
            {
                return problemStatements;
            }
            // The total's label is "Total JVM", without the "Region" suffix that every other label
            // carries.
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getTotalMemoryTrend(), "Total JVM");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getJavaHeapTrend(), "Heap Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getClassSizeTrend(), "Class Size Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getCodeTrend(), "Code Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getThreadTrend(), "Thread Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getCompilerTrend(), "Compiler Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getInternalTrend(), "Internal Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getSymbolTrend(), "Symbol Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getNMTTrend(), "NMT Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getArenaChunkTrend(), "Arenachunk Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getGCTrend(), "GC Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getGcCardSet(), "GC Card Set Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getOthers(), "Other Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getSharedClassSpace(), "Shared Class Space Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getTracing(), "Tracing Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getModule(), "Module Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getSafePoint(), "Safepoint Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getSynchronization(), "Synchronization Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getServiceability(), "Serviceability Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getMetaspace(), "Metaspace Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getStringDeDuplication(), "String Deduplication Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getObjMonitors(), "Object Monitors Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getUnknown(), "Unknown Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getPooledFreeChunks(), "Pooled Free Chunks Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getMemoryTracking(), "Memory Tracking Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getArguments(), "Arguments Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getLogging(), "Logging Region");
            collectProblemPersistent(problemStatements, nativeMemoryRegionTrends.getSynchronizer(), "Synchronizer Region");
        }

        catch(Exception e){
            s_logger.error("Failed at generateMemoryProblemStatementsPersistent() , due to "+ ExceptionUtil.getBriefDetails(e));
        }
        return problemStatements;
    }

    /**
     * Adds the label only when the region is non-null and isNativeMemoryOverAllocated accepts it.
     * A failure is logged and leaves the list unchanged.
     */
    public static void collectMemoryProblemStatementsOverAllocated(List<String> problemStatements, ReservedCommitted reservedCommitted, String regionLabel)
    {
        try{
            // The null test short-circuits, so the orchestrator check never sees null. The
            // decision to add the label rests entirely on the rule that
            // isNativeMemoryOverAllocated applies.
            if(reservedCommitted != null && NativeMemoryAnalysisOrchestrator.isNativeMemoryOverAllocated(reservedCommitted))
            {
                problemStatements.add(regionLabel);
            }
        }
        catch(Exception e){
            s_logger.error("Failed at createProblemStatements() , due to "+ ExceptionUtil.getBriefDetails(e));
        }

    }

    /**
     * Adds the label only when the region is non-null and isNativeMemoryUnderAllocated accepts it.
     * A failure is logged and leaves the list unchanged.
     */
    public static void collectProblemStatementsUnderallocated(List<String> problemStatements, ReservedCommitted reservedCommitted, String regionLabel)
    {
        try{
            // This shares the null rule of the over-allocated collector. The two differ only in
            // which orchestrator check they call, and therefore in which list a region lands.
            if(reservedCommitted != null && NativeMemoryAnalysisOrchestrator.isNativeMemoryUnderAllocated(reservedCommitted))
            {
                problemStatements.add(regionLabel);
            }
        }
        catch(Exception e){
            s_logger.error("Failed at createProblemStatementsAboveNinetyPercentage() , due to "+ ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Adds the label only when the list is non-null and its committed sizes are judged increasing.
     * A failure is logged and leaves the list unchanged.
     */
    public static void collectProblemPersistent(List<String> problemStatements,List<ReservedCommitted> reservedCommitted, String regionLabel)
    {
        try{
            // For 20 or fewer samples, collectCommittedSizeData returns an empty list, so a short
            // series reaches findTrend empty rather than being skipped here. Any exception from
            // the trend check is logged, and the label is not added.
            if(reservedCommitted != null && isProblemInTrendsdata(collectCommittedSizeData(reservedCommitted)))
            {
                problemStatements.add(regionLabel);
            }
        }
        catch(Exception e){
            s_logger.error("Failed at createProblemStatementsAboveNinetyPercentage() , due to "+ ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Adds the label when the region is non-null and isNativeMemoryUnderAllocated accepts it, and
     * logs and absorbs any failure. It takes one reserved and committed pair rather than a sample
     * series, so it performs the same single-snapshot check as
     * collectProblemStatementsUnderallocated, not the growth check in collectProblemPersistent.
     */
    public static void collectProblemStatementsPersistentGrowth(List<String> problemStatements, ReservedCommitted reservedCommitted, String regionLabel)
    {
        try{
            if(reservedCommitted != null && NativeMemoryAnalysisOrchestrator.isNativeMemoryUnderAllocated(reservedCommitted))
            {
                problemStatements.add(regionLabel);
            }
        }
        catch(Exception e){
            s_logger.error("Failed at createProblemStatementsAboveNinetyPercentage() , due to "+ ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * The region list is rendered as a bulleted list. It is added to warningStatement and placed
     * right after memoryUtilizationWarning in the same span. An empty list adds "", and the
     * warning text then stands alone.
     */
    public static String buildMemoryUtilizationWarnings(NativeMemoryAnalysisResult nativeMemoryAnalysisResult, String title, String memoryUtilizationWarning, List<String> overAllocatedRegions,  List<String> warningStatement)
    {
        // The list is rendered once, so the same text can both appear on the page and be recorded
        // in warningStatement.
        String statements = generateProblemStatementsList(overAllocatedRegions);
        // warningStatement is the caller's list and gains one entry here. An empty region list
        // adds "", which still counts as an entry.
        warningStatement.add(statements);

        StringBuilder statementBuilder = new StringBuilder();
                statementBuilder.append("<div class=\"row\">")
                .append("<div class=\"col-md-12\">");

        statementBuilder.append("<h2>");
        statementBuilder.append(title);
        statementBuilder.append("</h2>");
        statementBuilder.append("<div id='poor-throughput-gc' class=\"poor-throughput\">");

        statementBuilder.append("<span class=\"iconImage\">");
               // The icon path is relative, so it resolves against whichever page includes this
               // HTML. The same image markup appears in every warning builder in this class.
               statementBuilder.append("<img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\">");
                statementBuilder.append("</span>");


        statementBuilder.append("<span class=\"iconText\">");
        // The warning text and the bulleted list are joined with nothing in between, so the text
        // should end with its own punctuation before the list begins.
        statementBuilder.append(memoryUtilizationWarning);
        statementBuilder.append(statements);
        statementBuilder.append("<br/>");
        statementBuilder.append("</span>");
                
        statementBuilder.append("</div>")
                 .append("<hr></hr>")
                 .append("</div>")
                 .append("</div>");
                    
        return statementBuilder.toString();
    }

    /**
     * The text shows the region names in bold joined by " ,", then " is" or " are", then
     * NMT_TREND_PROBLEMSTATEMENT. For example, ["Heap Region", "Code Region"] gives "<b>Heap
     * Region</b> ,<b>Code Region</b> are consistently growing. ...". The joined names are also
     * added to warningStatement, a list the caller owns.
     */
    public static String buildTrendUtilizationWarnings(NativeMemoryAnalysisResult nativeMemoryAnalysisResult, String title, String statement, List<String> problemStatements, List<String> warningStatement)
    {
        // A single region takes " is" and two or more take " are". An empty list also gets " is".
        String verb = problemStatements.size() > 1 ? " are" : " is";
        // The labels are joined once, for example into "<b>Heap Region</b> ,<b>Code Region</b>".
        // That string is used both in the page and as the entry added to warningStatement.
        String trendNames = buildTrendRegions(problemStatements);
        warningStatement.add(trendNames);
        
        StringBuilder statementBuilder = new StringBuilder();
        statementBuilder.append("<div class=\"row\">")
                        .append("<div class=\"col-md-12 m-top-40\">");

        statementBuilder.append("<h2>");
        statementBuilder.append(title);
        statementBuilder.append("</h2>");
        statementBuilder.append("<div id='poor-throughput-gc' class=\"poor-throughput\">");

        statementBuilder.append("<span class=\"iconImage\">");
        statementBuilder.append("<img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\">");
        statementBuilder.append("</span>");

        statementBuilder.append("<span class=\"iconText\">");
        // With an empty list the sentence begins directly with " is consistently growing".
        // nmtProblems calls this only when at least one label exists.
        statementBuilder.append(trendNames);
        statementBuilder.append(verb)
                        .append(NMT_TREND_PROBLEMSTATEMENT);
        statementBuilder.append("<br/>");
        statementBuilder.append("</span>");
                
        statementBuilder.append("</div>")
                        .append("<hr></hr>")
                        .append("</div>")
                        .append("</div>");               

        return statementBuilder.toString();
    }

    /**
     * problemStatements is appended through List.toString, so it renders as "[Heap Region, Code
     * Region]".
     */
    public static String nmtProblemStatementsErrorForNMTRegion(NativeMemoryAnalysisResult nativeMemoryAnalysisResult, List<String> problemStatements)
    {
        // The heading, tooltip and sentence are fixed text. Only problemStatements varies, and its
        // list form is appended right after the sentence's closing full stop with no space, giving
        // "pressure.[Heap Region]".
        return new StringBuilder()
                   .append("<div class=\"row\">")
                   .append("<div class=\"col-md-12 m-top-40\">")
                   .append("<h2>")
                   .append("<i class=\"fa fa-compress\" aria-hidden=\"true\" style=\"color:#696969;\"></i>&nbsp;")
                   .append("Memory Region Over Allocated")
                   .append("<i class=\"fa fa-question-circle\" style=\"color:#739e73;font-size: .7em;\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"Native Memory Tooltip\"></i>")
                   .append("</h2>")
                   .append("<div id='poor-throughput-gc' class=\"poor-throughput\">")
                   .append("<span class=\"iconImage\">")
                   .append("<img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\">")
                   .append("</span>")
                   .append("<span class=\"iconText\">")
                   .append("The Java Heap has reserved ")
                   .append(" of memory, with ")
                   .append(" committed, leaving insufficient buffer space for new allocations and risking OutOfMemoryErrors and performance degradation due to high memory pressure.")
                   .append(problemStatements)
                   .append("<br/>")
                   .append("</span>")
                   .append("</div>")
                   .append("<hr></hr>")
                   .append("</div>")
                   .append("</div>")
                   .toString();

    }

    /**
     * Joins the labels in bold. length counts from 1, so only the last label gets no separator.
     * The separator is " ," with the space before the comma. An empty list gives "".
     */
    private static String buildTrendRegions(List<String> problemStatements)
    {
        // Returning early keeps the empty case free of any b tags, so the caller's sentence reads
        // cleanly.
        if(problemStatements.size() == 0)
        {
            return "";
        }

        StringBuilder listOfRegions = new StringBuilder();
        // Trace for ["A", "B", "C"]: length 1 and 2 differ from size 3, so "A" and "B" are
        // followed by " ,", and "C" at length 3 gets nothing. The result is "<b>A</b> ,<b>B</b>
        // ,<b>C</b>".
        int length = 1;
        for (String trend : problemStatements)
        {
            try
            {
                // length equals the list size only on the last label, which therefore gets no
                // trailing separator.
                String end = length == problemStatements.size() ? "" : " ,";
                listOfRegions
             .append("<b>").append(trend).append("</b>").append(end);
                length++;
            }
            catch (Exception e)
            {
                s_logger.error("Failed at buildTrendRegions() , due to "+ ExceptionUtil.getBriefDetails(e));
            }
            }

        return listOfRegions.toString();
    }
    
    /**
     * An empty list gives "" rather than an empty <ul>.
     */
    private static String generateProblemStatementsList(List<String> problemStatements)
    {
        if(problemStatements.size() == 0)
        {
            return "";
        }

        StringBuilder listOfRegions = new StringBuilder();
        // Bullet style and left margin are set inline, so the list markers do not depend on page
        // CSS that might reset list styles.
        listOfRegions.append("<ul style='list-style-type: disc;margin-left: 39px;'>");
            for (String trend : problemStatements)
            {
                try
                {
                    // Labels are inserted as raw HTML without escaping. The labels passed in by
                    // this class are fixed region names, so they contain no markup.
                    listOfRegions
                      .append("<li>")
                      .append(trend)
                      .append("</li>");
                }
                catch (Exception e)
                {
                    s_logger.error("Failed at buildProblemStatements() , due to "+ ExceptionUtil.getBriefDetails(e));
                }
            }
            listOfRegions.append("</ul>");

        return listOfRegions.toString();
    }
    /**
     * regionIcon is written directly before the title inside the heading, so callers pass markup
     * such as an icon tag. problemStatement, title and regionIcon are all inserted as raw HTML
     * without escaping.
     */
    private static String nmtProblemStatementsWarningBuilder(String problemStatement , String title, String regionIcon, String regionTooltip)
    {
        StringBuilder statementBuilder = new StringBuilder();
        statementBuilder.append("<div class=\"row\">")
                        .append("<div class=\"col-md-12 m-top-40\">");

        statementBuilder.append("<h2>");
        statementBuilder.append(regionIcon);
        statementBuilder.append(title);
        statementBuilder.append("</h2>");
        statementBuilder.append("<div id='poor-throughput-gc' class=\"poor-throughput\">");

        statementBuilder.append("<span class=\"iconImage\">");
        statementBuilder.append("<img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\"  style=\"height:40px; display:inline;\">");
        statementBuilder.append("</span>");

        statementBuilder.append("<span class=\"iconText\">");
        // When this is called from nmtProblemStatement, the text arrives with its reservedMemory
        // and committedMemory tokens already replaced by converted sizes.
        statementBuilder.append(problemStatement);
        statementBuilder.append("<br/>");
        statementBuilder.append("</span>");
                
        statementBuilder.append("</div>")
                        .append("<hr></hr>")
                        .append("</div>")
                        .append("</div>");               

        return statementBuilder.toString();
    }

    /**
     * Computes committed divided by reserved, then times 100. The division runs before the
     * multiplication. When the getters return floating-point values, committed 256 and reserved
     * 1024 give 25.0. reservedCommitted must be non-null.
     */
    public static float getPercentage(ReservedCommitted reservedCommitted) {
        // When the getters return floating-point values, a reserved size of 0 gives Infinity, or
        // NaN if committed is also 0, instead of throwing. Callers comparing the result against
        // thresholds should expect those values.
        return reservedCommitted.getCommittedSize() / reservedCommitted.getReservedSize() * 100;
    }

    /**
     * Returns TRUE only for Trend.INCREASING. Any other trend, or an exception from findTrend,
     * gives FALSE. The result is never null.
     */
    public static Boolean isProblemInTrendsdata(List<Long> committedSizeData)
    {
        try
        {
            MemoryLeakMetaSpaceAnalyzer.findTrend(committedSizeData);
            Trend trend = MemoryLeakMetaSpaceAnalyzer.findTrend(committedSizeData);
            // A null trend fails this test and yields FALSE, the same as any trend other than
            // INCREASING.
            if (trend == Trend.INCREASING){
                return Boolean.TRUE;
            }
        }
        catch (Exception ex)
        {
            s_logger.error("Failed at isProblemInTrendsdata() , due to "+ ExceptionUtil.getBriefDetails(ex));
        }
        return Boolean.FALSE;
    }

    /**
     * The series must have more than LIMIT entries: 21 samples produce 21 values, and 20 produce
     * an empty list. Each committed size is cast to long, so a fractional value such as 1023.9
     * becomes 1023. An element whose getter throws is left out, which makes the list shorter than
     * the input.
     */
    public static List<Long> collectCommittedSizeData(List<ReservedCommitted> reservedCommitteds)
    {
        if(reservedCommitteds == null || reservedCommitteds.size() <= LIMIT)
        {
            return new ArrayList<>();
        }
        // The capacity matches the input size, since at most one value is added per sample.
        List<Long> committedSizeData = new ArrayList<>(reservedCommitteds.size());
        for(ReservedCommitted reservedCommitted : reservedCommitteds)
        {
            try{
                committedSizeData.add((long) reservedCommitted.getCommittedSize());
            }
            catch (Exception e){
                s_logger.error("Failed at getMemoryRegionTrendData() , due to "+ ExceptionUtil.getBriefDetails(e));
            }
        }
        return committedSizeData;
    }

    /**
     * Builds the warning sections in a fixed order: suspected leak from trend growth first, then
     * over-allocated regions. A null result, or a failure anywhere, is logged, and whatever was
     * already appended is returned. A failure in the second section therefore keeps the first.
     */
    public static String nmtProblems(NativeMemoryAnalysisResult result)
    {
        // Sections accumulate here in order. When neither check flags anything, the returned
        // string is "".
        StringBuilder nmtProblemStatements = new StringBuilder();
        // Each section builder adds its region text to this list. nmtProblems returns only the
        // HTML, so the list lives no longer than this call.
        List < String > warningStatements = new ArrayList<>();
        try{
            // A null regions object is allowed here, since
            // generateMemoryProblemStatementsOverAllocated returns an empty list for it. A null
            // result, however, throws at this call and is logged below.
            NativeMemoryRegions nativeMemoryRegions = result.getRegions();
            // Trends are optional. When they are absent, only the over-allocation check runs.
            if(result.getTrends()!=null && generateMemoryProblemStatementsPersistent(result.getTrends()).size() > 0)
            {
                // The trend check runs a second time to obtain the list. Both runs read the same
                // trends, so the labels match the ones just counted.
                List<String> persistentGrowths = generateMemoryProblemStatementsPersistent(result.getTrends());

            

                // The section title is "Memory Leak Suspected". The body is built from the joined
                // labels, a verb chosen by their count and the fixed trend sentence.
                String statements =  buildTrendUtilizationWarnings(result, "Memory Leak Suspected", PERSISENT_GROWTH, persistentGrowths, warningStatements);
                nmtProblemStatements.append(statements);

            }

            // The same regions are checked again below to obtain the list. Both calls read the
            // same input, so they return the same labels.
            if(generateMemoryProblemStatementsOverAllocated(nativeMemoryRegions).size() > 0)
            {
                List<String> overAllocatedListProblem = generateMemoryProblemStatementsOverAllocated(nativeMemoryRegions);

                //generating title and warning and problem statements
                String statements =  buildMemoryUtilizationWarnings(result, "Memory Over Allocated Regions", MEMORY_OVER_ALLOCATED, overAllocatedListProblem, warningStatements);
                nmtProblemStatements.append(statements);

            }
         

        }
        catch (Exception e){
            s_logger.error("Failed to build the problem statements in nmt report:"+ ExceptionUtil.getBriefDetails(e));
        }

        // If the over-allocation section fails after the trend section succeeded, the trend
        // section's HTML is still returned.
        return nmtProblemStatements.toString();
    }

}
