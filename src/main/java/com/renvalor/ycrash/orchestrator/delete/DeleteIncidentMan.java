/*
 * Removes incident data older than a retention period from date-partitioned folders on local disk
 * and remote storage, along with archived, shared, graph and database records, and schedules that
 * work on timers. startCRONJob allows one launch per process, then cronJobLocalAndRemote chooses
 * clock times or minute intervals through getCalendar and hands Timer tasks to the local and
 * remote task classes. deleteLocalFiles and deleteIncidentsByFrequency turn a retention string
 * into an end time and find the oldest year and month folder with startLocalDate. They then delete
 * whole years, then months, then days up to that end, appending each deleted path,
 * comma-terminated, to a caller-owned StringBuilder.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.dao.YCIncidentsRemoteDAO;
import com.renvalor.ycrash.dao.YCServerDAO;
import com.renvalor.ycrash.dao.delete.YCAdminIncidentDeleteDAO;
import com.renvalor.ycrash.dao.delete.YCDeleteIncidentByServerDAO;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;
import com.renvalor.ycrash.entity.delete.YCServerIP;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.delete.AutoDeleteIncidentsServlet;
import com.renvalor.ycrash.util.YCUtil;

import io.cyrizo.dao.logerror.LogErrorDAOFactory;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class DeleteIncidentMan {
    private static final Logger s_logger = LogManager
            .getLogger(DeleteIncidentMan.class);
    /**
     * Separator that marks a run time as an "HH:mm" clock value; cronJobTriggerTime and
     * getCalendar treat any value without it as a minute interval.
     */
    public static final String COLON = ":";
    /**
     * Timer period of 86,400,000 ms (1000*60*60*24), used whenever the run time is a clock value
     * or missing; the leading cast makes the whole product long arithmetic.
     */
    public static final long DEFAULT_INTERVAL = (long)1000*60*60*24;//1day
    /**
     * MINUTES, HOURS and TWENTY_FOURS_FORMAT are the three labels cronJobTriggerTime returns; the
     * scheduling methods compare against them only to choose a log message, while getCalendar
     * parses the raw string itself.
     */
    public static final String MINUTES = "min";
    public static final String HOURS = "hrs";
    public static final String TWENTY_FOURS_FORMAT = "24hr";
    /**
     * Marker file name. startCRONJob skips scheduling when a file exists at the path it is given,
     * and isServerActive, createYcAUtoDeleteFile and preserveDeletedIncidentsDir build paths
     * ending in this name under the default OU.
     */
    public static final String YC_AUTO_DELETE_FILE = "yc-auto-delete-in-progress.txt";
    /**
     * Fallback first-run clock time of 23:59, used when the run time is missing or cannot be
     * parsed.
     */
    private static final int DEFAULT_HOUR = 23;
    private static final int DEFAULT_MINUTE = 59;
    /**
     * Retention strings in the form TimeFilterInputParser accepts: the local temp default is
     * applied only when remote storage is configured, and the M3 default is filled in whenever no
     * M3 sample retention is set.
     */
    private static final String DEFAULT_LOCAL_RETENTION_PERIOD = "7days";
    private static final String DEFAULT_LOCAL_RETENTION_PERIOD_M3 = "1days";

    /**
     * Appends hostPort to the file at storageDir through storeMan.createOrAppend, and only on
     * enterprise offerings; on other offerings nothing is written. Any exception is logged and
     * swallowed, so callers get no signal that the write failed.
     */
    public static void createYCAutoDeleteInProgressFile(String hostPort, HttpServletRequest request, String storageDir, StoreMan storeMan) {
        try {
            if (CloudUtil.isDashboardInstance() == false && CloudUtil.isReceiverInstance() == true) {
            }
            if (AppOffering.isEnterprise()){
                s_logger.info("creating a yc-auto-delete-in-progress.txt file for the " + hostPort);
                storeMan.createOrAppend(storageDir, Arrays.asList(hostPort));
                s_logger.info("created a yc-auto-delete-in-progress.txt file for the " + hostPort);
            }
        } catch (Exception e) {
            s_logger.info("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Performs the same append as the overload above, but first returns without writing when
     * hostPort fails StringUtil.isValid, so invalid values do not reach the file.
     */
    public static void createYCAutoDeleteInProgressFile(String hostPort,String storageDir, StoreMan storeMan) {
        try {
            if (!StringUtil.isValid(hostPort)){
                s_logger.info("Invalid yCrash server IP");
                return;
            }
            if (CloudUtil.isDashboardInstance() == false && CloudUtil.isReceiverInstance() == true) {
            }
            if (AppOffering.isEnterprise()){
                s_logger.info("creating a yc-auto-delete-in-progress.txt file for the " + hostPort);
                storeMan.createOrAppend(storageDir, Arrays.asList(hostPort));
                s_logger.info("created a yc-auto-delete-in-progress.txt file for the " + hostPort);
            }
        } catch (Exception e) {
            s_logger.info("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Records which folders a run deleted. On an instance that is neither dashboard nor receiver
     * it writes a JSON line (host and port from LCFilter, timestamp, status true, the deleted
     * list) into a file under root/defaultOU/date folders; otherwise it inserts the same values as
     * a row through YCDeleteIncidentByServerDAO.
     */
    public static void preserveDeletedIncidentsDir(StoreMan storeMan, StringBuilder deletedDir, String serverIP) {
        if (CloudUtil.isDashboardInstance() == false && CloudUtil.isReceiverInstance() == false) {
            String ts = BundleUploadServlet.getTimeStamp();
            JSONObject obj = new JSONObject();
            obj.put("server_IP", LCFilter.getHostPort());
            obj.put("last_executed", ts);
            obj.put("status", true);
            obj.put("deleted_incidents", deletedDir);
            // The date folders come from the timestamp's part before "T" with each "-" replaced by
            // the storage separator, so a stamp beginning yyyy-MM-dd lands in yyyy/MM/dd/ when the
            // separator is "/". The same ts value is stored as last_executed, so the file location
            // and the record agree.
            String storageDir = storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(null) + storeMan.separator() + ts.split("T")[0].replace("-", storeMan.separator()) + storeMan.separator() + YC_AUTO_DELETE_FILE;
            storeMan.createOrAppend(storageDir, Arrays.asList(obj.toString()));
        } else {
            YCDeleteIncidentByServerDAO serverDAO = new YCDeleteIncidentByServerDAO();
            serverDAO.insert(LCFilter.getHostPort(), BundleUploadServlet.getTimeStamp(), deletedDir.toString(), true);
        }
    }

    /**
     * Asks every known yCrash server to delete its local files between the two dates. Standalone
     * instances read the host-port list from entity/yc-server.txt under the default OU; dashboard
     * or receiver instances read it from YCServerDAO. Returns TRUE once the loop finishes, because
     * per-server HTTP failures are caught inside deleteLocalFiles; it returns FALSE only when
     * reading the list or splitting an entry throws.
     */
    public static boolean deleteLocalFilesFromAllServers(String startDate, String endDate, String requestScheme) {
        try {
            if (CloudUtil.isDashboardInstance() == false && CloudUtil.isReceiverInstance() == false) {
                StoreMan storeMan = StoreMan.getInstance(null);
                Org org = CloudUtil.getOrg(null);
                String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator()).append(
                        storeMan.defaultOU(org)).append(storeMan.separator()).append("entity").append
                        (storeMan.separator()).append("yc-server.txt").toString();
                List<String> serverIPPorts =  storeMan.read(storageDir);
                if (serverIPPorts != null && !serverIPPorts.isEmpty()) {
                    for (String serverIPPort : serverIPPorts) {
                        // Entries are stored as host-port, so "host-8080" splits into the host and
                        // "8080"; an entry with no "-" yields one element, and buildURL then
                        // leaves the port unset.
                        deleteLocalFiles(startDate, endDate, serverIPPort.split("-"), requestScheme);
                    }
                }
            } else {
                YCServerDAO ycServerDAO = new YCServerDAO();
                List<YCServerIP> serverIP = ycServerDAO.selectAll();
                if (serverIP != null && !serverIP.isEmpty()) {
                    for (YCServerIP ycServerIP : serverIP) {
                        String[] serverIPPort = ycServerIP.getServerIP().split("-");
                        deleteLocalFiles(startDate, endDate, serverIPPort, requestScheme);
                    }
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Sends a JSON body holding startDate and endDate to the server's URL prefix plus "/delete".
     * Every exception, including a bad port inside buildURL, is logged here rather than thrown,
     * despite the throws clause.
     */
    private static void deleteLocalFiles(String startDate, String endDate, String[] serverIPPort, String requestScheme) throws Exception {
        try {
            String url = new StringBuilder(buildURL(serverIPPort, requestScheme)).append("/delete").toString();
            JSONObject req = new JSONObject();
            req.put("startDate", startDate);
            req.put("endDate", endDate);
            s_logger.info("Started deleting files from local storage: " + url);
            HTTPConnector.postRequest(url, req.toString(), "application/json");
        } catch (Exception e) {
            s_logger.error("Failed to delete at deleteLocalFiles() on http calls " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Turns a retention string such as "7days" into the moment that lies that far before now. The
     * parser yields a period and a unit, TimeUnitType converts them to seconds, and the cast to
     * long drops any fractional second before the subtraction. On a parse failure it logs and
     * returns null; deleteLocalFiles then passes that null to getEndTime, whose own catch hands
     * the null back, so the matching pass is skipped.
     */
    public static LocalDateTime createTimeRetentionPeriod(String time) {
        try {
            TimeFilterInput timeFormat = TimeFilterInputParser.parseBeforeEndTime(time);
            int timePeriod = timeFormat.getTimePeriod();
            TimeUnitType timeUnit = timeFormat.getTimeUnit();
            double normalizeSeconds = TimeUnitType.normalizeToSeconds(timePeriod, timeUnit);
            return LocalDateTime.now().minusSeconds((long) normalizeSeconds);
        } catch (Exception e) {
            s_logger.error("Failed to convert into day, months , years in delete incidents: " + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    /**
     * Deletes whole folders from the start up to, but not including, endDate, coarsest unit first.
     * With the M3 layout each path is dir/OU/year/..., otherwise dir/year/... with no OU level.
     * Example: end on day 10 of month 5 in year Y, start in month 2 of year Y-1. The year pass
     * removes Y-1, the month pass removes months 1 to 4 of Y, and the day pass removes days 1 to 9
     * of month 5. A null start does nothing.
     */
    public static void deleteIncidentsFromStorage(LocalDateTime localStartDateTime, LocalDate endDate, Org org, StringBuilder incidentsDirs, StoreMan storeMan, String dir, String hostPort, Boolean isYcrashM3) {
        try {
            if (localStartDateTime == null) {
                return;
            }
            LocalDate startDate = localStartDateTime.toLocalDate();
            s_logger.info("deleteIncidentsFromStorage invoked");
            // Both conditions are needed: the year comparison stops at endDate's year, and
            // isBefore keeps a start already past the end from deleting anything. After each year
            // the start jumps to January 1 of the next year, so when this pass has run, the month
            // pass begins on a month boundary.
            while (startDate.getYear() < endDate.getYear() && startDate.isBefore(endDate)) {
                try {
                    String storagePath = null;
                    if(isYcrashM3){
                        StringBuilder subDir = new StringBuilder().append(storeMan.separator()).append(storeMan.defaultOU(org)).append
                                (storeMan.separator()).append(startDate.getYear()).append(storeMan.separator());
                        storagePath = new StringBuilder(dir).append(subDir).toString();
                    } else {
                        storagePath = new StringBuilder(dir).append(storeMan.separator()).append
                                (startDate.getYear()).toString();
                    }
                    // Paths that fail StringUtil.isValid or do not exist are skipped without a log
                    // line, so gaps in the year range cost only an existence check.
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting yearly data from remote stroage" + storagePath + " on server " + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted yearly data from remote storage " + storagePath + " on server " + hostPort);
                    }
                    // Moving to January 1 of the next year means a start in the middle of a year
                    // still removes that year's whole folder.
                    startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
                } catch (Exception e) {
                    // Advancing in the catch as well means a failing year, for example a storage
                    // error in doesFolderExist, is skipped rather than retried, so the loop still
                    // reaches endDate's year.
                    s_logger.info("Failed to delete yearly data from remote storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                    startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
                }
            }
            // Compares month numbers only; after the year pass startDate is either in endDate's
            // year or no longer before endDate, so the two month numbers are comparable.
            while (startDate.getMonthValue() < endDate.getMonthValue() && startDate.isBefore(endDate)) {
                try {
                    String storagePath = null;
                    if(isYcrashM3){
                        StringBuilder subDir = new StringBuilder().append(storeMan.separator()).append(storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate.getYear()).append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator());
                        storagePath = new StringBuilder(dir).append(subDir).toString();
                    } else {
                        storagePath = new StringBuilder(dir).append(storeMan.separator()).append
                                (startDate.getYear()).append(storeMan.separator()).append(YCUtil
                                .getObsoluteValue(startDate.getMonthValue())).toString();
                    }
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting monthly data from remote storage " + storagePath + " on server " + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted monthly data from remote storage " + storagePath + " on server " + hostPort);
                    }
                    // Resets to the first of the next month, so a mid-month start still removes
                    // its whole month folder.
                    startDate = startDate.plusMonths(1).withDayOfMonth(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete monthly data from remote storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
            }
            // Built once after the month pass, so it names the month startDate has reached,
            // normally endDate's month; the day pass and the tracker cleanup below reuse it.
            String subDir = new StringBuilder().append(storeMan.separator()).append
                    (storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate
                    .getYear()).append(storeMan.separator()).append(YCUtil
                    .getObsoluteValue(startDate.getMonthValue())).toString();

            // Removes single day folders of that month until the day number reaches endDate's day,
            // leaving endDate's own day folder in place.
            while (startDate.getDayOfMonth() < endDate.getDayOfMonth() && startDate.isBefore(endDate)) {
                try {
                    String storagePath = null;
                    if(isYcrashM3){
                        // innerDir adds the day under the month prefix built above, giving
                        // dir/OU/year/month/day/.
                        String innerDir = subDir + new StringBuilder().append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getDayOfMonth())).append(storeMan.separator()).toString();
                        storagePath = new StringBuilder(dir).append(innerDir).toString();
                    } else {
                        storagePath = new StringBuilder(dir).append(storeMan.separator()).append
                                (startDate.getYear()).append(storeMan.separator()).append(YCUtil
                                .getObsoluteValue(startDate.getMonthValue())).append(storeMan
                                .separator()).append(startDate
                                .getDayOfMonth()).append(storeMan.separator()).toString();
                    }

                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting day data from remote storage" + storagePath +" on server "+ storagePath);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted day data from remote storage " + storagePath +" on server "+ hostPort);
                    }
                    startDate = startDate.plusDays(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete day data from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
            }
            // When the month folder's only remaining entry is incident-tracker.txt, that file is
            // deleted. The comparison uses the full path joined with "/", so it matches only when
            // listFiles returns entries in that full-path form.
            List<String> listFiles = storeMan.listFiles(dir+subDir.toString()); 
            if(listFiles!=null && listFiles.size()==1 && listFiles.get(0).equals(new StringBuilder().append(dir).append(subDir.toString()).append("/").append("incident-tracker.txt").toString())) {
                storeMan.delete(new StringBuilder().append(dir).append(subDir.toString()).append("/").append("incident-tracker.txt").toString());
            }
            // M3 only: a final day-by-day sweep with two-digit month and day segments that removes
            // any day folders still lying between startDate and endDate after the earlier passes.
            if (isYcrashM3) {
                while (startDate.isBefore(endDate)) {
                    try {
                        StringBuilder subDirYcrashM3 = new StringBuilder().append(storeMan.separator()).append(storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate.getYear()).append(storeMan.separator()).append((startDate.getMonthValue() < 10 ? "0" + startDate.getMonthValue() : startDate.getMonthValue())).append(storeMan.separator()).append((startDate.getDayOfMonth() < 10 ? "0" + startDate.getDayOfMonth() : startDate.getDayOfMonth())).append(storeMan.separator());
                        String storagePath = new StringBuilder(dir).append(subDirYcrashM3).toString();
                        if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                            s_logger.info("Started deleting hourly data from remote storage " + storagePath + " on server " + hostPort);
                            storeMan.deleteFolder(storagePath);
                            incidentsDirs.append(storagePath).append(",");
                            s_logger.info("Deleted hourly data from remote storage" + storagePath + " on server " + storagePath);
                        }
                        startDate = startDate.plusDays(1);
                    } catch (Exception e) {
                        s_logger.error("Failed to delete hourly data from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the per-step handlers, such as a null endDate or an error in the
            // tracker cleanup, ends the whole run here with a log line.
            s_logger.error("Failed to delete data in the local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Local-disk variant whose last pass walks the remaining time one second at a time. Its year,
     * month and day passes mirror deleteIncidentsFromStorage and use dirPath/OU/... paths. For
     * each remaining second it lists the host folders under that day and deletes host/yc/HH-mm-ss/
     * when present.
     */
    public static void deleteIncidentsOnLocalStorage(LocalDateTime startDate, LocalDateTime endDate, Org org, StringBuilder incidentsDirs, StoreMan storeMan, String dirPath, String hostPort,String request) {
        try {
            if (startDate == null)
                return;
            s_logger.info("deleteIncidentsOnLocalStorage invoked");
            while (startDate.getYear() < endDate.getYear() && startDate.isBefore(endDate)) {
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator()).append
                                (storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate.getYear())
                                .append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();

                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting yearly data from local storage " + storagePath + " on server " + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted yearly data from local storage " + storagePath + " on server " + hostPort);
                    }
                    startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete year data from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                    startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
                }
            }
            // After the year pass the start is January 1 of endDate's year or already at the end,
            // so comparing month numbers is enough here.
            while (startDate.getMonthValue() < endDate.getMonthValue() && startDate.isBefore(endDate)) {
                try {

                    StringBuilder subDir = new StringBuilder().append(storeMan.separator()).append
                            (storeMan.defaultOU(org)).append(storeMan.separator()).append
                            (startDate.getYear()).append(storeMan.separator()).append
                            (YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting monthly data from local storage "+ storagePath + " on server " + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted monthly data from local storage " + storagePath + " on server " + hostPort);
                    }
                    startDate = startDate.plusMonths(1).withDayOfMonth(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete monthly data from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
            }
            while (startDate.getDayOfMonth() < endDate.getDayOfMonth() && startDate.isBefore(endDate)) {
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator()).append
                            (storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate.getYear())
                            .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                            .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
                            .append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting day data from local storage " + storagePath +" on server "+ storagePath);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted day data from from local storage " + storagePath + " on server "+ storagePath);
                    }
                    startDate = startDate.plusDays(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete day data from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
            }
            // Example: when the earlier passes stop at midnight of endDate's day and endDate is
            // 03:00 on that day, this loop runs 10,800 times (3*3600), checking every host folder
            // at each second.
            while(startDate.isBefore(endDate)){
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator()).append
                            (storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate.getYear())
                            .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                            .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
                            .append(storeMan.separator());
                    String filePath= dirPath+subDir.toString();
                    // Lists with java.io.File directly; a missing day folder lists as null, and
                    // that second is passed over.
                    File file = new File(filePath);
                    File[] listFiles = file.listFiles();
                    if(listFiles!=null) {
                    	for(File files:listFiles) {
                        	
                        	if(files.isDirectory()) {
                        		String host=files.getName();
                        		// Only the text before the first "-" of the host folder name is
                        		// kept, so a folder named "host-8080" maps to host/yc/. The time
                        		// folder is named from the current second as HH-mm-ss, each part
                        		// passed through YCUtil.getObsoluteValue.
                        		String ycDir=host.split("-")[0]+storeMan.separator()+"yc"+storeMan.separator();
                        		String innerDir = new StringBuilder().append(ycDir).append(
                        				YCUtil.getObsoluteValue(startDate.getHour())).append("-") .append(YCUtil.getObsoluteValue(startDate.getMinute())).append("-").append(YCUtil.getObsoluteValue(startDate.getSecond())).append(storeMan.separator()).toString();
                        		String storagePath = dirPath + subDir+innerDir;
                        		if(StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        			s_logger.info("Started deleting hourly data from local storage "+storagePath+" on server "+host);
                        			storeMan.deleteFolder(storagePath);
                        			incidentsDirs.append(storagePath).append(",");
                        			s_logger.info("Deleted hourly data from local storage "+storagePath+" on server "+host);
                        			// After a removal, empty folders are pruned upward, starting
                        			// from that host's yc folder.
                        			deleteEmptyFolders(storeMan,dirPath + subDir.toString()+ycDir);
                        		}
                        	}
                        }		
                      }
                    // Advancing in both the success and the failure path keeps the loop moving one
                    // second per iteration whatever happens.
                    startDate = startDate.plusSeconds(1);
                } catch (Exception e) {
                    s_logger.error("Failed to delete hour data from local storage, due to: " + ExceptionUtil.getDetails(e));
                    startDate = startDate.plusSeconds(1);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete data in the local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
        }
    }
    /**
     * Deletes deletepath when it is empty or holds only a file ending in incident-tracker.txt,
     * then repeats on its parent. The climb continues past non-empty folders, which are left
     * alone, and stops after handling a path that ends with the default OU name. With "/" as
     * separator, "r/OU/Y/M" checks M, then Y, then OU. An exception, such as a null path, ends the
     * climb with a log line.
     */
    public static void deleteEmptyFolders(StoreMan storeman,String deletepath) {
    	try {
    		s_logger.info("Attempting to delete the empty folders on local Storage:"+deletepath);
			File emptyFiles = new File(deletepath);
			File[] listOfEmptyFolders=emptyFiles.listFiles();
			// A folder whose only child ends with incident-tracker.txt counts as empty once that
			// tracker is removed.
			if(listOfEmptyFolders !=null && listOfEmptyFolders.length==1 && listOfEmptyFolders[0].getName().endsWith("incident-tracker.txt")) {
				storeman.delete(deletepath+File.separator+"incident-tracker.txt");
			}
			// Listed again because the tracker deletion above may just have emptied the folder; a
			// missing folder also lists as null and is passed to storeman.delete.
			listOfEmptyFolders=emptyFiles.listFiles();
			if(listOfEmptyFolders==null||listOfEmptyFolders.length==0) {
				storeman.delete(deletepath);
			}
			
			
			// Climbing ends once the path ends with the default OU name, so paths below that
			// folder do not climb above it.
			if (!deletepath.endsWith(storeman.defaultOU(null))) {
					
					 deleteEmptyFolders(storeman, removeLastPathComponent(deletepath));
					}
		}
		catch(Exception e) {
			s_logger.info("Exception happens while trying to delete the empty folders"+deletepath+","+ExceptionUtil.getBriefDetails(e));
		}
    	
    }
    
    /**
     * Drops the text after the last File.separator: "a/b/c" gives "a/b", "a/b/" gives "a/b", so a
     * trailing separator costs one extra step, and a path with no separator comes back unchanged.
     * Input that fails StringUtil.isValid gives null.
     */
    public static String removeLastPathComponent(String path) {
        String deletePath=null;
        if(StringUtil.isValid(path)) {
            int lastIndexOfSlash = path.lastIndexOf(File.separator);
            if (lastIndexOfSlash != -1) { 
                deletePath = path.substring(0, lastIndexOfSlash);
            } else {
                deletePath= path; 
            }
        }
        return deletePath;
     
    }
    
    /**
     * Local-disk cleanup used by deleteLocalFiles. Its year, month and day passes delete
     * dirPath/OU/... folders like the storage variant, and month and day deletions are followed by
     * deleteEmptyFolders to prune emptied parents. It then handles endDate's own day at sub-day
     * precision: each host folder under that day is scanned for host/yc entries named HH-mm-ss,
     * and those earlier than endDate's time of day are deleted.
     */
    public static void deleteIncidentsOnLocalStorage(LocalDateTime startDate, LocalDateTime endDate, Org org, StringBuilder incidentsDirs, StoreMan storeMan, String dirPath, String hostPort) {
        try {
            if (startDate == null)
                return;
            s_logger.info("deleteIncidentsOnLocalStorage invoked");
            while (startDate.getYear() < endDate.getYear() && startDate.isBefore(endDate)) {
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator()).append
                                (storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate.getYear())
                                .append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();

                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting year data from "+ storagePath + " on server "+ hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted data from " + storagePath + " on server "+ hostPort);
                    }
                    startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete year data from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                    startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
                }
            }
            while (startDate.getMonthValue() < endDate.getMonthValue() && startDate.isBefore(endDate)) {
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator()).append
                            (storeMan.defaultOU(org)).append(storeMan.separator()).append
                            (startDate.getYear()).append(storeMan.separator()).append
                            (YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting month data from " + storagePath + " on server "+ hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        // Called on the folder just deleted, so that folder lists as null and is
                        // passed to delete, and the climb then examines its parents up to the OU
                        // folder.
                        deleteEmptyFolders(storeMan,storagePath);
                        s_logger.info("Deleted month data from "+ storagePath + " on server "+ hostPort);
                    }
                    startDate = startDate.plusMonths(1).withDayOfMonth(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete month data from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
            }

                    // Built once after the month pass, so every day path below is
                    // dirPath/OU/year/month/day/ for the month startDate has reached.
                    String subDir = new StringBuilder().append(storeMan.separator()).append
                            (storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate.getYear())
                            .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                            .append(storeMan.separator()).toString();
            while (startDate.getDayOfMonth() < endDate.getDayOfMonth() && startDate.isBefore(endDate)) {
                try {
                    String storagePath = new StringBuilder(dirPath).append(subDir).append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
                            .append(storeMan.separator()).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting day data from local storage " + storagePath + " on server "+ storagePath);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        deleteEmptyFolders(storeMan,storagePath);
                        s_logger.info("Deleted day data from local storage "+ storagePath + " on server "+ storagePath);
                    }
                    startDate = startDate.plusDays(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete day data from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
            }
            // With a midnight start, as deleteLocalFiles passes through startDate(), the passes
            // keep the time at midnight; this return then fires only when endDate is at or before
            // midnight of the day startDate reached.
            if(!startDate.isBefore(endDate)) {
            	return;
            }
            	try {
                    StringBuilder subDirectory = new StringBuilder().append(storeMan.separator()).append
                            (storeMan.defaultOU(org)).append(storeMan.separator()).append(startDate.getYear())
                            .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                            .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
                            .append(storeMan.separator());
                     File file = new File(dirPath+subDirectory.toString());
                     File[] listFiles = file.listFiles();
                     // An empty or missing day folder ends the method, as there are no host
                     // folders to scan.
                     if(listFiles==null|| listFiles.length==0)
                    	 return;
                 		for(File files:listFiles) {
                 			if(files.isDirectory()) {
                 				String host=files.getName();
                 				// host/yc under the day folder is expected to hold one subfolder
                 				// per captured time, named HH-mm-ss.
                 				StringBuilder ycFolderPath = new StringBuilder().append(host).append(storeMan.separator()).append("yc");
                 				String ycDeletePath = new StringBuilder(dirPath).append(subDirectory.toString()).append(ycFolderPath).toString();
                 				File ycListFiles=new File(ycDeletePath);
                 				File[] listofYcFiles=ycListFiles.listFiles();

                 				if(listofYcFiles!=null) {
                 					for(File ycInnerFiles:listofYcFiles) { 
                 						String name=ycInnerFiles.getName();
                 						try {
                 							// Names that do not parse as HH-mm-ss, such as a plain
                 							// file, throw here and are logged by the inner catch,
                 							// so the remaining entries are still checked.
                 							// "14-05-09" parses to 14:05:09 and is deleted when
                 							// endDate's time of day is later than that.
                 							DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH-mm-ss");
                 							LocalTime startDateTime = LocalTime.parse(name, formatter);
                 							if( startDateTime.isBefore(endDate.toLocalTime())) {	
                 								String deletePath=ycDeletePath+storeMan.separator()+name;
                 								s_logger.info("Deleting the data on hourly basis on local storage "+deletePath);
                 								storeMan.delete(deletePath);
                 								s_logger.info("Deleted the data on hourly basis on local storage" + deletePath);
                 								// Prunes upward from the yc folder after each
                 								// deletion, so a host whose last time folder went is
                 								// removed together with any day, month or year
                 								// folder left empty.
                 								deleteEmptyFolders(storeMan,ycDeletePath);
                 							}
                 						}	
                 						catch(Exception e) {
                 							s_logger.error("Exception happens while deleting the "+ ycDeletePath+storeMan.separator()+ name+ " on local storage due to "+ ExceptionUtil.getBriefDetails(e));
                 						}
                 					}	
                 				}
                 			}
                 		}
                     return;
                } catch (Exception e) {
                    s_logger.error("Failed to delete hour data from local storage, due to: " + ExceptionUtil.getDetails(e));
                }
            
        } catch (Exception e) {
            s_logger.error("Failed to delete data in the local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Deletes plain files directly inside deletePath whose last-modified time, read in the system
     * zone, is before endDate; subfolders are skipped. The path is deletePath plus the file name
     * with nothing in between, so deletePath needs a trailing separator.
     */
    private static void deleteTextFilesInM3(StoreMan storeMan, String deletePath, LocalDateTime endDate, String hostPort) {
        File file = new File(deletePath);
        File[] listFiles = file.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            s_logger.info("Couldnt find any files present in this path on local storage "+deletePath + " from local storage on server "+hostPort );
            return;
        }
        for (File textFile : listFiles) {
            if (textFile.isDirectory()) {
                continue;
            }
            // Last-modified milliseconds are converted to a local date-time in the system zone
            // before comparing with endDate.
            long lastModified = textFile.lastModified();
            LocalDateTime fileModifiedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneId.systemDefault());
            if (fileModifiedDate.isBefore(endDate)) {
                String path = deletePath + textFile.getName();
                s_logger.info("Deleting the ycrash m3 text Files on "+deletePath + " from local storage on server "+hostPort );
                storeMan.delete(path);
                s_logger.info("Deleted the ycrash m3 text files on " + deletePath + "  from local storage on server "+hostPort);
            }
        }
    }

    /**
     * Deletes one gzipped log file for startDate's day,
     * logDir/logs/year-month/yc-month-day-year-1.log.gz, taking logDir from the system property.
     * Only the "-1" file of that day is targeted. A missing logDir property makes the
     * StringBuilder constructor throw, which is logged.
     */
    public static void deleteLogsFromOtherFolders(LocalDate startDate, Org org, StoreMan storeMan, LocalDate endDate) {
        try {
            String logsDir = new StringBuilder(System.getProperty("logDir")).append
                    (storeMan.separator())
                    .append("logs")
                    .append(storeMan.separator())
                    .append(startDate.getYear())
                    .append("-")
                    .append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                    .append(storeMan.separator())
                    .append("yc-")
                    .append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append("-")
                    .append(YCUtil.getObsoluteValue(startDate.getDayOfMonth())).append("-")
                    .append(startDate.getYear())
                    .append("-")
                    .append("1").append(".log.gz").toString();
            // Existence is checked through the storage handler's folder check, applied here to a
            // file path.
            if (storeMan.getStorageHandler().doesFolderExist(logsDir)) {
                s_logger.info("Deleting logs logsDir: " + logsDir);
                storeMan.delete(logsDir);
                s_logger.info("Deleted logs logsDir: " + logsDir);
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete the files from the archived and shared folders in remote storage" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Removes year, month and day folders under rootDir. The month and day passes run after the
     * year loop.
     */
    public static void deleteArchivedSharedFoldersRemote(String rootDir, StoreMan storeMan, LocalDate startDate, LocalDate endDate, String hostPort) {
        // Unlike deleteIncidentsFromStorage, folders here are rootDir/year, rootDir/year/month and
        // rootDir/year/month/day/ with no OU level, nothing is recorded in a list of deleted
        // paths, and no sweep follows the day pass. For an end on day 10 of month 5, days 1 to 9
        // of month 5 are removed and day 10 is kept.
        try {
            s_logger.info("deleteArchivedSharedFoldersRemote is invoked for the rootDir " + rootDir);
            while (startDate.getYear() < endDate.getYear() && startDate.isBefore(endDate)) {
                try {
                    String yearFolder = new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).toString();
                    s_logger.info("Storage path for yearly delete from remoteStroage  " + rootDir +" on server "+hostPort);
                    if (storeMan.getStorageHandler().doesFolderExist(yearFolder)) {
                        s_logger.info("Started deleting year data from remote Storage  " + rootDir +" on server "+hostPort);
                        storeMan.deleteFolder(yearFolder);
                        s_logger.info("Deleted data from "  +  rootDir +" on server "+hostPort);
                    }
                    startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
                } catch (Exception e) {
                    s_logger.info("Failed to delete yearly data from remote storage on " + rootDir + " server "+ hostPort +", due to " + ExceptionUtil.getDetails(e));
                    startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
                }
            }
                while (startDate.getMonthValue() < endDate.getMonthValue() && startDate.isBefore(endDate)) {
                    try {
                        String monthFolder = new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).append
                                (storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue())).toString();
                        s_logger.info("Storage path to delete month data from remote storage" + rootDir +" on server "+ hostPort );
                        if (storeMan.getStorageHandler().doesFolderExist(monthFolder)) {
                            s_logger.info("Started deleting year data from remote Storage  " + rootDir +" on server "+hostPort);
                            storeMan.deleteFolder(monthFolder);
                            s_logger.info("Deleted yearly data from remote storage  " + rootDir +" on server "+hostPort);
                        }
                        startDate = startDate.plusMonths(1).withDayOfMonth(1);
                    } catch (Exception e) {
                        s_logger.info("Failed to delete monthly data from remote storage on " + rootDir + " server "+hostPort +", due to " + ExceptionUtil.getDetails(e));
                    }
                }
                while (startDate.getDayOfMonth() < endDate.getDayOfMonth() && startDate.isBefore(endDate)) {
                    try {
                        String dayFolder = new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).append
                                (storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan
                                .separator()).append(startDate.getDayOfMonth()).append(storeMan.separator()).toString();
                        s_logger.info("Storage path for monthly delete from remoteStroage  " + rootDir +" on server "+hostPort);
                        if (storeMan.getStorageHandler().doesFolderExist(dayFolder)) {
                            s_logger.info("Started deleting day data from remote Storage  " + rootDir +" on server "+hostPort);
                            storeMan.deleteFolder(dayFolder);
                            s_logger.info("Started deleted day data from remote storage  " + rootDir +" on server "+hostPort);
                        }
                        startDate = startDate.plusDays(1);
                    } catch (Exception e) {
                        s_logger.info("Failed to delete day data from remote storage on " + rootDir + " server "+hostPort +", due to " + ExceptionUtil.getDetails(e));
                    }
                }
        } catch (Exception e) {
            s_logger.error("Failed to delete data in the remote storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Local cleanup for the archived and shared folders, whose children are named year-month-day.
     * Folders dated on or before endDate's date are opened, files modified before endDate are
     * deleted, and a folder left empty is removed. Names that do not split into three numbers
     * throw and are logged per folder, so the other folders are still processed.
     */
    public static void deleteArchivedSharedFolders(String path, LocalDateTime endDate, StoreMan storeMan, String hostPort) {
        try {
            s_logger.info("Attempting to delete data from "+path + " in local storage on server "+ hostPort);
            File file = new File(path);
            File[] listFiles = file.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                s_logger.info("Couldn't find folders/files on "+path + " in local storage on server "+ hostPort);
                return;
            }
            for (File folder : listFiles) {
                String name = folder.getName();
                try {
                    String[] date = name.split("-");
                    int parseIntMonth = Integer.parseInt(date[1]);
                    int parseDate = Integer.parseInt(date[2]);
                    // A month or day below 10 selects the one-letter pattern, so a folder for
                    // month 3, day 7 written as year-3-07 is parsed with yyyy-M-dd, the form
                    // getLocalDiskDir produces.
                    String monthValue = (parseIntMonth<10)?"M":"MM";
                    String dateValue = (parseDate<10)?"d":"dd";
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-"+ monthValue +"-"+dateValue+"");
                    LocalDate localDate = LocalDate.parse(name,formatter);
                    // Inclusive of endDate's date; within that day, only files older than
                    // endDate's time are removed by the check below.
                    if(localDate.isBefore(endDate.toLocalDate()) || localDate.isEqual(endDate.toLocalDate())) {
                        File innerFiles = new File(path+File.separator+name);
                        File[] listOfInnerFiles = innerFiles.listFiles();
                        if(listOfInnerFiles != null) {
                            for(File dateWiseFiles:listOfInnerFiles) {
                                String dateWiseFile = dateWiseFiles.getName();
                                try {
                                    long lastModified = dateWiseFiles.lastModified();
                                    LocalDateTime fileModifiedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneId.systemDefault());
                                    if(fileModifiedDate.isBefore(endDate)) {
                                        String deletePath = path+File.separator+name+File.separator+dateWiseFile;
                                        s_logger.info("Deleting the File on "+deletePath + " from local storage on server "+ hostPort);
                                        storeMan.delete(deletePath);
                                        s_logger.info("Deleted the File on " + deletePath + "  from local storage on server "+hostPort);
                                    }
                                } catch(Exception e) {
                                    s_logger.error("Failed to delete the file on " + path+File.separator + name+File.separator	+ dateWiseFile + " on server "+ hostPort+ ", due to"+ ExceptionUtil.getBriefDetails(e));
                                }

                            }
                        }
                        // Listed again after the deletions; an emptied folder is deleted only
                        // then, so a folder still holding newer files survives.
                        listOfInnerFiles = innerFiles.listFiles();
                        if(listOfInnerFiles == null  || listOfInnerFiles.length == 0) {
                            s_logger.info("Deleted the empty folders " + path+File.separator + name + File.separator);
                            storeMan.delete(path+File.separator + name + File.separator);
                        }
                    }
                } catch(Exception e) {
                    s_logger.error("Failed to delete the folder " + name	+ " from local storage on server "+ hostPort + ", due to " + ExceptionUtil.getBriefDetails(e));
                }
            }
        } catch(Exception e) {
            s_logger.error("Failed to delete the data from " + path + " on server "	+ hostPort + ", due to " + ExceptionUtil.getBriefDetails(e));
        }
    }
    /**
     * Deletes entries in the upload directory's graphs folder whose last-modified time is before
     * endDate, calling File.delete directly rather than storeMan. A graphs folder the storage
     * handler reports as missing ends the method early. Each entry has its own try, so one failure
     * does not stop the rest.
     */
    public static void deleteCurrentDirectoryGraphs(LocalDateTime endDate, StoreMan storeMan, String hostPort) {
        try {
            String currentDir = FileUtil.getUploadDir() + File.separatorChar + "graphs";
            s_logger.info("Graphs directory in local storage "+ currentDir + " on server "+ hostPort);
            if(!storeMan.getStorageHandler().doesFolderExist(currentDir))
                return;
            File folder = new File(currentDir);
            File[] files = folder.listFiles();
            if(files != null) {
                for(File file:files) {
                    try {
                        long lastModified = file.lastModified();
                        LocalDateTime fileModifiedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneId.systemDefault());
                        if(fileModifiedDate.isBefore(endDate)) {
                            s_logger.info("Deleting the graph " + file.getName() +  " " + fileModifiedDate.getYear() + "-" + fileModifiedDate.getMonthValue() + "-" + fileModifiedDate.getDayOfMonth()  + "day before deleting");
                            file.delete();
                            s_logger.info("Deleted the current folder image graph from the " + fileModifiedDate.getYear() + "-" + fileModifiedDate.getMonthValue() + "-" + fileModifiedDate.getDayOfMonth()  + "day before deleting");
                        }
                    } catch (Exception e) {
                        s_logger.error("Failed to delete the current graphs from the local storage" + ExceptionUtil.getBriefDetails(e));
                    }
                }
                s_logger.info("Deleted current folder from the local storage on server "+ hostPort);
            } else {
                s_logger.info("Graphs are not present in " + currentDir + " on server "+ hostPort);
            }
        } catch(Exception e) {
            s_logger.error("Failed to delete data from the current folder from local storage on server "+ hostPort + ", due to " + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * Returns TRUE only when startDate is strictly before endDate; equal dates give FALSE, and so
     * does a null argument, whose exception from the logging line is caught.
     */
    public static Boolean isEqualOrBeforeGraphs(LocalDate startDate, LocalDate endDate) {
        try {
            s_logger.info("startdate of the graphs" + startDate.getDayOfMonth()  + "-" + startDate.getMonthValue() + "-" + startDate.getYear());
            s_logger.info("end of the graphs" + endDate.getDayOfMonth() + "-" + endDate.getMonthValue() + "-" + endDate.getYear());
            if(startDate.isBefore(endDate))
                return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to delete at isEqualOrBeforeGraphs: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Builds rootDir/year-month-day with the month unpadded and the day padded to two digits:
     * month 3, day 7 gives year-3-07. This is the folder-name form deleteArchivedSharedFolders
     * parses.
     */
    public static String getLocalDiskDir(String rootDir, LocalDate startDate, StoreMan storeMan) {
        String getDayValue = startDate.getDayOfMonth()<10?"0" + startDate.getDayOfMonth():String.valueOf(startDate.getDayOfMonth());
        return  new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).append
                ("-").append(startDate.getMonthValue()).append("-").append(getDayValue).toString();
    }

    /**
     * Same date as nested folders with a trailing separator: rootDir/year/3/07/ for month 3, day
     * 7; the month is not padded here either.
     */
    public static String getRemoteDir(String rootDir, LocalDate startDate, StoreMan storeMan) {
        String getDayValue = startDate.getDayOfMonth()<10?"0" + startDate.getDayOfMonth():String.valueOf(startDate.getDayOfMonth());
        return new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).append
                (storeMan.separator()).append(startDate.getMonthValue()).append(storeMan.separator()).append(getDayValue).append(storeMan.separator()).toString();
    }

    /**
     * Midnight of the earliest month startLocalDate finds, or null when it reports no folders; the
     * midnight start is what deleteIncidentsOnLocalStorage's final step compares against endDate's
     * time.
     */
    public static LocalDateTime startDate(Org org, StoreMan storeMan, String rootDir, int folderLength, Boolean isYcrashM3Path) {
        LocalDate localDate = startLocalDate(org, storeMan, rootDir, folderLength, isYcrashM3Path);
        if(localDate==null) {
            return null;
        }
        return localDate.atTime(0, 0, 0);
    }

    /**
     * Finds the oldest data month: the smallest year folder under dir, with the OU appended for
     * the M3 layout, then the smallest month folder inside that year, returning the first day of
     * that month. folderLength is passed to minFolderName unchanged. A year and month both 0 mean
     * nothing was found and give null; any exception gives a fixed fallback date instead, so
     * callers start from that date rather than skipping.
     */
    public static LocalDate startLocalDate(Org org, StoreMan storeMan, String rootDir, int folderLength, Boolean isYcrashM3Path) {
        try {
            StringBuilder dir = isYcrashM3Path ? new StringBuilder().append(rootDir).append(storeMan.separator()).append(storeMan.defaultOU(org)) : new StringBuilder().append(rootDir);
            int year = storeMan.minFolderName(dir.toString(), folderLength);
            // The append mutates dir, so the month lookup runs under dir/year.
            int month = storeMan.minFolderName(dir.append(storeMan.separator()).append(year).toString(), folderLength);
            if(year == 0 && month == 0) {
                return null;
            }
            return LocalDate.parse(new StringBuilder().append(year).append("-").append
                    (YCUtil.getObsoluteValue(month)).append("-")
                    .append("01"));
        } catch (Exception e) {
            s_logger.error("Failed to get the startDate - " + ExceptionUtil.getBriefDetails(e));
        }
        return LocalDate.parse("2018-01-01");
    }

    /**
     * On a dashboard, each admin row whose delete frequency is above zero gets its own Org, its
     * own StoreMan and settings built from the frequency plus "days", e.g. "30" becomes "30days".
     * Rows with zero or less are skipped. A frequency that is not a number throws, and the outer
     * catch then ends the loop for the remaining rows. On other instances a single run uses the
     * given settings, the default StoreMan and no org.
     */
    public static void deleteIncidents(AutoDeleteSettingsData autoDeleteFreqData, String hostPort) {
        try {
            if(CloudUtil.isDashboardInstance()) {
                List<YCAdminIncidentDelete> frequencies = YCAdminIncidentDeleteDAO.selectAll();
                if(frequencies == null || frequencies.size() == 0)
                    return;
                for (YCAdminIncidentDelete frequency:frequencies) {
                    if(Integer.parseInt(frequency.getDeleteFrequency()) > 0) {
                        Org organization = new Org();
                        organization.setOrgId(frequency.getOrgId());
                        organization.setBucketName(frequency.getBucketName());
                        StoreMan storeMan = new StoreMan(organization);
                        StringBuilder incidentsDirs = new StringBuilder();
                        AutoDeleteSettingsData autoDeleteSettingsData = new AutoDeleteSettingsData(frequency.getDeleteFrequency() + "days");
                        deleteIncidentsByFrequency(organization, storeMan, incidentsDirs, autoDeleteSettingsData, hostPort, S3FormBuilder.S3_ARCHIVED_DIR, S3FormBuilder.S3_SHARED_DIR);
                    }
                }
            } else {
                StoreMan storeMan = StoreMan.getInstance(null);
                StringBuilder incidentsDirs = new StringBuilder();
                s_logger.info("deleteIncidents method is invoked in EE");
                deleteIncidentsByFrequency(null, storeMan, incidentsDirs, autoDeleteFreqData, hostPort, S3FormBuilder.S3_ARCHIVED_DIR, S3FormBuilder.S3_SHARED_DIR);
            }

        } catch(Exception e) {
            s_logger.error("failed to delete at deleteincidents()" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Local-disk cleanup. It derives two end times, general and M3, rebinds storeMan to a
     * LocalDiskHandler-backed StoreMan, finds the oldest month under the root and the M3 root, and
     * deletes incident folders up to each end. It then cleans the archived, shared and graphs
     * folders against the general end time. Each pass runs only when its start and end are
     * non-null.
     */
    public static void deleteLocalFiles(AutoDeleteSettingsData autoDeleteFreqData, String hostPort, StoreMan storeMan) {
        try {
            String retentionPeriod = getLocalRetentionPeriod(autoDeleteFreqData);
            String retentionPeriodM3 = getM3RetentionPeriod(autoDeleteFreqData);
            s_logger.info("Started deleting files from the local storage on server "+ hostPort +". Retention period - " + retentionPeriod);
            // The general and M3 end times are computed separately, so M3 samples follow their own
            // retention, "1days" by default.
            LocalDateTime endDateTime = getEndTime(createTimeRetentionPeriod(retentionPeriod));
            LocalDateTime endDateTimeM3 = getEndTime(createTimeRetentionPeriod(retentionPeriodM3));
            LocalDateTime startDateTime = null;
            LocalDateTime startDateTimeM3 = null;
            // Both branches compute the same starts; they differ only in that incident rows are
            // removed from the database, through deleteIncidentInfoDB, when storage is not remote.
            if(storeMan.isRemoteStorage()){
                storeMan = new StoreMan(LocalDiskHandler.getInstance());
                startDateTime = startDate(null, storeMan, storeMan.rootDir(), 3, Boolean.TRUE);
                startDateTimeM3 = startDate(null, storeMan, storeMan.m3RootDir(), 3, Boolean.TRUE);
            } else {
                storeMan = new StoreMan(LocalDiskHandler.getInstance());
                startDateTime = startDate(null, storeMan, storeMan.rootDir(), 3, Boolean.TRUE);
                startDateTimeM3 = startDate(null, storeMan, storeMan.m3RootDir(), 3, Boolean.TRUE);
                deleteIncidentInfoDB(null, storeMan, endDateTime, startDateTime, startDateTimeM3, autoDeleteFreqData);
            }
            StringBuilder incidentsDirs = new StringBuilder();
            if(startDateTime != null && endDateTime != null) {
                s_logger.info("CRON job will start deleting ycrash folder from the local storage " + startDateTime.getDayOfMonth() + "-" + startDateTime.getMonthValue() + "-" + startDateTime.getYear() + " on server " + hostPort);
                s_logger.info("CRON job will start to delete data for ycrash folder from the local storage " + endDateTime.getDayOfMonth() + "-" + endDateTime.getMonthValue() + "-" + endDateTime.getYear() + " on server " + hostPort);
                deleteIncidentsOnLocalStorage(startDateTime, endDateTime, null, incidentsDirs, storeMan, storeMan.rootDir(), hostPort);
            }
            if(startDateTimeM3 != null && endDateTimeM3 != null) {
                s_logger.info("CRON job will start deleting ycrash M3 folder from the local storage " + startDateTimeM3.getDayOfMonth() + "-" + startDateTimeM3.getMonthValue() + "-" + startDateTimeM3.getYear() + " on server " + hostPort);
                s_logger.info("CRON job will start to delete data upto on ycrash m3 folder the local storage " + endDateTimeM3.getDayOfMonth() + "-" + endDateTimeM3.getMonthValue() + "-" + endDateTimeM3.getYear() + " on server " + hostPort);
                deleteIncidentsOnLocalStorage(startDateTimeM3, endDateTimeM3, null, incidentsDirs, storeMan, storeMan.m3RootDir(), hostPort);
            }
            if(endDateTime != null) {
                s_logger.info("CRON job will start deleting archive folder from the local storage on server "+ hostPort);
                s_logger.info("CRON job will start to delete data upto on archive folder from the local storage " + endDateTime.getDayOfMonth() + "-" + endDateTime.getMonthValue() + "-" + endDateTime.getYear() + " on server " + hostPort);
                // Archived and shared folders are checked against endDateTime, the general local
                // retention, not the M3 one.
                deleteArchivedSharedFolders(FileUtil.getArchivedDir(), endDateTime, storeMan, hostPort);

                s_logger.info("CRON job will start deleting shared folder from the local storage on server "+ hostPort);
                s_logger.info("CRON job will start to delete data upto on shared folder from the local storage " + endDateTime.getDayOfMonth() + "-" + endDateTime.getMonthValue() + "-" + endDateTime.getYear() + " on server "+ hostPort);
                deleteArchivedSharedFolders(FileUtil.getSharedDir(), endDateTime, storeMan, hostPort);

                s_logger.info("CRON job will start deleting current folder from the local storage on server "+ hostPort);
                s_logger.info("CRON job will start to delete data upto on current folder from the local storage " + endDateTime.getDayOfMonth() + "-" + endDateTime.getMonthValue() + "-" + endDateTime.getYear() + " on server "+ hostPort);
                deleteCurrentDirectoryGraphs(endDateTime, storeMan, hostPort);
            }
        } catch(Exception e) {
            s_logger.error("Failed to delete data from local storage using CRON job on server "+ hostPort + ", due to " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Falls back to "1days" when no M3 sample retention is set or the settings object is null,
     * whose exception is caught, so this returns a non-null value in every case.
     */
    private static String getM3RetentionPeriod(AutoDeleteSettingsData autoDeleteFreqData) {
        try {
            String m3SamplesRetentionPeriod = autoDeleteFreqData.getM3SamplesRetentionPeriod();
            return StringUtil.isValid(m3SamplesRetentionPeriod) ? m3SamplesRetentionPeriod : DEFAULT_LOCAL_RETENTION_PERIOD_M3;
        } catch (Exception e) {
            s_logger.error("Failed in getM3RetentionPeriod"+ ExceptionUtil.getBriefDetails(e));
        }
        return DEFAULT_LOCAL_RETENTION_PERIOD_M3;
    }

    /**
     * Prefers the local temp retention and falls back to the incident retention; null settings
     * give null, which deleteLocalFiles turns into a skipped pass.
     */
    private static String getLocalRetentionPeriod(AutoDeleteSettingsData autoDeleteFreqData) {
        try {
            if(autoDeleteFreqData == null)
                return null;
            String localTempRetentionPeriod = autoDeleteFreqData.getLocalTempRetentionPeriod();
            String retentionPeriod = StringUtil.isValid(localTempRetentionPeriod) ? localTempRetentionPeriod : autoDeleteFreqData.getIncidentRetentionPeriod();
            return retentionPeriod;
        } catch (Exception e) {
            s_logger.error("Failed in getLocalRetentionPeriod"+ ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    /**
     * Formats the time as yyyy-MM-ddTHH:mm:ss, hands it to TimeNormalizer with the system zone ID
     * in Base64 form, and parses the normalized string back. Any failure, including a null input,
     * is logged and the input is returned unchanged, because endDateTime is reassigned only after
     * the parse succeeds.
     */
    public static LocalDateTime getEndTime(LocalDateTime endDateTime) throws Exception {
        try {
            ZoneId zoneId = ZoneId.systemDefault();
            String timeZoneId = CodecUtil.base64Encode(zoneId.toString());
            String normalizeTimestamp = TimeNormalizer.normalizeTimestamp(getUTCEndTIme(endDateTime), timeZoneId);
            endDateTime = convertStringToLocalDateTime(normalizeTimestamp);
        } catch (Exception e) {
            s_logger.error("Failed to get the UTC Time:" +ExceptionUtil.getBriefDetails(e));
        }
        return endDateTime;
    }

    /**
     * Remote-storage cleanup. The incident retention comes straight from the settings and the M3
     * retention from getM3RetentionPeriod, and each becomes an end date.
     * deleteIncidentsFromStorage then runs four times in order: root and M3 root with the OU
     * layout and folderLength 3, then archived and shared folders without the OU level,
     * folderLength 2, against the general end date. Database rows go last, only when the root
     * start and the general end exist.
     */
    public static void deleteIncidentsByFrequency(Org org, StoreMan storeMan, StringBuilder incidentsDirs, AutoDeleteSettingsData autoDeleteIncidentsData, String hostPort, String archivedDir, String sharedDir) {
        try {
            s_logger.info("deleteIncidentsByFrequency is invoked on server " + hostPort);

            String incidentRetentionPeriod = getIncidentRetentionPeriodRemoteStorage(autoDeleteIncidentsData, hostPort);
            String m3SamplesRetentionPeriod = getM3RetentionPeriod(autoDeleteIncidentsData);
            if(incidentRetentionPeriod == null && m3SamplesRetentionPeriod == null) {
                s_logger.info("incident retention period is null so it wont trigger the cron job in remote");
                return;
            }

            LocalDate endDate = null;
            if(StringUtil.isValid(incidentRetentionPeriod)) {
                // createTimeRetentionPeriod returns null when parsing fails; toLocalDate then
                // throws, and the outer catch ends the whole run before any folder is touched.
                endDate = createTimeRetentionPeriod(incidentRetentionPeriod).toLocalDate();
            }
            LocalDate endDateM3 = null;
            if(StringUtil.isValid(m3SamplesRetentionPeriod)) {
                endDateM3 = createTimeRetentionPeriod(m3SamplesRetentionPeriod).toLocalDate();
            }
            LocalDateTime startDate = startDate(null, storeMan, storeMan.rootDir(), 3, Boolean.TRUE);
            if(startDate != null && endDate != null) {
                s_logger.info("CRON job will delete data till for ycrash in remote storage " + endDate.getDayOfMonth() + "-" + endDate.getMonthValue() + "-" + endDate.getYear());
                s_logger.info("CRON job will start deleting ycrash folder from remote stroage " + startDate.getDayOfMonth() + "-" + startDate.getMonthValue() + "-" + startDate.getYear() + " on server " + hostPort);
                deleteIncidentsFromStorage(startDate, endDate, org, incidentsDirs, storeMan, storeMan.rootDir(), hostPort, Boolean.TRUE);
            }
            LocalDateTime startDateM3 = startDate(null, storeMan, storeMan.m3RootDir(), 3, Boolean.TRUE);
            if(startDateM3 != null && endDateM3 != null) {
                s_logger.info("CRON job will delete data till m3 from remote storage " + endDateM3.getDayOfMonth() + "-" + endDateM3.getMonthValue() + "-" + endDateM3.getYear());
                s_logger.info("CRON job will start deleting ycrash M3 folder from remote storage" + startDateM3.getDayOfMonth() + "-" + startDateM3.getMonthValue() + "-" + startDateM3.getYear() + " on server " + hostPort);
                deleteIncidentsFromStorage(startDateM3, endDateM3, org, incidentsDirs, storeMan, storeMan.m3RootDir(), hostPort, Boolean.TRUE);
            }

            LocalDateTime startDateArchive = startDate(null, storeMan, archivedDir, 2, Boolean.FALSE);
            if(startDateArchive != null && endDate != null) {
                s_logger.info("CRON job will start deleting archive folder from remote storage" + startDateArchive.getDayOfMonth() + "-" + startDateArchive.getMonthValue() + "-" + startDateArchive.getYear() + " on server " + hostPort);
                s_logger.info("CRON job will delete data till archive folder from remote storage" + endDate.getDayOfMonth() + "-" + endDate.getMonthValue() + "-" + endDate.getYear() + " on server " + hostPort);
                deleteIncidentsFromStorage(startDateArchive, endDate, org, incidentsDirs, storeMan, archivedDir, hostPort, Boolean.FALSE);
            }

            LocalDateTime startDateShared = startDate(null, storeMan, sharedDir, 2, Boolean.FALSE);
            if(startDateShared != null && endDate != null) {
                s_logger.info("CRON job will start deleting shared folder from remote storage" + startDateShared.getDayOfMonth() + "-" + startDateShared.getMonthValue() + "-" + startDateShared.getYear() + " on server " + hostPort);
                s_logger.info("CRON job will start deleting shared folder from remote storage" + endDate.getDayOfMonth() + "-" + endDate.getMonthValue() + "-" + endDate.getYear() + " on server " + hostPort);
                deleteIncidentsFromStorage(startDateShared, endDate, org, incidentsDirs, storeMan, sharedDir, hostPort, Boolean.FALSE);
            }
            if(startDate != null && endDate != null) {
                // The date-only end is widened to midnight of that day for the database range.
                deleteIncidentInfoDB(org, storeMan, endDate.atStartOfDay(), startDate, startDateM3, autoDeleteIncidentsData);
            }
        } catch(Exception e) {
            s_logger.error("Failed to delete data from the remote storage on server "+ hostPort + ", due to " + ExceptionUtil.getBriefDetails(e));
        }
    }
    /**
     * Logs and returns the incident retention period; a null settings object gives null through
     * the catch.
     */
    private static String getIncidentRetentionPeriodRemoteStorage(AutoDeleteSettingsData selectedFrequency, String hostPort) {
        try {
            String incidentRetentionPeriod = selectedFrequency.getIncidentRetentionPeriod();
            s_logger.info("Started deleting files from the remote storage on server "+ hostPort +". Retention period - " + incidentRetentionPeriod);
            return incidentRetentionPeriod;
        } catch (Exception e) {
            s_logger.error("Failed in getIncidentRetentionPeriodRemoteStorage"+ ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }
    /**
     * Deletes database rows from the earliest non-null start up to endDate; a null endDate or no
     * usable start deletes nothing. Dashboards remove rows through YCIncidentsRemoteDAO and stop
     * there; other instances remove log-error rows and then incident rows unless doNotDelete
     * holds.
     */
    private static void deleteIncidentInfoDB(Org org, StoreMan storeMan, LocalDateTime endDate, LocalDateTime startDate, LocalDateTime startDateM3, AutoDeleteSettingsData autodelete) {
        try {
            if(endDate == null)
                return;
            List<LocalDateTime> dateTimes = Arrays.asList(startDate);
            // Nulls are filtered out before sorting, since sorting LocalDateTime values that
            // include a null would throw.
            List<LocalDateTime> startDateFirst = dateTimes.stream().filter(dateTime -> dateTime != null).sorted().collect(Collectors.toList());
            if(startDateFirst == null || startDateFirst.size() == 0)
                return;
            if(CloudUtil.isDashboardInstance()) {
                new YCIncidentsRemoteDAO().delete(storeMan.defaultOU(org), startDateFirst.get(0), endDate);
                return;
            }
            // Log-error rows in the range are deleted before the doNotDelete check, so they go
            // even when incident rows are kept.
            LogErrorDAOFactory.getLogErrorDAO().delete(storeMan.defaultOU(org), startDateFirst.get(0), endDate);
            // The three bracketed cases reduce to "runJobAt is null or runLocalTempJobAt is
            // non-null". Incident rows are therefore kept when storage is remote, no incident
            // retention is set, a local temp retention is set, and that reduced case holds.
            boolean doNotDelete = storeMan.isRemoteStorage() && autodelete.getIncidentRetentionPeriod() == null && autodelete.getLocalTempRetentionPeriod()!=null && ((autodelete.getRunJobAt()==null && autodelete.getRunLocalTempJobAt()==null) || (autodelete.getRunLocalTempJobAt()!=null && autodelete.getRunJobAt()==null) || (autodelete.getRunLocalTempJobAt()!=null && autodelete.getRunJobAt()!=null));
            if(!doNotDelete){
                s_logger.info("Attempting to delete the incidents info from the db");
                YCIncidentsDAOFactory.getYCIncidentsDAO().delete(storeMan.defaultOU(org), startDateFirst.get(0), endDate);
                s_logger.info("Data has been deleted from Database from start date: " + getDateFormat(startDateFirst.get(0)) + " to end date: " + getDateFormat(endDate));
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete data from the db "+"deleteIncidentInfoDB() " + ExceptionUtil.getBriefDetails(e));

        }
    }
    /**
     * Formats year-month-day for log messages; the month passes through YCUtil.getObsoluteValue
     * while the day is appended as a plain number.
     */
    public static String getDateFormat(LocalDateTime localDateTime) {
        return localDateTime.getYear() + "-" + YCUtil.getObsoluteValue(localDateTime.getMonthValue()) + "-" + localDateTime.getDayOfMonth();
    }

    /**
     * Decides whether this instance should run the delete job. It walks the server list,
     * YCServerDAO on a dashboard and otherwise the entity marker file under the default OU,
     * sending an empty POST to each URL prefix. The first server that answers without an exception
     * settles it: the result is whether that entry equals LCFilter.getHostPort(). If none answer,
     * or the list is empty or unreadable, the result is false.
     */
    public static boolean isServerActive(String requestScheme) {
        try {
            if(CloudUtil.isDashboardInstance()) {
                YCServerDAO dao = new YCServerDAO();
                List<YCServerIP> serverIPs = dao.selectAll();
                if (serverIPs != null && !serverIPs.isEmpty()) {
                    for (YCServerIP ycServerIP : serverIPs) {
                        String[] serverIPPort = ycServerIP.getServerIP().split("-");
                        String url = buildURL(serverIPPort, requestScheme);
                        try {
                            HTTPConnector.postRequest(url.toString(), null, "application/json");
                            // A server that answers ends the loop at once, so servers later in the
                            // list are not contacted.
                            return LCFilter.getHostPort().equals(ycServerIP.getServerIP());
                        } catch (Exception e) {
                            s_logger.error("yc server is not alive: " + ycServerIP);
                        }
                    }
                    return false;
                }
                return false;
            } else {
                StoreMan storeMan = StoreMan.getInstance(null);
                String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator()).append(
                        storeMan.defaultOU(null)).append(storeMan.separator()).append("entity").append
                        (storeMan.separator()).append(YC_AUTO_DELETE_FILE).toString();
                List<String> serverIPPorts = storeMan.read(storageDir);
                if (serverIPPorts != null && !serverIPPorts.isEmpty()) {
                    for (String ycServerIP : serverIPPorts) {
                        String[] serverIPPort = ycServerIP.split("-");
                        String url = buildURL(serverIPPort, requestScheme);
                        try {
                            HTTPConnector.postRequest(url.toString(), null, "application/json", null);
                            return LCFilter.getHostPort().equals(ycServerIP);
                        } catch (Exception e) {
                            s_logger.error("Failed to make call to " + ycServerIP + ", due to " + ExceptionUtil.getBriefDetails(e));
                            s_logger.error("yc server is not alive: " + ycServerIP);
                        }
                    }
                    return false;
                }
                return false;
            }
        } catch (Exception e) {
            s_logger.error("Failed to check yc server status: " + ExceptionUtil.getDetails(e));
        }
        return false;
    }

    /**
     * Sends an empty POST to the URL prefix of each host-port listed in the entity marker file,
     * logging any that cannot be reached; it writes no file itself and ignores the responses.
     */
    public static void createYcAUtoDeleteFile(String requestScheme) {
        StoreMan storeMan = StoreMan.getInstance(null);
        String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator()).append(
                storeMan.defaultOU(null)).append(storeMan.separator()).append("entity").append
                (storeMan.separator()).append(YC_AUTO_DELETE_FILE).toString();
        List<String> serverIPPorts = storeMan.read(storageDir);
        if (serverIPPorts != null && !serverIPPorts.isEmpty()) {
            for (String ycServerIP : serverIPPorts) {
                String[] serverIPPort = ycServerIP.split("-");
                String url = buildURL(serverIPPort, requestScheme);
                try {
                    HTTPConnector.postRequest(url.toString(), null, "application/json", null);
                } catch (Exception e) {
                    s_logger.error("Failed to make call to " + ycServerIP + ", due to " + ExceptionUtil.getBriefDetails(e));
                    s_logger.error("yc server is not alive: " + ycServerIP);
                }
            }
        }
    }

    /**
     * Builds a mock request carrying the host, the scheme and, for a two-part entry, the port, and
     * lets ShareURLUtil.urlPrefix derive the URL prefix from it. One-part entries leave the port
     * unset, and entries with more than two parts ignore it as well; a non-numeric port throws
     * NumberFormatException to the caller.
     */
    private static String buildURL(String[] serverIPPort, String requestScheme) {
        MockHttpServletRequest childRequest = new MockHttpServletRequest();
        childRequest.setServerName(serverIPPort[0]);
        childRequest.setScheme(requestScheme);
        if (serverIPPort.length == 2) {
            childRequest.setServerPort(Integer.valueOf(serverIPPort[1]));
        }
        return ShareURLUtil.urlPrefix(childRequest);
    }

    /**
     * Process-wide launch flag, read and set only inside the synchronized startCRONJob. It is set
     * before the other checks, so once any call gets past the first test, later calls return early
     * even if that call scheduled nothing.
     */
    private static boolean isCRONJobLaunched = Boolean.FALSE;
    /**
     * Entry point for scheduling. On instances that are neither dashboard nor receiver, and where
     * no file exists at storageDir, it fills defaults into the settings and passes them to
     * cronJobLocalAndRemote.
     */
    public static synchronized void startCRONJob(String hostPort, String storageDir, StoreMan storeMan) {
        s_logger.info(hostPort + " attempting to schedule the delete CRON job.");
        if(isCRONJobLaunched){
            s_logger.info("CRON Job already launched. Short-circuiting the operation! " + hostPort);
            return;
        }
        isCRONJobLaunched = Boolean.TRUE;
        boolean isRemoteStorage = storeMan.isRemoteStorage();
        AutoDeleteSettingsData autoDeleteSettingsData = AutoDeleteIncidentsServlet.getAutoDeleteSettingsData();
        // Without saved settings, defaults are created: a 7days local temp retention when storage
        // is remote, and 1days for M3 samples in every case.
        if (autoDeleteSettingsData == null) {
            autoDeleteSettingsData = new AutoDeleteSettingsData();
            if(isRemoteStorage){
                autoDeleteSettingsData.setLocalTempRetentionPeriod(DEFAULT_LOCAL_RETENTION_PERIOD);
                s_logger.info("Remote storage is configured and json file is not configured so it default time period came into picture");
            }
            autoDeleteSettingsData.setM3SamplesRetentionPeriod(DEFAULT_LOCAL_RETENTION_PERIOD_M3);
        }
        // Dashboard and receiver instances return here after the flag is set, so no timer is
        // started on them through this method.
        if (CloudUtil.isDashboardInstance() == true || CloudUtil.isReceiverInstance() == true) {
            return;
        } else {
            // Scheduling stops when a file already exists at storageDir; the launch flag stays
            // set, so later calls in this process also return early.
            if(storeMan.doesFileExist(storageDir)) {
                s_logger.info("yc-auto-delete-in-progress.txt file is exists. Delete CRON job will be skipped for  " + hostPort);
                return;
            }
            // With remote storage, a run time set without any retention gets the 7days local temp
            // default, so the scheduled local job has a period to use.
            getLocalTempRetentionPeriod(isRemoteStorage, autoDeleteSettingsData);
            cronJobLocalAndRemote(autoDeleteSettingsData, storageDir, storeMan, hostPort, isRemoteStorage);
        }
    }
    /**
     * Schedules at most one local timer and one remote timer when scheduling succeeds. Local is
     * tried with the local temp retention (runLocalTempJobAt first, then runJobAt), then alongside
     * a configured incident retention, and otherwise as a fallback. Remote is tried when the
     * incident retention and runJobAt are set, and otherwise when remote storage is configured.
     * Example: incident retention "30days", runJobAt "02:00", remote storage: the remote task runs
     * at 02:00, and the local task also uses 02:00 because runLocalTempJobAt is not set.
     */
    public static void cronJobLocalAndRemote(AutoDeleteSettingsData data, String storageDir, StoreMan storeMan, String hostPort, Boolean isRemoteStorageConfigured) {
        try {
            boolean isIncidentRetentionPeriodConfigured = StringUtil.isValid(data.getIncidentRetentionPeriod());
            boolean isIncidentLocalTempRetentionPeriodConfigured = StringUtil.isValid(data.getLocalTempRetentionPeriod());
            boolean isRunJobAtConfigured = StringUtil.isValid(data.getRunJobAt());
            boolean isRunLocalTempJobAtConfigured = StringUtil.isValid(data.getRunLocalTempJobAt());

            s_logger.info("isIncidentRetentionPeriodConfigured - " + isIncidentRetentionPeriodConfigured + ", isIncidentLocalTempRetentionPeriodConfigured -" + isIncidentLocalTempRetentionPeriodConfigured + ",isRunJobAtConfigured - " + isRunJobAtConfigured + ", isRunLocalTempJobAtConfigured -" + isRunLocalTempJobAtConfigured);
            LocalTime currentTime = LocalTime.now();
            boolean isLocalJobTrigger = false;
            boolean isRemoteJobTrigger = false;

            if (isIncidentLocalTempRetentionPeriodConfigured) {
                if (isRunLocalTempJobAtConfigured) {
                    s_logger.info("isIncidentLocalTempRetentionPeriodConfigured && isRunLocalTempJobAtConfigured");
                    isLocalJobTrigger = scheduleLocalTask(currentTime, data, hostPort, Boolean.TRUE, storeMan);
                }
                if(isRunJobAtConfigured && !isLocalJobTrigger) {
                    s_logger.info("isIncidentLocalTempRetentionPeriodConfigured && isRunJobAtConfigured && !isLocalJobTrigger");
                    isLocalJobTrigger = scheduleLocalTask(currentTime, data, hostPort, Boolean.TRUE, storeMan);
                }
            }
            if(isIncidentRetentionPeriodConfigured && isRunJobAtConfigured) {
                s_logger.info("isIncidentRetentionPeriodConfigured && isRunJobAtConfigured");
                isRemoteJobTrigger = scheduleRemoteTask(data, currentTime, storageDir, storeMan, hostPort);
                if(!isLocalJobTrigger) {
                    s_logger.info("isIncidentRetentionPeriodConfigured && isRunJobAtConfigured && !isLocalJobTrigger");
                    isLocalJobTrigger = scheduleLocalTask(currentTime, data, hostPort, Boolean.TRUE, storeMan);
                }
            }
            if(!isLocalJobTrigger) {
                s_logger.info("!isLocalJobTrigger");
                // Fallback: the local run time is honoured only when runLocalTempJobAt is set and
                // neither retention is; otherwise the interval is null and the task runs daily at
                // 23:59.
                scheduleLocalTask(currentTime, data, hostPort, isOnlyScheduledWithRunJobAtAndLocalTempJobAt(data)?Boolean.TRUE:Boolean.FALSE, storeMan);
            }
            if(!isRemoteJobTrigger && isRemoteStorageConfigured) {
                s_logger.info("!isRemoteJobTrigger");
                scheduleRemoteTask(data, currentTime, storageDir, storeMan, hostPort);
            }
        } catch (Exception e) {
            s_logger.error("Failed to schedule CRON job on server "+ hostPort + ", due to " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Returns nothing but fills data in place: with remote storage, when a run time is set but
     * neither retention is, the local temp retention becomes 7days. Without remote storage, data
     * is left as is.
     */
    public static void getLocalTempRetentionPeriod(Boolean isRemoteStorage,
                                                   AutoDeleteSettingsData data) {
        if(isRemoteStorage) {
            boolean isLocalTempRetentionPeriod = StringUtil.isValid(data.getLocalTempRetentionPeriod());
            boolean isIncidentRetentionPeriod = StringUtil.isValid(data.getIncidentRetentionPeriod());
            boolean isLocalTempJobAt = StringUtil.isValid(data.getRunLocalTempJobAt());
            boolean isRunJobAt = StringUtil.isValid(data.getRunJobAt());

            // if only runlocaltempjobat/runjobat is set and retention periods are not set
            boolean isAnyJobAtSet = isLocalTempJobAt || isRunJobAt;
            boolean isRetentionUnset = !isLocalTempRetentionPeriod && !isIncidentRetentionPeriod;

            if (isAnyJobAtSet && isRetentionUnset){
                data.setLocalTempRetentionPeriod(DEFAULT_LOCAL_RETENTION_PERIOD);
            }
        }
    }

    /**
     * TRUE exactly when runLocalTempJobAt is non-null and both retention periods are null;
     * runJobAt may be either, as the two branches cover both of its states. Any other combination,
     * or a null data object, gives FALSE.
     */
    private static Boolean isOnlyScheduledWithRunJobAtAndLocalTempJobAt(AutoDeleteSettingsData data) {
        try {
            if((data.getRunLocalTempJobAt() != null && data.getRunJobAt() == null && data.getIncidentRetentionPeriod() == null && data.getLocalTempRetentionPeriod() == null)) {
                return Boolean.TRUE;
            } else if((data.getRunJobAt() != null && data.getRunLocalTempJobAt() != null && data.getIncidentRetentionPeriod() == null && data.getLocalTempRetentionPeriod() == null)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.info("Failed in isM3SampleRetentionPeriod" + ExceptionUtil.getBriefDetails(e));

        }
        return Boolean.FALSE;
    }

    /**
     * Starts a new Timer that runs AutoDeleteIncidentsRemoteStorage at a fixed rate, first at the
     * time from getTime and then every interval. Only enterprise offerings honour runJobAt; others
     * pass null and so run daily at 23:59. Returns FALSE without scheduling when storage is not
     * remote, and FALSE when building or scheduling fails.
     */
    public static boolean scheduleRemoteTask(AutoDeleteSettingsData data, LocalTime currentTime, String storageDir, StoreMan storeMan, String hostPort) {
        try {
            if (!storeMan.isRemoteStorage()) {
                s_logger.info("CRON job for remote storage will not be scheduled because the remote storage is not configured");
                return Boolean.FALSE;
            }
            s_logger.info("Initiated scheduling delete CRON job for remote storage on server "+ hostPort);

            String interval = AppOffering.isEnterprise() ? data.getRunJobAt() : null;
            String cronJobTriggerTime = cronJobTriggerTime(interval);
            s_logger.info(cronJobTriggerTime.equals(TWENTY_FOURS_FORMAT) ? "Scheduling delete CRON job to run everyday at 23:59 in remote storage" : cronJobTriggerTime.equals(HOURS) ? "Scheduling delete CRON job to run everyday at " + interval + " in remote storage" : "Scheduling delete CRON job to run every " + interval + " in remote storage");
            Time time = getTime(interval, currentTime);
            Timer timer = new Timer();
            // A first-run time already past today, such as 02:00 computed at 10:00, makes the
            // Timer run the task at once and then at 02:00 on following days, since fixed-rate
            // runs are counted from the first-run time.
            timer.scheduleAtFixedRate(new AutoDeleteIncidentsRemoteStorage(data,storageDir, storeMan, hostPort), time.getCalendar().getTime(), time.getInterval());
            s_logger.info("Remote storage delete CRON job is scheduled to run at " + time.getCalendar().getTime() + " on server "+ hostPort);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to schedule the CRON job at remote stroage on server "+ hostPort + ", due to" + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Starts a new Timer for AutoDeleteIncidentsLocalStorage. With isRunLocalPresent the interval
     * is runLocalTempJobAt when valid, else runJobAt; without it the interval is null and the task
     * runs daily at 23:59. Returns TRUE once scheduled and FALSE on any failure.
     */
    private static boolean scheduleLocalTask(LocalTime currentTime, AutoDeleteSettingsData data, String hostPort, Boolean isRunLocalPresent, StoreMan storeMan) {
        try {
            s_logger.info("Initiated scheduling delete CRON job for local storage on server "+hostPort);
            String interval = isRunLocalPresent ? (StringUtil.isValid(data.getRunLocalTempJobAt())?data.getRunLocalTempJobAt():data.getRunJobAt()) : null;
            String cronJobTriggerTime = cronJobTriggerTime(interval);
            s_logger.info(cronJobTriggerTime.equals(TWENTY_FOURS_FORMAT) ? "Scheduling delete CRON job to run everyday at 23:59" : cronJobTriggerTime.equals(HOURS) ? "Scheduling delete CRON job to run everyday at " + interval : "Scheduling delete CRON job to run every " + interval);
            Time time = getTime(interval, currentTime);
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new AutoDeleteIncidentsLocalStorage(data, hostPort, storeMan), time.getCalendar().getTime(), time.getInterval());
            s_logger.info("Local storage delete CRON job is scheduled to run at " + time.getCalendar().getTime() + " on server "+ hostPort);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to schedule delete CRON job for local storage on server "+ hostPort + ", due to "+ ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Classifies a run-time string: null gives "24hr", text with a colon gives "hrs" and anything
     * else gives "min". The label only selects the log message; getCalendar parses the string on
     * its own.
     */
    public static String cronJobTriggerTime(String data) {
        try {
            if(data == null)
                return TWENTY_FOURS_FORMAT;
            if(!data.contains(COLON)) {
                return MINUTES;
            } else {
                return HOURS;
            }
        } catch(Exception e) {
            s_logger.error("Failed to convert into time at cronJobTriggerTime():" + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }
    /**
     * Treats an invalid run time like a missing one, then returns getCalendar's first-run time and
     * period, or null if that throws.
     */
    public static Time getTime(String data, LocalTime currentTime) {
        try {
            String time = StringUtil.isValid(data) ? data : null;
            return getCalendar(time, currentTime);
        } catch(Exception e) {
            s_logger.error("Failed to convert the time:" + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    /**
     * Computes the first run and the period. "HH:mm" sets today's clock time with the one-day
     * period. "n min" starts n minutes after currentTime and repeats every n minutes: "90min" at
     * 10:45 adds 1 hour and 30 minutes, giving 11:75, normalised to 12:15, with a period of
     * 90*60*1000 = 5,400,000 ms. A null or unparsable value leaves 23:59 daily, because the split
     * on a null interval throws into the catch.
     */
    public static Time getCalendar(String interval, LocalTime currentTime) {
        Calendar cal = Calendar.getInstance();
        int hr = DEFAULT_HOUR;
        int min = DEFAULT_MINUTE;
        long defaultInterval = DEFAULT_INTERVAL;
        try {
            if (StringUtil.isValid(interval) && interval.contains(COLON)) {
                String[] split = interval.split(":");
                // A value with exactly one colon supplies hour and minute, so "2:5" gives 02:05;
                // values with more colons keep the defaults.
                if (split.length != 0 && split.length == 2) {
                    hr = Integer.parseInt(split[0]);
                    min = Integer.parseInt(split[1]);
                }
            }
            // For "02:00" the split on "min" leaves "02:00", which is not an integer, so the clock
            // time set above stands.
            String[] time = interval.split("min");
            if (isInteger(time[0]) && interval.contains("min")) {
                hr = Integer.parseInt(currentTime.format(DateTimeFormatter.ofPattern("HH")));
                min = Integer.parseInt(currentTime.format(DateTimeFormatter.ofPattern("mm")));
                int hhMM = Integer.parseInt(time[0]);
                int hours = hhMM / 60;
                int remainingMinutes = hhMM % 60;
                hr += hours;
                min += remainingMinutes;
                // Only minutes are carried into hours; an hour beyond 23, such as 23:50 plus
                // "20min" giving 24:10, is passed to the lenient Calendar, which rolls it to 00:10
                // on the next day.
                if (min >= 60) {
                    hr += min / 60;
                    min %= 60;
                }
                // The period is n*60*1000 ms; the minute count is parsed as a long, so the
                // multiplication runs in long arithmetic.
                defaultInterval = Long.parseLong(time[0])*60*1000;
            }
        } catch (Exception e) {
            s_logger.error("Failed to get th actual time of the  auto delete incident job, thus using default time. Job will be triggered at 12:00 AM everyday.");
        }
        cal.set(Calendar.HOUR_OF_DAY, hr);
        cal.set(Calendar.MINUTE, min);
        // Seconds are zeroed so runs land on the minute; the current date is kept.
        cal.set(Calendar.SECOND, 00);
        return new Time(cal, defaultInterval);
    }

    /**
     * Accepts anything Integer.parseInt accepts, such as "90" or "-5"; null and non-numeric text
     * give false.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Formats the value as yyyy-MM-ddTHH:mm:ss without any zone shift; the conversion happens
     * afterwards in TimeNormalizer, called from getEndTime.
     */
    public static String getUTCEndTIme(LocalDateTime localdate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        String formattedDateTime = localdate.format(formatter);
        return formattedDateTime;
    }

    /**
     * Splits on "T", turns every "-" in the time part into ":" and parses as yyyy-MM-ddTHH:mm:ss,
     * so time parts written as HH-mm-ss or HH:mm:ss are both accepted. Input without a "T" throws
     * ArrayIndexOutOfBoundsException, which getEndTime catches.
     */
    public static LocalDateTime convertStringToLocalDateTime(String timestamp) {
        String[] parts = timestamp.split("T");
        String datePart = parts[0];
        String timePart = parts[1].replace('-', ':');
        String formattedTimestamp = datePart + "T" + timePart;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        return LocalDateTime.parse(formattedTimestamp, formatter);
    }
}
