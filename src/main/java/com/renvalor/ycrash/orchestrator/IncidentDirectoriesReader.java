/*
 * Lists the leaf directories of one month's incident storage by running one job per day directory
 * in parallel. Each job asks StoreMan for the leaves under its day path, and the results are
 * merged into one list in the order the executor returns them. The executor is shut down
 * afterwards whether or not execution failed.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncidentDirectoriesReader {
    private static final Logger s_logger = LogManager.getLogger(IncidentDirectoriesReader.class);

    public static List<String> getLeafDirectories(StoreMan storeMan, YearMonth ym, String ou){
        String parentDir = storeMan.getParentDir(ou, ym, false);
        // Uses the JDK YearMonth only to get the month length, e.g. 30 for a 30-day month.
        int days = java.time.YearMonth.of(ym.getYear(), ym.getMonth()).lengthOfMonth();

        // build the day directories of the month (yyyy/mm/dd/)
        List<String> parentDirs = new ArrayList<>();
        // The loop runs from 0 through days inclusive, so a 30-day month yields 31 paths,
        // including one for day 0.
        for(int day = 0;day <= days;++day){
            parentDirs.add(new StringBuilder(parentDir).append(storeMan.separator()).append(YCUtil.getObsoluteValue(day)).toString());
        }

        List<IncidentDirectoriesReaderJob> jobs = new ArrayList<>();
        for(String dir : parentDirs){
            jobs.add(new IncidentDirectoriesReaderJob(storeMan, dir));
        }

        List<String> allLeafDirs = new ArrayList<>();

        FastThreadExecutor executor = null;
        try {
            // create executor
            executor = new FastThreadExecutor("incident-directory-reader", 20, 20, jobs.size());
            List<JobResult> results=executor.executeJobs(jobs);

            // examine the result and build the final leaf directories
            for (JobResult result : results) {
                try {
                    // A result that is null or not a list is logged and skipped while the others
                    // are still merged.
                    allLeafDirs.addAll((List<String>) result.getResult());
                } catch (Exception e) {
                    s_logger.error("Failed to convert job result to List<String>: "+ExceptionUtil.getDetails(e));
                }
            }
            return allLeafDirs;
        }
        catch(Exception e){
            s_logger.error("Failed with exception: "+ExceptionUtil.getDetails(e));
            // On failure the directories merged so far are returned instead of an error.
            return allLeafDirs;
        }
        finally {
            if(executor != null){
                executor.shutdown();
            }
        }
    }

    /**
     * Holds one day directory; doWork returns the leaf directories StoreMan finds beneath it.
     */
    private static final class IncidentDirectoriesReaderJob extends Job {
        private StoreMan storeMan;
        private String parentDir;

        public IncidentDirectoriesReaderJob(StoreMan storeMan, String dir){
            this.storeMan=storeMan;
            this.parentDir=dir;
        }

        @Override
        public Object doWork() throws Exception {
            List<String> leafDirs = new ArrayList<>();
            storeMan.getLeafDirectories(parentDir, leafDirs);
            return leafDirs;
        }
    }
}
