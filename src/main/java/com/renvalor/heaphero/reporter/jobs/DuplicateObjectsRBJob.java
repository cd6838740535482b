/*
 * Produces the duplicate-objects part of the report: doRBWork passes the report state kept in
 * BaseRBJob to WebResponseBuilder.buildDuplicateObjectsSection and times that call. Both
 * constructors only forward their arguments, and the second one also supplies the API response.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Threaded Job to generate 'duplicate object' section for the report
 */
public class DuplicateObjectsRBJob extends BaseRBJob
{
    /**
     * Variant without a HeapHeroJSONResponse, so apiResponse is left to BaseRBJob.
     */
    public DuplicateObjectsRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    public DuplicateObjectsRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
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
            WebResponseBuilder.buildDuplicateObjectsSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            // The log is written in finally, so a failed build is still timed. The raw millisecond
            // difference is logged with no unit, so 1250 means 1.25 seconds.
            s_logger.info("DuplicateObjectsRBJob completed in: "
                    + (System.currentTimeMillis() - startTime));
        }
        
        // Reached only when the build call returned normally, because no exception is caught here.
        return Boolean.TRUE;
    }
}
