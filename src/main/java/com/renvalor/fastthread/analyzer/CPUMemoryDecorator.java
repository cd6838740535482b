/*
 * Copies per-thread CPU and memory figures from a top-H analysis onto matching threads in each
 * thread dump. A thread matches when its decimal native id equals a task-table row's process id.
 * For each dump, the top sample closest in time of day is chosen; when it lies within 5 seconds,
 * that sample's values are used, otherwise the row's overall figures. doAnalyze ignores its
 * argument and works only on the lists given to the constructor.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.Calendar;
import java.util.List;

public class CPUMemoryDecorator extends BaseFastThreadAnalyzer {

    private List<ThreadDump> threadDumps;
    private TopAnalysisResult topHAnalysisResult;

    public CPUMemoryDecorator(List<ThreadDump> threadDumps, TopAnalysisResult topHAnalysisResult){
        this.threadDumps = threadDumps;
        this.topHAnalysisResult = topHAnalysisResult;
    }

    @Override
    public Boolean doAnalyze(ThreadDump none) {
        long startTime = System.currentTimeMillis();

        try {

            if (this.threadDumps == null) {
                return Boolean.FALSE;
            }

            if (topHAnalysisResult == null || topHAnalysisResult.getTable() == null) {
                return Boolean.FALSE;
            }

            for (int counter = 0; counter < this.threadDumps.size(); counter++) {
                ThreadDump threadDump = this.threadDumps.get(counter);
                // Null or empty dumps are skipped without marking them.
                if (threadDump == null || threadDump.getThreads() == null || threadDump.getThreads().size() == 0) {
                    continue;
                }

                // The sample index is computed once per dump and reused for every row of the
                // table.
                int topDataIndex = getClosestTopData(threadDump.getTimestamp(), topHAnalysisResult);

                for (TaskTableRow row : topHAnalysisResult.getTable().values()) {
                    long pid = row.getProcessId();
                    FThread fThread = threadDump.selectByNativeIdDecimal(pid);
                    if (fThread == null) {
                        continue;
                    }
                    // The flag is set only when at least one row matches a thread of this dump.
                    threadDump.setTopStatsPresent(Boolean.TRUE);
                    if (topDataIndex != -1) {// matching topH data was found
                        fThread.setAvgCPU(getSpecificCPU(row, topDataIndex));
                        fThread.setAvgMemory(getSpecificMem(row, topDataIndex));
                    } else {
                        fThread.setAvgCPU(row.getCpu());
                        fThread.setAvgMemory(row.getMemory());
                    }
                    // The full CPU and memory series are attached whether or not a single sample
                    // was matched.
                    fThread.setCpuStats(row.getCpuStats());
                    fThread.setMemoryStats(row.getMemoryStats());
                }
            }
        } finally {
            s_logger.info("CPUMemoryDecorator took: "+(System.currentTimeMillis() - startTime)+" (ms)");
        }
        return Boolean.TRUE;
    }

    /**
     * Input: TD timestamp
     * Output: returns the topData position, or -1 if none is within 5 seconds (time of day only)
     * Logic: Get the timestamp that is the closest
     */
    public static int getClosestTopData(Calendar tdTimestamp, TopAnalysisResult topHAnalysisResult){
        try {
            if (tdTimestamp == null) {
                return -1;
            }
            // A null topHAnalysisResult throws here and is caught below, also yielding -1.
            if (topHAnalysisResult.getTopDataTimestamps() == null || topHAnalysisResult.getTopDataTimestamps().size() == 0){
                return -1;
            }
            int topDataIndex = 0;
            long diffInSeconds = -1;
            long bestInSeconds = Long.MAX_VALUE;
            int counter = -1;
            // Only hour, minute and second are compared, so the date is ignored. For a dump at
            // 10:15:30 (36930 s) and samples at 10:15:20 (36920) and 10:15:33 (36933), the diffs
            // are 10 and 3, so index 1 is picked. The strict < keeps the earlier sample on ties.
            for (Calendar topTimestamp : topHAnalysisResult.getTopDataTimestamps()) {
                counter++;
                // note down the difference between the TD timestamp & top timestamp
                diffInSeconds = Math.abs(getHHMMSSInSeconds(tdTimestamp) - getHHMMSSInSeconds(topTimestamp));
                if (diffInSeconds < bestInSeconds) {
                    topDataIndex = counter;
                    bestInSeconds = diffInSeconds;
                }
            }
            // The 5-second limit is inclusive. Because the date is ignored, a dump at 23:59:59 and
            // a sample at 00:00:02 differ by 86397 s and do not match.
            if (bestInSeconds > 5) {
                return -1;
            }
            s_logger.info("Top Timestamp selected " + topDataIndex);
            return topDataIndex;
        } catch (Exception e) {
            s_logger.error("Failed to getClosestTopData: " + ExceptionUtil.getDetails(e));
            return -1;
        }
    }

    private static long getHHMMSSInSeconds(Calendar timestamp) {
        try{
            int hours = timestamp.get(Calendar.HOUR_OF_DAY);
            int minutes = timestamp.get(Calendar.MINUTE);
            int seconds = timestamp.get(Calendar.SECOND);

            // Seconds since midnight: for example, 10:15:30 gives 10*3600 + 15*60 + 30 = 36930.
            return (hours*60*60 + minutes*60 + seconds);
        } catch (Exception e){
            return Long.MAX_VALUE;
        }
    }

    /**
     * The index passed in is the top sample position from getClosestTopData, used as a position
     * into the row's CPU series. Any failure, such as an out-of-range index, a null series or a
     * wrong type, yields null, which is then stored as the thread's average.
     */
    private Float getSpecificCPU(TaskTableRow row, int threadDumpId){
        try{
            return (Float)((DataPoint)row.getCpuStats().get(threadDumpId)).getData();
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Same lookup as getSpecificCPU, applied to the row's memory series; any failure yields null.
     */
    private Float getSpecificMem(TaskTableRow row, int threadDumpId){
        try{
            return (Float)((DataPoint)row.getMemoryStats().get(threadDumpId)).getData();
        } catch (Exception e){
            return null;
        }
    }
}
