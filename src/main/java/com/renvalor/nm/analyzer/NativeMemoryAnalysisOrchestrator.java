/*
 * Turns a list of native memory snapshots into a single analysis result for reporting. analyze
 * runs a fixed pipeline. It first fills a summary and a per-region breakdown from the last
 * snapshot, then builds a per-region time series from every snapshot, then runs three problem
 * scans that read those pieces back from the same result object, so the builders must run before
 * the scans. The over- and under-allocation scans sort regions by the percentage
 * NativeMemoryHtmlBuilder computes for each. The trend scan asks the same builder whether a
 * region's committed sizes over time show a problem. Each build and scan step catches and logs its
 * own exceptions, so a failure leaves that part of the result empty or partial instead of aborting
 * the whole analysis.
 */
package com.renvalor.nm.analyzer;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.BytesFormatter.Format;
import com.renvalor.nm.entity.MU;
import com.renvalor.nm.entity.NativeMemory;
import com.renvalor.nm.entity.NativeMemoryAnalysisResult;
import com.renvalor.nm.entity.NativeMemoryEvent;
import com.renvalor.nm.entity.NativeMemoryRegionTrends;
import com.renvalor.nm.entity.NativeMemoryRegions;
import com.renvalor.nm.entity.NativeMemoryRegionsProblems;
import com.renvalor.nm.entity.NativeMemorySummary;
import com.renvalor.nm.entity.ReservedCommitted;
import com.renvalor.nm.report.NativeMemoryHtmlBuilder;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods and constants; each call to analyze creates and fills its own result
 * object, and nothing is kept between calls.
 */
public class NativeMemoryAnalysisOrchestrator
{
    /**
     * Inclusive upper bound compared against NativeMemoryHtmlBuilder.getPercentage: a region whose
     * percentage is 30 or exactly 50 is reported as over-allocated, while 51 is not.
     */
    public static final int NATIVE_MEMORY_OVER_ALLOCATED_PERCENTAGE = 50;
    /**
     * Inclusive lower bound for the under-allocated check: 95 or 99 qualify and 94 does not. A
     * region at 70 lands in neither list, and since 50 is below 95 no region can land in both.
     */
    public static final int NATIVE_MEMORY_UNDER_ALLOCATED_PERCENTAGE = 95;
    private static final Logger s_logger = LogManager.getLogger(NativeMemoryAnalysisOrchestrator.class);

    /**
     * Returns null only when nativeMemory is null; otherwise a result object is always returned,
     * though a step that failed and logged its error may leave parts of it empty.
     */
    public static NativeMemoryAnalysisResult analyze(NativeMemory nativeMemory, String filePath, String originalFileName,
            String responseid, String webReport)
    {
        if (nativeMemory == null)
        {
            return null;
        }
        // The result object is the shared state of the pipeline: builders write into it and the
        // scans below read from it rather than from nativeMemory.
        NativeMemoryAnalysisResult analysisResult = new NativeMemoryAnalysisResult();
        // The summary and the region breakdown describe the last event only, while the trends use
        // every event; all three must be in place before the findProblems calls read them back.
        buildNativeMemorySummary(analysisResult, nativeMemory);
        buildNativeMemoryRegions(analysisResult, nativeMemory);
        buildNativeMemoryTrends(analysisResult, nativeMemory);
        // Each allocation scan installs a new list on the result before looking at regions, so the
        // result carries an empty list, not a missing one, even when no regions were built.
        findProblemsMemoryOverAllocated(analysisResult);
        findProblemsMemoryUnderAllocated(analysisResult);
        // The trend scan can only report something when buildNativeMemoryTrends set trends on the
        // result, which needs at least two events.
        findProblemsTrends(analysisResult);
        analysisResult.setResponseId(responseid);
        analysisResult.setWebReport(webReport);
        // The same webReport value is stored both as the web report and as the graph URL.
        analysisResult.setGraphURL(webReport);
        return analysisResult;
    }

    /**
     * Adds a label to the result's problem statements for each region whose committed-size series
     * NativeMemoryHtmlBuilder.isProblemInTrendsdata flags. Labels carry a " Region" suffix, so the
     * heap series shows up as "Java Heap Region" and the total memory series as "JVM size Region".
     */
    public static void findProblemsTrends(NativeMemoryAnalysisResult analysisResult)
    {
        try
        {
            String regionSuffix = " Region";
            NativeMemoryRegionTrends trends = analysisResult.getTrends();
            // With a single snapshot, buildNativeMemoryTrends leaves trends unset; this early
            // return then also leaves the problem statements untouched.
            if (analysisResult.getTrends() == null)
            {
                return;
            }
            List<String> trendsIncreasing = new ArrayList<String>();
            // A new list replaces any earlier problem statements and is then read back through the
            // getter, so the additions below go into whatever list the result actually holds.
            analysisResult.setProblemStatements(trendsIncreasing);
            trendsIncreasing = analysisResult.getProblemStatements();
            // Each series is checked on its own, and a failure inside collectProblemsInTrend is
            // caught there, so the remaining regions are still checked. Labels are appended in the
            // order of these calls, which fixes their order in the report.
            collectProblemsInTrend(trendsIncreasing, trends.getTotalMemoryTrend(), "JVM size" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getJavaHeapTrend(), "Java Heap" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getClassSizeTrend(), "Class Size" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getThreadTrend(), "Thread" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getCodeTrend(), "Code" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getGCTrend(), "GC" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getCompilerTrend(), "Compiler" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getInternalTrend(), "Internal" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getSymbolTrend(), "Symbol" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getNMTTrend(), "Native Memory Tracking" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getArenaChunkTrend(), "ArenaChunk" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getGcCardSet(), "GC Card Set" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getSharedClassSpace(), "Shared Class space" + regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getTracing(),"Tracing"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getModule(),"Module"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getSafePoint(),"SafePoint"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getSynchronization(),"Synchronization"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getServiceability(),"Serviceability"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getMetaspace(),"Metaspace"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getStringDeDuplication(),"String deduplication"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getOthers(),"Others"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getUnknown(),"Unknown"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getObjMonitors(),"Object Monitors"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getPooledFreeChunks(),"Pooled Free Chunks"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getMemoryTracking(),"Memory Tracking"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getArguments(),"Arguments"+regionSuffix);
            collectProblemsInTrend(trendsIncreasing, trends.getLogging(),"Logging"+regionSuffix);

        } catch (Exception e)
        {
            // Reached only for failures outside the per-region helper, such as a trends getter
            // throwing; labels already added stay in the list.
            s_logger.error("Failed in findProblemsTrends()" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Skips a missing or empty series. Otherwise it extracts the committed sizes with
     * NativeMemoryHtmlBuilder.collectCommittedSizeData and asks isProblemInTrendsdata whether they
     * show a problem. Every point in one series was converted into a single unit chosen from the
     * first event, so the extracted values share that unit.
     */
    private static void collectProblemsInTrend(List<String> trendsIncreasing, List<ReservedCommitted> regionTrend,
            String regionLabel)
    {
        try
        {
            if (regionTrend == null || regionTrend.size() == 0)
            {
                return;
            }

            List<Long> committedSizes = NativeMemoryHtmlBuilder.collectCommittedSizeData(regionTrend);
            // The answer is a Boolean object and the if below unboxes it, so a null answer would
            // throw NullPointerException; the catch logs it and the label is left out.
            Boolean isProblemInTrendsdata = NativeMemoryHtmlBuilder.isProblemInTrendsdata(committedSizes);

            if (isProblemInTrendsdata)
            {
                trendsIncreasing.add(regionLabel);
            }
        } catch (Exception e)
        {
            // A failure here drops only this region's label; the caller goes on with the next
            // series.
            s_logger.error("Failed in collectProblemsInTrend()" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Inclusive test against the 50 bound: a getPercentage result of 40 or 50 gives TRUE and 60
     * gives FALSE. It has no exception handling of its own; the collectors in this class call it
     * inside their try blocks.
     */
    public static Boolean isNativeMemoryOverAllocated(ReservedCommitted reservedCommitted)
    {
        return NativeMemoryHtmlBuilder.getPercentage(reservedCommitted) <= NATIVE_MEMORY_OVER_ALLOCATED_PERCENTAGE
                ? Boolean.TRUE
                : Boolean.FALSE;
    }

    /**
     * Inclusive test against the 95 bound: 95 or 100 gives TRUE and 90 gives FALSE. Like the
     * over-allocation check, it lets exceptions reach the caller.
     */
    public static Boolean isNativeMemoryUnderAllocated(ReservedCommitted reservedCommitted)
    {
        return NativeMemoryHtmlBuilder.getPercentage(reservedCommitted) >= NATIVE_MEMORY_UNDER_ALLOCATED_PERCENTAGE
                ? Boolean.TRUE
                : Boolean.FALSE;
    }

    /**
     * Builds the over-allocated list from the region breakdown, which buildNativeMemoryRegions
     * filled from the last event in megabytes. Region names here are plain labels such as "Heap"
     * or "NMT", without the " Region" suffix used by the trend scan.
     */
    private static void findProblemsMemoryOverAllocated(NativeMemoryAnalysisResult analysisResult)
    {
        try
        {
            List<NativeMemoryRegionsProblems> memoryOverallocated = new ArrayList<NativeMemoryRegionsProblems>();
            // The list is attached before the null check, so a result without regions still
            // reports an empty over-allocated list.
            analysisResult.setMemoryOverallocated(memoryOverallocated);
            NativeMemoryRegions regions = analysisResult.getRegions();
            if (regions == null)
            {
                return;
            }

            // Entries are added through the list read back from the result, so they end up in the
            // list the result holds.
            List<NativeMemoryRegionsProblems> nativeMemoryRegionProblems = analysisResult.getMemoryOverallocated();

            // Add problems
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getJavaHeap(), "Heap");
            // The Heap check on the line above and each check here passes one region; the helper
            // skips a region passed as null, so only regions with data can be reported. Entries
            // appear in the order of these calls.
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getClassSize(), "Class Size");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getThread(), "Thread");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getCode(), "Code");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getGC(), "GC");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getCompiler(), "Compiler");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getInternal(), "Internal");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getSymbol(), "Symbol");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getNMT(), "NMT");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getArenaChunk(), "ArenaChunk");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getTracing(), "Tracing");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getModule(), "Module");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getGcCardSet(), "GC Card Set");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getSharedClassSpace(),
                    "Shared Class Space");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getSafePoint(), "SafePoint");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getSynchronization(),
                    "Synchronization");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getServiceability(),
                    "Serviceability");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getMetaspace(), "Metaspace");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getStringDeDuplication(),
                    "String deduplication");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getUnknown(), "Unknown");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getOthers(), "Others");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getPooledFreeChunks(),
                    "Pooled Free Chunks");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getMemoryTracking(),
                    "Memory Tracking");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getObjMonitors(),
                    "Object Monitors");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getSynchronizer(), "Synchronizer");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getArguments(), "Arguments");
            collectProblemsMemoryOverallocatedRegion(nativeMemoryRegionProblems, regions.getLogging(), "Logging");

        } catch (Exception e)
        {
            // Reached only for failures outside the per-region helper; entries already added stay
            // in the list.
            s_logger.error("Failed in findProblemsMemoryOverAllocated()" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Mirrors the over-allocation scan with the opposite test, filling the under-allocated list
     * from the same region breakdown.
     */
    private static void findProblemsMemoryUnderAllocated(NativeMemoryAnalysisResult analysisResult)
    {
        try
        {
            List<NativeMemoryRegionsProblems> memoryUnderallocated = new ArrayList<NativeMemoryRegionsProblems>();
            // Attached before the null check for the same reason as in the over-allocation scan:
            // the result always carries a list, empty when there are no regions.
            analysisResult.setMemoryUnderallocated(memoryUnderallocated);
            NativeMemoryRegions regions = analysisResult.getRegions();
            if (regions == null)
            {
                return;
            }

            // Additions go through the list read back from the result.
            List<NativeMemoryRegionsProblems> nativeMemoryRegionProblems = analysisResult.getMemoryUnderallocated();

            // Add problems
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getJavaHeap(), "Heap");
            // Each region is judged on its own; with percentages of 97 for Heap and 60 for Class
            // Size, only Heap gets an entry. Entry order follows the order of these calls.
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getClassSize(), "Class Size");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getThread(), "Thread");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getCode(), "Code");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getGC(), "GC");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getCompiler(), "Compiler");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getInternal(), "Internal");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getSymbol(), "Symbol");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getNMT(), "NMT");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getArenaChunk(), "ArenaChunk");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getTracing(), "Tracing");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getModule(), "Module");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getGcCardSet(), "GC Card Set");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getSharedClassSpace(),
                    "Shared Class Space");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getSafePoint(), "SafePoint");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getSynchronization(),
                    "Synchronization");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getServiceability(),
                    "Serviceability");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getMetaspace(), "Metaspace");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getStringDeDuplication(),
                    "String deduplication");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getUnknown(), "Unknown");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getOthers(), "Others");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getPooledFreeChunks(),
                    "Pooled Free Chunks");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getMemoryTracking(),
                    "Memory Tracking");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getObjMonitors(),
                    "Object Monitors");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getArguments(), "Arguments");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getLogging(), "Logging");
            collectProblemsMemoryUnderallocatedRegion(nativeMemoryRegionProblems, regions.getSynchronizer(), "Synchronizer");
        } catch (Exception e)
        {
            // Entries added before a failure at this level are kept.
            s_logger.error("Failed in findProblemsMemoryUnderAllocated()" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Adds one problem entry when the region passes the under-allocated test. The entry holds the
     * region label and the reserved and committed sizes in their pretty form, read from the
     * ReservedCommitted built earlier.
     */
    private static void collectProblemsMemoryUnderallocatedRegion(
            List<NativeMemoryRegionsProblems> nativeMemoryRegionProblems, ReservedCommitted reservedCommitted,
            String region)
    {
        try
        {
            // Regions missing from the breakdown arrive as null and are skipped without an entry.
            if (reservedCommitted == null)
            {
                return;
            }

            // The returned Boolean is unboxed by the if; any exception from the percentage lookup
            // is caught below.
            Boolean isRegionHasProblem = isNativeMemoryUnderAllocated(reservedCommitted);
            if (isRegionHasProblem)
            {
                NativeMemoryRegionsProblems nativeMemory = new NativeMemoryRegionsProblems();
                nativeMemory.setRegionName(region);
                nativeMemory.setReservedSize(reservedCommitted.getPrettyReservedSize());
                nativeMemory.setCommittedSize(reservedCommitted.getPrettyCommittedSize());
                nativeMemoryRegionProblems.add(nativeMemory);
            }
        } catch (Exception e)
        {
            // A failure drops only this region; the scan goes on with the next one.
            s_logger.error(
                    "Failed in collectProblemsMemoryUnderallocatedRegion()" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Same shape as the under-allocated collector, but it adds the entry when the over-allocated
     * test passes.
     */
    private static void collectProblemsMemoryOverallocatedRegion(
            List<NativeMemoryRegionsProblems> nativeMemoryRegionProblems, ReservedCommitted reservedCommitted,
            String region)
    {
        try
        {
            // A null region is skipped quietly, so regions absent from the last event never show
            // up as problems.
            if (reservedCommitted == null)
            {
                return;
            }

            // Unboxed by the if; a percentage of 45 makes this TRUE and creates the entry below.
            Boolean isRegionHasProblem = isNativeMemoryOverAllocated(reservedCommitted);
            if (isRegionHasProblem)
            {
                NativeMemoryRegionsProblems nativeMemory = new NativeMemoryRegionsProblems();
                nativeMemory.setRegionName(region);
                nativeMemory.setReservedSize(reservedCommitted.getPrettyReservedSize());
                nativeMemory.setCommittedSize(reservedCommitted.getPrettyCommittedSize());
                nativeMemoryRegionProblems.add(nativeMemory);
            }
        } catch (Exception e)
        {
            // A failure drops only this region's entry.
            s_logger.error(
                    "Failed in collectProblemsMemoryOverallocatedRegion()" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Fills the summary from the last event: thread and class counts, plus total reserved and
     * committed memory. The summary is attached before any event is read, so after a failure the
     * result keeps an empty or partly filled summary. With an empty event list, count - 1 is -1
     * and get throws IndexOutOfBoundsException, which the catch logs.
     */
    private static void buildNativeMemorySummary(NativeMemoryAnalysisResult analysisResult,
            NativeMemory nativeMemory)
    {
        try
        {
            NativeMemorySummary summary = new NativeMemorySummary();
            analysisResult.setSummary(summary);

            int count = nativeMemory.getNmEvents().size();
            // Uses the last element of the event list as the snapshot to summarize.
            NativeMemoryEvent lastEvent = nativeMemory.getNmEvents().get(count - 1);

            // The counts are set before any size work, so if the class or heap entry of the last
            // event is missing, the thread count is already set but the total size is not.
            summary.setTotalThreads(lastEvent.getThread().getThreadCount());
            summary.setTotalClasses(lastEvent.getClassMU().getClassCount());
            // The unit for the totals is chosen from the last event's committed heap size, not
            // from the totals themselves, so the totals are shown in the same unit the heap would
            // use.
            Format preferredFormat = BytesFormatter
                    .preferedFormat(lastEvent.getJavaHeap().getCommitted());

            ReservedCommitted totalSize = new ReservedCommitted();
            // Reserved and committed are both converted into that one unit, and the unit name is
            // stored beside each value, so the two figures can be compared directly.
            totalSize.setReservedSize(BytesFormatter.convertTo(lastEvent.getTotalReserved(), preferredFormat));
            totalSize.setReservedSizeUnit(preferredFormat.toString());
            totalSize.setCommittedSize(BytesFormatter.convertTo(lastEvent.getTotalCommitted(), preferredFormat));
            totalSize.setCommittedSizeUnit(preferredFormat.toString());
            summary.setTotalSize(totalSize);
            
        } catch (Exception e)
        {
            // Logs the failure; the pipeline goes on with whatever the summary already holds.
            s_logger.error("Failed to buildNativeMemorySummary(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds a per-region breakdown from the last event, one ReservedCommitted per region that the
     * event contains. The regions object is attached first, so a failure part way through keeps
     * the regions set before it. The allocation scans read this breakdown.
     */
    private static void buildNativeMemoryRegions(NativeMemoryAnalysisResult analysisResult,
            NativeMemory nativeMemory)
    {
        try
        {
            NativeMemoryRegions regions = new NativeMemoryRegions();
            analysisResult.setRegions(regions);

            int count = nativeMemory.getNmEvents().size();
            // An empty event list makes this get(-1) throw, and the catch below logs it, leaving
            // the regions empty.
            NativeMemoryEvent lastEvent = nativeMemory.getNmEvents().get(count - 1);

            // Every region uses a fixed megabyte unit, unlike the summary and the trends, which
            // pick a unit from the data. This keeps all regions in the breakdown in one unit.
            Format preferredFormat = Format.mb;

            // Each region is built only when the last event has it; regions the event lacks are
            // left unset, and the allocation scans skip them.
            if (lastEvent.getTotalMemory() != null)
            {
                ReservedCommitted totalMemory = buildReservedCommitted(lastEvent.getTotalMemory(),
                        preferredFormat);
                regions.setTotalMemory(totalMemory);
            }
            if (lastEvent.getJavaHeap() != null)
            {
                // Heap reserved and committed, converted to megabytes.
                ReservedCommitted javaHeap = buildReservedCommitted(lastEvent.getJavaHeap(), preferredFormat);
                regions.setJavaHeap(javaHeap);
            }

            if (lastEvent.getClassMU() != null)
            {
                // The class entry of the event becomes the Class Size region.
                ReservedCommitted classSize = buildReservedCommitted(lastEvent.getClassMU(), preferredFormat);
                regions.setClassSize(classSize);
            }

            if (lastEvent.getThread() != null)
            {
                ReservedCommitted thread = buildReservedCommitted(lastEvent.getThread(), preferredFormat);
                regions.setThread(thread);
            }

            if (lastEvent.getCode() != null)
            {
                ReservedCommitted code = buildReservedCommitted(lastEvent.getCode(), preferredFormat);
                regions.setCode(code);
            }

            if (lastEvent.getGC() != null)
            {
                ReservedCommitted gc = buildReservedCommitted(lastEvent.getGC(), preferredFormat);
                regions.setGC(gc);
            }

            if (lastEvent.getCompiler() != null)
            {
                ReservedCommitted compiler = buildReservedCommitted(lastEvent.getCompiler(), preferredFormat);
                regions.setCompiler(compiler);
            }

            if (lastEvent.getGcCardSet() != null)
            {
                ReservedCommitted gccardSet = buildReservedCommitted(lastEvent.getGcCardSet(), preferredFormat);
                regions.setGcCardSet(gccardSet);
            }
            
            if (lastEvent.getInternal() != null)
            {
                ReservedCommitted internal = buildReservedCommitted(lastEvent.getInternal(), preferredFormat);
                regions.setInternal(internal);
            }

            if (lastEvent.getSymbol() != null)
            {
                ReservedCommitted symbol = buildReservedCommitted(lastEvent.getSymbol(), preferredFormat);
                regions.setSymbol(symbol);
            }

            // The NMT entry is stored under the NMT region, which the allocation scans label
            // "NMT".
            if (lastEvent.getNMT() != null)
            {
                ReservedCommitted nmt = buildReservedCommitted(lastEvent.getNMT(), preferredFormat);
                regions.setNMT(nmt);
            }

            if (lastEvent.getArenaChunk() != null)
            {
                ReservedCommitted ac = buildReservedCommitted(lastEvent.getArenaChunk(), preferredFormat);
                regions.setArenaChunk(ac);
            }
            
            if (lastEvent.getGcCardSet() != null)
            {
                ReservedCommitted gcCardSet = buildReservedCommitted(lastEvent.getGcCardSet(), preferredFormat);
                regions.setGcCardSet(gcCardSet);
            }
            
            if (lastEvent.getSharedClassSpace() != null)
            {
                ReservedCommitted shared = buildReservedCommitted(lastEvent.getSharedClassSpace(), preferredFormat);
                regions.setSharedClassSpace(shared);
            }
            if (lastEvent.getTracing() != null)
            {
                ReservedCommitted tracing = buildReservedCommitted(lastEvent.getTracing(), preferredFormat);
                regions.setTracing(tracing);
            }
            if (lastEvent.getModule() != null)
            {
                ReservedCommitted module = buildReservedCommitted(lastEvent.getModule(), preferredFormat);
                regions.setModule(module);
            }
            if (lastEvent.getSafePoint() != null)
            {
                ReservedCommitted safePoint = buildReservedCommitted(lastEvent.getSafePoint(), preferredFormat);
                regions.setSafePoint(safePoint);
            }
            if (lastEvent.getSynchronization() != null)
            {
                ReservedCommitted sync = buildReservedCommitted(lastEvent.getSynchronization(), preferredFormat);
                regions.setSynchronization(sync);
            }
            // The event getter is spelled getServiceabilty, while the regions setter is
            // setServiceability; the value flows from one to the other unchanged.
            if (lastEvent.getServiceabilty() != null)
            {
                ReservedCommitted service = buildReservedCommitted(lastEvent.getServiceabilty(), preferredFormat);
                regions.setServiceability(service);
            }
            if (lastEvent.getMetaspace() != null)
            {
                ReservedCommitted metaspace = buildReservedCommitted(lastEvent.getMetaspace(), preferredFormat);
                regions.setMetaspace(metaspace);
            }
            if (lastEvent.getStringDuplication() != null)
            {
                ReservedCommitted stringDeDuplication = buildReservedCommitted(lastEvent.getStringDuplication(),
                        preferredFormat);
                regions.setStringDeDuplication(stringDeDuplication);
            }
            if (lastEvent.getUnknown() != null)
            {
                ReservedCommitted unknown = buildReservedCommitted(lastEvent.getUnknown(), preferredFormat);
                regions.setUnknown(unknown);
            }
            if (lastEvent.getServiceabilty() != null)
            {
                ReservedCommitted serviceabilty = buildReservedCommitted(lastEvent.getServiceabilty(),
                        preferredFormat);
                regions.setServiceability(serviceabilty);
            }
            if (lastEvent.getObjectMonitors() != null)
            {
                ReservedCommitted objMonitors = buildReservedCommitted(lastEvent.getObjectMonitors(),
                        preferredFormat);
                regions.setObjMonitors(objMonitors);
            }
            if (lastEvent.getPooledFreeChunks() != null)
            {
                ReservedCommitted pooledFreeChunks = buildReservedCommitted(lastEvent.getPooledFreeChunks(),
                        preferredFormat);
                regions.setPooledFreeChunks(pooledFreeChunks);
            }
            if (lastEvent.getMemoryTracking() != null)
            {
                ReservedCommitted memoryTracking = buildReservedCommitted(lastEvent.getMemoryTracking(),
                        preferredFormat);
                regions.setMemoryTracking(memoryTracking);
            }
            // The event's other-category entry becomes the Others region.
            if (lastEvent.getOtheMu() != null)
            {
                ReservedCommitted others = buildReservedCommitted(lastEvent.getOtheMu(), preferredFormat);
                regions.setOthers(others);
            }
            if (lastEvent.getLoggingMu() != null)
            {
                ReservedCommitted logging = buildReservedCommitted(lastEvent.getLoggingMu(), preferredFormat);
                regions.setLogging(logging);
            }
            if (lastEvent.getArgumentsMu() != null)
            {
                ReservedCommitted arguments = buildReservedCommitted(lastEvent.getArgumentsMu(), preferredFormat);
                regions.setArguments(arguments);
            }
            // The last region built. An exception thrown by any earlier step jumps to the catch,
            // so the regions after it stay unset.
            if (lastEvent.getSynchronizerMU() != null)
            {
                ReservedCommitted synchronizer = buildReservedCommitted(lastEvent.getSynchronizerMU(), preferredFormat);
                regions.setSynchronizer(synchronizer);
            }

        } catch (Exception e)
        {
            // Logs the failure; analyze still runs the scans on whatever regions were set.
            s_logger.error("Failed to buildNativeMemoryRegions(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Converts one MU's raw reserved and committed values into the given unit with
     * BytesFormatter.convertTo, and stores the unit's string form beside each value. Any failure,
     * including a null mu whose getters throw, is logged, and the method returns null instead of
     * throwing. The region builder checks for a null mu before calling; the trend loop does not.
     */
    private static ReservedCommitted buildReservedCommitted(MU mu, Format preferredFormat)
    {
        try
        {
            ReservedCommitted rc = new ReservedCommitted();
            rc.setReservedSize(BytesFormatter.convertTo(mu.getReserved(), preferredFormat));
            rc.setReservedSizeUnit(preferredFormat.toString());
            rc.setCommittedSize(BytesFormatter.convertTo(mu.getCommitted(), preferredFormat));
            rc.setCommittedSizeUnit(preferredFormat.toString());
            
            // Success path: both sizes are converted and labeled with the same unit.
            return rc;
            
        } catch (Exception e)
        {
            s_logger.error("Failed to buildReservedCommitted(): " + ExceptionUtil.getDetails(e));
        }
        
        // Reached only after a logged failure; callers receive null and pass it on as is.
        return null;
    }

    /**
     * Builds one time series per region across all events, one point per event in list order. A
     * region gets a series only if the first event has it. Its unit is fixed from the first
     * event's committed size, so every point in the series shares that unit even when later values
     * grow larger.
     */
    private static void buildNativeMemoryTrends(NativeMemoryAnalysisResult analysisResult,
            NativeMemory nativeMemory)
    {
        try
        {
            // A single event gives no series to compare, so trends are not set on the result. An
            // empty list passes this test, sets trends below, and then get(0) throws; the catch
            // logs it and the trends stay empty.
            if (nativeMemory.getNmEvents().size() == 1)
            {
                return;
            }

            // Trends are attached before they are filled, so series built before a failure remain
            // on the result.
            NativeMemoryRegionTrends trends = new NativeMemoryRegionTrends();
            analysisResult.setTrends(trends);

            NativeMemoryEvent firstEvent = nativeMemory.getNmEvents().get(0);

            // A null format means the first event had no total memory entry; the loop below uses
            // that null to skip the series entirely.
            Format totalMemoryFormat = null;
            if (firstEvent.getTotalMemory() != null)
            {
                // The unit is picked from the first event's committed total, so a series that
                // starts in megabytes stays in megabytes for every later point.
                totalMemoryFormat = BytesFormatter.preferedFormat(firstEvent.getTotalMemory().getCommitted());
            }
            Format heapFormat = null;
            if (firstEvent.getJavaHeap() != null)
            {
                // The heap series unit also comes from the first event's committed heap,
                // independent of every other region's unit.
                heapFormat = BytesFormatter.preferedFormat(firstEvent.getJavaHeap().getCommitted());
            }

            Format classFormat = null;
            if (firstEvent.getClassMU() != null)
            {
                classFormat = BytesFormatter.preferedFormat(firstEvent.getClassMU().getCommitted());
            }

            Format threadFormat = null;
            if (firstEvent.getThread() != null)
            {
                threadFormat = BytesFormatter.preferedFormat(firstEvent.getThread().getCommitted());
            }

            Format codeFormat = null;
            if (firstEvent.getCode() != null)
            {
                codeFormat = BytesFormatter.preferedFormat(firstEvent.getCode().getCommitted());
            }

            Format gcFormat = null;
            if (firstEvent.getGC() != null)
            {
                gcFormat = BytesFormatter.preferedFormat(firstEvent.getGC().getCommitted());
            }

            Format compilerFormat = null;
            if (firstEvent.getCompiler() != null)
            {
                compilerFormat = BytesFormatter.preferedFormat(firstEvent.getCompiler().getCommitted());
            }

            Format internalFormat = null;
            if (firstEvent.getInternal() != null)
            {
                internalFormat = BytesFormatter.preferedFormat(firstEvent.getInternal().getCommitted());
            }

            Format symbolFormat = null;
            if (firstEvent.getSymbol() != null)
            {
                symbolFormat = BytesFormatter.preferedFormat(firstEvent.getSymbol().getCommitted());
            }

            Format nmtFormat = null;
            if (firstEvent.getNMT() != null)
            {
                nmtFormat = BytesFormatter.preferedFormat(firstEvent.getNMT().getCommitted());
            }

            Format arenaChunkFormat = null;
            if (firstEvent.getArenaChunk() != null)
            {
                arenaChunkFormat = BytesFormatter.preferedFormat(firstEvent.getArenaChunk().getCommitted());
            }
            
            Format gcCardSetFormat = null;
            if (firstEvent.getGcCardSet() != null)
            {
                gcCardSetFormat = BytesFormatter.preferedFormat(firstEvent.getGcCardSet().getCommitted());
            }
            
            Format sharedClassSpaceFormat = null;
            if (firstEvent.getSharedClassSpace() != null)
            {
                sharedClassSpaceFormat = BytesFormatter.preferedFormat(firstEvent.getSharedClassSpace().getCommitted());
            }
            Format tracingFormat = null;
            if (firstEvent.getTracing() != null)
            {
                tracingFormat = BytesFormatter.preferedFormat(firstEvent.getTracing().getCommitted());
            }
            Format moduleFormat = null;
            if (firstEvent.getModule() != null)
            {
                moduleFormat = BytesFormatter.preferedFormat(firstEvent.getModule().getCommitted());
            }
            Format safePointFormat = null;
            if (firstEvent.getSafePoint() != null)
            {
                safePointFormat = BytesFormatter.preferedFormat(firstEvent.getSafePoint().getCommitted());
            }
            Format synchronizationFormat = null;
            if (firstEvent.getSynchronization() != null)
            {
                synchronizationFormat = BytesFormatter.preferedFormat(firstEvent.getSynchronization().getCommitted());
            }
            Format serviceabilityFormat = null;
            // Uses the event getter spelled getServiceabilty; the format found here enables the
            // serviceability series below.
            if (firstEvent.getServiceabilty() != null)
            {
                serviceabilityFormat = BytesFormatter.preferedFormat(firstEvent.getServiceabilty().getCommitted());
            }
            Format metaSpaceFormat = null;
            if (firstEvent.getMetaspace() != null)
            {
                metaSpaceFormat = BytesFormatter.preferedFormat(firstEvent.getMetaspace().getCommitted());
            }
            Format stringDeduplicationFormat = null;
            if (firstEvent.getStringDuplication() != null)
            {
                stringDeduplicationFormat = BytesFormatter.preferedFormat(firstEvent.getStringDuplication().getCommitted());
            }
            Format unknownFormat = null;
            if (firstEvent.getUnknown() != null)
            {
                unknownFormat = BytesFormatter.preferedFormat(firstEvent.getUnknown().getCommitted());
            }
            Format objMonitorsFormat = null;
            if (firstEvent.getObjectMonitors() != null)
            {
                objMonitorsFormat = BytesFormatter.preferedFormat(firstEvent.getObjectMonitors().getCommitted());
            }
            Format pooledFreeChunksFormat = null;
            if (firstEvent.getPooledFreeChunks() != null)
            {
                pooledFreeChunksFormat = BytesFormatter.preferedFormat(firstEvent.getPooledFreeChunks().getCommitted());
            }
            Format memoryTrackingFormat = null;
            if (firstEvent.getMemoryTracking() != null)
            {
                memoryTrackingFormat = BytesFormatter.preferedFormat(firstEvent.getMemoryTracking().getCommitted());
            }
            Format othersFormat = null;
            // The event's other-category entry enables the Others series.
            if (firstEvent.getOtheMu() != null)
            {
                othersFormat = BytesFormatter.preferedFormat(firstEvent.getOtheMu().getCommitted());
            }
            Format argumentsFormat = null;
            if (firstEvent.getArgumentsMu() != null)
            {
                argumentsFormat = BytesFormatter.preferedFormat(firstEvent.getArgumentsMu().getCommitted());
            }
            Format loggingFormat = null;
            if (firstEvent.getLoggingMu() != null)
            {
                loggingFormat = BytesFormatter.preferedFormat(firstEvent.getLoggingMu().getCommitted());
            }
            Format synchronizerFormat = null;
            if (firstEvent.getSynchronizerMU() != null)
            {
                // Last per-region format; like the others, it stays null when the first event
                // lacks the region.
                synchronizerFormat = BytesFormatter.preferedFormat(firstEvent.getSynchronizerMU().getCommitted());
            }

            // Each event adds one point to every series that has a format. If a later event lacks
            // a region the first event had, buildReservedCommitted fails on the null MU, logs,
            // returns null, and that null is passed to the trend's add method.
            for (NativeMemoryEvent event : nativeMemory.getNmEvents())
            {
                // Total memory series. Its unit came from the first event, so a value that would
                // read better in another unit is still converted to the first one.
                if (totalMemoryFormat != null)
                {
                    ReservedCommitted totalMemoryTrend = buildReservedCommitted(event.getTotalMemory(),
                            totalMemoryFormat);
                    trends.addToTotalMemoryTrend(totalMemoryTrend);
                }
                if (heapFormat != null)
                {
                    // Heap point for this event, converted into the heap series unit chosen from
                    // the first event.
                    ReservedCommitted javaHeap = buildReservedCommitted(event.getJavaHeap(), heapFormat);
                    trends.addToJavaHeapTrend(javaHeap);
                }
                if (classFormat != null)
                {
                    ReservedCommitted classSize = buildReservedCommitted(event.getClassMU(), classFormat);
                    trends.addToClassSizeTrend(classSize);
                }
                if (threadFormat != null)
                {
                    ReservedCommitted thread = buildReservedCommitted(event.getThread(), threadFormat);
                    trends.addToThreadTrend(thread);
                }
                if (codeFormat != null)
                {
                    ReservedCommitted code = buildReservedCommitted(event.getCode(), codeFormat);
                    trends.addToCodeTrend(code);
                }
                if (gcFormat != null)
                {
                    ReservedCommitted gc = buildReservedCommitted(event.getGC(), gcFormat);
                    trends.addToGCTrend(gc);
                }
                if (compilerFormat != null)
                {
                    ReservedCommitted compiler = buildReservedCommitted(event.getCompiler(), compilerFormat);
                    trends.addToCompilerTrend(compiler);
                }

                if (internalFormat != null)
                {
                    ReservedCommitted internal = buildReservedCommitted(event.getInternal(), internalFormat);
                    trends.addToInternalTrend(internal);
                }
                if (symbolFormat != null)
                {
                    ReservedCommitted symbol = buildReservedCommitted(event.getSymbol(), symbolFormat);
                    trends.addToSymbolTrend(symbol);
                }
                if (nmtFormat != null)
                {
                    ReservedCommitted nmt = buildReservedCommitted(event.getNMT(), nmtFormat);
                    trends.addToNMTTrend(nmt);
                }
                if (arenaChunkFormat != null)
                {
                    ReservedCommitted ac = buildReservedCommitted(event.getArenaChunk(), arenaChunkFormat);
                    trends.addToArenaChunkTrend(ac);
                }
                if (gcCardSetFormat != null)
                {
                    ReservedCommitted gcCard = buildReservedCommitted(event.getGcCardSet(), gcCardSetFormat);
                    trends.addToGcCardSet(gcCard);
                }
                if (sharedClassSpaceFormat != null)
                {
                    ReservedCommitted shared = buildReservedCommitted(event.getSharedClassSpace(), sharedClassSpaceFormat);
                    trends.addToSharedClassSpace(shared);
                }
                if (tracingFormat != null)
                {
                    ReservedCommitted tracing = buildReservedCommitted(event.getTracing(), tracingFormat);
                    trends.addToTracing(tracing);
                }
                if (moduleFormat != null)
                {
                    ReservedCommitted module = buildReservedCommitted(event.getModule(), moduleFormat);
                    trends.addToModule(module);
                }
                if (safePointFormat != null)
                {
                    ReservedCommitted safePoint = buildReservedCommitted(event.getSafePoint(), safePointFormat);
                    trends.addToSafePoint(safePoint);
                }
                if (synchronizationFormat != null)
                {
                    ReservedCommitted synchronization = buildReservedCommitted(event.getSynchronization(), synchronizationFormat);
                    trends.addToSynchronization(synchronization);
                }
                if (serviceabilityFormat != null)
                {
                    ReservedCommitted serviceAbility = buildReservedCommitted(event.getServiceabilty(), serviceabilityFormat);
                    trends.addToServiceAbility(serviceAbility);
                }
                if (metaSpaceFormat != null)
                {
                    ReservedCommitted metaspace = buildReservedCommitted(event.getMetaspace(), metaSpaceFormat);
                    trends.addToMetaSpace(metaspace);
                }
                if (stringDeduplicationFormat != null)
                {
                    ReservedCommitted stringDeDuplication = buildReservedCommitted(event.getStringDuplication(), stringDeduplicationFormat);
                    trends.addToStringDeDuplication(stringDeDuplication);
                }
                if (unknownFormat != null)
                {
                    ReservedCommitted unknown = buildReservedCommitted(event.getUnknown(), unknownFormat);
                    trends.addToUnknown(unknown);
                }
                if (objMonitorsFormat != null)
                {
                    ReservedCommitted objMonitors = buildReservedCommitted(event.getObjectMonitors(), objMonitorsFormat);
                    trends.addToObjectMonitors(objMonitors);
                }
                if (pooledFreeChunksFormat != null)
                {
                    ReservedCommitted pooledFreeChunks = buildReservedCommitted(event.getPooledFreeChunks(), pooledFreeChunksFormat);
                    trends.addToPooledFreeChunks(pooledFreeChunks);
                }
                if (memoryTrackingFormat != null)
                {
                    ReservedCommitted memoryTracking = buildReservedCommitted(event.getMemoryTracking(), memoryTrackingFormat);
                    trends.addToMemoryTracking(memoryTracking);
                }
                if (othersFormat != null)
                {
                    ReservedCommitted others = buildReservedCommitted(event.getOtheMu(), othersFormat);
                    trends.addToOthers(others);
                }
                // The last three series keep the same rule: a point is added only when the first
                // event had the region.
                if(argumentsFormat !=null) {
                	ReservedCommitted argument = buildReservedCommitted(event.getArgumentsMu(), argumentsFormat);
                	trends.addToArguments(argument);
                }
                if(loggingFormat != null) {
                	ReservedCommitted log = buildReservedCommitted(event.getLoggingMu(), loggingFormat);
                	trends.addToLogging(log);
                }
                // Synchronizer points use the unit taken from the first event's synchronizer
                // entry.
                if(synchronizerFormat !=null) {
                	ReservedCommitted sync = buildReservedCommitted(event.getSynchronizerMU(), synchronizerFormat);
                	trends.addToSynchronizer(sync);
                }
            }
        } catch (Exception e)
        {
            // An exception here stops the loop, so later events add no points and series may end
            // at different lengths; points already appended remain on the trends.
            s_logger.error("Failed to buildNativeMemoryTrends(): " + ExceptionUtil.getDetails(e));
        }
    }

}
