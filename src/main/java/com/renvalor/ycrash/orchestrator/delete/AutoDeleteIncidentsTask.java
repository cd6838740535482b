/*
 * Deletes incidents from remote storage on a java.util.Timer schedule, guarded by a marker file
 * reached through StoreMan. A run skips if the marker exists, otherwise writes it, passes the
 * settings and host to DeleteIncidentMan.deleteIncidents, then removes it. Every Throwable is
 * caught and logged, so none escapes to end the Timer thread.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDeleteIncidentsTask extends TimerTask {
	  private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsTask.class);

      private String hostPort;
      private StoreMan storeMan;
      private String storageDir;
	  private AutoDeleteSettingsData autoDeleteFreqData;
	  
	  /**
	   * Only stores its arguments; a null one first shows up in run, where the catch logs it.
	   */
	  public AutoDeleteIncidentsTask(AutoDeleteSettingsData autoDeleteFreqData, String storageDir, StoreMan storeMan, String hostPort)
	  {
		  this.autoDeleteFreqData = autoDeleteFreqData;
		  this.storageDir = storageDir;
		  this.storeMan = storeMan;
		  this.hostPort = hostPort;
	  }

      /**
       * storageDir is the path of the in-progress marker file. While it exists, another run is
       * assumed to be deleting, and this run does nothing.
       */
      @Override
      public void run()  
      {
    	  try
    	  {
    		  if(storeMan.doesFileExist(storageDir))
 		     {
 		    	 s_logger.info("yc-auto-delete-in-progress.txt is present in the remote storage...");
 		    	 
 		    	 // The marker is left in place here, since this run did not create it.
 		    	 return;
 		     }
    		  
    		  s_logger.info("Auto delete CRON job is triggered for remote storage on server "+ hostPort);
    		  
    		  // The marker is written before deleting and removed afterwards, also when the
    		  // deletion fails.
    		  DeleteIncidentMan.createYCAutoDeleteInProgressFile(this.hostPort, this.storageDir, this.storeMan);
    		  
    		  try {
    			  DeleteIncidentMan.deleteIncidents(this.autoDeleteFreqData, this.hostPort);
    		  } finally {
    			  storeMan.delete(storageDir);
    		  }
    		  
    		  // Reached only when deleteIncidents returned normally; on a throw, the finally block
    		  // removes the marker and control jumps to the catch.
    		  s_logger.info("Completed incident deletion in remote storage...");
    		  s_logger.info("yc-auto-delete-in-progress.txt is deleted from the "+ storageDir);
    	  }
    	  catch (Throwable e) {
    		  s_logger.error("Failed to delete date from remote stroage: "+ ExceptionUtil.getDetails(e));
		}
	              
      }
}
