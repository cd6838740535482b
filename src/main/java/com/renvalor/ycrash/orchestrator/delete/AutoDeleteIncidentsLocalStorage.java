/*
 * Runs as a java.util.TimerTask that deletes old local files each time its timer fires, passing
 * its settings, host and StoreMan to DeleteIncidentMan.deleteLocalFiles and logging the start and
 * end. All exceptions are caught and logged, because an exception escaping run() would end the
 * timer's thread and cancel its later runs.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDeleteIncidentsLocalStorage extends TimerTask {

	private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsRemoteStorage.class);
	private AutoDeleteSettingsData autoDeleteSettingsData;

	private String hostPort;
	private StoreMan storeMan;

	/**
	 * This constructor leaves hostPort and storeMan null, and run passes them to deleteLocalFiles
	 * as null.
	 */
	public AutoDeleteIncidentsLocalStorage(AutoDeleteSettingsData autoDeleteSettingsData) {
		this.autoDeleteSettingsData = autoDeleteSettingsData;
	}

	public AutoDeleteIncidentsLocalStorage(AutoDeleteSettingsData autoDeleteSettingsData, String hostPort,
			StoreMan storeMan) {
		this.autoDeleteSettingsData = autoDeleteSettingsData;
		this.hostPort = hostPort;
		this.storeMan = storeMan;
	}

	@Override
	public void run() {
		try {
			s_logger.info("Auto delete CRON job is triggered for local storage on server " + hostPort);
			DeleteIncidentMan.deleteLocalFiles(autoDeleteSettingsData, hostPort, storeMan);
			s_logger.info("Auto delete CRON job is completed for local storage on server " + hostPort);
		} catch (Exception e) {
			s_logger.error("Failed to delete data from local storage using CRON job - " + ExceptionUtil.getDetails(e));
		}
	}
}
