/*
 * Fills the incident table from storage for one OU in a background thread. It runs only while the
 * key-value flag for that OU is absent or false. A progress file under rootDir/ou keeps a second
 * sync from starting: doWork checks it, creates it, collects leaf directories and builds a
 * YCIncidentInfo from each one that has a when/where/who record, metadata and notes. Once the scan
 * finishes, the OU's flag is set to TRUE. The three static helpers build the same progress-file
 * path, so any change to the path must be made in all of them.
 */
package com.renvalor.ycrash.api;

import static java.lang.Boolean.TRUE;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.servlet.SAMLFilter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.dao.KeyValueDAO;
import com.renvalor.ycrash.dao.KeyValueDAOFactory;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs in a background thread, once per OU, and adds the incidents
 * found in the leaf storage directories to the DB.
 *
 */
public class SyncDBWithFSThread extends Thread {

    private static final Logger s_logger = LogManager.getLogger(SyncDBWithFSThread.class);

    private HttpServletRequest request;

    private String ou;

    /**
     * File name used by all three static helpers below.
     */
    public static final String SYNC_DB_WITH_FS_PROGRESS_FILE = "sync-db-with-fs-progress.txt";

    private StoreMan storeMan;

    public SyncDBWithFSThread(HttpServletRequest request) {
        this(request, null);
    }

    /**
     * The storage and the OU are read from the request here, in the request's own thread: once its
     * answer is sent, the container reuses the request object for the connection's next request.
     */
    public SyncDBWithFSThread(HttpServletRequest request, String ou) {
        this.request = request;
        try {
            this.storeMan = StoreMan.getInstance(request);
            // If reading the storage or the OU throws, the fields stay null. doWork then fails
            // inside its outer try and logs.
            this.ou = ou != null ? ou : M3FinServlet.getOrg(request, storeMan);
        } catch (Exception e) {
            s_logger.error("Failed to read the storage and OU of the request: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void run() {
        doWork();
    }

    public void doWork() {
        boolean isProgressFileCreated = false;
        try {
            KeyValueDAO dao = KeyValueDAOFactory.getDAOInstance();
            // A null result means no row exists for this OU yet; it is treated like FALSE.
            Boolean isDBSyncWithFS = dao.selectByOU(ou);
            s_logger.debug("Is DB sync with FS: " + isDBSyncWithFS);

            if(isDBSyncWithFS == null || !isDBSyncWithFS) {
                s_logger.debug("Still DB is not sync. Started syncing process: " + isDBSyncWithFS);
                List<String> filePaths = new ArrayList<>();
                String rootDir = storeMan.rootDir();
                // The progress file is named from rootDir before rootDir is extended, giving
                // rootDir/ou/sync-db-with-fs-progress.txt, e.g.
                // "/data/ou1/sync-db-with-fs-progress.txt". If it exists, another sync for this OU
                // has started and this one returns. A sync that fails deletes it again.
                if(isSyncDBWithFSInProgress(rootDir, ou, storeMan)) {
                    return;
                } else {
                    createSyncDBWithFSProgressFile(rootDir, ou, storeMan);
                    isProgressFileCreated = true;
                }

                // For dashboard or SAML setups only this OU's subtree is scanned, e.g. "/data"
                // becomes "/data/ou1". Otherwise the whole root is scanned.
                if(CloudUtil.isDashboardInstance() || SAMLFilter.isSAMLEnabled()) {
                    rootDir = new StringBuilder(rootDir).append(storeMan.separator()).append(ou).toString();
                }
                // getLeafDirectories fills filePaths in place.
                storeMan.getLeafDirectories(rootDir, filePaths);
                // No directories means nothing to import, so the OU is marked synced straight
                // away.
                if(filePaths.isEmpty()) {
                    s_logger.debug("No previous incidents exists. Insert true in Key_Value table.");
                    dao.insert(ou, TRUE);
                } else {

                    try {
                        YCIncidentsDAO ycIncidentsDAO = YCIncidentsDAOFactory.getYCIncidentsDAO();

                        s_logger.debug("Sync process started...");

                        // Skips heap-dump folders with either separator style, e.g.
                        // "/data/ou1/x/hd/y". It also skips paths ending in "logs".
                        filePaths.stream().filter(path -> !path.contains("/hd/") && !path.contains("\\hd\\") && !path.endsWith("logs") ).forEach(filePath -> {

                            // Each path has its own try, so one unreadable incident is logged and
                            // skipped while the rest continue.
                            try {

                                    WhereWhenWho www = storeMan.generateWWW(filePath, false);
                                    if(www != null) {
                                        MetaData metadata = storeMan.readMetaData(filePath);
                                        Notes notes = storeMan.readNotes(filePath);

                                        // Directories missing either metadata or notes are skipped
                                        // without logging.
                                        if(metadata != null && notes != null) {
                                            s_logger.debug("Preserved incident filePath: " + filePath);
                                            // Month key is yy-mm, and the colons in the time are
                                            // replaced, e.g. "10:15:30" becomes "10-15-30". The
                                            // storage path is stored with a trailing separator.
                                            YCIncidentInfo ycIncidentInfo = new YCIncidentInfo(ou,
                                                    (www.yy + "-" + www.mm),
                                                    www.dateTime.toString().replace(":", "-"),
                                                    metadata.getAppName(),
                                                    metadata.getHostName(),
                                                    notes.getTags(),
                                                    notes.isHideIncident(),
                                                    filePath + storeMan.separator(),
                                                    "",
                                                    www.dateTime,
                                                    metadata.getTimeZone(),
                                                    notes.isAppError()
                                                    );
                                            ycIncidentsDAO.insertIncidentInfo(ycIncidentInfo);
                                        }
                                    }
                            } catch (Exception exp) {
                                s_logger.error("Failed adding incident: " + filePath + ": " + ExceptionUtil.getDetails(exp));
                            }
                        });
                        s_logger.debug("Sync process Completed for ... " + ou);
                        // Set even when individual inserts failed above, because those failures
                        // are caught per path.
                        dao.insert(ou, TRUE);
                    } catch (Exception e) {
                        s_logger.error("Failed to get all incidents: " + ExceptionUtil.getDetails(e));
                        // The flag is not set here, so a later run with no progress file will try
                        // the sync again.
                        deleteSyncDBWithFSProgressFile(storeMan.rootDir(), ou, storeMan);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in run() to store all incidents into DB: " + ExceptionUtil.getDetails(e));
            // The file is deleted only if this run created it, so a failure before creation cannot
            // remove another sync's file.
            if (isProgressFileCreated) {
                // storeMan.rootDir() is read again because the local rootDir may already have been
                // extended with the OU.
                deleteSyncDBWithFSProgressFile(storeMan.rootDir(), ou, storeMan);
            }
        }
    }

    public static boolean isSyncDBWithFSInProgress(String rootDir, String ou, StoreMan storeMan) {
        return storeMan.doesFileExist(new StringBuilder(rootDir).append(storeMan.separator()).append(ou).append(storeMan.separator()).append(SYNC_DB_WITH_FS_PROGRESS_FILE).toString());
    }

    public static void createSyncDBWithFSProgressFile(String rootDir, String ou, StoreMan storeMan) {
        StringBuilder progressFile = new StringBuilder(rootDir).append(storeMan.separator());
        progressFile.append(ou).append(storeMan.separator()).append(SYNC_DB_WITH_FS_PROGRESS_FILE);
        // Writes the result of LCFilter.getHostPort() as a one-element list of lines.
        storeMan.createOrAppend(progressFile.toString(), Arrays.asList(LCFilter.getHostPort()));
    }

    public static void deleteSyncDBWithFSProgressFile(String rootDir, String ou, StoreMan storeMan) {
        storeMan.delete(new StringBuilder(rootDir).append(storeMan.separator()).append(ou).append(storeMan.separator()).append(SYNC_DB_WITH_FS_PROGRESS_FILE).toString());
    }
}
