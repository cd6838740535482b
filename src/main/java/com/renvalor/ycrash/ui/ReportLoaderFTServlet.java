/*
 * Loads thread-dump reports by filling in the ReportLoaderServlet hooks.
 * loadAnalysisResultToSession hands off to a static helper, which runs FastThreadS3ProcessServlet
 * on the incoming request with a mock response. getPrefixURL then turns the ResultType into either
 * the thread report page or a no-data page tagged dumpType=td.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.framework.mock.MockHttpServletResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportLoaderFTServlet extends ReportLoaderServlet {
    private static final Logger s_logger = LogManager.getLogger(ReportLoaderFTServlet.class);
    public static final String FT_REPORT = "FT-REPORT-";
    public static final String SUCCESS_URL = "/ft-thread-report.jsp?dumpId=1";

    @Override
    protected ResultType loadAnalysisResultToSession (HttpServletRequest oRequest) throws Exception {
        return loadFTAnalysisResultToSession(oRequest);
    }

    /**
     * Always returns SUCCESS, because nothing reads the mock response after doProcess; only an
     * exception thrown by doProcess signals failure, and it reaches the caller unchanged.
     */
    public static ResultType loadFTAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {

        FastThreadS3ProcessServlet processServlet = new FastThreadS3ProcessServlet();
        MockHttpServletResponse response = new MockHttpServletResponse();
        processServlet.doProcess(oRequest, response);

        return ResultType.SUCCESS;
    }

    @Override
    protected Class getJSONResponseClass() {
        return FastThreadJSONResponse.class;
    }

    @Override
    protected String getPrefixURL(ResultType resultType, HttpServletRequest request) {
        try {
            // If resultType is null, the switch throws NullPointerException; the catch logs it and
            // the method returns the plain no-data URL below. FAULT goes to the same page with
            // fault=t added.
            switch(resultType) {
                case SUCCESS :
                    return SUCCESS_URL;
                case FAULT: return "/yc-report-no-data.jsp?dumpType=td&fault=t";
                case NO_DATA: return "/yc-report-no-data.jsp?dumpType=td";
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to compute getPrefixURL: " + ExceptionUtil.getDetails(e));
        }
        return "/yc-report-no-data.jsp?dumpType=td";
    }

    @Override
    protected YCrashDataType dataType() {
        return YCrashDataType.THREAD_DUMP;
    }
}
