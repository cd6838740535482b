/*
 * Builds the JSON "log observations" for one log file. doGet and doPost both run doProcess. It
 * reads the stored ls-api-response.json from the request's RCA storage directory and has
 * processLogData parse the first line. processLogData then fills two arrays, logErrors and
 * observations, through the add* helpers, each keeping only entries whose file name matches the
 * requested one. Once the writer is obtained, a Response carrying either the serialized arrays or
 * a fixed message is written from the finally block, so the client receives a JSON body even when
 * processing throws.
 */
package io.cyrizo.ui;

import ai.brivetix.util.BuildHyperlinkUtil;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.orchestrator.DiscardEngine;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.LogDiscardSettingsLoader;

import io.cyrizo.entity.ErrorCount;
import io.cyrizo.entity.FileError;
import io.cyrizo.entity.CyriZoAPIResponse;
import io.cyrizo.entity.MyPattern;
import io.cyrizo.entity.RepeatingStatement;
import io.cyrizo.entity.TimeGapFile;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogObservationServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(LogObservationServlet.class);
    /**
     * Sent as the message whenever doProcess catches an exception, including parse failures and
     * missing result keys.
     */
    public static final String ERROR_RETRIEVING_OBSERVATIONS = "We couldn't retrieve the log observations at the moment. Please try refreshing the page or re-uploading the log file.";
    /**
     * Sent both when the stored file has no lines and when both result arrays come out empty.
     */
    public static final String NO_OBSERVATION = "No log observations found!";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // GET and POST are handled identically.
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Outcomes are reported through the Response status flag and message inside the body rather
     * than through HTTP status codes.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        // Content type and encoding are set before getWriter is called, because the servlet API
        // fixes the writer's charset at that point.
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        Gson gson = GsonSerializationDeserialization.createGsonWithJavaTimeSupport();
        DiscardSettings discardSettings = LogDiscardSettingsLoader.loadLogDiscardSettingsLoader();
        JSONObject jsonResponse = new JSONObject();
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            // Only the first line of this file is handed to processLogData, so the whole API
            // response has to sit on that line.
            List<String> lines = storeMan.read(dirPath + "ls-api-response.json");
            String logFileName = request.getParameter("fileName");
            Notes notes = storeMan.readNotes(storeMan.computeStorageDir(request, Workflow.RCA).toString());
            // The tags must contain "log-error#" for the prefix stripping below to apply.
            boolean isM3Incident = (notes != null && notes.getTags() != null && notes.getTags().contains("log-error#"));
            // For such incidents the file name may carry a numeric "<digits>-" prefix; strip it
            if (isM3Incident && logFileName != null) {
                // Only the first hyphen counts: "12-app.log" gives prefix "12", which is all
                // digits, so the name becomes "app.log". "my-app.log" keeps its name because "my"
                // is not numeric. A name starting with "-" has idx 0 and is left untouched.
                int idx = logFileName.indexOf("-");
                if (idx > 0) {
                    String prefix = logFileName.substring(0, idx);
                    if (prefix.matches("\\d+")) {
                        logFileName = logFileName.substring(idx +1);
                    }
                }
            }
            // An empty file skips parsing entirely and reports no observations, not an error.
            if (lines.isEmpty()) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(NO_OBSERVATION);
            } else {
                processLogData(request, gson, jsonResponse, lines.get(0), logFileName, discardSettings, dirPath);
                // Relies on processLogData having put both keys; if it threw first, control is
                // already in the catch block.
                if (isJsonResponseEmpty(jsonResponse)) {
                    res.setStatus(Boolean.FALSE);
                    res.setMessage(NO_OBSERVATION);
                } else {
                    res.setStatus(Boolean.TRUE);
                    res.setResults(jsonResponse.toString());
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            s_logger.error("Error processing log file: " + e.getMessage());
            res.setStatus(Boolean.FALSE);
            res.setMessage(ERROR_RETRIEVING_OBSERVATIONS);
        } finally {
            // Runs after both success and failure, so exactly one Response is printed per request
            // once the writer exists.
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    /**
     * Form-encodes the file name for use inside the report links, so "my app.log" becomes
     * "my+app.log". UTF-8 is always available, so the checked exception is only rethrown
     * unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only when both arrays are empty. A missing key would make optJSONArray return null and
     * the call would throw, which doProcess turns into the error message.
     */
    private static boolean isJsonResponseEmpty(JSONObject jsonResponse) {
        return jsonResponse.optJSONArray("logErrors").isEmpty() && jsonResponse.optJSONArray("observations").isEmpty();
    }

    private static void processLogData(HttpServletRequest request, Gson gson, JSONObject jsonResponse, 
                                     String logData, String fileName, DiscardSettings discardSettings, String dirPath) {
        // Malformed JSON throws here and propagates to doProcess's catch.
        CyriZoAPIResponse logResponse = gson.fromJson(logData, CyriZoAPIResponse.class);
        JSONArray logErrorsArray = new JSONArray();
        JSONArray observationsArray = new JSONArray();

        // The call order fixes the display order inside observations: the top pattern first, then
        // repeating statements, then time gaps. Errors go to their own array.
        addLogErrors(logResponse, logErrorsArray, fileName, discardSettings, dirPath);
        addMyPatterns(request, logResponse, observationsArray, fileName);
        addRepeatingStatements(request, logResponse, observationsArray, fileName);
        addTimeGaps(request, logResponse, observationsArray, fileName);
        jsonResponse.put("observations", observationsArray);
        jsonResponse.put("logErrors", logErrorsArray);
    }

    /**
     * Adds at most one observation: the pattern with the highest count from the first entry whose
     * file name matches exactly. Unlike the other helpers, this match is case-sensitive.
     */
    private static void addMyPatterns(HttpServletRequest request, CyriZoAPIResponse logResponse, 
                                    JSONArray observationsArray, String fileName) {
        List<MyPattern> myPatterns = logResponse.getMyPatterns();
        if (myPatterns != null && !myPatterns.isEmpty()) {
            for (MyPattern myPattern : myPatterns) {
                if (!myPattern.getFileName().equals(fileName)) {
                    continue;
                }
                // For a map like {"A":5, "B":12}, this selects "B" and the message reports 12
                // times.
                Map.Entry<String, Integer> maxEntry = myPattern.getMyPattern().entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .orElse(null);
                if (maxEntry != null) {
                    JSONObject obs = new JSONObject();
                    String link = "<a href='yc-report-applog-patterns.jsp?" + ReportURL.getReportParameters(request) + 
                        "&fileName=" + encodeQueryValue(fileName) + 
                        "' class='hyperlink font-underline font-semibold' target=\"_blank\">click here</a>.";
                    obs.put("link", link);
                    obs.put("type", "info");
                    obs.put("message", "The pattern \"" + maxEntry.getKey() + "\" has occured " + 
                        maxEntry.getValue() + " times. To view more detected patterns,");
                    observationsArray.put(obs);
                }
                // Stops after the first matching file entry even when its map was empty and
                // nothing was added.
                break;
            }
        }
    }

    /**
     * Emits one entry per error of the matching file that the discard settings allow to be
     * displayed.
     */
    private static void addLogErrors(CyriZoAPIResponse logResponse, JSONArray logErrorsArray, 
                                   String fileName, DiscardSettings discardSettings, String dirPath) {
        List<FileError> fileErrors = logResponse.getFileErrors();
        if (fileErrors != null && !fileErrors.isEmpty()) {
            fileErrors.forEach(entry -> {
                String logFileName = entry.getFileName();
                if (logFileName.equalsIgnoreCase(fileName)) {
                    // The label is decided once per file: if any error count is serious, every
                    // displayed entry of that file is typed "error", otherwise "warning".
                    // Discarded errors still take part in this decision.
                    String type = entry.getErrorCount().stream().anyMatch(ErrorCount::isSerious) ? "error" : "warning";
                    entry.getErrorCount().forEach(error -> {
                        String logError = error.getError();
                        JSONObject errorEntry = new JSONObject();
                        if (DiscardEngine.canDisplayError(logError, discardSettings, fileName)) {
                            // Picks singular or plural from the count, so a count of 1 gives "1
                            // Error" and a count of 3 gives "3 Errors".
                            String errorText = (error.getCount() == 1 ? "Error" : "Errors");
                            errorEntry.put("count", error.getCount() + " " + errorText);
                            errorEntry.put("logStatement", logError);
                            errorEntry.put("type", type);
                            // the error's "View AI Solution" trigger: /brivetix-context finds it by id in this folder's ls-api-response.json
                            errorEntry.put("link", new BuildHyperlinkUtil().applogErrorId(String.valueOf(error.getId())).filePath(dirPath).build());
                            logErrorsArray.put(errorEntry);
                        }
                    });
                }
            });
        }
    }

    /**
     * Adds one observation for every repeated statement of each matching file. Each observation
     * carries the same link to the repetition report.
     */
    private static void addRepeatingStatements(HttpServletRequest request, CyriZoAPIResponse logResponse, 
                                             JSONArray observationsArray, String fileName) {
        List<RepeatingStatement> repeatingStatements = logResponse.getRepeatingStatements();
        if (repeatingStatements != null && !repeatingStatements.isEmpty()) {
            repeatingStatements.forEach(entry -> {
                if (entry.getFileName().equalsIgnoreCase(fileName)) {
                    entry.getStatements().forEach(statement -> {
                        JSONObject obs = new JSONObject();
                        obs.put("type", "info");
                        // The message ends mid-sentence because the client shows it followed by
                        // the link text "click here.".
                        obs.put("message", "\"" + statement.getError() + "\" statement has occurred " + 
                            statement.getCount() + " times. To see frequently repeating statements ");
                        
                        String link = "<a href='yc-report-applog-repetition.jsp?" + ReportURL.getReportParameters(request) + 
                            "&fileName=" + encodeQueryValue(fileName) + 
                            "' class='hyperlink font-underline font-semibold' target=\"_blank\">click here</a>.";
                        obs.put("link", link);
                        observationsArray.put(obs);
                    });
                }
            });
        }
    }

    /**
     * Adds one observation for every recorded gap of each matching file, each linking to the
     * time-gap report with the same parameters.
     */
    private static void addTimeGaps(HttpServletRequest request, CyriZoAPIResponse logResponse, 
                                  JSONArray observationsArray, String fileName) {
        List<TimeGapFile> timeGapFiles = logResponse.getTimeGapFiles();
        if (timeGapFiles != null && !timeGapFiles.isEmpty()) {
            timeGapFiles.forEach(entry -> {
                if (entry.getFileName().equalsIgnoreCase(fileName)) {
                    entry.getGaps().forEach(timeGap -> {
                        JSONObject obs = new JSONObject();
                        obs.put("type", "info");
                        // The gap is reported in seconds exactly as stored, so a gap of 42 reads
                        // "There is a 42 seconds time gap".
                        obs.put("message", "There is a " + timeGap.getGapTimeInSeconds() + 
                            " seconds time gap between two log lines. To see such a time gap ");
                        String link = "<a href='yc-report-applog-timegap.jsp?" + ReportURL.getReportParameters(request) + 
                            "&fileName=" + encodeQueryValue(fileName) + 
                            "' class='hyperlink font-underline font-semibold' target=\"_blank\">click here</a>.";
                        obs.put("link", link);
                        observationsArray.put(obs);
                    });  
                }
            });
        }
    }
}
