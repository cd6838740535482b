/*
 * Serves the M3 landing page's JSON, with GET and POST treated alike. With the sections parameter
 * it returns the apps active in the last 72 hours plus their widget HTML. Otherwise, for a named
 * app, it returns that app's metrics JSON at the current UTC timestamp along with a no-data
 * message for the client. The org is resolved once through the storage manager for both branches,
 * and any exception is only logged, so the client then receives no body.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3DashboardServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(M3DashboardServlet.class);

    /**
     * The app dashboard servlet reads this same parameter name to choose its pagination branch.
     */
    public static final String SECTIONS_CALL = "sections";
    public static final String TP_FILEPATHS = "tpFilepaths";

    public static final String JSON = "JSON";
    public static final String LIMIT = "limit";
    public static final String APPS = "apps";
    public static final String APP_NAME = "appName";



    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request,
                          HttpServletResponse response) throws IOException, ServletException {
        try {

            String isLoadSectionsCall = request.getParameter(M3DashboardServlet.SECTIONS_CALL);

            StoreMan storeMan = StoreMan.getInstance(request);
            String org = M3FinServlet.getOrg(request, storeMan);

            if (StringUtil.isValid(isLoadSectionsCall)) {
                //build the app widgets of the apps active within the last 72 hours
                String timezone = request.getParameter("timezoneID");
                // The client's timezone ID goes to the active-app lookup, so the 72-hour window is
                // judged in that zone.
                List<String> allApps = M3LandingPageHTMLBuilder.getActiveAppsWithin72Hours(org, timezone);
                String htmlContent = M3LandingPageHTMLBuilder.buildM3AppHTMLWidgets(allApps);
                JSONObject json = new JSONObject();
                json.put(APPS, allApps);
                json.put("widgets", htmlContent);
                response.setContentType("application/json");
                response.getWriter().write(json.toString());

            }else {
                    String appName = request.getParameter(APP_NAME);
                    // A missing app name, an invalid one, or the literal "[]" writes no response
                    // body at all.
                    if(StringUtil.isValid(appName) && !"[]".equals(appName)) {
                        List<String> timezoneID = new ArrayList<>(1);
                        JSONObject json = new JSONObject();
                        //build the metrics JSON of the given app at the current timestamp
                        String timestamp =  TimeNormalizer.getUTCTimestamp(request);
                        String tz = request.getParameter("timezoneID");
                        // The builder receives an empty list sized for one entry, together with
                        // the server-derived UTC timestamp and the client's timezone ID.
                        JSONArray jsonArray = M3LandingPageHTMLBuilder.buildAppsJSONNew(org, timezoneID, true, appName, timestamp, tz);
                        json.put(JSON, jsonArray);
                        // The message is always included, whatever the array holds. With access
                        // logs enabled it reads "No Metrics Found in Last 30 Minutes", and
                        // otherwise it links to the access-log setup guide.
                        json.put("rtChartMsg", M3MetricsReader.isAccessLogsEnabled() ? "<p>No Metrics Found in Last 30 Minutes</p>"
                                : "<p>Not Reported! </p><span>No data found in reports. <a href=\"https://docs.example/faq/how-to-configure-access-log.html\" target=\"_blank\" class=\"hyperlink font-semibold font-underline\">Click here to configure</a></span>");
                        response.setContentType("application/json");
                        response.getWriter().write(json.toString());
                    }
                }
        } catch (Exception e) {
            s_logger.error("Failed to build the M3 landing page: " + ExceptionUtil.getDetails(e));
        }
    }
}
