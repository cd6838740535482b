/*
 * A TimerTask that, each time the timer fires, first deletes local files using the stored
 * frequency data, then asks DeleteIncidentMan whether a server answers over the given scheme, and
 * only if one does deletes incidents. Every exception is caught and logged inside run().
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.util.ExceptionUtil;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDeleteIncidentsTask extends TimerTask {
    private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsTask.class);
    private String httpRequestScheme;
    /**
     * Stays null when the one-argument constructor is used; it is passed unchanged to both
     * DeleteIncidentMan calls.
     */
    private AutoDeleteFrequencyData autoDeleteFreqData;

    public AutoDeleteIncidentsTask(String httpRequestScheme)
    {
        this.httpRequestScheme = httpRequestScheme;
    }

    public AutoDeleteIncidentsTask(String httpRequestScheme, AutoDeleteFrequencyData autoDeleteFreqData)
    {
        this.httpRequestScheme = httpRequestScheme;
        this.autoDeleteFreqData = autoDeleteFreqData;
    }

    @Override
    public void run() {

        try
        {
            s_logger.info("Auto delete incident cron job is triggered...");

            // Local files are deleted before the server check, so they are cleaned up even if no server is up
            DeleteIncidentMan.deleteLocalFiles(this.autoDeleteFreqData);

            boolean isServerActive = DeleteIncidentMan.isServerActive(this.httpRequestScheme);

            // If server is not up, no need to continue
            if (!isServerActive) {
                s_logger.info("It seems none of your server's are alive. Terminating cron job...");
                return;
            }

            s_logger.info("Started deleting incidents...");
            DeleteIncidentMan.deleteIncidents(this.httpRequestScheme, this.autoDeleteFreqData);
            s_logger.info("Completed incident deletion...");
        }
        catch (Exception e)
        {
            // Catching here keeps exceptions out of run(); an uncaught one would end the
            // java.util.Timer thread and stop all later runs.
            s_logger.error("Failed to delete local incidents by timer task: " + ExceptionUtil.getDetails(e));
        }

    }


}
