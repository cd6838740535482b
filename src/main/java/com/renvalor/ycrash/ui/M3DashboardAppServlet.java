/*
 * Serves the per-app dashboard's JSON fragments, with GET and POST treated alike, and picks one of
 * three responses from the request parameters. When "tpChart" is present it returns throughput
 * chart data and transaction tables. When the sections parameter is present it returns a paged JVM
 * list. Otherwise it returns a summary table row for one JVM, with its action history. All
 * branches share one parsed time window, which may be shifted by a timezone, the org resolved
 * through the storage manager, and a chart date format derived from the span in hours. A failure
 * in any branch is only logged.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.dao.m3.M3ActionsDAO;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.dao.m3.TopMetricsDAO;
import com.renvalor.ycrash.entity.accesslog.analysis.TransactionsTableRow;
import com.renvalor.ycrash.entity.m3.M3Actions;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class M3DashboardAppServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(M3DashboardAppServlet.class);

    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String PAGE_NO = "page";
    public static final String LIMIT = "limit";
    public static final String SEARCH_VALUE = "searchValue";
    public static final String TIME_UNIT = "tu";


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
            //date string in format: yyyy-MM-dd'T'HH-mm
            String startDateTime = request.getParameter(M3DashboardAppServlet.START_DATE);
            // The end date falls back to getTimeStamp(0, FALSE) when the parameter is missing or
            // not valid. The start date has no fallback.
            String endDateTime = StringUtil.isValid(request.getParameter(M3DashboardAppServlet.END_DATE)) ? request.getParameter(M3DashboardAppServlet.END_DATE) : M3LandingPageHTMLBuilder.getTimeStamp(0, Boolean.FALSE);

            String tz = request.getParameter("timezone");
            if (StringUtil.isValid(tz)) {
                // Both bounds are normalized with the same base64-encoded zone, and tz itself is
                // passed on later to the chart and transaction readers.
                startDateTime = TimeNormalizer.normalizeTimestamp(startDateTime, CodecUtil.base64Encode(tz));
                endDateTime = TimeNormalizer.normalizeTimestamp(endDateTime, CodecUtil.base64Encode(tz));
            }

            String appName = request.getParameter("app");
            String isLoadSectionsCall = request.getParameter(M3DashboardServlet.SECTIONS_CALL);
            String searchValue = request.getParameter(M3DashboardAppServlet.SEARCH_VALUE);

            //search value is either "host-pid", a host IP or a pid
            String host = null;
            String pids = null;
            if (StringUtil.isValid(searchValue)) {
                if (searchValue.contains("-")) {
                    String[] ipAndPID = searchValue.split("-");
                    host = ipAndPID[0];
                    pids = ipAndPID[1];
                } else {
                    // With no dash, a valid IPv4 string filters by host and anything else filters
                    // by pid, so host and pids are never both set on this path.
                    if (M3LandingPageHTMLBuilder.isValidIPv4(searchValue)) {
                        host = searchValue;
                    } else {
                        pids = searchValue;
                    }
                }
            }

            // parseBoolean returns false for a missing value, so the paged metrics table is built
            // only when showLoader is "true", in any letter case.
            Boolean showLoader = Boolean.parseBoolean(request.getParameter("showLoader"));

            StoreMan storeMan = StoreMan.getInstance(request);
            String org = M3FinServlet.getOrg(request, storeMan);
            // The span in hours selects the chart date format. The "T" split keeps the date and
            // time halves apart for the action-history query in the summary branch.
            String noOfHrs = M3MetricsReader.getNoofHrsSelected(startDateTime, endDateTime);
            String dateFormat = M3LandingPageHTMLBuilder.getDateFormat(noOfHrs);
            String[] startDate = startDateTime.split("T");
            String[] endDate = endDateTime.split("T");

            //call to get transaction metrics
            if (StringUtil.isValid(request.getParameter("tpChart"))) {
                JSONObject json = new JSONObject();
                json.put("dateFormat", dateFormat);

                String jsonString = "<script>var tpDataPoints=" + M3LandingPageHTMLBuilder.buildRTJSON(org, startDateTime, endDateTime, appName, tz, Boolean.FALSE) + ";</script>";
                List<TransactionsTableRow> transactions = M3MetricsReader.buildTransactions(org, appName, startDateTime, endDateTime, tz);
                // The "Not Reported" message is added only when the series is empty or null and
                // access logs are disabled. An empty series with access logs enabled gets no
                // message.
                if ((jsonString.contains("tpDataPoints=[null]") || jsonString.contains("tpDataPoints=[]")) && !M3MetricsReader.isAccessLogsEnabled()) {
                    json.put("rtChartMsg", "<p>Not Reported! </p><span>No data found in reports. <a href=\"https://docs.example/faq/how-to-configure-access-log.html\" target=\"_blank\" class=\"hyperlink font-semibold font-underline\">Click here to configure</a></span>");
                }
                json.put("throughPutAvgDataPoints", jsonString);
                // One transactions list feeds both the eight-row table and the full slider table,
                // and tnxCount reports the full list size.
                json.put("tnxTable", M3LandingPageHTMLBuilder.buildEightTransactionsTableRows(transactions));
                json.put("tnxSliderTable", M3LandingPageHTMLBuilder.buildTransactionsTableRows(transactions));
                json.put("tnxCount", transactions.size());
                response.setContentType("application/json");
                response.getWriter().write(json.toString());

            } else if (StringUtil.isValid(isLoadSectionsCall)) {
                //Load pagination Call
                int pageNo = Integer.parseInt(request.getParameter(M3DashboardAppServlet.PAGE_NO));
                // Page and limit must be integer strings. A missing or non-numeric value throws
                // NumberFormatException, which is caught and logged.
                int limit = Integer.parseInt(request.getParameter(M3DashboardAppServlet.LIMIT));

                TopMetricsDAO topMetricsDAO = M3DataDAOFactory.getTopMetricInstance();
                List<String> jvms = topMetricsDAO.selectAllJVmsByAppAndOrg(startDateTime, endDateTime, appName, org, host, pids);

                String pid = null;
                // When the app name has dashes, the JVM list is narrowed. "app-123" sets pid
                // "123", and "a-b-c" sets pid "a-c". Any other piece count leaves pid null, so
                // only searchValue matches survive, and with no searchValue the list becomes
                // empty. A null app name throws here.
                if (appName.contains("-")) {
                    String[] searchParams = appName.split("-");
                    if (searchParams.length == 2) pid = searchParams[1];
                    else if (searchParams.length == 3) pid = searchParams[0]+"-"+searchParams[2];

                    List<String> ids = new ArrayList<>();
                    for (String jvm : jvms) {
                        if ((pid != null && jvm.contains(pid)) || (searchValue != null && jvm.contains(searchValue))) {
                            ids.add(jvm);
                        }
                    }
                    jvms = ids;
                }

                // Each JVM id maps to a one-element list holding itself. LinkedHashMap keeps the
                // DAO's order in the JSON.
                Map<String, List<String>> allFiles = new LinkedHashMap<>();
                StringBuilder sb = new StringBuilder();
                for (String id : jvms) {
                    ArrayList<String> al = new ArrayList<>();
                    al.add(id);
                    allFiles.put(id, al);
                    sb.append(id).append("@");
                }
                JSONObject json = new JSONObject();
                json.put("filepathsByJVM", allFiles);
                String jvmId = sb.toString();

                // The ids are joined with "@" and the trailing separator is cut, so ["j1","j2"]
                // becomes "j1@j2@" and then "j1@j2". The builder never yields null, so an empty
                // JVM list simply leaves jvmId out of the JSON.
                if (jvmId != null && jvmId.length() > 0) {
                    jvmId = jvmId.substring(0, jvmId.lastIndexOf("@"));
                    json.put("jvmId", jvmId);
                }
                if (showLoader)
                    json.put("metricsTable", M3LandingPageHTMLBuilder.buildAppMetricsTable(jvms, pageNo, limit));
                response.setContentType("application/json");
                response.getWriter().write(json.toString());

            } else {
                String JVM = request.getParameter("JVM");
                //call to build summary report
                M3ReportResponse reportResponse = M3MetricsReader.buildNew(appName, org, startDateTime, endDateTime, JVM, tz);
                // Only the time half turns dashes into colons, so "T10-30" becomes "T10:30" while
                // the date keeps its dashes. A bound without "T" has no index 1 and throws.
                List<String> m3ActionHistoryFilePaths = getActionHistoryDirsNew(JVM, org, startDate[0] + "T" + startDate[1].replace("-", ":"), endDate[0] + "T" + endDate[1].replace("-", ":"), appName);
                JSONObject json = new JSONObject();
                String tableRowString = M3LandingPageHTMLBuilder.buildTableRow1(JVM, m3ActionHistoryFilePaths, storeMan, reportResponse, dateFormat);
                // tableRow is sent only when the report has metrics, but dateFormat is always
                // sent.
                if (!M3LandingPageHTMLBuilder.isMetricsEmpty(reportResponse)) json.put("tableRow", tableRowString);
                json.put("dateFormat", dateFormat);
                response.setContentType("application/json");
                response.getWriter().write(json.toString());

            }
        } catch (Exception e) {
            s_logger.error("Failed to doProcess() in the M3 App Dashboard: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Lists the stored files under the M3 root joined with the org's default OU, filtered to the
     * date range, and then groups them by app through getAllFilePaths.
     */
    public Map<String, List<String>> getFilePaths(StoreMan storeMan, Org org, String startDate, String endDate, String appName) {
        //getting M3 data in the given date range
        List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() +
                storeMan.getStorageHandler().separator()
                + storeMan.defaultOU(org), startDate, endDate);

        return M3MetricsReader.getAllFilePaths(storeMan, allStoragePaths, appName);

    } //getFilePaths() ends


    /**
     * Keeps only the paths containing "-m3-gc.txt". A null list throws inside the try block, so an
     * empty list is returned.
     */
    public List<String> getTPFilepaths(List<String> files) {
        List<String> filepaths = new ArrayList<>();
        try {
            for (String file : files) {
                if (file.contains("-m3-gc.txt")) filepaths.add(file);
            }
        } catch (Exception e) {
            s_logger.error("Failed to getTPFilepaths: " + ExceptionUtil.getDetails(e));
        }
        return filepaths;
    }

    public List<String> getActionHistoryDirs(String JVM, StoreMan storeMan, String ou, String startDate, String endDate) {
        try {
            // Only the part of JVM before the first dash is used as the process key. Any failure,
            // including a null JVM, is logged, and an empty list is returned.
            return M3ActionsServlet.getPaths(storeMan, storeMan.m3RootDir() + storeMan.separator() + ou, startDate, endDate, JVM.split("-")[0]);
        } catch (Exception e) {
            s_logger.error("Failed to getM3ActionHistoryPaths: " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>();
    }

    public static List<String> getActionHistoryDirsNew(String JVM, String ou, String startDate, String endDate, String app) {
        M3ActionsDAO m3ActionsDAO = M3DataDAOFactory.getM3ActionsInstance();
        JVM = JVM.contains("|") ? JVM.split("\\|")[1] : JVM.split("-")[0];
        List<String> actions = new ArrayList<>();
        for(M3Actions m3Actions : m3ActionsDAO.selectAllByDurationProcess(startDate, endDate, app, ou, JVM)){
            // Discarded actions are skipped. Each kept action is reported as "action-reasons".
            if(m3Actions.isDiscardedAction()) continue;
            actions.add(m3Actions.getAction()+"-"+m3Actions.getReasons());
        }
        return actions;
    }

    public String getAppName(String searchValue, String appName) {

        String app = null;
        if (searchValue != null && searchValue.length() > 0) {

            try {
                // searchValue is used as a regex, and the piece after it, with dashes removed,
                // becomes the app. For "1234-shop" with "1234", the split gives ["", "-shop"],
                // which yields "shop". For "shop-1234" only ["shop-"] exists, so index 1 throws
                // and the fallback yields "shop".
                app = appName.split(searchValue)[1].replace("-", "");
            } catch (Exception e) {
                app = appName.split(searchValue)[0].replace("-", "");
            }
            return app;
        }
        return appName;
    }

}
