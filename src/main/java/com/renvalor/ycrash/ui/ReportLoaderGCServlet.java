/*
 * GC flavour of the report loader. It names the GC data type that picks the stored JSON file and
 * the response class used to parse it, then chooses the landing JSP from the result. The analysis
 * step runs MyGCReportServlet against a mock response, so that servlet's output is thrown away and
 * only what it stores on the request or session counts.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.framework.mock.MockHttpServletResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DiamondGC landing page UI entry point.
 */
public class ReportLoaderGCServlet extends ReportLoaderServlet {
    private final static Logger s_logger = LogManager.getLogger(ReportLoaderGCServlet.class);

    public static final String GC_REPORT = "GC-REPORT-";
    public static final String NMT_REPORT_SUCCESS = "nmt-report-success";
    public static final String SUCCESS_URL = "/diamondgc-report.jsp?";

    @Override
    protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {
        // The result is SUCCESS whenever doProcess returns normally; an exception thrown here
        // reaches the base loadResultToSession, which reports FAULT.
        MyGCReportServlet myGCServlet = new MyGCReportServlet();
        MockHttpServletResponse response = new MockHttpServletResponse();
        myGCServlet.doProcess(oRequest, response);
        return ResultType.SUCCESS;
    }

    @Override
    protected Class getJSONResponseClass() {
        return GCEasyJSONResponse.class;
    }

    @Override
    protected String getPrefixURL(ResultType resultType, HttpServletRequest request) {
        try {
            // A null resultType makes the switch throw a NullPointerException, which the catch
            // below turns into the plain no-data page.
            switch (resultType) {
                case SUCCESS:
                    // doProcessNativeMemory marks this request when its log turned out to be a
                    // native memory report.
                    if (request.getAttribute(NMT_REPORT_SUCCESS) != null) {
                        return "/nm-report.jsp";
                    } else {
                        return SUCCESS_URL;
                    }
                case FAULT:
                    return "/yc-report-no-data.jsp?dumpType=gc&fault=t";
                case NO_DATA:
                // NO_DATA and any other value both land on the generic no-data page; only FAULT
                // adds the fault=t flag.
                default:
                    return "/yc-report-no-data.jsp?dumpType=gc";
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute getPrefixURL: " + ExceptionUtil.getDetails(e));
        }

        return "/yc-report-no-data.jsp?dumpType=gc";
    }

    /**
     * The base class uses this value's file name to find the stored JSON for this report.
     */
    protected YCrashDataType dataType() {
        return YCrashDataType.GC;
    }
}
