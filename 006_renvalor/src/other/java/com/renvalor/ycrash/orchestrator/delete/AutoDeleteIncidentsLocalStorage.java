/*
 * Timer job that deletes stale local files for one server by handing its settings and hostPort
 * value to DeleteIncidentMan.deleteLocalFiles, logging start and finish.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.util.ExceptionUtil;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDeleteIncidentsLocalStorage extends TimerTask 
{
	/**
	 * Logs under AutoDeleteIncidentsTask's logger name, so these lines appear with that task's
	 * output.
	 */
	private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsTask.class);

	private String hostPort;
	private AutoDeleteSettingsData autoDeleteSettingsData;

	/**
	 * Leaves hostPort null, which then shows as "null" in the log lines and is passed on as null.
	 */
	public AutoDeleteIncidentsLocalStorage(AutoDeleteSettingsData autoDeleteSettingsData)
	{
		this.autoDeleteSettingsData = autoDeleteSettingsData;
	}
	
	public AutoDeleteIncidentsLocalStorage(AutoDeleteSettingsData autoDeleteSettingsData,String hostPort)
	{
		this.autoDeleteSettingsData = autoDeleteSettingsData;
		this.hostPort = hostPort;
	}

	@Override
	public void run()  
	{
		try
		{
			s_logger.info("Auto delete CRON job is triggered for local storage on server "+ hostPort);

			DeleteIncidentMan.deleteLocalFiles(this.autoDeleteSettingsData,this.hostPort);

			s_logger.info("Auto delete CRON job is completed for local storage on server "+ hostPort);
		}
		catch (Exception e)
		{
			// If this task is scheduled on a java.util.Timer, catching here keeps the exception
			// out of the timer thread, which would otherwise stop and cancel every task scheduled
			// on it.
			s_logger.error("Failed to delete data from local storage using CRON job - "+ ExceptionUtil.getDetails(e));
		}
	}
}
