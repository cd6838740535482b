/*
 * Makes the inefficient-collections section of the report: doRBWork passes the state held by
 * BaseRBJob to WebResponseBuilder.buildInefficientCollectionSection, logs how many milliseconds it
 * took and returns Boolean.TRUE once the call succeeds.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Threaded Job to create Inefficient collection section for the report
 */
public class ICollectionsRBJob extends BaseRBJob
{
    public ICollectionsRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    /**
     * Also accepts the API response. The problem report parameter is spelled rcaReprt but is
     * passed on like rcaReport.
     */
    public ICollectionsRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
            HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReprt, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // Works on fields inherited from BaseRBJob, not on the constructor parameters
            // directly.
            WebResponseBuilder.buildInefficientCollectionSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            // Because it sits in finally, the duration is logged before any exception from the
            // builder propagates.
            s_logger.info("ICollectionsRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        
        return Boolean.TRUE;
    }
}
