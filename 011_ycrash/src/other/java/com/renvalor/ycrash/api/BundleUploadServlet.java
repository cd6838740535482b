/*
 * Unpacks a zip bundle streamed in the request body and replays each recognised entry as an
 * in-memory request to the matching receiver servlet, then asks the fin servlet for the report
 * URL. Every child request carries the same apiKey, timestamp, app "zip" and de "host", so the
 * receivers and the fin call all see them as one upload. The caller always gets a JSON Response
 * written in the finally block, whether the bundle was processed, had no entries or threw.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCrashDataType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class BundleUploadServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(BundleUploadServlet.class);
    public static final String SUCCESS_MSG = "Successfully analyzed file";
    public static final String ERROR_MSG = "Sorry! Something went wrong. Failed to analyze file";
    public static final String RAW_FILENAME = "rawFileName";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest parentRequest, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        try {
            String apiKey = YCReceiverServlet.getAPIKey();
            // Computed once before the loop so that every child request and the closing fin
            // request share exactly the same ts value.
            String ts = getTimeStamp();
            String app = "zip";
            String de = "host";

            BufferedInputStream bis = new BufferedInputStream(parentRequest.getInputStream());
            ZipInputStream zis = new ZipInputStream(bis);
            
            ZipEntry ze = zis.getNextEntry();
            
            MockHttpServletRequest childRequest = null;
    		// One response object is reused for every child call and its content is never read
    		// here, so only the receivers' own side effects matter.
    		MockHttpServletResponse childResponse = new MockHttpServletResponse();

            // An empty body gives no first entry; the return still runs the finally block, so the
            // client receives status false with ERROR_MSG.
            if (ze == null) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(ERROR_MSG);
                return;
            }
            
            // Each zip entry is forwarded to the receiver servlet matching its data type
            while (ze != null) {
                if (ze.isDirectory()) {
                    ze = zis.getNextEntry();
                    continue;
                }

                // Only the last path segment is matched, so "dir/sub/name.txt" is looked up as
                // "name.txt" and folder layout inside the zip does not matter.
                String[] fileType = ze.getName().split("/");

                YCrashDataType dataType = YCrashDataType.fromAgentFileName(fileType[fileType.length - 1]);
                // Entries whose names fromAgentFileName does not recognise are skipped without
                // affecting the final status.
                if (dataType == null) {
                    ze = zis.getNextEntry();
                    continue;
                }
                
                // Heap dumps go to YCReceiverServletHeap.doPost and all other types go to
                // YCReceiverServlet.doProcess; both receive a request built the same way.
                if (dataType.agentFileName().equals(YCrashDataType.HEAP_DUMP.agentFileName())) {
                	// buildChildRequest reads the current entry's bytes from zis up to the entry's
                	// end, so it must run before getNextEntry advances the stream.
                	childRequest = buildChildRequest(zis, app, de, ts, apiKey, dataType);
                    new YCReceiverServletHeap().doPost(childRequest, childResponse);
                } else {
                	childRequest = buildChildRequest(zis, app, de, ts, apiKey, dataType);
                    new YCReceiverServlet().doProcess(childRequest, childResponse);
                }

                ze = zis.getNextEntry();
            	}

            // Success is reported once the loop ends, even when every entry was skipped.
            res.setStatus(Boolean.TRUE);
            res.setMessage(SUCCESS_MSG);
            // The report URL is requested only after all entries have been forwarded under the
            // shared ts.
            res.setResults(getRCAURL(parentRequest, app, de, ts, apiKey));
        } catch (Exception e) {
            s_logger.error("Failed to parse zip file - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(ExceptionUtil.getDetails(e));
        } finally {
            out.print(new Gson().toJson(res));
            out.flush();
        }
    }

    /**
     * Copies the shared parameters plus the type's text into a fresh mock request and loads the
     * whole current zip entry into memory as its body. On a read failure it logs the error and
     * returns null.
     */
    public static MockHttpServletRequest buildChildRequest(ZipInputStream zis, String appName, String host, String ts, String apiKey, YCrashDataType dt) {
        try {
            MockHttpServletRequest childRequest = new MockHttpServletRequest();
            childRequest.setParameter("apiKey", apiKey);
            childRequest.setParameter("ts", ts);
            childRequest.setParameter("app", appName);
            childRequest.setParameter("de", host);
            childRequest.setParameter("dt", dt.getText());

            childRequest.setContent(IOUtils.toByteArray(zis));

            // Only heap dumps also get rawFileName, set to the heap dump's agent file name.
            if (dt.getText().equals(YCrashDataType.HEAP_DUMP.getText())) {
                childRequest.setParameter(RAW_FILENAME, YCrashDataType.HEAP_DUMP.agentFileName());
            }
            return childRequest;
        } catch (Exception e) {
            s_logger.error("Failed to post request - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Derives a request from the parent through YCReceiverServlet.buildChildRequest and overrides
     * the four shared parameters so the fin servlet sees the same upload identity. It then runs
     * the fin servlet and reads "dashboardReportURL" from its JSON reply; a missing key makes
     * getString throw, which doProcess reports through its catch.
     */
    public static String getRCAURL(HttpServletRequest parentRequest, String appName, String host, String ts, String apiKey) throws IOException, ServletException {
        MockHttpServletRequest childRequest = YCReceiverServlet.buildChildRequest(parentRequest);
        MockHttpServletResponse finResponse = new MockHttpServletResponse();
        childRequest.setParameter("apiKey", apiKey);
        childRequest.setParameter("ts", ts);
        childRequest.setParameter("app", appName);
        childRequest.setParameter("de", host);

        YCFinServlet finServlet = new YCFinServlet();
        finServlet.doProcess(childRequest, finResponse);
        JSONObject obj = new JSONObject(finResponse.getContentAsString());
        String analyzerOutputFile = obj.getString("dashboardReportURL");
        return analyzerOutputFile;
    }

    /**
     * Builds local time as year-month-dayThour-minute-second, using hyphens in the time part as
     * well; for example hour 9, minute 7, second 3 gives "T09-07-03".
     */
    public static String getTimeStamp() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1; // Note: zero based!
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        StringBuilder builder = new StringBuilder();
        builder.append(year);
        builder.append("-");
        // Values below 10 get a leading "0", so every field after the year is two digits, e.g.
        // month 3 becomes "03".
        builder.append(month >= 10 ? month : ("0" + month));
        builder.append("-");
        builder.append(day >= 10 ? day : ("0" + day));
        builder.append("T");
        builder.append(hour >= 10 ? hour : ("0" + hour));
        builder.append("-");
        builder.append(minute >= 10 ? minute : ("0" + minute));
        builder.append("-");
        builder.append(second >= 10 ? second : ("0" + second));
        return builder.toString();
    }
}
