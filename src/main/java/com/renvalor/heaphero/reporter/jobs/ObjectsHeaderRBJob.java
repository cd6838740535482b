/*
 * Produces the object headers section: doRBWork forwards the inherited response, API response,
 * HTML builder, problem report and request to WebResponseBuilder.buildObjectHedersSection, logs
 * the time taken and returns Boolean.TRUE.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Threaded job to generate 'object header' section for the report
 */
public class ObjectsHeaderRBJob extends BaseRBJob
{
    /**
     * Form without a HeapHeroJSONResponse; the superclass decides what apiResponse holds.
     */
    public ObjectsHeaderRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    public ObjectsHeaderRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
            HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReprt, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        // Start time used by the finally block to work out the duration.
        long startTime = System.currentTimeMillis();
        try
        {
            WebResponseBuilder.buildObjectHedersSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            // Runs whether or not the builder throws. Any exception then continues to the caller,
            // because there is no catch.
            s_logger.info("ObjectsHeaderRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        
        // Returned only after a normal build; the value never varies.
        return Boolean.TRUE;
    }
}
