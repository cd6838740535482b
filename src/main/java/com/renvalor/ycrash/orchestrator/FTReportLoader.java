/*
 * Copies the query parameters of a FastThread analysis report's graph URL onto an HTTP request as
 * attributes, then passes that request to the S3 report servlet so the report is loaded into the
 * user's session. A per-directory session flag, keyed by FT_REPORT plus dirPath, marks the load as
 * done. The static entry point checks that flag first, so a session loads each directory at most
 * once.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.mock.MockHttpServletResponse;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTReportLoader extends Job {

    private static final Logger s_logger     = LogManager.getLogger(ReportBuilder.class);

    private              String dirPath;
    private              HttpServletRequest oRequest;
    private              FastThreadJSONResponse ftResponse;

    public FTReportLoader(String dirPath, HttpServletRequest oRequest, FastThreadJSONResponse ftResponse) {
        this.dirPath = dirPath;
        this.oRequest = oRequest;
        this.ftResponse = ftResponse;
    }

    @Override
    public Object doWork() throws Exception {
        try {
            loadFTAnalysisResultToSession();
        } catch (Exception e) {
            // Errors are only logged and the method returns null, so a failed load never fails the
            // job.
            s_logger.error("Failed to load FT report in to session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private void loadFTAnalysisResultToSession() {
        try {
            //Get the web report's parameters
            String webReportURL = ftResponse.getGraphURL();
            // The query part after "?" is split into pairs; for example "a=1&b=2" sets the
            // attributes a="1" and b="2".
            String parameters = ParserUtil.plough(webReportURL, "?", 1);
            String [] keyValues = parameters.split("&");
            for (String keyValue : keyValues) {
                String[] tokens = keyValue.split("=");
                // A pair without "=" has no tokens[1]; the resulting exception lands in the catch
                // below and stops the remaining pairs and the S3 load.
                oRequest.setAttribute(tokens[0],tokens[1]);
            }
            //Load report from s3
            FastThreadS3ProcessServlet processServlet = new FastThreadS3ProcessServlet();
            MockHttpServletResponse response = new MockHttpServletResponse();
            // The servlet reads the attributes set above from oRequest, so they must be set before
            // this call.
            processServlet.doProcess(oRequest,response);
        } catch (Exception e) {
            s_logger.error("Failed to loadFTAnalysisResultToSession, because: " + ExceptionUtil.getDetails(e));
        } finally {
            // The flag is set in finally, so a failed load still counts as loaded and is not
            // retried in this session.
            oRequest.getSession().setAttribute(FT_REPORT+dirPath, Boolean.TRUE);
        }
    }

    public static FastThreadExecutor executor = new FastThreadExecutor("FTReportToSession", 20, 100);

    public static final String FT_REPORT = "FT-REPORT-";
    public static void loadFTAnalysisResultToSessionAynch(String dirPath, HttpServletRequest oRequest, FastThreadJSONResponse ftResponse) {
        Boolean isLoadedAlready = (Boolean) oRequest.getSession().getAttribute(FT_REPORT+dirPath);
        if (isLoadedAlready != null
                && isLoadedAlready) {
            s_logger.info(dirPath + " FT report is already loaded");
            return;
        }
        FTReportLoader loader = new FTReportLoader(dirPath, oRequest, ftResponse);
        // The load runs directly on the calling thread; the static executor is not used here.
        loader.loadFTAnalysisResultToSession();
    }
}
