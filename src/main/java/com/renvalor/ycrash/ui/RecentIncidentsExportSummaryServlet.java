/*
 * Exports a CSV summary of incidents in a date range, grouped by application. GET and POST both go
 * to doProcess. It widens the dates to whole days and validates the inputs through
 * RecentIncidentsSearchServlet.isSecureParams. It then fetches incidents with
 * DashboardRecentBuilder.process, groups them by app name with buildCrashReportURLs, and writes
 * one row per app with its count and incident URLs.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecentIncidentsExportSummaryServlet extends HttpServlet{


    private static final Logger s_logger = LogManager.getLogger(RecentIncidentsExportSummaryServlet.class);

    public static final String IC = "incidentCount";


    public void doGet(HttpServletRequest request,
                         HttpServletResponse response)
            throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request,
                          HttpServletResponse response)
            throws IOException, ServletException {
        doProcess(request, response);
    }


    public void doProcess(HttpServletRequest request,
                          HttpServletResponse response)
            throws IOException, ServletException {
        try {
            String  startDate = request.getParameter("startDate");
                   // Start and end become the first and last second of their days, so incidents on
                   // the end date are included; invalid or absent values pass through unchanged.
                   startDate = StringUtil.isValid(startDate) ? startDate + "T00:00:00" : startDate;
            String  endDate = request.getParameter("endDate");
            endDate = StringUtil.isValid(endDate) ? endDate + "T23:59:59" : endDate;
            String  appName = request.getParameter("appName");
            Org org = CloudUtil.getOrg(request);
            s_logger.info("Org: "+ org);

            // When the inputs are rejected, the method returns before any CSV headers or body are
            // written.
            if (!RecentIncidentsSearchServlet.isSecureParams(startDate, endDate, appName, response)){
                s_logger.warn("User entered malicious code in the inputs...");
                return;
            }
            StoreMan storeMan = StoreMan.getInstance(request);
            IncidentsSearchResult searchResult =  DashboardRecentBuilder.process(storeMan, org, appName, startDate, endDate);
            response.setContentType("application/csv");
            // The dates are encoded with SecurityUtil.forJavaScript before they go into the
            // Content-Disposition file name.
            String sDate = SecurityUtil.forJavaScript(startDate);
            String eDate = SecurityUtil.forJavaScript(endDate);
            OutputStream outputStream = response.getOutputStream();
            StringBuilder summary = new StringBuilder();
            response.setHeader("Content-Disposition", "attachment; filename=yc_" + sDate + "_" + eDate + "_summary.csv");
            summary.append(startDate + " - " + endDate +"\n\n").append("Summary by Application \n")
                    .append("App Name, Count, Incident URL \n");
            // A null result and an empty incident list both produce the same single placeholder
            // row.
            if(searchResult == null){
                summary.append("-,-,No Incidents Found");
            }else if(searchResult.getIncidents().isEmpty()){
                summary.append("-,-,No Incidents Found");
            }else {
                for (Map.Entry<String, List<Incident>> incident : buildCrashReportURLs(searchResult.getIncidents()).entrySet()) {
                    // A blank app name is shown as "-". Each incident URL is prefixed with the
                    // request's share URL prefix and followed by "; ", including the last one in
                    // the row.
                    summary.append((incident.getKey().equals(RCAHTMLBuilder.EMPTY_STRING) ? "-" :
                            incident.getKey()) + "," +  incident.getValue().size() + ",");
                    for (Incident inc : incident.getValue()) {
                        summary.append(ShareURLUtil.urlPrefix(request) + "/" + inc.getIncidentURL() + "; ");
                    }
                    summary.append("\n");
                }
            }
            // getBytes uses the platform default charset. The stream is closed only on this
            // success path; exceptions are logged and nothing further is written.
            outputStream.write(summary.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        }catch (Exception e){
            s_logger.error( "Failed to build recent export summary: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Groups incidents by appName() into a HashMap, so app order in the CSV is unspecified while
     * incidents within one app keep their input order. An incident whose grouping throws is logged
     * and skipped.
     */
    public static Map<String, List<Incident>> buildCrashReportURLs(List<Incident> allIncidents){
        Map<String, List<Incident>> result = new HashMap<>();
        for(Incident incidents : allIncidents) {
            try {
                List<Incident> incident = result.get(incidents.appName());
                if(incident == null){
                    incident = new ArrayList<>();
                    result.put(incidents.appName(), incident);
                }
                incident.add(incidents);
            } catch (Exception e) {
                s_logger.error("Failed to build CrashReport URL: " + ExceptionUtil.getDetails(e));
            }
        }
        return result;
    }
}
