/*
 * Handles the closing request of an M3 monitoring cycle. It reads the analysis output already
 * stored for the request: GC and thread-dump JSON, top output, application logs, access logs and
 * health-check files. It records their metrics through M3DataFacade and decides which processes
 * need a capture. Each processX step adds to two collections that doProcess owns: a set of
 * "capture command + PID" action strings and a map from PID to reason tags. A step skips any
 * reason for which M3ActionsManager reports a recent action. doProcess then narrows both to the
 * monitored PIDs, stamps each action one second apart, saves the history and answers with a JSON
 * M3FinResponse.
 */
package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.common.entity.OSType;
import com.renvalor.dao.LicenseeOrgDAOFactory;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.entity.LicenseeOrg;
import com.renvalor.entity.Org;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.connector.LicenseeOrgDAO;
import com.renvalor.framework.entity.Severity;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.AESUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YcLogErrorSettingsDAO;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.yccloud.entity.YcLogErrorSettings;
import com.renvalor.ycrash.analyzer.AccessLogAnalyzer1;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.dao.m3.ResponseTimeMetricsDAO;
import com.renvalor.ycrash.dao.m3.TopMetricsDAO;
import com.renvalor.ycrash.dao.m3.TransactionsDAO;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.accesslog.AccessLog2;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult2;
import com.renvalor.ycrash.entity.accesslog.analysis.TransactionDetails;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.entity.m3.M3ActionType;
import com.renvalor.ycrash.entity.m3.M3FinResponse;
import com.renvalor.ycrash.entity.m3.ResponseTimeMetrics;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;
import com.renvalor.ycrash.orchestrator.DiscardEngine;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.parser.HealthCheckParser;
import com.renvalor.ycrash.parser.accesslog.UniversalAccessLogParser;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.DiscardRuleSettings;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import io.cyrizo.entity.rule.Capture360Data;
import io.cyrizo.errorrule.LogErrorRuleSettings;
import io.cyrizo.errorrule.RuleBasedLogErrorFinder;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The servlet keeps no per-request fields; all state travels through method arguments, and the
 * only mutable static it reads is observationPeriodDuration.
 */
public class M3FinServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(M3FinServlet.class);
    /**
     * Request parameter giving the machine's CPU count; per-process CPU from top is divided by it,
     * and it defaults to 1 when the parameter is absent.
     */
    public static final String CPU_COUNT = "cpuCount";
    /**
     * Marker file name that createFIR places once per organisation segment under the M3 root
     * directory.
     */
    public static final String FIR = "fir.txt";
    /**
     * Tag that buildTagsByPID adds to every PID's tag set just before the response is serialised.
     */
    public static final String M3_TAG = "m3";
    /**
     * Prefix of the tag that processAppLogs adds, with the request's ts value appended, when
     * application-log errors trigger a capture.
     */
    public static final String APP_LOG_TAG = "log-error#";


    public static final String MONITER_MACRO_METRIC_ONLY = "monitorMacroMetricOnly";
    /**
     * History file name appended to the action-history directory; the same path receives both
     * normal and discarded actions through M3DataFacade.saveActions.
     */
    public static final String M3_ACTION_HISTORY = "m3-action-history.txt";
    /**
     * Request parameter listing PIDs joined by M3_APP_TOKEN_DELIMITER; getMonitoredPIDs and
     * getAppNames both split it.
     */
    public static final String PROCESS_IDS = "pids";
    /**
     * Request parameter with application names in the same order as the pids parameter, so element
     * i of each list belongs together.
     */
    public static final String M3_APP_TOKENS = "m3apptoken";
    public static final String M3_APP_TOKEN_DELIMITER = "($)";
    /**
     * Regex form of the delimiter: the parentheses and dollar sign are escaped so String.split
     * matches the literal three-character sequence.
     */
    public static final String M3_REGEX_APP_TOKEN_DELIMITER = "\\(\\$\\)";
    /**
     * System property consulted by getObservationPeriod only while the cached duration is null.
     */
    public static final String OBSERVATION_PERIOD = "observationPeriod";

    /**
     * GET and POST both go through doProcess, so the parameters can arrive either as a query
     * string or as form fields.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }


    /**
     * The steps run in a fixed order. GC and TD come first, then top, application logs, access
     * logs and health checks. Filtering, timestamping, saving, FIR creation and the response
     * follow. Every step adds to the same actions and tags, so a PID flagged by several sources
     * still yields a single action whose tag set merges all reasons.
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            s_logger.info("Received M3 Fin packet");
            // TreeSet keeps the action strings sorted and removes duplicates, so several triggers
            // for one PID collapse into one action.
            Set<String> actions = new TreeSet<>(); // capture command + PID
            // TreeMap keyed by PID string makes buildTagsByPID emit tag entries in PID order.
            Map<String, Set<String>> tags = new TreeMap<>(); //key=PID, value = GC, TD etc
            StoreMan storeMan = StoreMan.getInstance(request);
            String ou = getOrg(request, storeMan);
            StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3);
            // The two boolean flags ask StoreMan for a separate directory for the action history,
            // distinct from storagePath, which holds this request's uploaded artefacts.
            String m3ActionsHistoryStorageDir = storeMan.computeStorageDir(request, Workflow.M3,
                    Boolean.TRUE.booleanValue(), Boolean.FALSE.booleanValue()).toString();
            String m3ActionsHistoryStoragePath = m3ActionsHistoryStorageDir + M3_ACTION_HISTORY;
            // Hide/discard rules are loaded once and shared by the GC and TD steps so both apply
            // the same rules.
            DiscardSettings hideRules = DiscardRuleSettings.loadSettings(request);

            // This single Calendar is passed to every step. buildTimeStamps advances it by one
            // second per action, including the calls made through saveDiscardActions during GC and
            // TD processing. Later steps therefore see a slightly later time than the request's
            // ts.
            Calendar normalizedTime = normalizeTime(request);
            Map<String, String> appNames = getAppNames(request);
            // When macro-metrics-only monitoring is on, GC and thread-dump analysis is skipped
            // entirely; top, logs, access logs and health checks still run.
            if(!isMonitorMacroMetricOnly(request)) {
                processGC(storeMan, ou, request, storagePath, m3ActionsHistoryStoragePath, actions, tags,
                        normalizedTime, hideRules, appNames);
                processTD(storeMan, ou, request, storagePath, m3ActionsHistoryStoragePath, actions, tags,
                        normalizedTime, hideRules, appNames);
            }
            s_logger.info("Tags before top process: "+tags.toString());
            processTop(request,ou,m3ActionsHistoryStoragePath,actions,tags, normalizedTime, appNames);
            processAppLogs(storeMan, ou, request, storagePath, m3ActionsHistoryStoragePath, actions, tags,
                    normalizedTime, appNames);
            processAccessLogs(storeMan, ou, request, storagePath, actions, tags, normalizedTime, appNames);
            processHealthChecks(storeMan, ou, request, storagePath, actions, tags, normalizedTime,
                    appNames);
            s_logger.info("Tags after top process: "+tags.toString());
            // Actions and tags are cut down to the PIDs in the pids parameter; the tags map is
            // replaced in place, so the reference held here stays valid.
            actions = filterActions(request, actions, tags); // keep only actions of monitored PIDs
            // Timestamps are built after filtering, so there is exactly one per surviving action.
            Set<String> timeStamps = buildTimeStamps(actions, normalizedTime, request);
            // Saving happens before createFIR, so a first-incident action that createFIR adds is
            // not part of the stored history or of timeStamps.
            M3DataFacade.saveActions(storeMan, ou, m3ActionsHistoryStoragePath, actions, tags, timeStamps, appNames,
                    false, null, request);
            // createFIR may still add one action and tag to the same collections; those reach the
            // response built on the next line.
            createFIR(storeMan, actions, tags, appNames, request); // create FIR report if it doesn't exist yet
            // timezoneID is passed as received; convertToNative base64-decodes it.
            String finResponse = buildM3FinResponse(actions, tags, timeStamps, request.getParameter("timezoneID"));
            s_logger.info("m3Fin Response: " + finResponse);
            HttpResponseUtil.writeResponse(response, finResponse);

        } catch (Exception e) {
            s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
            HttpResponseUtil.writeResponse(response, "Failed to generate finResponse!");
        }

    }

    /**
     * When this returns true, doProcess skips GC and thread-dump processing; the value comes from
     * the MACRO_METRICS app setting for this request.
     */
    public static boolean isMonitorMacroMetricOnly(HttpServletRequest request){
        return AppSettings.MACRO_METRICS.get(request).getStatus();
    }

    /**
     * Ensures the first-incident marker exists. If there are no actions and the marker is still
     * missing, it also forces one capture so the very first report is produced. The collections
     * are mutated in place.
     */
    public void createFIR(StoreMan storeMan, Set<String> actions, Map<String, Set<String>> tags,
                          Map<String, String> appNames, HttpServletRequest request) {
        // The path uses YCReceiverServlet.computeOU(request), not the ou resolved by getOrg, so
        // the marker's location depends only on that computation.
        String firFilePath = new StringBuilder(storeMan.m3RootDir()).append(storeMan.separator())
                .append(StoreMan.pathSegment(YCReceiverServlet.computeOU(request))).append(storeMan.separator())
                .append(FIR).toString();
        // With real actions present, only the marker is created; the actions are left as they are.
        if(!actions.isEmpty()) {
            if (!storeMan.doesFileExist(firFilePath)) {
                storeMan.create(firFilePath, Arrays.asList("First Incident Report"));
            }
        } else {
            if (!storeMan.doesFileExist(firFilePath)) {
                storeMan.create(firFilePath, Arrays.asList("First Incident Report"));
                // The loop stops after the first entry; appNames is a HashMap, so which PID
                // receives the "first incident" capture is not fixed. An empty appNames creates
                // the marker but adds nothing.
                for (String pid : appNames.keySet()) {
                    actions.add(M3ActionType.CAPTURE.getCommand() + pid);
                    Set<String> tag = new TreeSet<String>();
                    tag.add("first incident");
                    tags.put(pid, tag);
                    break;
                }
            }
        }
    }

    /**
     * Keeps only CAPTURE actions whose PID appears in the pids parameter, and rebuilds tags to
     * hold just those PIDs. For example, pids "10($)20" with actions for 10 and 30 keeps only 10's
     * action and tags.
     */
    public static Set<String> filterActions(HttpServletRequest request, Set<String> actions,
                                            Map<String, Set<String>> tags) {
        // Null or empty actions are returned unchanged and tags are left untouched.
        if(actions==null || actions.size()==0) {
            return actions;
        }
        Set<String> filteredActions = new TreeSet<>();
        Map<String, Set<String>> filteredTags = new TreeMap<>();
        Set<String> monitoredPIDs = getMonitoredPIDs(request);
        // With no monitored PIDs, every action is dropped and tags is emptied.
        if(monitoredPIDs==null || monitoredPIDs.size()==0) {
            tags.clear();
            tags.putAll(filteredTags);
            return filteredActions;
        }
        for(String monitoredPID : monitoredPIDs) {
            for(String action : actions) {
                // Matching is exact string equality on command + PID, so an action keyed "n/a"
                // from device-level problems survives only if "n/a" is itself in the pids list.
                if(action.equals(M3ActionType.CAPTURE.getCommand() + monitoredPID)) {
                    filteredActions.add(action);
                    if(filteredTags.get(monitoredPID)==null) {
                        filteredTags.put(monitoredPID, new TreeSet<>());
                    }
                    filteredTags.get(monitoredPID).addAll(tags.get(monitoredPID));
                    // Because actions is a set, there is at most one matching string per PID; the
                    // break just ends the inner scan early.
                    break; // Even if there is multiple action for same pid take only one
                }
            }
        }
        // Clearing and refilling mutates the caller's map instead of returning a new one, because
        // doProcess keeps using the same reference.
        tags.clear();
        tags.putAll(filteredTags);
        return filteredActions;
    }

    /**
     * Splits the pids parameter on the literal "($)" delimiter into a sorted set; "101($)202"
     * gives {101, 202}. A missing or invalid parameter yields an empty set.
     */
    public static Set<String> getMonitoredPIDs(HttpServletRequest request) {
        Set<String> monitoredPIDs = new TreeSet<>();
        try {
            String pidsString = request.getParameter(PROCESS_IDS);
            if(!StringUtil.isValid(pidsString)) {
                return monitoredPIDs;
            }
            String[] pids = pidsString.split(M3_REGEX_APP_TOKEN_DELIMITER);
            for (String pid : pids) {
                monitoredPIDs.add(pid);
            }

            return monitoredPIDs;
        } catch (Exception e) {
            s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
        }
        return monitoredPIDs;
    }

    /**
     * Pairs each PID with the application name at the same index. For example, pids "101($)202"
     * with m3apptoken "web($)batch" gives {101=web, 202=batch}.
     */
    public static Map<String, String> getAppNames(HttpServletRequest request) {
        Map<String, String> appNames = new HashMap<>();
        try {
            String pidsString = request.getParameter(PROCESS_IDS);
            String appNamesString = request.getParameter(M3_APP_TOKENS);
            if(!StringUtil.isValid(pidsString)) {
                return appNames;
            }
            String[] pids = pidsString.split(M3_REGEX_APP_TOKEN_DELIMITER);
            // A missing m3apptoken parameter throws here; the catch below logs it and the method
            // returns an empty map.
            String[] appTokens = appNamesString.split(M3_REGEX_APP_TOKEN_DELIMITER);
            // If fewer names than PIDs arrive, indexing past appTokens throws mid-loop, and the
            // pairs added before that point are still returned.
            for (int index = 0; index < pids.length; index++) {
                appNames.put(pids[index], appTokens[index]);
            }
            return appNames;
        } catch (Exception e) {
            s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
        }
        return appNames;
    }
    /**
     * Runs top analysis for the request and applies the machine-wide CPU and memory checks. For
     * each monitored PID present in the task table, it stores CPU and memory metrics and then runs
     * the per-application threshold checks against the stored history.
     */
    protected static void processTop(HttpServletRequest request, String ou,
                                      String m3ActionsHistoryStoragePath, Set<String> actions,
                                      Map<String, Set<String>> tags, Calendar currentTime, Map<String, String> appNames) {

        YCrashResult ycResult = DeviceReportAnalyzer.doTopAnalysis(request, Workflow.M3);
        // Without a top result, neither system-wide nor per-process checks run.
        if(ycResult.getTopResult() == null) {
            return;
        }

        // CPU for one process in top can exceed 100 on multi-core hosts; dividing by cpuCount
        // brings it to a whole-machine percentage.
        int cpuCount = 1;
        if(StringUtil.isValid(request.getParameter(CPU_COUNT))) {
            cpuCount = Integer.parseInt(request.getParameter(CPU_COUNT));
        }

        // The ts parameter is required here; it has the form yyyy-MM-dd'T'HH-mm-ss, and splitting
        // on "T" separates the date from the dashed time.
        String timeStamp = request.getParameter("ts");
        String[] dateTime = timeStamp.split("T");
        // System-wide checks run once per request, before the per-process loop, and may add a
        // capture for every monitored application.
        takeActionsForSystemCPUMemory(ycResult.getTopResult(), actions, tags, appNames, request, ou, currentTime);

        for(Map.Entry<String, String> appName : appNames.entrySet()) {
            try {
                String processId = appName.getKey();
                // A non-numeric PID throws NumberFormatException; the catch is inside the loop, so
                // only that entry is skipped.
                Long pid = Long.parseLong(processId);
                TaskTableRow row = ycResult.getTopResult().getTable().get(pid);
                if(row == null) {
                    continue;
                }
                OSType osType = ycResult.getTopResult().getTopDataType();
                // CPU is normalised per core, for example 350 with cpuCount 4 gives 87.5. On
                // Windows the memory size column is stored, elsewhere the memory column.
                M3DataFacade.writeTopMetrics(request, ou, row.getCpu()/cpuCount,
                        osType.equals(OSType.WINDOWS) ? row.getMemorySize() : row.getMemory(), pid, appName.getValue(), osType);
                // The time part's dashes become colons, so "10-15-30" becomes "10:15:30", before
                // filterAndTakeActions normalises it to the request's time zone.
                filterAndTakeActions(actions, ou, tags, processId, currentTime, ycResult.getTopResult().getTopDataType(), dateTime[0]+"T"+dateTime[1].replace("-",":"), appName.getValue(), request);

            } catch (Exception e) {
                s_logger.error("Failed in processTop :" + ExceptionUtil.getBriefDetails(e));
            }
        }
    }

    /**
     * Checks machine memory and CPU against the system thresholds. When either is exceeded, it
     * adds a capture for every monitored application that has no recent action for that reason,
     * tagging it with the system reason.
     */
    public static void takeActionsForSystemCPUMemory(TopAnalysisResult topResult, Set<String> actions, Map<String, Set<String>> tags, Map<String,
            String> appNames, HttpServletRequest request, String ou, Calendar currentTime) {
        double memTotal = topResult.getFreeMemory() + topResult.getUsedMemory();
        // Usage is used / (free + used) * 100; for example, used 6 and free 2 gives 6 / 8 * 100 =
        // 75 percent.
        double memUsagePercent = topResult.getUsedMemory() / memTotal * 100;
        Set<String> memReason = new HashSet<>(1);
        memReason.add(M3ActionReasons.SYSTEM_MEMORY_UTILIZATION.getReason());
        // host is "pod|de" when a pod parameter is present, otherwise just de; the same key is
        // used in every recent-action lookup in this class.
        String host = (request.getParameter("pod") == null) ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de"));
        // The comparison is strictly greater, so usage equal to the threshold does not trigger a
        // capture.
        if (memUsagePercent > Threshold.SYSTEM_MEMORY_PERCENTAGE.value(request)) {
            for (Map.Entry<String, String> appName : appNames.entrySet()) {
                // The recent-action check is per application and per reason, so an earlier CPU
                // capture does not suppress a memory capture.
                if (!M3ActionsManager.isActionTakenRecentlyFromDB(ou, appName.getKey(), currentTime, memReason, host, appName.getValue())) {
                    actions.add(M3ActionType.CAPTURE.getCommand() + appName.getKey());
                    if (tags.get(appName.getKey()) == null) {
                        tags.put(appName.getKey(), new TreeSet<String>());
                    }
                    tags.get(appName.getKey()).addAll(memReason);
                }
            }
        }

        List<CPUTypeUsage> cpuStats = topResult.getCpuStats();
        Set<String> cpuReason = new HashSet<>(1);
        cpuReason.add(M3ActionReasons.SYSTEM_CPU_UTILIZATION.getReason());
        if (cpuStats != null) {
            for (CPUTypeUsage cpuStat : cpuStats) {
                // Only the idle row of the CPU statistics is used; utilisation is derived from it.
                if (cpuStat.getCpuType() == CPUType.id) {
                    // For example, idle 15 gives 100 - 15 = 85 percent used, compared strictly
                    // against the system CPU threshold.
                    float systemCPUUtilization = 100 - cpuStat.getUsage();
                    if (systemCPUUtilization > Threshold.SYSTEM_CPU_PERCENTAGE.value(request)) {
                        for (Map.Entry<String, String> appName : appNames.entrySet()) {
                            if (!M3ActionsManager.isActionTakenRecentlyFromDB(ou, appName.getKey(), currentTime, cpuReason, host, appName.getValue())) {
                                actions.add(M3ActionType.CAPTURE.getCommand() + appName.getKey());
                                if (tags.get(appName.getKey()) == null) {
                                    tags.put(appName.getKey(), new TreeSet<String>());
                                }
                                tags.get(appName.getKey()).addAll(cpuReason);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns records of the form "time=CPU:12.5;MEM:40" into a map from metric name to values in
     * record order. Two such records give {CPU=[12.5, 13.0], MEM=[40, 41]}.
     */
    public static Map<String, List<String>> getValues(List<String> contents) {
        Map<String, List<String>> values = new HashMap<>();

        for (String content : contents) {
            // Takes the text between the first and second "=", so a record without "=" throws
            // ArrayIndexOutOfBoundsException to the caller.
            String cpuMem = content.split("=")[1];
            String[] cpuMemValues = cpuMem.split(";");

            for (String cpuMemValue : cpuMemValues) {
                // Each pair must be "name:value"; a pair lacking ":" throws here as well.
                String[] value = cpuMemValue.split(":");
                if (values.get(value[0]) == null) {
                    values.put(value[0], new ArrayList<>());
                }
                values.get(value[0]).add(value[1]);
            }

        }
        return values;
    }

    /**
     * Keeps metric records whose leading HH-mm-ss time falls within start..end, both bounds
     * included. Header lines carrying the date, time zone or OS type are skipped.
     */
    public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, LocalTime start, LocalTime end) {

        List<String> filteredContents = new ArrayList<>();
        s_logger.info("startTime: " + start.toString());
        s_logger.info("endTime: " + end.toString());
        for (String metric : allMetrics) {
            if (metric.contains("Date:") || metric.contains("timezoneID:") || metric.contains("OSType:"))
                continue;
            String[] metrics = metric.split("=");
            // The dashed time key becomes HH:mm:ss so LocalTime can parse it; a record whose key
            // is not a valid time throws to the caller.
            LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
            // Only times of day are compared, so when start is later than end (a window crossing
            // midnight) no record can match.
            if (!metricTime.isBefore(start) && !metricTime.isAfter(end)) {
                filteredContents.add(metric);
            }
        }
        return filteredContents;
    }

    /**
     * Estimates the sampling interval in seconds from the time keys of list entries 3 and 4, with
     * a floor of 120. For example, 10:00:00 to 10:01:00 is 60 s and returns 120, while 10:00:00 to
     * 10:05:00 returns 300.
     */
    protected static long getInterval(List<String> contents) {
        String[] startTime = contents.get(3).split("=");
        String[] endTime = contents.get(4).split("=");
        s_logger.info("startTime: " + startTime.toString() + "endDTime: " + endTime.toString());
        LocalTime startLocalTime = LocalTime.parse(startTime[0].replace("-", ":"));
        LocalTime endLocalTime = LocalTime.parse(endTime[0].replace("-", ":"));

        // A negative difference, when the second time is earlier, is also below 120 and so becomes
        // 120.
        long timeInterval = ChronoUnit.SECONDS.between(startLocalTime, endLocalTime);
        if (timeInterval < 120) {
            return 120;
        } else if (timeInterval > 120) {
            return timeInterval;
        }
        return timeInterval;
    }

    /**
     * Same 120-second floor as getInterval, measured between the first two database timestamps;
     * fewer than two timestamps gives 0.
     */
    protected static long getTimeInterval(List<LocalDateTime> contents) {

        if (contents.size() <= 1)
            return 0;

        long timeInterval = ChronoUnit.SECONDS.between(contents.get(0), contents.get(1));
        if (timeInterval < 120) {
            return 120;
        } else if (timeInterval > 120) {
            return timeInterval;
        }
        return timeInterval;
    }


    /**
     * File-based variant: for each metrics file it estimates the sampling interval and keeps
     * records inside the observation window that ends at time. It returns null when sampling is
     * frequent enough to expect several records but at most one was found.
     */
    private static Map<String, List<String>> getFilteredMetrics(List<String> metricsFilePaths, StoreMan storeMan, String time) {
        Map<String, List<String>> metrics = new HashMap<>();

        try {
            for (String metricsFilePath : metricsFilePaths) {
                List<String> metricContents = storeMan.read(metricsFilePath);
                // Files with fewer than four lines cannot supply the records getInterval reads and
                // are skipped.
                if (metricContents.size() < 4)
                    continue;
                long m3Frequency = getInterval(metricContents);
                long timeInterval = getObservationPeriod();
                LocalTime currentTime = LocalTime.parse(time.replace("-", ":"));
                // The observation period is in milliseconds; multiplying by 1,000,000 gives
                // nanoseconds, so 360000 ms moves the start back 360 seconds.
                LocalTime startTime = currentTime.minusNanos((timeInterval) * 1000000); //milli sec to nano
                List<String> filteredMetrics = filterRecordsBySameDayTime(metricContents, startTime, currentTime);
                // Example: interval 120 s gives 120000 ms, which is within a 360000 ms window, so
                // one or zero records there yields null.
                if (m3Frequency*1000 <= timeInterval && filteredMetrics.size() <= 1) {
                    return null;
                }
                // Each file overwrites metrics, so with several files only the last one's values
                // are returned.
                metrics = getValues(filteredMetrics);
            }
            return metrics;
        } catch(Exception e) {
            s_logger.error("Failed to filter the top metrics: "+ExceptionUtil.getDetails(e));
        }
        return metrics;
    }

    /**
     * Database-based variant used by filterAndTakeActions. It fetches this process's top metrics
     * between time minus the observation period and time. It returns null when samples should be
     * dense enough to have more than one CPU value but only one or none exists.
     */
    private static Map<String, List<String>> getFilteredMetrics(String ou, String time, Long processId, String appName ) {
        Map<String, List<String>> filteredMetrics = new HashMap<>();

        try {
            long timeInterval = getObservationPeriod();
            //time ==> yyyy-MM-dd'T'HH-mm-ss
            String[] timestamp = time.split("T");
            // Converts "yyyy-MM-dd'T'HH-mm-ss" into ISO "yyyy-MM-dd'T'HH:mm:ss", which
            // LocalDateTime.parse accepts without a formatter.
            time = timestamp[0]+"T"+timestamp[1].replace("-",":");
            LocalDateTime currentTime = LocalDateTime.parse(time);
            LocalDateTime startTime = currentTime.minusNanos((timeInterval) * 1000000);

            List<LocalDateTime> timestamps = new ArrayList<>();
            TopMetricsDAO topMetricInstance = M3DataDAOFactory.getTopMetricInstance();
            // timestamps is passed empty and read afterwards by getTimeInterval; if it stays empty
            // or holds one entry, the frequency is 0.
            filteredMetrics = topMetricInstance.getFilteredMetrics(ou, startTime.toString(), currentTime.toString(), processId, appName, timestamps );

            long m3Frequency = getTimeInterval(timestamps);

            // Example: samples 600 s apart give 600000 ms, more than the 360000 ms window, so even
            // a single value is returned; with 120 s spacing at least two CPU values are needed.
            if (m3Frequency*1000 > timeInterval || filteredMetrics.get("CPU").size() > 1 ) {
                return filteredMetrics;
            }
            return null;
        } catch(Exception e) {
            s_logger.error("Failed to filter the top metrics: "+ExceptionUtil.getDetails(e));
        }
        return filteredMetrics;
    }
    /**
     * Observation window in milliseconds shared by all requests; 360000 ms is six minutes.
     */
    public static Long observationPeriodDuration = 360000L;
    public static final String CPU = "CPU";
    public static final String MEM = "MEM";
    public static final String MEMORY = "memory";
    private static final String HEALTH_CHECK_FILENAME = "healthCheckEndpoint.";
    private static final String HEALTH_CHECK_TAG = "Health Check";
    /**
     * Sentinel returned when no PID can be extracted; device-level problems use it as their action
     * key.
     */
    public static final String NOT_AVAILABLE = "n/a";
    /**
     * Marks the end of the PID text inside an RCA header description.
     */
    public static final String MARKUP_START = "<";

    /**
     * Returns the cached observation window in milliseconds. The field starts at 360000, so the
     * system-property path below runs only if the field has been set to null elsewhere.
     */
    public static long getObservationPeriod() {
        try {
            if(observationPeriodDuration == null) {
                String observationPeriod = System.getProperty(OBSERVATION_PERIOD);
                if(!StringUtil.isValid(observationPeriod)) return observationPeriodDuration;
                TimeFilterInput op = TimeFilterInputParser.parseBeforeEndTime(observationPeriod);
                int timePeriod = op.getTimePeriod();
                TimeUnitType timeUnit = op.getTimeUnit();

                switch (timeUnit) {
                    case DAY:
                    case DAYS:
                        observationPeriodDuration = (long) (timePeriod * 24 * 60 * 60 * 1000);
                    case HOUR:
                    case HOURS:
                        observationPeriodDuration = (long) (timePeriod * 60 * 60 * 1000);
                    case MINUTE:
                    case MINUTES:
                        observationPeriodDuration = (long) (timePeriod * 60 * 1000);
                    case SECOND:
                        observationPeriodDuration = (long) (timePeriod * 1000);
                }
                observationPeriodDuration = 360000L;
            }
        } catch (Exception e) {
            s_logger.error("Failed in getObservationPeriod()");
        }
        return observationPeriodDuration;
    }

    /**
     * Adds a capture for processId tagged with reason unless an action for this PID, reason, host
     * and app was taken recently.
     */
    private static void createActions(String ou, Set<String> actions, Map<String, Set<String>> tags, String processId, Set<String> reason, Calendar currentTime, String host, String app) {
        if (!M3ActionsManager.isActionTakenRecentlyFromDB(ou, processId, currentTime, reason, host, app)) {
            actions.add(M3ActionType.CAPTURE.getCommand() + processId);
            if (tags.get(processId) == null) {
                tags.put(processId, new TreeSet<>());
            }
            tags.get(processId).addAll(reason);
        }
    }

    /**
     * Returns true only when there is at least one value and every value is at or above the
     * threshold. For example, threshold 80 with [85, 90, 79] returns false, while [80, 95] returns
     * true. Memory checks always return false on non-Linux hosts.
     */
    private static Boolean checkMetrics(List<String> filteredValues, float threshold, int cpuCount, OSType osType, String dataType) {
        if (dataType.equals(MEMORY) && osType != OSType.LINUX ) {
            return Boolean.FALSE;
        }
        if (filteredValues != null && !filteredValues.isEmpty()) {
            // Check if all values are at or above the threshold
            for (String value : filteredValues) {
                // Values are parsed as floats; a non-numeric value throws to filterAndTakeActions,
                // which logs it and takes no action.
                float metricValue = Float.parseFloat(value);
                if (metricValue < threshold) {
                    return Boolean.FALSE;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the per-application CPU and memory thresholds to the stored top history inside the
     * observation window ending at time. Each high metric becomes its own capture reason, subject
     * to the recent-action check.
     */
    public static void filterAndTakeActions (Set<String> actions, String ou, Map<String, Set<String>> tags, String processId,
                                             Calendar currentTime, OSType osType, String time, String appName, HttpServletRequest request) {
        try {
            float cpuThreshold = Threshold.APP_CPU_PERCENTAGE.value(appName, request);
            float memoryThreshold = Threshold.APP_MEMORY_PERCENTAGE.value(appName, request);
            int cpuCount = 1;
            if(StringUtil.isValid(request.getParameter(CPU_COUNT))) {
                cpuCount = Integer.parseInt(request.getParameter(CPU_COUNT));
            }
            String host = (request.getParameter("pod") == null) ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de"));

            // The time is normalised with the request's timezoneID before querying, so the window
            // is compared in the same time basis as the stored metrics.
            time = TimeNormalizer.normalizeTimestamp(time, request.getParameter("timezoneID"));

            Map<String, List<String>> topFilterdValues = getFilteredMetrics(ou, time, Long.parseLong(processId), appName);

            // A null map means too few samples to judge a sustained breach, so no action is taken.
            if (topFilterdValues != null) {
                // Check if all CPU and Memory usage values reach the respective thresholds
                Boolean isCpuUtilizationHigh = checkMetrics(topFilterdValues.get(CPU), cpuThreshold, cpuCount, osType, CPU);

                if (isCpuUtilizationHigh) {
                    Set<String> cpuTag = new TreeSet<>();
                    cpuTag.add(M3ActionReasons.APP_CPU_UTILIZATION.getReason());
                    createActions(ou, actions, tags, processId, cpuTag, currentTime, host, appName);
                }
                // Memory uses a CPU count of 1; only the CPU check receives the request's count.
                Boolean isMemoryUtilizationHigh = checkMetrics(topFilterdValues.get(MEM), memoryThreshold, 1, osType, MEMORY);
                if (isMemoryUtilizationHigh) {
                    Set<String> memTag = new TreeSet<>();
                    memTag.add(M3ActionReasons.MEMORY_UTILIZATION.getReason());
                    createActions(ou, actions, tags, processId, memTag, currentTime, host, appName);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to filterAndTakeActions : "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Adds captures for device-wide RCA problems (those whose header names no process). They are
     * keyed by the "n/a" PID and tagged with the reason derived from the header text. Nothing
     * happens when generic actions are disabled.
     */
    protected static void createActionsForDeviceGenericProblems(YCrashResult ycResult,
                                                                Set<String> actions,
                                                                Map<String, Set<String>> tags,
                                                                Boolean isGenericActionsEnabled) {
        if (!isGenericActionsEnabled) {
            return;
        }
        // Device problems like "Low on entropy", "Available page cache is very low"
        ProblemPrinter rcaReport = ycResult.getRcaReport();
        // Retrieve device level problems
        Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = rcaReport.getDeviceProblemCountMap();
        Collection<List<ProblemCountDescription>> values = deviceProblemCountMap.values();
        Iterator<List<ProblemCountDescription>> iterator = values.iterator();
        while(iterator.hasNext()) {
            List<ProblemCountDescription> problemCountDescriptions = iterator.next();
            Iterator<ProblemCountDescription> problemsIterator = problemCountDescriptions.iterator();
            while (problemsIterator.hasNext()) {
                ProblemCountDescription problemCountDescription = problemsIterator.next();
                String headerDescription = problemCountDescription.getHeaderDescription();
                // If header description doesn't have process id, then it is device generic level problem.
                String processId = extractProcessIdFromHeader(headerDescription);
                // Problems tied to a specific process are skipped here; only headers without a PID
                // continue.
                if (!processId.equals(NOT_AVAILABLE)) {
                    continue;
                }
                // The action key is the "n/a" sentinel, so filterActions keeps it only if "n/a" is
                // among the monitored PIDs.
                actions.add(M3ActionType.CAPTURE.getCommand() + processId);
                if (tags.get(processId) == null) {
                    tags.put(processId, new TreeSet<String>());
                }
                tags.get(processId).add(M3ActionReasons.getActionReason(headerDescription).getReason());

            }
        }
    }

    // @desc apply discard/hide rules while capturing the diamonds
    protected static void processGC(StoreMan storeMan, String ou, HttpServletRequest request, StringBuilder storagePath, String m3ActionsHistoryStoragePath,
                                    Set<String> actions, Map<String, Set<String>> tags, Calendar currentTime,
                                    DiscardSettings hideRules, Map<String, String> appNames) {
        // For each stored GC JSON response, this writes GC metrics and collects fatal and problem
        // tags as reasons. It skips PIDs with a recent action for those reasons. A capture is
        // added only when the response has a valid problem that survives the hide rules; otherwise
        // any discard reasons are recorded as a discarded action.
        try {
            List<String> gcJsonFilePaths = storeMan.filterFiles(storagePath.toString(), YCrashDataType.GC.fileName());
            if (gcJsonFilePaths == null || gcJsonFilePaths.size() == 0) {
                s_logger.info("There are no gc-api-response.json files in: " + storagePath.toString());
                return;
            }

            for (String gcJsonFilePath : gcJsonFilePaths) {
                // The PID is the file-name prefix before the first "-"; a name without one yields
                // "n/a".
                String processId = extractProcessId(storeMan, gcJsonFilePath);
                List<String> gcJson = storeMan.read(gcJsonFilePath);
                // The whole JSON document is expected on the first line of the file.
                GCEasyJSONResponse gcResponse = new Gson().fromJson(gcJson.get(0), GCEasyJSONResponse.class);
                // Metrics are written before any decision, so the history is kept even when no
                // capture follows.
                M3DataFacade.writeGCMetrics(request, ou, gcResponse, processId, appNames.get(processId));

                Set<String> reasons = new HashSet<>();
                if (gcResponse.getFatalTags() != null) {
                    reasons.addAll(gcResponse.getFatalTags());
                }
                if (gcResponse.getProblemTags() != null) {
                    reasons.addAll(gcResponse.getProblemTags());
                }
                String host = (request.getParameter("pod") == null) ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de"));
                // The recent-action check uses the full reason set; an empty set is passed through
                // as is.
                if (M3ActionsManager.isActionTakenRecentlyFromDB(ou, processId, currentTime, reasons, host, appNames.get(processId))) {
                    continue;
                }
                // discard diamond image creations
                Set<String> discardReason = new TreeSet<>();
                boolean isValidProblems = isValidProblems(gcResponse);
                HashMap<String, Severity> discardedIssues = new HashMap<>();
                // Discard rules are consulted only for valid problems; otherwise canDisplayError
                // is not called and discardReason stays empty, so nothing is recorded as
                // discarded.
                boolean canDisplayError = (isValidProblems) ?(canDisplayError(gcResponse, hideRules, appNames.get(processId), discardReason, discardedIssues)) : Boolean.FALSE;
                if (canDisplayError) {
                    actions.add(M3ActionType.CAPTURE.getCommand() + processId);
                    // Without fatal or problem tags, the capture is still tagged with the generic
                    // GC reason so it never carries an empty tag set.
                    if (reasons.isEmpty()) {
                        if (tags.get(processId) == null) {
                            tags.put(processId, new TreeSet<String>());
                        }
                        tags.get(processId).add(M3ActionReasons.GC.getReason());
                    } else {
                        if (tags.get(processId) == null) {
                            tags.put(processId, new TreeSet<String>());
                        }
                        tags.get(processId).addAll(reasons);
                    }
                } else {
                    // Problems hidden by rules are still logged to the history as discarded
                    // actions; this also advances the shared Calendar by one second.
                    if(!discardReason.isEmpty()) {
                        // DiscardActions
                        saveDiscardActions(storeMan, ou, m3ActionsHistoryStoragePath, currentTime, processId, appNames, discardReason, request);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to processGC(): " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * For each stored access log, this parses the file, writes response-time and transaction
     * metrics, and then checks the stored history in the observation window for sustained overall
     * or per-transaction slowness. Any breach becomes a capture reason for that PID.
     */
    protected static void processAccessLogs(StoreMan storeMan,
                                            String ou,
                                            HttpServletRequest request,
                                            StringBuilder storagePath,
                                            Set<String> actions,
                                            Map<String, Set<String>> tags,
                                            Calendar currentTime, Map<String, String> appNames) {
        List<String> accessLogFilePaths = storeMan.filterFiles(storagePath.toString(),
                YCrashDataType.ACCESS_LOG.fileName());
        if (accessLogFilePaths == null || accessLogFilePaths.size() == 0) {
            s_logger.info("There are no accessLog files in: " + storagePath.toString());
            return;
        }

        String timeStamp = request.getParameter("ts");
        // ts must be present here; a missing value throws before any file is handled, and the
        // exception propagates to doProcess.
        String[] dateTime = timeStamp.split("T");
        for (String accessLogFilePath : accessLogFilePaths) {
            String processId = extractProcessId(storeMan, accessLogFilePath);
            List<String> accessLogContents = storeMan.read(accessLogFilePath);
            if(accessLogContents == null || accessLogContents.isEmpty()) {
                continue;
            }

            AccessLogAnalysisResult2 accessLogResult;
            try {
                // The first line of the file describes the log format and configures the parser;
                // the remaining lines are the entries.
                UniversalAccessLogParser universalAccessLogParser = new UniversalAccessLogParser(accessLogContents.get(0));
                AccessLog2 accessLog = universalAccessLogParser.parseContents(accessLogContents.subList(1, accessLogContents.size()));
                accessLogResult = AccessLogAnalyzer1.analyze(accessLog);
            } catch (Exception e) {
                s_logger.error("Failed to parse access log " + accessLogFilePath + ": " + ExceptionUtil.getBriefDetails(e));
                // A file that fails to parse is skipped without affecting the other files.
                continue;
            }
            // Metrics are written before the breach check, so the database query in
            // takeActionsForRTBreach can include this cycle's sample.
            M3DataFacade.writeResponseTime(request, ou, accessLogResult, processId, appNames.get(processId));
            M3DataFacade.writeTransactions(request, ou, accessLogResult, processId, appNames.get(processId));

            Set<String> reasons = new HashSet<>();
            String time = dateTime[0]+"T"+dateTime[1].replace("-",":");
            String host = (request.getParameter("pod") == null) ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de"));

            // reasons is filled in place; on any internal failure it stays empty and the file
            // produces no action.
            takeActionsForRTBreach(appNames.get(processId), host, time, ou, processId, request.getParameter("timezoneID"), request, reasons);
            // Both a recent action for these reasons and an empty reason set skip the PID.
            if (M3ActionsManager.isActionTakenRecentlyFromDB(ou, processId, currentTime, reasons, host, appNames.get(processId)) || reasons.isEmpty()) {
                continue;
            }

            actions.add(M3ActionType.CAPTURE.getCommand() + processId);
            if (tags.get(processId) == null) {
                tags.put(processId, new TreeSet<String>());
            }
            tags.get(processId).addAll(reasons);
        }
        return;
    }

    /**
     * Adds "Slow Response Time" when every response-time sample in the window is at or above the
     * app's overall threshold. It also adds a per-transaction reason when a transaction's average
     * in the window exceeds its configured threshold.
     */
    private static void takeActionsForRTBreach(String appName, String host, String time, String ou, String pid,
                                               String tz, HttpServletRequest request, Set<String> reasons) {
        try {
            long observationPeriod = getObservationPeriod();
            // Normalises the dashed timestamp to the request's time zone, then converts the time
            // part to colons for ISO parsing.
            time = TimeNormalizer.normalizeTimestamp(time, tz);
            String[] timestamp = time.split("T");
            time = timestamp[0]+"T"+timestamp[1].replace("-",":");
            LocalDateTime currentTime = LocalDateTime.parse(time);
            LocalDateTime startTime = currentTime.minusNanos((observationPeriod) * 1000000);

            ResponseTimeMetricsDAO responseTimeDAO = M3DataDAOFactory.getResponseTimeMetricsDAO();
            // This query receives the base64-decoded time zone id, while the transactions query
            // below receives the raw parameter value.
            List<ResponseTimeMetrics> rtMetrics = responseTimeDAO.selectAllByStartEndTimeAndAppNameAndOrgAndJVM(appName,
                    ou, startTime.toString(), currentTime.toString(), CodecUtil.base64Decode(tz),
                    Long.parseLong(pid), host);

            TransactionsDAO transactionsDAO = M3DataDAOFactory.getTransactionsDAO();
            List<TransactionDetails> transactions = transactionsDAO.selectAllByStartEndDateAndAppAndHost(appName, ou, startTime.toString(), currentTime.toString(), tz, host);
            long m3Frequency = getRTTimeInterval(rtMetrics);
            // Too little data ends the check: when samples are at most the window apart and there
            // are one or none, no reason is added. With zero samples the frequency is 0, so this
            // always returns.
            if ((m3Frequency*1000 <= observationPeriod) && rtMetrics.size() <= 1) {
                return;
            }
            boolean isOverAllRTBreached = Boolean.TRUE;
            // One sample below the threshold clears the overall breach; with thresholds of 500 and
            // samples [700, 650, 480], no overall reason is added.
            for (ResponseTimeMetrics rtMetric : rtMetrics) {
                if (rtMetric.getResponseTime() < Threshold.OVERALL_RESPONSE_TIME.value(appName, request)) {
                    isOverAllRTBreached = Boolean.FALSE;
                    break;
                }
            }
            if(isOverAllRTBreached) {
                reasons.add("Slow Response Time");
            }
            Map<String, Float> mapTransactions = mapTransactions(transactions);
            Map<String, Float> transactionsThreshold = Threshold.getTranscationResponseDetails(appName, request);

            if (transactionsThreshold != null && !transactionsThreshold.isEmpty()) {
                for (Map.Entry<String, Float> tnxThresholds : transactionsThreshold.entrySet()) {
                    Float rt = mapTransactions.get(tnxThresholds.getKey());
                    if(rt!=null) {
                        // Averages must be strictly above the threshold; a transaction with no
                        // data in the window is ignored.
                        if(rt>tnxThresholds.getValue()) {
                            reasons.add("Slow Response Time for "+tnxThresholds.getKey());
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            s_logger.error("Failed to find the breaches in response time: "+ ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Groups transaction records by name and averages their response times; for example, [100,
     * 200] for "login" gives login=150. Null or empty input gives an empty map.
     */
    private static Map<String, Float> mapTransactions(List<TransactionDetails> tnxDetails) {
        Map<String, Float> transactions = new HashMap<>();
        if (tnxDetails == null || tnxDetails.isEmpty()) {
            return transactions;
        }
        Map<String, List<Float>> tnx = new HashMap<>();
        tnxDetails.stream().forEach(e -> {
            if (tnx.get(e.getTransactionName())==null){
                tnx.put(e.getTransactionName(), new ArrayList<>());
            }
            tnx.get(e.getTransactionName()).add(e.getResponseTime());
        });

        tnx.entrySet().stream().forEach( e -> {
            float avgRT = (float) (e.getValue().stream().mapToDouble(Float::floatValue).sum()/e.getValue().size());
            transactions.put(e.getKey(), avgRT);
        });
        return transactions;
    }

    protected static long getRTTimeInterval(List<ResponseTimeMetrics> contents) {

        if (contents.size() <= 1)
            return 0;

        // Both timestamps are read as UTC LocalDateTime, so the difference is unaffected by the
        // JVM's default zone.
        long timeInterval = ChronoUnit.SECONDS.between(contents.get(0).getTimeStamp().toInstant().atZone(ZoneId.of("UTC")).toLocalDateTime(), contents.get(1).getTimeStamp().toInstant().atZone(ZoneId.of("UTC")).toLocalDateTime());
        if (timeInterval < 120) {
            return 120;
        } else if (timeInterval > 120) {
            return timeInterval;
        }
        return timeInterval;
    }


    /**
     * Records one discarded capture for processId with the given reasons in the history file, with
     * the discarded flag set. buildTimeStamps moves currentTime forward by one second as a side
     * effect.
     */
    private static void saveDiscardActions(StoreMan storeMan, String ou, String m3ActionsHistoryStoragePath, Calendar currentTime, String processId,
                                           Map<String, String> appNames, Set<String> discardReason, HttpServletRequest request) {
        try {
            Set<String> discardedAction = new TreeSet<>();
            Map<String, Set<String>> discardedReasons = new HashMap<>();
            discardedReasons.put(processId, discardReason);
            discardedAction.add(M3ActionType.CAPTURE.getCommand() + processId);
            M3DataFacade.saveActions(storeMan, ou, m3ActionsHistoryStoragePath, discardedAction, discardedReasons,
                    buildTimeStamps(discardedAction, currentTime, request), appNames, Boolean.TRUE, null, null);
        } catch (Exception e) {
            s_logger.error("Failed to saveDiscardActions(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns false when the GC report has no problem. It also returns false for jstat-parsed
     * reports whose only problem is the excessive-GC-time message, so that message alone never
     * triggers a capture. Any exception also gives false.
     */
    private static boolean isValidProblems(GCEasyJSONResponse gcResponse) {
        try {
            if (!gcResponse.getIsProblem()) {
                return Boolean.FALSE;
            }

            if (gcResponse.getParserType() == GCParserType.JStatParser) {
                for (String problem : gcResponse.getProblem()) {
                    if (problem.contains("Our analysis tells that your application is spending too much time on GC")) {
                        if (gcResponse.getProblem().size() == 1) {
                            return Boolean.FALSE;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns true as soon as one fatal problem, or failing that one danger problem, is still
     * displayable after the hide rules. DiscardEngine fills discardReason and discardedIssues for
     * the problems it hides along the way.
     */
    protected static boolean canDisplayError(GCEasyJSONResponse gcResponse, DiscardSettings hideRules, String appName, Set<String> discardReason,
                                             HashMap<String, Severity> discardedIssues) {
        try {
            // at least one displayable fatal problem
            if (DiscardEngine.canDisplayAtleastOneError(gcResponse.getFatals(), hideRules, appName, discardReason,
                    Severity.FATAL, discardedIssues)) {
                return Boolean.TRUE;
            }
            // at least one displayable danger problem
            if (DiscardEngine.canDisplayAtleastOneError(gcResponse.getProblem(), hideRules, appName, discardReason,
                    Severity.DANGER, discardedIssues)) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed in canDisplayError(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    // @desc apply discard/hide rules while capturing TD's
    protected static void processTD(StoreMan storeMan, String ou, HttpServletRequest request, StringBuilder storagePath, String m3ActionsHistoryStoragePath,
                                    Set<String> actions, Map<String, Set<String>> tags, Calendar currentTime,
                                    DiscardSettings hideRules, Map<String, String> appNames) {
        // For each stored thread-dump JSON response, this writes TD metrics and gathers problem
        // tags through YCFinServlet.getTDProblemTags with the hide rules applied. It skips PIDs
        // with a recent action and adds a capture only when a severe or fatal problem survives the
        // rules.
        try {
            List<String> tdJsonFilePaths = storeMan.filterFiles(storagePath.toString(), YCrashDataType.THREAD_DUMP.fileName());
            if (tdJsonFilePaths == null || tdJsonFilePaths.size() == 0) {
                s_logger.info("There are no ft-api-response.json files in: " + storagePath.toString());
                return;
            }

            for (String tdJsonFilePath : tdJsonFilePaths) {
                String processId = extractProcessId(storeMan, tdJsonFilePath);
                List<String> tdJson = storeMan.read(tdJsonFilePath);
                FastThreadJSONResponse ftResponse = new Gson().fromJson(tdJson.get(0), FastThreadJSONResponse.class);
                M3DataFacade.writeTDMetrics(request, ou, ftResponse, processId, appNames.get(processId));
                // These reasons come from YCFinServlet's variant, which takes the hide rules, not
                // from getTDProblemTags in this class.
                Set<String> reasons = YCFinServlet.getTDProblemTags(ftResponse, hideRules, appNames.get(processId));
                String host = (request.getParameter("pod") == null) ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de"));
                if (M3ActionsManager.isActionTakenRecentlyFromDB(ou, processId, currentTime, reasons, host, appNames.get(processId))) {
                    continue;
                }
                // discard TD's
                if (!isProblemsExistsInTD(ftResponse, ou, hideRules, appNames.get(processId), processId, storeMan,
                        m3ActionsHistoryStoragePath, currentTime, appNames, request)) {
                    continue;
                }

                actions.add(M3ActionType.CAPTURE.getCommand() + processId);
                // With no tags, the generic thread-dump reason is used so the capture never has an
                // empty tag set.
                if (reasons.isEmpty()) {
                    if (tags.get(processId) == null) {
                        tags.put(processId, new TreeSet<String>());
                    }
                    tags.get(processId).add(M3ActionReasons.THREAD_DUMP.getReason());
                } else {
                    if (tags.get(processId) == null) {
                        tags.put(processId, new TreeSet<String>());
                    }
                    tags.get(processId).addAll(reasons);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to processTD(): " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Resolves the organisation unit string that keys storage and history. In the cloud offering
     * it is the org id, AES-encrypted and base64-encoded. Otherwise it is the licensee name when
     * one exists, else the same encrypted id. Without any org it is StoreMan's default.
     */
    public static String getOrg(HttpServletRequest request, StoreMan storeMan) {
        String ou = null;
        Org org = getOrgFromRequest(request);
        if (org != null) {
            if (AppOffering.isYCCloud()) {
                return ou = CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(org.getOrgId()),
                        "REPLACE_WITH_AES_KEY"));
            } else {
                LicenseeOrgDAO licenseeOrgDao = LicenseeOrgDAOFactory.getLicenseeOrgDao();
                LicenseeOrg licenseeOrg = licenseeOrgDao.selectByOrgId(org.getOrgId());
                if (licenseeOrg != null) {
                    ou = licenseeOrg.getLicensee_name();
                }else{
                    ou = CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(org.getOrgId()),
                            "REPLACE_WITH_AES_KEY"));
                }
                s_logger.info("OU from ORG: " + ou);
            }
        } else {
            ou = storeMan.defaultOU(null);
            s_logger.info("Default OU: " + ou);
        }
        return ou;
    }

    /**
     * Uses the org attached by CloudUtil when present. Otherwise it reads the API key: when the
     * key contains "@", the part before it is decrypted into a numeric org id. If decryption or
     * parsing fails, that part is looked up as an org name instead. Keys without "@" yield null.
     */
    public static Org getOrgFromRequest(HttpServletRequest request) {
        Org org = CloudUtil.getOrg(request);
        if (org == null) {
            String apiKey = APIServlet.getAPIKey(request);
            if(!StringUtil.isValid(apiKey)) {
                s_logger.info("apiKey is not valid in getOrgFromRequest() - "+apiKey);
                return org;
            };
            if (apiKey.contains("@")) {
                try {
                    String[] parts = apiKey.split("@");
                    String orgPart = parts[0];
                    if (!StringUtil.isValid(orgPart))
                        return org;
                    OrgDAO orgDAO = OrgDAOFactory.getOrgDAO();
                    try {
                        // Decryption and integer parsing share one try, so any failure there falls
                        // through to the name lookup below.
                        int orgId = Integer.parseInt( AESUtil.decrypt(CodecUtil.base64Decode(orgPart),
                                "REPLACE_WITH_AES_KEY"));
                        org = orgDAO.selectByOrgId(orgId);
                        return org;
                    } catch (Exception e) {
                        org = orgDAO.selectByOrgName(orgPart);
                        return org;
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to get org by userId and userNo - " + ExceptionUtil.getBriefDetails(e));
                }
            }
        }
        return org;
    }

    /**
     * Scans every file under the request's logs directory with the rule-based log error finder
     * configured for the API key. On errors, and when no recent action exists for those rules, it
     * adds a capture tagged with the matched rule reasons plus a log-error tag carrying ts.
     */
    protected static void processAppLogs(StoreMan storeMan, String ou, HttpServletRequest request, StringBuilder storagePath,
                                         String m3ActionsHistoryStoragePath, Set<String> actions, Map<String, Set<String>> tags,
                                         Calendar currentTime, Map<String, String> appNames) {
        try {
            int orgid=0;
            String orgName=null, apikey=null;
            // On dashboard and receiver instances, log-error settings must exist for the API key;
            // without them, or on lookup failure, no application logs are examined.
            if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
                try {
                    apikey = YCReceiverServlet.getAPIKey(request);
                    List<YcLogErrorSettings> logErrorSettings = YcLogErrorSettingsDAO.selectAllByApiKey(apikey);
                    if (logErrorSettings == null || logErrorSettings.size() == 0)
                        return;
                    orgid = logErrorSettings.get(0).getOrgId();
                    orgName= logErrorSettings.get(0).getOrgName();
                } catch (Exception e) {
                    s_logger.error("User is didnt sign in ycrash cloud" + ExceptionUtil.getDetails(e));
                    return;
                }
            }
            // Enterprise installs use the default OU as the org name, replacing any name read from
            // the settings.
            if(AppOffering.isEnterprise()) {
                orgName = storeMan.defaultOU(null);
            }
            // On other instance types apikey is still null at this point and is passed to the
            // settings loader as is.
            Capture360Data capture360Data = LogErrorRuleSettings.loadSettings(apikey).getCapture360Data();
            if(capture360Data ==null)
                return;
            List<String> applogPaths = new ArrayList<>();
            // Files are collected recursively from storagePath + "logs" + separator into
            // applogPaths.
            storeMan.getStorageHandler().listFilesRecursively(new StringBuilder(storagePath)
                    .append("logs").append(storeMan.separator()).toString(), applogPaths);
            if(applogPaths==null || applogPaths.size()==0) {
                s_logger.info("There are no application log files in: " + storagePath.toString());
                return;
            }

            for(String applogPath : applogPaths) {
                String processId = extractProcessId(storeMan, applogPath);
                List<String> contents = storeMan.read(applogPath);
                Set<String> appLogReasons = new TreeSet<>();
                String appLogName = storeMan.getFileName(applogPath);
                // appLogReasons is filled with the matched rules before the recent-action check,
                // so that check compares against this file's actual reasons.
                boolean isErrorsFound=RuleBasedLogErrorFinder.isErrorsFound(orgid, contents, capture360Data,orgName, appNames.get(processId), appLogName,appLogReasons);
                String host = (request.getParameter("pod") == null) ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de"));
                if (M3ActionsManager.isActionTakenRecentlyFromDB(ou, processId, currentTime, appLogReasons, host, appNames.get(processId))) {
                    continue;
                }
                if(!isErrorsFound) {
                    continue;
                }
                actions.add(M3ActionType.CAPTURE.getCommand() + processId);
                if (tags.get(processId) == null) {
                    tags.put(processId, new TreeSet<String>());
                }
                tags.get(processId).addAll(appLogReasons);
                // The ts suffix lets each log-error tag be tied to the cycle that produced it.
                tags.get(processId).add(APP_LOG_TAG + request.getParameter("ts"));
            }
        } catch (Exception e) {
            s_logger.error("Failed to processAppLogs: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * For each monitored application, reads healthCheckEndpoint.<appName>.txt from the request's
     * storage. A capture tagged "Health Check" is added when the parser reports a failing result,
     * unless a health-check action was taken recently.
     */
    protected static void processHealthChecks(StoreMan storeMan, String ou, HttpServletRequest request, StringBuilder storagePath,
                                    Set<String> actions, Map<String, Set<String>> tags, Calendar currentTime,
                                    Map<String, String> appNames) {
        try {
            for(Map.Entry<String, String> appName : appNames.entrySet()) {
                String processId = appName.getKey();
                String filePath = new StringBuilder(storagePath).append(HEALTH_CHECK_FILENAME).append(appName.getValue())
                        .append(".txt").toString();
                // A missing file is logged and that application is skipped; others are still
                // checked.
                if (!storeMan.doesFileExist(filePath)) {
                    s_logger.error("Health check failed. File doesn't exists in storage - "+filePath);
                    continue;
                }

                List<String> healthCheckFileContents = storeMan.read(new StringBuilder(storagePath).append("healthCheckEndpoint.")
                        .append(appName.getValue()).append(".txt").toString());
                String host = (request.getParameter("pod") == null) ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de"));
                Set<String> reasons = new TreeSet<>();
                reasons.add(HEALTH_CHECK_TAG);
                if (M3ActionsManager.isActionTakenRecentlyFromDB(ou, processId, currentTime, reasons, host, appNames.get(processId))) {
                    continue;
                }
                // A capture is raised only when HealthCheckParser.parse returns true.
                if(!HealthCheckParser.parse(healthCheckFileContents)) {
                    continue;
                }
                actions.add(M3ActionType.CAPTURE.getCommand()+ processId);
                if (tags.get(processId) == null) {
                    tags.put(processId, new TreeSet<String>());
                }
                tags.get(processId).add(HEALTH_CHECK_TAG);
            }
        } catch (Exception e) {
            s_logger.error("Failed to processHealthChecks: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Collects non-blank problem tags from the top-level problem list and from every per-dump
     * report into one set. If the per-dump list is null, the exception is logged and the top-level
     * tags gathered so far are returned.
     */
    public static Set<String> getTDProblemTags(FastThreadJSONResponse ftResponse) {
        Set<String> tags = new HashSet<>();
        try {
            if (ftResponse.getProblem() != null) {
                ftResponse.getProblem().stream().filter((problem) -> (StringUtil.isValid(problem.getTag())))
                .forEach((problem) -> {
                    tags.add(problem.getTag());
                });
            }
            for (ThreadDumpReport tdReport : ftResponse.getThreadDumpReport()) {
                if (tdReport.getProblem() != null) {
                    for (Problem problem : tdReport.getProblem()) {
                        if (StringUtil.isValid(problem.getTag())) {
                            tags.add(problem.getTag());
                        }
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to getTDProblemTags: " + ExceptionUtil.getDetails(e));
        }
        return tags;
    }

    /**
     * Reports whether any severe or fatal thread-dump problem stays displayable after the hide
     * rules. Top-level problems are checked first, and individual dumps only if none qualified
     * there. Hidden problems from each checked list are saved as discarded actions.
     */
    protected static Boolean isProblemsExistsInTD(FastThreadJSONResponse ftResponse, String ou, DiscardSettings hideRules,
                                                  String appName, String processId, StoreMan storeMan, String m3ActionsHistoryStoragePath,
                                                  Calendar currentTime, Map<String, String> appNames, HttpServletRequest request) {
        HashMap<String, Severity> discardedIssues=new HashMap<>();
        boolean severeorFatalProblemsExists = Boolean.FALSE;
        if (ftResponse.getProblem() != null && ftResponse.getProblem().size() > 0) {
            // severe or fatal
            Set<String> discardReason = new TreeSet<>();
            severeorFatalProblemsExists = isSevereorFatalProblemsExists(ftResponse.getProblem(), hideRules, appName, discardReason,
                    discardedIssues);
            if(!discardReason.isEmpty()) {
                saveDiscardActions(storeMan, ou, m3ActionsHistoryStoragePath, currentTime, processId, appNames, discardReason, request);
            }
        }

        if (ftResponse.getThreadDumpReport() != null && !severeorFatalProblemsExists) {
            for (ThreadDumpReport threadDump : ftResponse.getThreadDumpReport()) {
                Set<String> discardReason = new TreeSet<>();
                if (threadDump.getProblem() != null && threadDump.getProblem().size() > 0) {
                    // Each dump overwrites the flag, and the loop stops at the first dump that
                    // yields true, so later dumps are neither checked nor have their discards
                    // recorded.
                    severeorFatalProblemsExists = isSevereorFatalProblemsExists(threadDump.getProblem(), hideRules, appName, discardReason,
                            discardedIssues);

                    if(!discardReason.isEmpty()) {
                        saveDiscardActions(storeMan, ou, m3ActionsHistoryStoragePath, currentTime, processId, appNames, discardReason, request);
                    }
                    if (severeorFatalProblemsExists) {
                        break;
                    }
                }
            }
        }
        return severeorFatalProblemsExists;
    }

    /**
     * Returns true at the first SEVERE or FATAL problem that DiscardEngine allows to display. The
     * && short-circuit means only severe or fatal problems reach the discard rules and add to
     * discardReasons.
     */
    private static boolean isSevereorFatalProblemsExists(List<Problem> problems, DiscardSettings hideRules, String appName, Set<String> discardReasons,
                                                         HashMap<String, Severity> discardedIssues) {
        Severity severity;
        for (Problem problem : problems) {
            severity = ReportBuilder.getSeverity(problem);
            if ((problem.getLevel() == ProblemLevel.SEVERE || problem.getLevel() == ProblemLevel.FATAL) &&
                    (DiscardEngine.canDisplayError(problem.getDescription(), hideRules, appName, discardReasons, severity, discardedIssues))) {
                return Boolean.TRUE;
            }
        }
        return false;
    }

    /**
     * Takes the file name after the last separator and returns everything before its first "-"; a
     * name such as "4711-result.json" gives "4711". Paths without a separator or names without "-"
     * throw inside the try and give "n/a".
     */
    public static String extractProcessId(StoreMan storeMan, String gcJsonFilePath) {
        try {
            int index = gcJsonFilePath.lastIndexOf(storeMan.separator());
            String fileName = null;
            if (index != -1) {
                fileName = gcJsonFilePath.substring(index + 1);
            }
            return fileName.substring(0, fileName.indexOf("-"));
        } catch (Exception e) {
            s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
        }
        return NOT_AVAILABLE;
    }

    /**
     * Finds the last "Process Id:" marker, skips RCAReportItemFactoryYC.PROCESS_ID_LEN characters,
     * and returns the text up to the next "<". A header without the marker gives "n/a", and a
     * header with no "<" after it also ends as "n/a" through the catch.
     */
    public static String extractProcessIdFromHeader(String header) {
        try {
            int index = header.lastIndexOf("Process Id:");
            String processIdAfterString = null;
            if (index == -1) {
                return NOT_AVAILABLE;
            }
            processIdAfterString = header.substring(index + RCAReportItemFactoryYC.PROCESS_ID_LEN);
            return (processIdAfterString.substring(0, processIdAfterString.indexOf(MARKUP_START)));
        } catch (Exception e) {
            s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
        }
        return NOT_AVAILABLE;
    }

    /**
     * Serialises the filtered actions, the flattened "pid-[tags]" strings and the timestamps
     * converted back to the agent's local time into one JSON reply.
     */
    public static String buildM3FinResponse(Set<String> actions, Map<String, Set<String>> tags, Set<String> timeStamps, String timezoneId) {
        M3FinResponse response = new M3FinResponse();
        response.setActions(actions);
        response.setTags(buildTagsByPID(tags));
        response.setTimestamps(convertToNative(timeStamps, timezoneId));
        return new Gson().toJson(response);
    }

    /**
     * Converts each normalised "yyyy-MM-dd'T'HH-mm-ss" timestamp back into the agent's zone, given
     * as a base64-encoded id, and back into the same dashed format. On any failure the original
     * set is returned unchanged.
     */
    public static Set<String> convertToNative(Set<String> timeStamps, String timezoneId) {
        try {
            Set<String> timestamps = new HashSet<>();
            for(String timestamp : timeStamps) {
                String[] dateTime = timestamp.split("T");
                // TimeNormalizer receives "yyyy-MM-dd HH:mm:ss"; its result has the space restored
                // to "T" and every colon turned into a dash.
                timestamp = dateTime[0]+" "+dateTime[1].replace("-", ":");
                timestamps.add(TimeNormalizer.convertToLocalTime(timestamp, CodecUtil.base64Decode(timezoneId)).replace(" ", "T").replace(":", "-"));
            }
            return timestamps;
        } catch (Exception e) {
            s_logger.error("Failed to convertToNative(): "+ExceptionUtil.getDetails(e));
        }
        return timeStamps;
    }

    /**
     * Flattens tags into one string per PID: "pid-" followed by the sorted tag set with ", "
     * replaced by "$". For example, {101=[GC]} becomes "101-[GC$m3]" once the m3 tag is added.
     */
    public static Set<String> buildTagsByPID(Map<String, Set<String>> tags) {
        Set<String> tagsByPID = new TreeSet<>();
        try {
            for (Map.Entry<String, Set<String>> tag : tags.entrySet()) {
                StringBuilder builder = new StringBuilder();
                // This adds the m3 tag to the caller's sets in place, so calling this twice on the
                // same map produces the same output but leaves m3 in the map.
                tag.getValue().add(M3_TAG);
                // The replacement "\\$" inserts a literal dollar sign, since an unescaped "$"
                // would be read as a group reference by replaceAll.
                builder.append(tag.getKey()).append("-").append(tag.getValue().toString().replaceAll(", ", "\\$"));
                tagsByPID.add(builder.toString());
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildTagsByPID: " + ExceptionUtil.getDetails(e));
        }
        return tagsByPID;
    }

    /**
     * Produces one distinct timestamp per action by formatting the Calendar and advancing it one
     * second each time. For three actions starting at 10-00-00 the set holds 10-00-00, 10-00-01
     * and 10-00-02, and the Calendar ends at 10-00-03. The HashSet loses the pairing order with
     * actions.
     */
    public static Set<String> buildTimeStamps(Set<String> actions, Calendar currentTime,
                                              HttpServletRequest request) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
        Set<String> timeStamps = new HashSet<>();
        if (actions == null || actions.size() == 0) {
            return timeStamps;
        }
        for (String action : actions) {
            timeStamps.add(format.format(currentTime.getTime()));
            currentTime.add(Calendar.SECOND, 1);
        }
        return timeStamps;
    }

    /**
     * Parses ts after normalising it with the request's timezoneID. If normalisation or parsing
     * fails, the raw ts is parsed instead. A malformed raw ts then throws out of this method to
     * doProcess.
     */
    public static Calendar normalizeTime(HttpServletRequest request) {
        String timestamp = request.getParameter("ts");
        try {
            //timestamp ==> yyyy-MM-dd'T'HH-mm-ss
            String timezoneID = request.getParameter("timezoneID");
            String normalizeTimestamp = TimeNormalizer.normalizeTimestamp(timestamp, timezoneID);
            Calendar calendar = getTimestamp(normalizeTimestamp);
            return calendar;
        } catch (Exception e) {
            s_logger.error("Failed to normalize timestamp: "+ExceptionUtil.getDetails(e));
        }
        return getTimestamp(timestamp); // If failed to normalize return un-normalized actual timestamp.
    }

    /**
     * Parses "yyyy-MM-dd'T'HH-mm-ss" into a Calendar; Timestamp.valueOf reads the local date-time
     * in the JVM's default time zone, so the Calendar's instant depends on that zone.
     */
    public static Calendar getTimestamp(String dateTimeString) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");
        LocalDateTime localDateTime = LocalDateTime.parse(dateTimeString,formatter);
        Date date = Timestamp.valueOf(localDateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

}
