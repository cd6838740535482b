/*
 * Returns, as JSON, the sorted and distinct application names of the incidents stored for the
 * requesting organisation. Both HTTP methods go through doProcess, which resolves the organisation
 * from the request, collects the names through getAppNames and allAppNames, and wraps them in a
 * Response that Gson serialises. The body is written whatever the outcome, and a status flag tells
 * success from failure.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetIncidentAppNameServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(GetIncidentAppNameServlet.class);
    public static final String FAILED_MSG  = "Sorry! Failed to get application names";

    /**
     * Exceptions that escape doProcess, such as one from getWriter, are logged here rather than
     * passed to the container.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try{
            doProcess(request,response);
        } catch(Exception e){
            s_logger.error("Failed to get app name: "+ExceptionUtil.getDetails(e));
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try{
            doProcess(request,response);
        }catch(Exception e){
            s_logger.error("Failed to get app name: "+ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        // The writer is taken before the try so that the finally block can always print the
        // Response, even when the organisation lookup fails.
        PrintWriter out = response.getWriter();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        try{
            Org orgData = M3FinServlet.getOrgFromRequest(request);
            JSONObject appNames = getAppNames(request, orgData);
            s_logger.info("app names --"+appNames);
            res.setJsonObject(appNames);
            res.setStatus(true);
        } catch(Exception e){
           s_logger.error("Failed to get incident appnames-- "+ ExceptionUtil.getDetails(e));
            res.setStatus(false);
            res.setMessage(FAILED_MSG);
            // This return still runs the finally block, so the Response carrying status false and
            // FAILED_MSG is printed.
            return;
        }
        finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }
    /**
     * Catches its own errors and returns whatever object it has built by then. Since the put is
     * the last step, a failure while loading incidents yields an empty object, and doProcess still
     * reports status true.
     */
    public static JSONObject getAppNames(HttpServletRequest request, Org org) {

        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray appNamesArray = new JSONArray();
            List<Incident> incidents = allAppNames(request, org);
            // TreeSet drops duplicates and sorts in natural String order: names "orders",
            // "billing", "orders" give ["billing", "orders"]. A null name makes add throw, which
            // lands in the catch below.
            Set<String> appNames = new TreeSet<>();
            for(Incident incident: incidents){
             appNames.add(incident.appName());
            }
            for (String appname:appNames) {
                appNamesArray.put(appname);
            }
            jsonObject.put("appNames", appNamesArray);
        } catch (Exception e) {
                    s_logger.error("Failed to get the appnames : " + ExceptionUtil.getDetails(e));
        }
        return jsonObject;
    }

    /*--------------- HELPER METHODS ---------------*/
    private static List<Incident> allAppNames(HttpServletRequest request, Org org){

        // The store is looked up from the request, then the recent-dashboard builder is asked for
        // this org's incidents with its other three arguments left null.
        StoreMan storeMan = StoreMan.getInstance(request);
        return DashboardRecentBuilder.process(storeMan, org, null, null, null).getIncidents();
    }
}
