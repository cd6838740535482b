/*
 * Fills in the duplicate primitive arrays section: doRBWork forwards the inherited webResponse,
 * apiResponse, heapHtmlBuilder, rcaReport and request to
 * WebResponseBuilder.buildDuplicatePrimitiveArraysSection, logs the time spent and returns
 * Boolean.TRUE.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class DuplicatePrimitiveArraysRBJob extends BaseRBJob
{
    /**
     * Overload without the API response object; every argument goes straight to the superclass.
     */
    public DuplicatePrimitiveArraysRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }

    public DuplicatePrimitiveArraysRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
            HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        // Taken before the build so that the finally block can subtract it. The logged figure is
        // whole milliseconds from System.currentTimeMillis.
        long startTime = System.currentTimeMillis();
        try
        {
            WebResponseBuilder.buildDuplicatePrimitiveArraysSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
            
        }
        finally
        {
            s_logger.info("DuplicatePrimitiveArraysRBJob completed in: "
                    + (System.currentTimeMillis() - startTime));
        }
        
        // TRUE is the only value returned. Failure shows up as an exception from doRBWork, not as
        // a different result.
        return Boolean.TRUE;
    }
    
}
