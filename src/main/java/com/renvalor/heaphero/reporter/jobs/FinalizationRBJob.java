/*
 * Adds the finalization section to the report: doRBWork sends the inherited response, API
 * response, HTML builder, problem report and request to
 * WebResponseBuilder.buildFinalizationSection, logs the elapsed time and returns Boolean.TRUE.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Finalization section on the report
 */
public class FinalizationRBJob extends BaseRBJob
{
    public FinalizationRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }
    
    /**
     * Full form, which also passes a HeapHeroJSONResponse to BaseRBJob. The four-argument form
     * above leaves apiResponse to the superclass.
     */
    public FinalizationRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse,
            HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        // Start of the timing window, so the logged value covers only the builder call.
        long startTime = System.currentTimeMillis();
        try
        {
            WebResponseBuilder.buildFinalizationSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            // Runs even if the build throws. For example, a start of 1000 and an end of 1450 logs
            // 450.
            s_logger.info("FinalizationRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        
        return Boolean.TRUE;
    }
}
