/*
 * Turns a list of parsed top snapshots into one analysis result. The result holds the time and
 * uptime, task and user counts over time, averaged CPU, memory and swap figures, and a per-process
 * table merged across snapshots. analyze calls the builders in a fixed order, and each one writes
 * its part of the shared TopAnalysisResult and catches its own exceptions, so a failing step
 * leaves only its own fields unset. Averages for CPU, memory and swap, and for each process, are
 * checked against thresholds. Each breach adds an item to the ProblemPrinter, and that item's
 * counter is stored on the result or on the table row.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopAnalyzer {

    private final static Logger s_logger = LogManager.getLogger(TopAnalyzer.class);


    /**
     * Returns null for a null or empty list; otherwise it returns the result even if some builders
     * failed. Order matters here: buildCPUStats sets the averaged CPU types that
     * findBreachedRecords reads through getUsrSysCPU during buildTaskTable, and
     * buildUserTaskCountStats counts the rows that buildTaskTable stores.
     */
    public static TopAnalysisResult analyze(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, HttpServletRequest request) {
        TopAnalysisResult result = new TopAnalysisResult();
        try {
            if (topDatas == null || topDatas.size() == 0) {
                return null;
            }

            buildTime(result, topDatas);
            buildUpTime(result, topDatas);
            buildTaskStats(result, topDatas);
            buildUserStats(result, topDatas);
            buildOverallCPUStats(result, topDatas);
            buildCPUStats(result, topDatas, rcaReport, request);
            buildOverallMemStats(result, topDatas);
            buildMemSwapStats(result, topDatas, rcaReport, request);
            buildOverallSwapStats(result, topDatas);
            buildTaskTable(result, topDatas, psTable, rcaReport, request);
            buildUserTaskCountStats(result);

        } catch (Exception e) {
            s_logger.error("Failed to analyze topDatas: " + ExceptionUtil.getDetails(e));
        }
        return result;
    }

    protected static void buildTime(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            // A single sample uses its timestamp string directly, without checking it for null.
            if(topDatas.size() == 1){
                result.setTime(topDatas.get(0).getTimestampString());
                return;
            }
            // With several samples, the first and last samples that have a timestamp are located;
            // in both remaining branches the stored time is the start timestamp.
            String startTime = getFirstValidTimeStamp(topDatas);
            String endTime = getLastValidTimeStamp(topDatas);
            if(startTime.equals(endTime)){
                result.setTime(startTime);
                return;
            }
            String time = new StringBuilder(startTime).toString();
            result.setTime(time);
        } catch (Exception e) {
            s_logger.error("Failed to buildTime: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Forward scan that returns the first sample whose timestamp is set, or null when none is.
     */
    private static String getFirstValidTimeStamp(List<TopData> topDatas) {
        for(int counter=0;counter<topDatas.size();counter++){
            if(topDatas.get(counter).getTimestamp()!=null){
                return topDatas.get(counter).getTimestampString();
            }
        }
        return null;
    }

    /**
     * Backward scan from the end of the list that returns the last sample with a timestamp, or
     * null.
     */
    private static String getLastValidTimeStamp(List<TopData> topDatas) {
        int counter = topDatas.size();
        while(counter>0){
            counter--;
            if(topDatas.get(counter).getTimestamp()!=null){
                return topDatas.get(counter).getTimestampString();
            }
        }
        return null;
    }

    /**
     * Stores the uptime of the latest sample that reports one, or null if none does.
     */
    protected static void buildUpTime(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            String upTime = getLastValidUptTime(topDatas);
            result.setUpTime(upTime);
        } catch (Exception e) {
            s_logger.error("Failed to buildUpTime: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Records each sample's total task count as a time series and keeps the highest count,
     * together with that sample's task-type breakdown.
     */
    protected static void buildTaskStats(TopAnalysisResult result, List<TopData> topDatas) {

        try {
            int maxTasksCount = 0;
            List<DataPoint<Integer>> taskCount = new ArrayList<DataPoint<Integer>>();
            List<TaskTypeCount> selectedTaskTypeCount = null;
            for (TopData topData : topDatas) {
                taskCount.add(new DataPoint(topData.getTimestampString(), topData.getTotalTasks()));
                // The strict comparison keeps the earliest sample on ties, and the breakdown
                // always comes from the sample holding the maximum; if every sample reports zero
                // tasks the breakdown stays null.
                if (maxTasksCount < topData.getTotalTasks()) {
                    maxTasksCount = topData.getTotalTasks();
                    selectedTaskTypeCount = topData.getTaskTypesCount();
                }
            }
            result.setTotalTasks(maxTasksCount);
            result.setTaskCount(taskCount);
            result.setTaskTypeCount(selectedTaskTypeCount);

        } catch (Exception e) {
            s_logger.error("Failed to buildTaskStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Counts table rows per user, so it must run after buildTaskTable has set the table; a null
     * table throws inside the try and leaves the counts unset.
     */
    protected static void buildUserTaskCountStats(TopAnalysisResult result) {
        try {
            Map<String, Integer> taskUserCount = new HashMap<String, Integer>();

            for (TaskTableRow row : result.getTable()) {
                // The first sighting of a user stores 1 and later ones increment, e.g. rows for
                // root, app and root give root=2 and app=1.
                Integer count = taskUserCount.get(row.getUser());
                if (count == null) {
                    taskUserCount.put(row.getUser(), 1);
                } else {
                    taskUserCount.put(row.getUser(), ++count);
                }
            }
            result.setTaskUserCount(buildUserTaskCountStats(taskUserCount));
        } catch (Exception e) {
            s_logger.error("Failed to buildUserTaskCountStats: " + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * Wraps each user count in a ProcessesByUser and sorts by that class's natural ordering;
     * returns null if building or sorting throws.
     */
    protected static List<ProcessesByUser> buildUserTaskCountStats(Map<String, Integer> taskUserCount) {
        try {
            List<ProcessesByUser> processes = new ArrayList<ProcessesByUser>();

            for (String key : taskUserCount.keySet()) {
                processes.add(new ProcessesByUser(key, taskUserCount.get(key)));
            }

            Collections.sort(processes);
            return processes;
        } catch (Exception e) {
            s_logger.error("Failed to buildUserTaskCountStats: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Averages each CPU type first over the processor lines of a sample and then over all samples,
     * stores the eight averages, and checks us and sy for breaches.
     */
    protected static void buildCPUStats(TopAnalysisResult result, List<TopData> topDatas, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            // The totals add each type averaged over the processor lines of each sample. The
            // divisions below then average them over the number of samples.
            float totalUs = 0, totalSy = 0, totalNi = 0, totalId = 0, totalWa = 0, totalHi = 0, totalSi = 0, totalSt = 0;
            List<CPUTypeUsage> CPUUsages = null;
            for (TopData topData : topDatas) {
                // Samples without CPU data add nothing to the totals but still count in the
                // divisor below, which lowers the averages.
                if(topData.getCpuTypesUsages()==null){
                    continue;
                }
                // Dividing each usage by the processor count turns the per-processor values into a
                // per-sample mean, e.g. two processors with us 40 and 60 add 20 + 30 = 50 to
                // totalUs.
                int noOfProcessors = topData.getCpuTypesUsages().size();
                for (List<CPUTypeUsage> CPUTypes : topData.getCpuTypesUsages()) {
                    for (CPUTypeUsage cpu : CPUTypes) {
                        switch (cpu.getCpuType()) {
                            case us:
                                totalUs += cpu.getUsage() / noOfProcessors;
                                break;
                            case sy:
                                totalSy += cpu.getUsage() / noOfProcessors;
                                break;
                            case ni:
                                totalNi += cpu.getUsage() / noOfProcessors;
                                break;
                            case id:
                                totalId += cpu.getUsage() / noOfProcessors;
                                break;
                            case wa:
                                totalWa += cpu.getUsage() / noOfProcessors;
                                break;
                            case hi:
                                totalHi += cpu.getUsage() / noOfProcessors;
                                break;
                            case si:
                                totalSi += cpu.getUsage() / noOfProcessors;
                                break;
                            case st:
                                totalSt += cpu.getUsage() / noOfProcessors;
                                break;
                        }
                    }
                }
            }

            CPUUsages = new ArrayList<CPUTypeUsage>();
            // The compound division writes the averaged value back into the total, so
            // findBreachesInCPUStats receives averages, not sums.
            CPUUsages.add(new CPUTypeUsage(CPUType.us, totalUs/=topDatas.size()));
            CPUUsages.add(new CPUTypeUsage(CPUType.sy, totalSy/=topDatas.size()));
            CPUUsages.add(new CPUTypeUsage(CPUType.ni, totalNi/=topDatas.size()));
            CPUUsages.add(new CPUTypeUsage(CPUType.id, totalId/=topDatas.size()));
            CPUUsages.add(new CPUTypeUsage(CPUType.wa, totalWa/=topDatas.size()));
            CPUUsages.add(new CPUTypeUsage(CPUType.hi, totalHi/=topDatas.size()));
            CPUUsages.add(new CPUTypeUsage(CPUType.si, totalSi/=topDatas.size()));
            CPUUsages.add(new CPUTypeUsage(CPUType.st, totalSt/=topDatas.size()));

            List<Integer> rcaReportCPUItems = findBreachesInCPUStats(totalUs, totalSy, rcaReport, request);

            result.setRcaReportCPUItems(rcaReportCPUItems);
            result.setCpuStats(CPUUsages);
        } catch (Exception e) {
            s_logger.error("Failed to buildCPUStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The two checks are independent, e.g. us 5 with sy 12 passes both sy > 10 and sy > us and
     * adds two items. Each item's counter is returned so the result can refer to it.
     */
    private static List<Integer> findBreachesInCPUStats(float userTime, float sysTime, ProblemPrinter rcaReport, HttpServletRequest request) {
        String url = ReportURL.top.get(request);
        List<Integer> problems = new ArrayList<Integer>();
        if(sysTime>10){
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSysTimeItem(rcaReport, url);
            problems.add(pcDescription.getCounter());
        }
        if(sysTime>userTime){
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSysAndUserTimeItem(rcaReport, url);
            problems.add(pcDescription.getCounter());
        }
        return problems;
    }

    /**
     * Averages used and free memory and swap over all samples, checks those averages for breaches,
     * and stores them formatted in one shared unit.
     */
    protected static void buildMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {
            double totalUsedMem = 0;
            double totalFreeMem = 0;
            double totalUsedSwap = 0;
            double totalFreeSwap = 0;
            for (TopData topData : topDatas) {
                // A sample lacking memory or swap stats throws here, and the catch then leaves
                // every field this method sets unset.
                TotalUsedFree memRawStats = topData.getMemStats();
                TotalUsedFree swapRawStats = topData.getSwapStats();
                totalUsedMem += memRawStats.getUsed();
                totalFreeMem += memRawStats.getFree();
                totalUsedSwap += swapRawStats.getUsed();
                totalFreeSwap += swapRawStats.getFree();
            }
            totalUsedMem /= topDatas.size();
            totalFreeMem /= topDatas.size();
            totalUsedSwap /= topDatas.size();
            totalFreeSwap /= topDatas.size();
            List<Integer> rcaReportMemSwapItems = findBreachesInMemSwapStats(totalFreeMem, totalUsedMem, totalUsedSwap, rcaReport, request);
            // The unit is picked from the larger of average free and average used memory and is
            // reused for all four values, so memory and swap are shown in the same unit.
            BytesFormatter.Format format = totalFreeMem>totalUsedMem?BytesFormatter.preferedFormatInputInBytes((float)totalFreeMem):BytesFormatter.preferedFormatInputInBytes((float)totalUsedMem);
            result.setFreeMemory(BytesFormatter.convertToFormatted((float)totalFreeMem, BytesFormatter.Format.b, format));
            result.setUsedMemory(BytesFormatter.convertToFormatted((float)totalUsedMem, BytesFormatter.Format.b, format));
            result.setMemSwapFormat(format.toString());
            result.setFreeSwap(BytesFormatter.convertToFormatted((float)totalFreeSwap, BytesFormatter.Format.b, format));
            result.setUsedSwap(BytesFormatter.convertToFormatted((float)totalUsedSwap, BytesFormatter.Format.b, format));
            result.setRcaReportMemSwapItems(rcaReportMemSwapItems);
        } catch (Exception e) {
            s_logger.error("Failed to buildMemSwapStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Total memory is taken as free + used. Free memory below 5% gives a danger item, otherwise
     * below 10% gives a warning: 4 free and 96 used is danger because 4 < 5, while 8 free and 92
     * used is a warning because 8 < 10. Swap in use above 10% of that memory total adds a separate
     * swap warning.
     */
    private static List<Integer> findBreachesInMemSwapStats(double memFree, double memUsed, double usedSwap, ProblemPrinter rcaReport, HttpServletRequest request) {
        String url = ReportURL.top.get(request);
        List<Integer> problems = new ArrayList<Integer>();
        if(memFree < (memFree+memUsed)*.05){
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildMemDangerItem(rcaReport, url);
            problems.add(pcDescription.getCounter());
        } else if(memFree < (memFree+memUsed)*.1){
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildMemWarnItem(rcaReport, url);
            problems.add(pcDescription.getCounter());
        }
        if(usedSwap > (memFree+memUsed)*.1){
            ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSwapWarnItem(rcaReport, url);
            problems.add(pcDescription.getCounter());
        }
        return problems;
    }

    /**
     * Backward scan that returns the uptime of the last sample having one, or null.
     */
    private static String getLastValidUptTime(List<TopData> topDatas) {
        int counter = topDatas.size();
        while(counter>0){
            counter--;
            if(topDatas.get(counter).getUpTime()!=null){
                return topDatas.get(counter).getUpTime();
            }
        }
        return null;
    }

    /**
     * Records each sample's user count as a time series and keeps the highest count as the total.
     */
    protected static void buildUserStats(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            List<DataPoint<Integer>> userStats = new ArrayList<DataPoint<Integer>>(topDatas.size());
            int maxUserCount = 0;
            for (TopData topData : topDatas) {
                if (maxUserCount < topData.getUsers()) {
                    maxUserCount = topData.getUsers();
                }
                userStats.add(new DataPoint(topData.getTimestampString(), topData.getUsers()));
            }
            result.setTotalUsers(maxUserCount);
            result.setUserStats(userStats);
        } catch (Exception e) {
            s_logger.error("Failed to buildUserStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns the usage of the first entry with the given type, or null when the list is null,
     * empty or has no such entry.
     */
    public static Float getCPUUsage(List<CPUTypeUsage> cpuTypesUsage, CPUType cpuType) {
        if (cpuTypesUsage == null || cpuTypesUsage.size() == 0) {
            return null;
        }

        for (CPUTypeUsage cpuTypeUsage : cpuTypesUsage) {
            if (cpuTypeUsage.getCpuType().equals(cpuType)) {
                return cpuTypeUsage.getUsage();
            }
        }
        return null;
    }

    /**
     * Builds a per-sample series of average active CPU across processors, plus the overall mean of
     * those values over all samples.
     */
    protected static void buildOverallCPUStats(TopAnalysisResult result, List<TopData> topDatas) {
        try {
            List<DataPoint<Float>> overallCPUStats = new ArrayList<DataPoint<Float>>(topDatas.size());
            float totalCPU = 0;
            for (TopData topData : topDatas) {
                // A sample without CPU data plots 0 and adds nothing to totalCPU, but it still
                // counts in the final divisor.
                if (topData.getCpuTypesUsages() == null) {
                    overallCPUStats.add(new DataPoint(topData.getTimestampString(), 0F));
                    continue;
                } else {
                    float activeCPUForAllProcessors = 0F;
                    for (List<CPUTypeUsage> cpuTypesUsage : topData.getCpuTypesUsages()) {
                        Float idleCPU = getCPUUsage(cpuTypesUsage, CPUType.id);
                        //if idle cpu is not available then we will not account for the processor
                        if (idleCPU != null) {
                            // Active CPU is 100 minus idle, e.g. idle 70 and 90 on two processors
                            // give 30 and 10, so the sample's point is 40 / 2 = 20 and totalCPU
                            // grows by 15 + 5 = 20.
                            float activeCPU = 100 - idleCPU;
                            totalCPU += activeCPU / topData.getCpuTypesUsages().size();
                            activeCPUForAllProcessors += activeCPU;
                        }
                    }
                    // Processors lacking idle data add nothing but still count here, so they lower
                    // the sample's average.
                    int noOfProcessors = topData.getCpuTypesUsages().size();
                    overallCPUStats.add(new DataPoint(topData.getTimestampString(), activeCPUForAllProcessors / noOfProcessors));
                }
            }
            // totalCPU adds each sample's per-processor average active CPU, then divides by the
            // number of samples.
            result.setOverallCPU(totalCPU / topDatas.size());
            result.setOverallCPUStats(overallCPUStats);
        } catch (Exception e) {
            s_logger.error("Failed to buildUserStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Keeps two decimals, e.g. 33.3333 becomes 3333.33, rounds to 3333 and is divided back to
     * 33.33.
     */
    public static float round(float percentage) {
        // Need rounding rather than truncation
        return Math.round(percentage * 100) / 100f;
    }

    /**
     * Returns the mean of the data values rounded to two decimals, or 0 for a null or empty list,
     * e.g. 10, 20 and 25 give 55 / 3 = 18.333, stored as 18.33.
     */
    private static float average(List<DataPoint<Float>> datapoints) {
        if (datapoints == null || datapoints.size() == 0) {
            return 0F;
        }

        float sum = 0;
        for (DataPoint<Float> dataPoint : datapoints) {
            sum += dataPoint.getData();
        }
        return round(sum / datapoints.size());
    }

    /**
     * Shared by memory and swap: lineType chooses which TotalUsedFree each sample supplies and
     * which result fields receive the percentage series, the total and used series, and the
     * overall percentage.
     */
    private static void buildOverallMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, TopParser.LineType lineType) {
        try {
            List<DataPoint<Float>> computedStats = new ArrayList<DataPoint<Float>>(topDatas.size());
            List<DataPoint<Double>> totalStats = new ArrayList<DataPoint<Double>>(topDatas.size());
            List<DataPoint<Double>> usedStats = new ArrayList<DataPoint<Double>>(topDatas.size());
            double totalTotalMemory = 0;
            double totalUsedMemory = 0;
            for (TopData topData : topDatas) {
                TotalUsedFree rawStats = lineType == TopParser.LineType.MEM_STATS ? topData.getMemStats() : topData.getSwapStats();
                //TODO identify the corrective action if rawStats is null
                if (rawStats == null) {
                    // Missing stats plot 0% but leave the total and used series and both sums
                    // untouched, so those series can be shorter than the percentage series.
                    computedStats.add(new DataPoint(topData.getTimestampString(), 0F));
                    continue;
                } else {
                    double totalMemory = rawStats.getTotal();
                    double usedMemory = rawStats.getUsed();
                    totalTotalMemory += totalMemory;
                    totalUsedMemory += usedMemory;
                    // Per-sample percentage, e.g. 3 used of 12 total gives 25.0.
                    float percentage = (float) (100 * usedMemory / totalMemory);
                    computedStats.add(new DataPoint(topData.getTimestampString(), round(percentage)));
                    // These two series are keyed by the timestamp itself rather than by its string
                    // form.
                    totalStats.add(new DataPoint(topData.getTimestamp(), totalMemory));
                    usedStats.add(new DataPoint(topData.getTimestamp(), usedMemory));
                }
            }
            // The overall figure is summed used over summed total, which weights larger samples
            // more than an average of percentages would, e.g. 1 of 4 (25%) and 9 of 12 (75%) give
            // 10 / 16 = 62.5%, not 50%.
            float percentage = (float) (100 * totalUsedMemory / totalTotalMemory);
            percentage = round(percentage);
            if (lineType == TopParser.LineType.MEM_STATS) {
                result.setOverallMemory(percentage);
                result.setOverallMemoryStats(computedStats);
                result.setTotalMemoryStats(totalStats);
                result.setUsedMemoryStats(usedStats);
            } else {
                result.setOverallSwap(percentage);
                result.setOverallSwapStats(computedStats);
                result.setTotalSwapStats(totalStats);
                result.setUsedSwapStats(usedStats);
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildOverallMemSwapStats: " + ExceptionUtil.getDetails(e));
        }
    }

    protected static void buildOverallMemStats(TopAnalysisResult result, List<TopData> topDatas) {
        buildOverallMemSwapStats(result, topDatas, TopParser.LineType.MEM_STATS);
    }

    protected static void buildOverallSwapStats(TopAnalysisResult result, List<TopData> topDatas) {
        buildOverallMemSwapStats(result, topDatas, TopParser.LineType.SWAP_STATS);
    }

    /**
     * Merges each process's appearances across all samples into one row keyed by pid, then
     * averages each row, flags breaches and stores the rows as the table.
     */
    protected static void buildTaskTable(TopAnalysisResult result, List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport, HttpServletRequest request) {
        try {

            Map<Long, TaskTableRow> resultMap = new HashMap<Long, TaskTableRow>();
            List<TopTask> topTasks;
            for (TopData topData : topDatas) {
                topTasks = topData.getTopTasks();
                // A pid seen in several samples reuses the same row, so map appends one CPU point
                // and one memory point per sample.
                for (TopTask inputTopTask : topTasks) {
                    TaskTableRow outputTaskTableRow = resultMap.get(inputTopTask.getPid());
                    if (outputTaskTableRow == null) {
                        outputTaskTableRow = new TaskTableRow();
                        resultMap.put(inputTopTask.getPid(), outputTaskTableRow);
                    }
                    map(inputTopTask, outputTaskTableRow, topData, psTable);
                }
            }
            // Breaches are found before the table is stored; findBreachedRecords may reorder
            // resultRows in place through getHighestCPUConsumingTask, and that reordered list is
            // the one setTable keeps.
            List<TaskTableRow> resultRows = aggregateTransform(resultMap);
            findBreachedRecords(result, rcaReport, resultRows, request);
            result.setTable(resultRows);
        } catch (Exception e) {
            s_logger.error("Failed to buildTaskTable: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Keeps the rows whose isCPUConsistentlyGreater check passes for 10, and returns null rather
     * than an empty list for null or empty input.
     */
    protected static List<TaskTableRow> identifyCPUConsumingThreads(List<TaskTableRow> resultRows) {
        if(resultRows == null || resultRows.size() == 0){
            return null;
        }
        List<TaskTableRow> breachedRecords = new ArrayList<TaskTableRow>();
        Iterator<TaskTableRow> iterator = resultRows.iterator();
        TaskTableRow ttrow;
        while(iterator.hasNext()){
            ttrow = iterator.next();
            if(ttrow.isCPUConsistentlyGreater(10f)){
                breachedRecords.add(ttrow);
            }
        }
        return breachedRecords;
    }

    public static int MAX_ROWS = 20;
    /**
     * A task whose user equals this value gets its root flag set in map.
     */
    public static final String ROOT = "root";

    // Adds report items for tasks averaging at least 80% CPU or memory
    protected static void findBreachedRecords(TopAnalysisResult result, ProblemPrinter rcaReport, List<TaskTableRow> resultRows, HttpServletRequest request) {

        try {
            // The counter id is each row's index in resultRows and is passed with every item, so
            // after the loop it equals the number of rows.
            String url = ReportURL.top.get(request);
            List<Long> cpuBreachedRecords = new ArrayList<Long>();
            TaskTableRow ttrow;
            ProblemCountDescription rcaReportItem;
            int id = 0;
            Iterator<TaskTableRow> iterator = resultRows.iterator();
            while (iterator.hasNext()) {
                ttrow = iterator.next();
                // Both thresholds use >= on the row averages set by aggregateTransform, so a row
                // at 85% CPU and 90% memory gets two items; pids with a CPU item are remembered
                // for the check below.
                if (ttrow.getCpu() >= 80) {
                    rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id);
                    ttrow.addRCAReportItem(rcaReportItem.getCounter());
                    cpuBreachedRecords.add(ttrow.getProcessId());
                }
                if (ttrow.getMemory() >= 80) {
                    rcaReportItem = RCAReportItemFactoryYC.buildTopMemoryUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id);
                    ttrow.addRCAReportItem(rcaReportItem.getCounter());
                }
                id++;
            }
            // When the averaged us + sy reaches 80, the first row after sorting with CPUSorter
            // also gets a CPU item, unless its pid already has one; an empty table throws at
            // get(0), and the exception is caught below.
            if (getUsrSysCPU(result) >= 80) {
                ttrow = getHighestCPUConsumingTask(resultRows);
                if(!cpuBreachedRecords.contains(ttrow.getProcessId())){
                    rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id);
                    ttrow.addRCAReportItem(rcaReportItem.getCounter());
                    cpuBreachedRecords.add(ttrow.getProcessId());
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to identify breached records: " + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * Sorts the given list in place with CPUSorter and returns its first row, so callers see the
     * new order.
     */
    protected static TaskTableRow getHighestCPUConsumingTask(List<TaskTableRow> resultRows) {
        Collections.sort(resultRows, new CPUSorter());
        return resultRows.get(0);
    }

    /**
     * Sums the averaged us and sy values set by buildCPUStats and returns 0 when those stats are
     * absent, so without CPU data no overall CPU item is added.
     */
    protected static float getUsrSysCPU(TopAnalysisResult result) {
        List<CPUTypeUsage> cpuTypesUsage = result.getCpuStats();
        if(cpuTypesUsage == null || cpuTypesUsage.size() ==0){
            return 0.0f;
        }
        float usrSysTime = 0.0f;
        for (CPUTypeUsage cpuTypeUsage : cpuTypesUsage) {
            if(cpuTypeUsage.getCpuType() == CPUType.us || cpuTypeUsage.getCpuType() == CPUType.sy){
                usrSysTime += cpuTypeUsage.getUsage();
            }
        }
        return usrSysTime;
    }


    /**
     * Copies one sample's task into the row. Pid, status, user, command and duration are
     * overwritten each time, so the last sample seen wins; the CPU and memory values are appended
     * as points.
     */
    private static void map(TopTask inputTopTask, TaskTableRow outputTaskTableRow, TopData topData, PSTable psTable) {
        try {
            //map command, status and user from top task
            outputTaskTableRow.setProcessId(inputTopTask.getPid());
            outputTaskTableRow.setProcessStatus(inputTopTask.getTaskType());
            outputTaskTableRow.setUser(inputTopTask.getUser());
            // This method only sets the root flag and never clears it, so one sample run as root
            // marks the row.
            if(ROOT.equals(inputTopTask.getUser())){
                outputTaskTableRow.setRoot(Boolean.TRUE);
            }
            outputTaskTableRow.setCommand(inputTopTask.getCommand());
            // A valid command from the ps table for the same pid replaces the one reported by top.
            if (psTable != null && psTable.getPSDatas() != null) {
                PSData psData = psTable.getPSDatas().get(inputTopTask.getPid());
                if(psData != null && StringUtil.isValid(psData.getCommand())){
                    outputTaskTableRow.setCommand(psData.getCommand());
                }
            }

            outputTaskTableRow.setDuration(inputTopTask.getTime());

            //map cpu datapoint from top task
            DataPoint<Float> cpuDataPoint = new DataPoint<Float>(topData.getTimestampString(), inputTopTask.getCpu());
            outputTaskTableRow.addCPUStat(cpuDataPoint);

            //map mem datapoint from top task
            DataPoint<Float> memDataPoint = new DataPoint<Float>(topData.getTimestampString(), inputTopTask.getMem());
            outputTaskTableRow.addMemoryStat(memDataPoint);
        } catch (Exception e) {
            s_logger.error("Failed to map: " + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * Puts each merged row in final form, with averaged CPU and memory and a parsed duration. Row
     * order follows HashMap iteration, and the method returns null if any step throws.
     */
    private static List<TaskTableRow> aggregateTransform(Map<Long, TaskTableRow> resultMap) {
        try {
            List<TaskTableRow> result = new ArrayList<TaskTableRow>(resultMap.size());
            Iterator<Long> iterator = resultMap.keySet().iterator();
            Long key;
            TaskTableRow row;
            float cpuAvg;
            float memAvg;
            while (iterator.hasNext()) {
                key = iterator.next();
                row = resultMap.get(key);
                cpuAvg = average(row.getCpuStats());
                memAvg = average(row.getMemoryStats());
                row.setCpu(cpuAvg);
                row.setMemory(memAvg);
                // The duration is converted to milliseconds; when that yields 0 the original text
                // is kept instead of a pretty-printed time.
                double timeInMs = DataFormatter.topFormatTimeInMs(row.getDuration());
                row.setDurationInms(timeInMs);
                row.setDuration(timeInMs != 0?DataFormatter.prettyTime(timeInMs):row.getDuration());
                result.add(row);
            }
            return result;
        } catch (Exception e) {
            s_logger.error("Failed to transformToRow: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

}
