/*
 * Builds the inefficient primitive arrays section: doRBWork calls
 * WebResponseBuilder.buildInefficientPrimitiveArraysSection with the five objects stored in
 * BaseRBJob, logs the elapsed milliseconds even on failure and returns Boolean.TRUE afterwards.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Thread for Inefficient Primitive Arrays section for the report
 */
public class IPrimitiveArraysRBJob extends BaseRBJob
{
    /**
     * Takes no API response, so apiResponse is whatever BaseRBJob sets for this form.
     */
    public IPrimitiveArraysRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    public IPrimitiveArraysRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // Every argument is an inherited field, set once by the constructor.
            WebResponseBuilder.buildInefficientPrimitiveArraysSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            // Logged from finally, so a run that throws is still timed. A start of 2000 and an end
            // of 2300 logs 300.
            s_logger.info("IPrimitiveArraysRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        
        return Boolean.TRUE;
    }
}
