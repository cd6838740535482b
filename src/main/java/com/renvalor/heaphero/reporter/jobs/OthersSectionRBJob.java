/*
 * Calls WebResponseBuilder.buildReportAllSection with the inherited webResponse, apiResponse,
 * heapHtmlBuilder, rcaReport and request, logs the elapsed time under the OthersSectionRBJob label
 * and returns Boolean.TRUE. Both constructors only hand their arguments to BaseRBJob.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Threaded Job to generate 'Other' section in the report
 */
public class OthersSectionRBJob extends BaseRBJob
{
    /**
     * Takes no API response object, so apiResponse is left to BaseRBJob.
     */
    public OthersSectionRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    public OthersSectionRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
            HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // The builder called here is buildReportAllSection, and it receives the same five
            // fields as the other section builders.
            WebResponseBuilder.buildReportAllSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            // Logged in finally, so the duration appears even when the build fails. For example,
            // 5000 and 5600 gives 600.
            s_logger.info("OthersSectionRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        
        return Boolean.TRUE;
    }
}
