/*
 * Creates the duplicate-strings data of the report in one job: doRBWork calls
 * WebResponseBuilder.buildDuplicateStringsSection with the five objects stored by BaseRBJob, times
 * the call and reports success as Boolean.TRUE.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Contains threaded Job to generate 'duplicate string' json for report
 */
public class DuplicateStringsRBJob extends BaseRBJob
{
    /**
     * The builder argument is named heapHtmlBuilders here, but it is handed to the superclass, and
     * doRBWork reads the inherited heapHtmlBuilder field.
     */
    public DuplicateStringsRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilders, rcaReport, request);
    }
    
    public DuplicateStringsRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
            HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilders, rcaReport, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        long startTime = System.currentTimeMillis();
        try
        {
            // Any exception from the builder leaves doRBWork uncaught, after the finally block has
            // logged the duration.
            WebResponseBuilder.buildDuplicateStringsSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            // Elapsed milliseconds are logged on success and on failure alike.
            s_logger.info("DuplicateStringsRBJob completed in: "
                    + (System.currentTimeMillis() - startTime));
        }
        
        return Boolean.TRUE;
    }
}
