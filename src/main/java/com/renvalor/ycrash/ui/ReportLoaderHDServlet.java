/*
 * Loads heap-dump reports by filling in the ReportLoaderServlet hooks. For an ordinary request,
 * loadAnalysisResultToSession runs MyHDReportServlet on the request with a mock response. It
 * counts as a success only if a WebResponse was left in the session under hdJsonResponse.
 * getPrefixURL turns the result into a report page or a no-data page tagged dumpType=hd. Both
 * methods check AppOffering.isWorldClassReportRequest, so a world-class request skips processing
 * and is sent to heap-report-wc.jsp.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.framework.mock.MockHttpServletResponse;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportLoaderHDServlet extends ReportLoaderServlet {
    private static final Logger s_logger = LogManager.getLogger(ReportLoaderHDServlet.class);
    public static final String SUCCESS_URL = "/heap-report2_0.jsp?";
    public static final String SUCCESS_NEW_URL = "/heap-report-wc.jsp?";

    @Override
    protected ResultType loadAnalysisResultToSession (HttpServletRequest oRequest) throws Exception {
        MyHDReportServlet hdReportServlet = new MyHDReportServlet();
        MockHttpServletResponse response = new MockHttpServletResponse();
        boolean isWCReport = AppOffering.isWorldClassReportRequest(oRequest);
        // A world-class request returns SUCCESS before doProcess runs, so no hdJsonResponse is
        // checked for it.
        if(isWCReport) {
            return ResultType.SUCCESS;
        }
        hdReportServlet.doProcess(oRequest, response);
        // If the attribute is missing, the result is FAULT rather than an exception; a value of
        // another type would make the cast fail.
        WebResponse webResponse = (WebResponse)oRequest.getSession().getAttribute("hdJsonResponse");

        return webResponse != null ? ResultType.SUCCESS: ResultType.FAULT ;
    }

    @Override
    protected Class getJSONResponseClass() {
        return HeapHeroJSONResponse.class;
    }

    @Override
    protected String getPrefixURL(ResultType resultType, HttpServletRequest request) {
        try {
            // If resultType is null, the switch throws inside the try, which ends at the
            // dumpType=hd no-data fallback.
            switch(resultType) {
                case SUCCESS :
                    boolean isWCReport = AppOffering.isWorldClassReportRequest(request);
                    return isWCReport ? SUCCESS_NEW_URL: SUCCESS_URL;
                case FAULT: return "/yc-report-no-data.jsp?dumpType=hd&fault=t";
                case NO_DATA: return "/yc-report-no-data.jsp?dumpType=hd";
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to compute getPrefixURL: " + ExceptionUtil.getDetails(e));
        }
        return "/yc-report-no-data.jsp?dumpType=hd";
    }

    @Override
    protected YCrashDataType dataType () {
        return YCrashDataType.HEAP_DUMP;
    }
}
