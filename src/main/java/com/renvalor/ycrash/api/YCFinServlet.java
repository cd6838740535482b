/*
 * Handles the final packet of an RCA capture. After the authorization check, it copies the request
 * into a mock child request, normalizes its timestamp, reads the metadata and notes of the RCA
 * storage directory and records the incident in the incidents table. If the m3 problem named in
 * the notes no longer holds, it flags the incident hidden, marks it discarded and replies with a
 * plain message. Otherwise it stores report data, appends incident counts to the notes, starts a
 * background job that packs dumps and processes notifications, creates a ticket and answers with a
 * JSON object of report URLs. Shared helpers derive those URLs from the storage directory's
 * where-when-who path.
 */
package com.renvalor.ycrash.api;

import com.renvalor.common.entity.OSType;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.connector.ticket.JiraTicketConnector;
import com.renvalor.framework.connector.ticket.Ticket;
import com.renvalor.framework.connector.ticket.TicketConnector;
import com.renvalor.framework.connector.ticket.TicketConnectorFactory;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.Severity;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.dao.m3.M3ActionsDAO;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.notification.NotificationEntity;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.orchestrator.DiscardEngine;
import com.renvalor.ycrash.orchestrator.DumpMan;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.orchestrator.notification.NotificationEngine;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.IncidentTracker;

import io.cyrizo.entity.ErrorCount;
import io.cyrizo.entity.FileError;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YCFinServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(YCFinServlet.class);
    private static final String PREFIX_TEXT = "Not Authorized to access the API. Sorry! To see this feature you need to buy a yCrash License";

    public static final String APPLOG_RESPONSE_JSON = "ls-api-response.json";

    /**
     * Request attribute key under which FinThread stores the number of notifications returned by
     * notification processing on the child request.
     */
    public static final String NOTIFICATION_COUNT = "notificationCount";
    public static final String NEW_LINE = "\n";


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Every step works on the child request, not the parent, so parameter rewrites such as the
     * normalized timestamp reach all later helpers. Any exception ends in a generic failure text
     * instead of a JSON body.
     */
    public void doProcess(HttpServletRequest parentRequest, HttpServletResponse response) throws IOException, ServletException {
        try {
            s_logger.info("Received RCA Fin packet");

            // Licensed installs get the short message; otherwise the message also tells the caller
            // a license is required.
            String errorMessage = LCFilter.isyCrashLicense() ? "Not Authorized to access the API" :
                    "Not Authorized to access the API. Sorry! To use this feature you need to purchase yCrash license.";

            //Check for auth
            AuthData authData = BaseAPIServlet.isAuthorized(parentRequest, response, AcceptType.JSON, "FIN", errorMessage);
            // An unauthorized call returns here without any further work on the request.
            if (!authData.isAuthorized()) return;

            //Create a child request i.e a mock request
            MockHttpServletRequest request = YCReceiverServlet.buildChildRequest(parentRequest);
            // TimeZone conversion
            if (StringUtil.isValid(parentRequest.getParameter("timezoneId"))) {
                // The rewrite happens before any storage path is computed, so every later call
                // that reads ts from the child request sees the normalized value.
                String UTCTimestamp = TimeNormalizer.normalizeTimestamp(parentRequest.getParameter("ts"), parentRequest.getParameter("timezoneId"));
                request.setParameter("ts", UTCTimestamp);
            }

            //computing storage path
            StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
            // The same directory is recomputed by several helpers below from the same child
            // request; they rely on getting this exact path back.
            String storageDir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            //read metadata
            MetaData metaData = storeMan.readMetaData(storageDir);
            Notes notes = storeMan.readNotes(storageDir);

            //Check if the m3 detected problem still exists or not
            List<FileError> fileError = new ArrayList<>();
            // fileError starts empty and is passed on so the incident row's error list is built
            // from it.
            boolean m3DetectedProblemStillExists = m3DetectedProblemStillExists(request, fileError, metaData, notes, storeMan);
            // The hide flag is the inverse of the check, so an incident whose m3 problem has gone
            // is inserted already hidden.
            insertIncidentInfoIntoDB(request, !m3DetectedProblemStillExists, fileError, storageDir, metaData, notes);

            // Discard path: the notes flag, the discarded mark keyed by ts, de, ou and app name,
            // and a plain text reply.
            if (!m3DetectedProblemStillExists) {
                //Hide incident flag is written to the notes file
                writeShowIncidentFlagToNotes(request);
                M3ActionsDAO m3ActionsInstance = M3DataDAOFactory.getM3ActionsInstance();
                //discarding incident
                m3ActionsInstance.updateM3DetectedIncidentIsDiscarded(request.getParameter("ts"), request.getParameter("de"), request.getParameter("ou"), metaData.getAppName());
                HttpResponseUtil.writeResponse(response, "Incident is discarded since M3 detected problem no longer exists!");

            } else {
                // The report data is stored before the counts are written and before the
                // background job starts packing dumps.
                YCReceiverServlet.insertYcReportData(request);

                writeICAndACToNotes(request);

                //Start the fin thread to take some time consuming decisions
                Thread thread = new Thread(new FinThread(request));
                // The job runs on its own thread, and the request returns without joining it, so
                // dump packing and notifications can finish after the response.
                thread.start();

                //Build Fin response (without waiting for the fin thread)
                String finResponse = buildFinResponse(request);
                // The response holds only URLs computed from the storage path, so it does not
                // depend on the background job having finished.
                s_logger.info("ycFin Response: " + finResponse);

                //Auto create ticket
                createTicket(request);
                //Send fin response back
                HttpResponseUtil.writeResponse(response, finResponse);
            }

        } catch (Exception e) {
            // Failures in the ticket or URL steps end here too, so the caller then gets this text
            // rather than the JSON response.
            s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
            HttpResponseUtil.writeResponse(response, "Failed to generate finResponse!");
        }
    }

    /**
     * Inserts at most one row per storage directory, because a row found by file path makes the
     * call return early, so repeated packets for the same directory are harmless. Parse or DAO
     * errors are logged, not rethrown.
     */
    public void insertIncidentInfoIntoDB(HttpServletRequest request, boolean hideIncident, List<FileError> fileError, String dir, MetaData metaData, Notes notes) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            YCIncidentsDAO dao = YCIncidentsDAOFactory.getYCIncidentsDAO();
            YCIncidentInfo ycInfo = dao.selectIncidentByFilepath(dir);
            //If data already exists then skipping this
            if (ycInfo != null) {
                s_logger.info("FinServlet: Data already exists in yc_incidents_info - " + dir);
                return;
            }
            // The ou from the request parameter is a fallback used only when computeOU yields
            // nothing valid.
            String ou = YCReceiverServlet.computeOU(request);
            //if computeOU method is not computing OU then ou from request param will be used
            if (!StringUtil.isValid(ou)) {
                ou = request.getParameter("ou");
            }
            WhereWhenWho www = storeMan.generateWWW(dir, false);
            // Year and month come from the storage path's where-when-who parts, not from the
            // timestamp, and a non-numeric part throws into the catch below.
            String ym = new YearMonth(Integer.parseInt(www.yy), Integer.parseInt(www.mm)).toString();
            String timestamp = request.getParameter("ts");
            // The error list and the creation time are derived by getAllErrors and getCreateAt,
            // and a missing timestamp gives a null creation time.
            YCIncidentInfo incidentInfo = new YCIncidentInfo(ou, ym, timestamp, metaData.getAppName(), metaData.getHostName(), notes.getTags(), hideIncident, dir, getAllErrors(fileError), getCreateAt(timestamp), metaData.getTimeZone(), notes.isAppError());
            dao.insertIncidentInfo(incidentInfo);
            s_logger.info("Inserted into yc_incidents_info table");
        } catch (Exception e) {
            s_logger.error("Failed to insert incident info: " + ExceptionUtil.getDetails(e));
        }
    }

    /*
    Convert UTC to LocalDateTime
     */
    public static LocalDateTime getCreateAt(String timeStamp) {
        // The timestamp is split at the T and only the time half has its dashes turned into
        // colons, so a value shaped like yyyy-MM-ddTHH-mm-ss parses as yyyy-MM-ddTHH:mm:ss. An
        // invalid value returns null instead of throwing.
        if (StringUtil.isValid(timeStamp)) {
            String[] times = timeStamp.split("T");
            return LocalDateTime.parse(times[0] + "T" + times[1].replace("-", ":"));
        }
        return null;
    }

    /**
     * Get all errors of the given file errors as a comma separated string
     */
    private String getAllErrors(List<FileError> fileErrors) {
        // Each error is followed by a comma, so two errors A and B give "A,B," and null or empty
        // input gives an empty string.
        StringBuilder builder = new StringBuilder();
        if (fileErrors == null) return builder.toString();
        for (FileError fileError : fileErrors)
            for (ErrorCount error : fileError.getErrorCount())
                builder.append(error.getError()).append(",");
        return builder.toString();
    }

    /**
     * Check for m3 detected problem still exists
     */
    public boolean m3DetectedProblemStillExists(HttpServletRequest request, List<FileError> fileError, MetaData metaData, Notes notes, StoreMan storeMan) {
        // Returns TRUE unless the tags are valid, contain m3 and contain none of the excluded
        // phrases. Only then does it look for a tag that still matches a GC or thread dump problem
        // reason, a CPU breach or a memory breach. An exception is logged and falls through to
        // FALSE, which the caller treats as a discard.
        try {
            String tags = notes != null ? notes.getTags() : null;
            if (!(StringUtil.isValid(tags) && !tags.contains("first incident") && !tags.contains("Slow Response Time") && !tags.contains("Health Check") && tags.contains("m3") && !tags.contains("log-error#"))) {
                return Boolean.TRUE;
            }

            // Tags and reasons are split on commas without trimming, so a tag matches only when it
            // equals a reason string exactly.
            String[] allTags = notes.getTags().split(",");
            List<String> gcProblemTags = StringUtil.isValid(notes.getGcProblemReasons()) ? Arrays.asList(notes.getGcProblemReasons().split(",")) : new ArrayList<>();
            List<String> tdProblemTags = StringUtil.isValid(notes.getTdProblemReasons()) ? Arrays.asList(notes.getTdProblemReasons().split(",")) : new ArrayList<>();

            // A missing CPU value counts as zero, which can never meet a positive threshold.
            Float cpu = notes.getCPU() != null ? notes.getCPU().floatValue() : 0F;
            float cpuThreshold = Threshold.APP_CPU_PERCENTAGE.value(metaData != null ? metaData.getAppName() : "", request);
            float memThreshold = Threshold.APP_MEMORY_PERCENTAGE.value(metaData != null ? metaData.getAppName() : "", request);
            for (String tag : allTags) {
                if (gcProblemTags.contains(tag) || tdProblemTags.contains(tag)) {
                    return Boolean.TRUE;
                } else if ((cpu / metaData.getCpuCount()) >= cpuThreshold && tag.equals(M3ActionReasons.APP_CPU_UTILIZATION.getReason())) {
                    return Boolean.TRUE;
                } else if (!notes.getOSType().equals(OSType.WINDOWS)) {
                    Float mem = notes.getMemory() != null ? notes.getMemory().floatValue() : 0F;
                    if (mem >= memThreshold && tag.equals(M3ActionReasons.MEMORY_UTILIZATION.getReason())) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to check m3 detected problem still exists: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * It will get all the problem tags from thread dump if its rules not allow it to be hided in UI
     */
    public static Set<String> getTDProblemTags(FastThreadJSONResponse ftResponse, DiscardSettings hideRules, String appName) {
        // Collects tags from the top-level problems and from each thread dump report's problems,
        // keeping a problem only if it has a valid tag and DiscardEngine allows it to be
        // displayed. The set removes duplicate tags, and on an exception it returns whatever was
        // gathered so far.
        Set<String> tags = new HashSet<>();
        try {
            if (ftResponse.getProblem() != null) {
                ftResponse.getProblem().stream()
                        .filter(problem -> StringUtil.isValid(problem.getTag()) && DiscardEngine.canDisplayError(problem.getDescription(), hideRules, appName, new HashSet<>(), ReportBuilder.getSeverity(problem), new HashMap<String, Severity>()))
                        .forEach(problem -> tags.add(problem.getTag()));
            }
            for (ThreadDumpReport tdReport : ftResponse.getThreadDumpReport()) {
                if (tdReport.getProblem() != null)
                    for (Problem problem : tdReport.getProblem()) {
                        // Empty set and map arguments mean no extra context reaches the display
                        // check beyond the description, rules, app name and severity.
                        if (StringUtil.isValid(problem.getTag()) && DiscardEngine.canDisplayError(problem.getDescription(), hideRules, appName, new HashSet<>(), ReportBuilder.getSeverity(problem), new HashMap<String, Severity>())) {
                            tags.add(problem.getTag());
                        }
                    }
            }
        } catch (Exception e) {
            s_logger.error("Failed to getTDProblemTags: " + ExceptionUtil.getDetails(e));
        }
        return tags;
    }

    /**
     * Write hide incident flag to notes file
     */
    public static void writeShowIncidentFlagToNotes(HttpServletRequest request) {
        // Appends a hideIncident=true line to the notes file in the RCA storage directory, so
        // calling it twice leaves two such lines.
        StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
        StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
        storeMan.createOrAppend(storageDir + YCrashDataType.NOTES.fileName(), Arrays.asList("hideIncident=true"));
    }

    //Counts the collected artifacts of the storage directory and appends the incident counts to the notes file
    private void writeICAndACToNotes(HttpServletRequest request) {
        try {
            // Starts from the tracker's stored counts, adds one per collected artifact found in
            // the storage directory, writes the totals back through IncidentTracker.setIC and
            // appends IC, JC, DC and AC lines to the notes.
            StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
            StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
            List<String> files = new ArrayList<>();
            List<String> notes = new ArrayList<>();
            storeMan.getStorageHandler().listFilesRecursively(storageDir.toString(), files);

            IncidentTracker incidentTrackerForAllTeams = IncidentTracker.getTeamsIC(request, null);
            IncidentTracker incidentTracker = IncidentTracker.getIC(request, null);
            int allTeamsIC = incidentTrackerForAllTeams.getIC();
            int IC = incidentTracker.getIC();
            int DC = incidentTracker.getDC();
            int JC = incidentTracker.getJC();
            int GC = incidentTracker.getGC();
            int TD = incidentTracker.getTD();
            int HD = incidentTracker.getHD();
            int AL = incidentTracker.getAL();
            int AC = 0;
            int hd = 0;
            int al = 0;
            boolean isHDSubExists = false;
            // Branch order matters because each file is counted by the first branch it matches.
            // For example, one GC file and two thread dump files add 3 to IC, JC and the all-teams
            // count, 1 to GC and 2 to TD.
            for (String file : files) {
                if (file.contains(YCrashDataType.GC.fileName())) {
                    IC++;
                    JC++;
                    GC++;
                    allTeamsIC++;
                } else if (file.contains(YCrashDataType.THREAD_DUMP.fileName())) {
                    IC++;
                    JC++;
                    TD++;
                    allTeamsIC++;
                } else if (hd == 0 && file.contains(storeMan.separator() + "hd" + storeMan.separator())) {
                    IC++;
                    JC++;
                    hd++;
                    HD++;
                    allTeamsIC++;
                } else if (al == 0 && file.split("/|\\\\")[file.split("/|\\\\").length - 2].equals("logs")) {
                    al++;
                    AL++;
                    IC++;
                    JC++;
                    allTeamsIC++;
                } else if (file.contains(YCrashDataType.HDSUB.fileName())) {
                    isHDSubExists = true;
                } else if (YCrashDataType.isDeviceLogs(file)) {
                    DC++;
                } else if (file.contains(YCrashDataType.META_DATA.fileName())) {
                    // AC becomes the devices count only when a metadata file contains the Java
                    // version line, and otherwise it stays zero.
                    if (storeMan.read(file).toString().contains(MetaDataParser.LineType.JAVA_VERSION.getText())) {
                        AC = YCReceiverServlet.getDevicesCount(request);
                    }
                }
            }
            // A heap sub file counts as a heap dump only when no file under an hd directory was
            // already counted.
            if (hd == 0 && isHDSubExists) {
                IC++;
                HD++;
                JC++;
            }
            // The notes get the all-teams incident count, while setIC receives the team-level IC.
            notes.add(NotesParser.ErrorType.IC.getError() + "=" + allTeamsIC++);
            notes.add(NotesParser.ErrorType.JC.getError() + "=" + JC);
            notes.add(NotesParser.ErrorType.DC.getError() + "=" + DC);
            notes.add(NotesParser.ErrorType.AC.getError() + "=" + AC);
            IncidentTracker.setIC(IC, DC, JC, GC, TD, HD, AL, request);
            storeMan.createOrAppend(storageDir + YCrashDataType.NOTES.fileName(), notes);
        } catch (Exception e) {
            s_logger.error("Failed to writeICToNotes(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * JSON keys and the reader path used when building the fin response and report URLs.
     */
    public static final String DASHBOARD_REPORT_URL = "dashboardReportURL";
    public static final String GC_METRICS_URL = "gcMetricsURL";
    public static final String THREAD_METRICS_URL = "threadMetricsURL";
    public static final String HD_METRICS_URL = "heapMetricsURL";
    public static final String RCA_REPORT_URL = "RCAReportURL";
    public static final String UPLOAD_APP = "uApp";
    public static final String YC_READER = "yc-reader?";

    /**
     * The dashboard URL comes from the storage path, and the GC and thread dump URLs point the
     * reader at that same path with the data type and API key. The cloud report prefix is applied
     * before any URL is built.
     */
    protected static String buildFinResponse(HttpServletRequest request) {
        StoreMan storeMan = StoreMan.getInstance(request);
        StringBuilder storageDirPath = storeMan.computeStorageDir(request, Workflow.RCA);
        WhereWhenWho www = storeMan.generateWWW(storageDirPath.toString(), false);

        String urlPrefix = ShareURLUtil.urlPrefix(request);
        String apiKey = BaseAPIServlet.getAPIKey(request);
        urlPrefix = CloudUtil.getCloudReportPrefix(urlPrefix);
        String ycReportURL = new StringBuilder(urlPrefix).append("/").append(StoreMan.computeCrashReportURL(www)).toString();

        String gcURL = buildJSONURL(urlPrefix, www, YCrashDataType.GC, apiKey);

        String ftURL = buildJSONURL(urlPrefix, www, YCrashDataType.THREAD_DUMP, apiKey);


        JSONObject finResponse = new JSONObject();
        finResponse.put(DASHBOARD_REPORT_URL, ycReportURL);
        finResponse.put(GC_METRICS_URL, gcURL);
        finResponse.put(THREAD_METRICS_URL, ftURL);
        // The heap URL is added only when the heap dump report URL is not the no-data page, so the
        // JSON always holds three keys and sometimes a fourth.
        if (!ReportURL.heapDump.get(null, request).contains("yc-report-no-data.jsp?dumpType=hd")) {
            String hdURL = buildJSONURL(urlPrefix, www, YCrashDataType.HEAP_DUMP, apiKey);
            finResponse.put(HD_METRICS_URL, hdURL);
        }
        return finResponse.toString();
    }

    /**
     * Build YC RCA URL for the current storage
     */
    public static String buildRCAURL(HttpServletRequest request) {
        // Builds the same dashboard URL as buildFinResponse, except that the cloud report prefix
        // is not applied.
        StoreMan storeMan = StoreMan.getInstance(request);
        StringBuilder storageDirPath = storeMan.computeStorageDir(request, Workflow.RCA);
        WhereWhenWho www = storeMan.generateWWW(storageDirPath.toString(), false);

        String urlPrefix = ShareURLUtil.urlPrefix(request);
        String apiKey = request.getParameter("apiKey");
        String ycReportURL = new StringBuilder(urlPrefix).append("/").append(StoreMan.computeCrashReportURL(www)).toString();
        return ycReportURL;
    }

    private static String buildJSONURL(String urlPrefix, WhereWhenWho www, YCrashDataType dataType, String apiKey) {
        // The reader path already ends in a question mark, so the data type and API key are
        // appended as further parameters joined with ampersands.
        return new StringBuilder().append(urlPrefix).append("/").append(StoreMan.computeYCurl(YC_READER, www))
                .append("&dt=").append(dataType.getText())
                .append("&").append("apiKey").append("=").append(apiKey)
                .toString();
    }

    /**
     * Background job that runs after the response decision. It holds the child request so dump
     * packing and notifications see the same parameters as the servlet.
     */
    protected class FinThread extends RunnableJob {
        MockHttpServletRequest request;

        public FinThread(MockHttpServletRequest request) {
            this.request = request;
        }

        @Override
        public Object doWork() {
            try {
                s_logger.info("Fin thread started");
                // Dumps are packed first, and notifications run only if packing did not throw,
                // since an exception skips straight to the catch.
                DumpMan.packDumps(request);

                s_logger.info("Dumps packing call completed");
                if(LCFilter.isyCrashLicense()) {
                    s_logger.info("It's yCrashLicense. Notification will be processed");
                    //Check notifications and prepare notification entity objects
                    List<NotificationEntity> notifications = NotificationEngine.processIncident(request);
                    // A null notification list is stored as a count of zero.
                    request.setAttribute(NOTIFICATION_COUNT, notifications != null ? notifications.size() : 0);
                }
            } catch (Exception e) {
                s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
            }
            s_logger.info("Returning TRUE...");
            // Returns TRUE whether or not the work succeeded, and failures are only logged.
            return Boolean.TRUE;
        }
    }

    /**
     * Does nothing when the factory returns no connector. Project key, assignee and type come from
     * the connector's static properties only when those are loaded, and an unknown type name
     * throws and is logged.
     */
    public static void createTicket(HttpServletRequest parentRequest) {
        try {
            TicketConnector ticketConnector = TicketConnectorFactory.getTicketConnector();
            if (ticketConnector != null) {
                Ticket ticket = new Ticket();
                if (JiraTicketConnector.jiraProperties != null) {

                    ticket.setProjectKey(JiraTicketConnector.jiraProperties.getProperty("project-key"));
                    ticket.setAssignedTo(JiraTicketConnector.jiraProperties.getProperty("assigned-to"));
                    ticket.setType(Ticket.TYPE.valueOf(JiraTicketConnector.jiraProperties.getProperty("type")));
                }
                // Without an app parameter, the app name is read from the RCA storage directory's
                // metadata.
                String appName = parentRequest.getParameter("app");
                if (appName == null) {
                    StoreMan storeMan = StoreMan.getInstance(parentRequest);
                    MetaData metaData = storeMan.readMetaData(storeMan.computeStorageDir(parentRequest, Workflow.RCA).toString());
                    appName = metaData.getAppName();
                }
                ticket.setSummary(appName + " running on " + parentRequest.getParameter("de") + " - had a problem");
                // The description recomputes the fin response and takes its dashboard report URL,
                // so the ticket links to the same report the caller receives.
                ticket.setDescription(appName + " running on " + parentRequest.getParameter("de") + " - had a problem. yCrash root cause analysis report can be found here: " + new JSONObject(buildFinResponse(parentRequest)).get("dashboardReportURL"));
                ticket.setAppName(appName);

                ticketConnector.create(ticket);
            }
        } catch (Exception e) {
            s_logger.error("Failed to create ticket: " + ExceptionUtil.getDetails(e));
        }
    }

}
