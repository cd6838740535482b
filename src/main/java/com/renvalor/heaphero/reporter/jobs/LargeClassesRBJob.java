/*
 * Generates the large classes section: doRBWork passes the report state held by BaseRBJob to
 * WebResponseBuilder.buildLargeClassesSection, records the time taken in the log and returns
 * Boolean.TRUE on a normal finish.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Threaded Job for Large Classes section in report
 */
public class LargeClassesRBJob extends BaseRBJob
{
    /**
     * Constructor without a HeapHeroJSONResponse; it only forwards to BaseRBJob.
     */
    public LargeClassesRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    /**
     * Adds the API response. The parameter names differ from the fields, but the values reach them
     * only through the superclass.
     */
    public LargeClassesRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
            HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReprt, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        // Start of timing. The logged value is whole milliseconds, including any time the builder
        // spends before throwing.
        long startTime = System.currentTimeMillis();
        try
        {
            WebResponseBuilder.buildLargeClassesSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            s_logger.info("LargeClassesRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        
        // Constant success value. Errors surface only as exceptions thrown from the builder call.
        return Boolean.TRUE;
    }
}
