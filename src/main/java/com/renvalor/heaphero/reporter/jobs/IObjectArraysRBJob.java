/*
 * Handles the inefficient object arrays section: doRBWork forwards the inherited webResponse,
 * apiResponse, heapHtmlBuilder, rcaReport and request to
 * WebResponseBuilder.buildInefficientObjectArraysSection, times it and returns Boolean.TRUE when
 * no exception is thrown.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Compute Inefficient Object Arrays section
 */
public class IObjectArraysRBJob extends BaseRBJob
{
    /**
     * Overload with no HeapHeroJSONResponse. What apiResponse then holds depends on this BaseRBJob
     * constructor.
     */
    public IObjectArraysRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }

    public IObjectArraysRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
            HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReprt, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        // Milliseconds since the epoch. Only the difference is used, in the finally block.
        long startTime = System.currentTimeMillis();
        try
        {
            WebResponseBuilder.buildInefficientObjectArraysSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            s_logger.info("IObjectArraysRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        
        // A thrown exception skips this return and propagates after the finally block has logged.
        return Boolean.TRUE;
    }
}
