/*
 * Builds the boxed-numbers section of a heap report as one job: doRBWork hands the response, API
 * response, HTML builder, problem report and request held by BaseRBJob to
 * WebResponseBuilder.buildBoxedSection, logs how long it took and returns Boolean.TRUE.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Used to build boxed number json that in the report
 */
public class BoxedRBJob extends BaseRBJob
{
    /**
     * Takes no HeapHeroJSONResponse, so apiResponse holds whatever this BaseRBJob constructor
     * leaves in it.
     */
    public BoxedRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    public BoxedRBJob(ReportResponse webResponse,HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        // Start time in milliseconds. The finally block logs the elapsed time even when the build
        // throws, and the exception still reaches the caller.
        long startTime = System.currentTimeMillis();
        try
        {
            WebResponseBuilder.buildBoxedSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport,request);
        }
        finally
        {
            s_logger.info("Boxed Numbers completed in: " + (System.currentTimeMillis() - startTime));
        }
        
        return Boolean.TRUE;
    }
}
