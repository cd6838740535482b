/*
 * Runs as a java.util.TimerTask that deletes incidents from remote storage, using the storageDir
 * path as an in-progress marker. When the marker exists the run is skipped. Otherwise the marker
 * is created, incidents are deleted, and the marker is removed in a finally block, so a failed
 * deletion doesn't block later runs. Throwable is caught so that even errors don't end the timer's
 * thread.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDeleteIncidentsRemoteStorage extends TimerTask {

	private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsRemoteStorage.class);
	private AutoDeleteSettingsData autoDeleteFreqData;
	/**
	 * Path that is tested, created and deleted as the marker, not the directory the incidents are
	 * deleted from.
	 */
	private String storageDir;
	private StoreMan storeMan;
	private String hostPort;

	public AutoDeleteIncidentsRemoteStorage(AutoDeleteSettingsData autoDeleteFreqData, String storageDir,
			StoreMan storeMan, String hostPort) {
		this.autoDeleteFreqData = autoDeleteFreqData;
		this.storageDir = storageDir;
		this.storeMan = storeMan;
		this.hostPort = hostPort;
	}

	@Override
	public void run() {
		try {
			if (storeMan.doesFileExist(storageDir)) {
				s_logger.info("yc-auto-delete-in-progress.txt is present in the remote storage...");
				return;
			}

			s_logger.info("Auto delete CRON job is triggered for remote storage on server " + hostPort);
			DeleteIncidentMan.createYCAutoDeleteInProgressFile(hostPort, storageDir, storeMan);
			try {
				DeleteIncidentMan.deleteIncidents(autoDeleteFreqData, hostPort);
			} finally {
				// Runs whether or not deleteIncidents throws; if the marker delete itself fails,
				// the outer catch logs it and the marker is left in place.
				storeMan.delete(storageDir);
			}

			s_logger.info("yc-auto-delete-in-progress.txt is deleted from the " + storageDir);
			s_logger.info("Auto delete CRON job is completed for remote storage on server " + hostPort);
		} catch (Throwable e) {
			s_logger.error("Failed to delete date from remote stroage: " + ExceptionUtil.getDetails(e));
		}
	}
}
