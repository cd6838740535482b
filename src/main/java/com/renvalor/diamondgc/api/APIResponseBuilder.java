/*
 * Turns a finished GC log analysis into the API response object and serializes it as JSON, as XML,
 * or as a pair of the result and its JSON, depending on the requested AcceptType. buildResponse
 * fills the response one section at a time: first a problem pass that runs several report builders
 * and sorts their findings into fatals, problems and warnings, then heap sizes, GC statistics,
 * KPIs, duration groups, causes, command line flags and tuning tips. Each section builder catches
 * its own exceptions, logs them and returns null or a partly filled object, so one failing section
 * does not stop the others. The top-level throughput value is read back from the KPI section, so
 * that section has to be built first.
 */
package com.renvalor.diamondgc.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.analyzer.GCCauseStatsAnalyzer;
import com.renvalor.diamondgc.analyzer.JVMSettingsAnalyzer;
import com.renvalor.diamondgc.api.pojo.AllocationStall;
import com.renvalor.diamondgc.api.pojo.GCCause;
import com.renvalor.diamondgc.api.pojo.GCDurationSummary;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.api.pojo.GCStatistics;
import com.renvalor.diamondgc.api.pojo.GenSize;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.api.pojo.Group;
import com.renvalor.diamondgc.api.pojo.JVMHeapSize;
import com.renvalor.diamondgc.api.pojo.KPI;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.OverAllocatedMemoryStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.AcuteMemoryLeakHTMLBuilder;
import com.renvalor.diamondgc.reporter.AllocationStallHTMLBuilder;
import com.renvalor.diamondgc.reporter.ApplicationWaitingHTMLBuilder;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ConsecutiveFullGCHTMLBuilder;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.EvacuationFailureIntelligence;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.diamondgc.reporter.GCStatsHTMLBuilder;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.diamondgc.reporter.SafePointHTMLBuilder;
import com.renvalor.diamondgc.reporter.SysMoreUserTimeHTMLBuilder;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.diamondgc.reporter.WebJSONBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Statistics;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.jsoup.Jsoup;

/**
 * Stateless holder of static builders; apart from the logger, no state is kept between calls, so
 * each request works only on the result and response objects passed in.
 */
public class APIResponseBuilder extends BaseAPIResponseBuilder {

    /**
     * Shared by every builder below, which logs caught exceptions here instead of rethrowing them.
     */
    private static final Logger s_logger = LogManager.getLogger(APIResponseBuilder.class);

    /**
     * Used when only the shared report link has to be returned: with an empty result and an empty
     * response, the serialized output carries only the graph URL and the web report URL.
     */
    public static Object buildSaveOnlyResponse(String sharedURL, AcceptType acceptType) {

        GCAnalysisResult result = new GCAnalysisResult();
        GCEasyJSONResponse response = new GCEasyJSONResponse();
        return buildSaveOnlyResponse(result, response, sharedURL, acceptType);
    }

    /**
     * Returns a different type per AcceptType, so callers must know which one they asked for: a
     * Pair of result and JSON for OBJECT, an XML string for XML, and a JSON string for every other
     * type.
     */
    public static Object buildSaveOnlyResponse(GCAnalysisResult result, GCEasyJSONResponse response,
                                               String sharedURL, AcceptType acceptType) {

        // Both URL fields get the same shared link, which also overwrites any value already in the
        // response.
        response.setGraphURL(sharedURL);
        response.setWebReport(sharedURL);
        switch (acceptType) {
            case OBJECT:
                // Unlike the default branch, HTML escaping is left on here, so Gson writes
                // characters such as < and > as unicode escapes in this JSON.
                String json = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(response);
                return new Pair<>(result, json);
            case XML: {

                // org.json builds the object from the response's bean getters, and XML.toString
                // wraps it in a root element named gceasyResponse.
                JSONObject obj = new JSONObject(response);
                return XML.toString(obj, "gceasyResponse");
            }
            default: {

                // attributes may contain positive/negative infinity json is not
                // able to handle
                Gson gson = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();

                return gson.toJson(response);
            }
        }
    }

    /**
     * The request must not be null: it is passed to several builders and read directly for the
     * isInternalInvoker parameter, outside any try block. Section order matters, because
     * retrieveThroughput reads the KPI that buildGCKPI stores on the response just before it.
     */
    public static Object buildResponse(GCAnalysisResult result, String sharedURL, GCThreshold threshold,
                                       AcceptType acceptType, boolean isNormalizedUnits, Graphs graphs, String PDFReport, HttpServletRequest request) {
        GCEasyJSONResponse response = new GCEasyJSONResponse();
        // Tags the response with the incident id from UserErrorUtil, so a reported error can be
        // matched to this response.
        response.setResponseId(UserErrorUtil.getIncidentId());
        buildProblems(response, result, threshold, request);;
        response.setJvmHeapSize(buildJVMHeapSize(result, isNormalizedUnits));
        response.setGcStatistics(buildGCStatistics(result, isNormalizedUnits));
        response.setGcKPI(buildGCKPI(result, request));
        response.setGcDurationSummary(buildGCDurationSummary(result));
        response.setGcCauses(buildGCCauses(result));
        response.setCommandLineFlags(buildCommandLineFlags(result));
        // Besides returning tips, this call runs JVMSettingsAnalyzer.find on the result, which
        // comes before the result's heap size recommendations are read.
        response.setHeapTuningTips(buildHeapTuningTips(result, request));
        response.setTipsToReduceGCTime(buildGCTimeReductionTips(result));
        response.setThroughputPercentage(retrieveThroughput(response));
        response.setAllocationStall(buildAllocationStall(result, isNormalizedUnits));
        response.setGraphs(graphs);
        response.setPDFReport(PDFReport);
        // The parser type is exposed only when the request carries a valid isInternalInvoker
        // parameter; external callers never see it.
        if(StringUtil.isValid(request.getParameter("isInternalInvoker"))) {
            response.setParserType(result.getGcLog().getParserType());
        }

        return buildSaveOnlyResponse(result, response, sharedURL, acceptType);
    }

    /**
     * Returns null rather than an empty list when the log has no failures, when the loop adds
     * nothing, or when anything throws.
     */
    public static List<GCCause> buildGCCauses(GCAnalysisResult result) {

        try {
            GCLog gcLog = result.getGcLog();

            if (GCCauseStatsAnalyzer.noFailures(gcLog)) {
                return null;
            }

            List<GCCause> gcCauses = new ArrayList<>();

            // Entries come out in the failure map's own key order, and the count for each key is
            // looked up again inside the loop.
            Iterator<String> iterator = gcLog.getFailuresCount().keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                GCCauseType gcCauseType = GCCauseType.lineantValueOf(key);
                // Keys that GCCauseType.lineantValueOf does not recognise are shown as the raw key
                // text instead of being dropped.
                String displayText = (gcCauseType != null) ? gcCauseType.getDisplayText() : key;

                gcCauses.add(new GCCause(displayText, gcLog.getFailuresCount().get(key).getCount()));
            }


            if (gcCauses.size() > 0) {
                return gcCauses;
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildGCCauses: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * A null group list gives null, while an empty list gives a summary that holds no groups.
     */
    public static GCDurationSummary buildGCDurationSummary(GCAnalysisResult result) {
        try {
            List<GCDurationGroup> gcDurationGroups = result.getJVMHeapStats().getGCStats().getGcDurationGroups();
            if(gcDurationGroups == null) {
                return null;
            }

            GCDurationSummary target = new GCDurationSummary();
            for (GCDurationGroup source: gcDurationGroups) {
                // Bounds are turned into strings with DataFormatter, and the count is copied
                // unchanged into the API Group.
                Group group = new Group(DataFormatter.decimalFormatAsString(source.getStart()),
                        DataFormatter.decimalFormatAsString(source.getEnd()),
                        source.getCount());
                target.addGroup(group);
            }

            return target;
        } catch (Exception e) {
            s_logger.error("Failed to get command line Flags : " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Returns the flags exactly as they appeared in the log, or null when the log recorded none.
     */
    public static String buildCommandLineFlags(GCAnalysisResult result) {
        try {

            if(result.getGcLog().getCommandLineFlags() == null) {
                return null;
            }

            return result.getGcLog().getCommandLineFlags().getRawString();
        } catch (Exception e) {
            s_logger.error("Failed to get command line Flags : " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Only the problem statement of each recommendation is returned, not the whole Recommendation,
     * and null is returned when there are none.
     */
    private static List<String> buildHeapTuningTips(GCAnalysisResult result, HttpServletRequest request) {

        try {
            JVMSettingsAnalyzer.find(result, request);
            List<String> recStrings = new ArrayList<>();

            // The list is checked only after JVMSettingsAnalyzer.find has run, so recommendations
            // added by that call are included.
            if(result.getJvmHeapSizeRecommendations() == null || result.getJvmHeapSizeRecommendations().size() <= 0) {
                return null;
            }

            for (Recommendation recommendation: result.getJvmHeapSizeRecommendations()){
                recStrings.add(recommendation.getProblemStatement());
            }

            return recStrings;
        } catch (Exception e) {
            s_logger.error("Failed to buildHeapTuningTips: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Hands back the result's own recommendation list as it is, turning an empty or missing list
     * into null so the field is left out of the response.
     */
    private static List<Recommendation> buildGCTimeReductionTips(GCAnalysisResult result) {

        try {

            if(result.getGCCauseRecommendations() == null || result.getGCCauseRecommendations().size() <= 0) {
                return null;
            }

            return result.getGCCauseRecommendations();
        } catch (Exception e) {
            s_logger.error("Failed to buildHeapTuningTips: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Works only after setGcKPI; if the KPI is missing, the exception is logged and null is
     * returned.
     */
    private static Float retrieveThroughput(GCEasyJSONResponse response) {
        try {
            return response.getGcKPI().getThroughputPercentage();
        } catch (Exception e) {
            s_logger.error("Failed to buildThroughput: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Runs each detector in a fixed order and sorts what it finds into three lists. Hard fatals
     * are memory leaks, problems are findings not marked with the warning icon, and warnings are
     * findings that are. Tags live in TreeSets, so they come out sorted and without duplicates;
     * both leak checks add MEMORY_LEAK, but it appears once. If any step throws, the findings
     * gathered so far are still written to the response.
     */
    public static void buildProblems(GCEasyJSONResponse response, GCAnalysisResult result,
                                     GCThreshold threshold, HttpServletRequest request) {

        List<String> warnings = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        Set<String> problemTags = new TreeSet<>();
        List<String> fatals = new ArrayList<>();
        Set<String> fatalTags = new TreeSet<>();

        // build problems
        try {

            // memory leak
            if(result.isMemoryLeak()){
                fatals.add("Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, JVM " +
                        "to freeze, poor response time and high CPU consumption.");
                fatalTags.add(M3ActionReasons.MEMORY_LEAK.getReason());
            }
            if(result.isMetaSpaceMemoryLeak()){
                fatals.add("Our analysis tells that your application is suffering from memory leak in metaspace region. " +
                        "It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption.");
                fatalTags.add(M3ActionReasons.MEMORY_LEAK.getReason());
            }

            // consecutive fullgc Builder
            ConsecutiveFullGCHTMLBuilder consecutiveFullGCHTMLBuilder = new ConsecutiveFullGCHTMLBuilder();
            consecutiveFullGCHTMLBuilder.process(result, request);
            // A builder counts as having found something when its fireDrillIcon is a valid string;
            // the icon's value then picks between a problem and a warning inside
            // addProblemStatement.
            boolean isConsecutiveFullGC = StringUtil.isValid(consecutiveFullGCHTMLBuilder.fireDrillIcon());
            if(isConsecutiveFullGC) {
                addProblemStatement(consecutiveFullGCHTMLBuilder.fireDrillIcon(), problems, problemTags, warnings,
                        "Our analysis tells that Full GCs are consecutively running in your application. " +
                                "It might cause intermittent OutOfMemoryErrors or degradation in response time " +
                                "or high CPU consumption or even make application unresponsive.",
                        M3ActionReasons.CONSECUTIVE_FULL_GC);

            }

            // acute memory leak
            AcuteMemoryLeakHTMLBuilder acuteMemoryLeakHTMLBuilder = new AcuteMemoryLeakHTMLBuilder();
            acuteMemoryLeakHTMLBuilder.process(result, request);
            if(StringUtil.isValid(acuteMemoryLeakHTMLBuilder.fireDrillIcon())) {
                addProblemStatement(acuteMemoryLeakHTMLBuilder.fireDrillIcon(), problems, problemTags, warnings,
                        AcuteMemoryLeakHTMLBuilder.ACUTE_MEMORY_LEAK_CONTENT, M3ActionReasons.MEMORY_LEAK);
            }

            // longPause

            TimeUnitType tu = WebJSONBuilder.durationTimeUnit(result);
            GCDurationHTMLBuilder gcDurationHTMLBuilder = new GCDurationHTMLBuilder();
            gcDurationHTMLBuilder.process(result, threshold, tu, request);
            // A long pause always goes into problems with the LONG_GC_PAUSE tag, even when its
            // icon is the warning one, because it bypasses addProblemStatement.
            boolean isLongPause = StringUtil.isValid(gcDurationHTMLBuilder.toLongPauseIcon());
            if(isLongPause) {

                String htmlContent = gcDurationHTMLBuilder.getTextLongPauseContent();
                // Jsoup strips the builder's HTML down to plain text, and commas are then put
                // after each "sec" so the listed pause times read apart.
                String textContent = Jsoup.parse(htmlContent).text();
                textContent = addingCommasForProblemStatementInRCAReport(textContent);
                problems.add(textContent);
                problemTags.add(M3ActionReasons.LONG_GC_PAUSE.getReason());

            }

            // throughput
            ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
            throughputHTMLBuilder.process(result, request);
            boolean isThroughputSuffering = StringUtil.isValid(throughputHTMLBuilder.fireDrillIcon());
            if(isThroughputSuffering) {
                String htmlContent = throughputHTMLBuilder.toThroughputContent();
                String textContent = Jsoup.parse(htmlContent).text();
                addProblemStatement(throughputHTMLBuilder.fireDrillIcon(), problems, problemTags, warnings,
                        textContent,
                        M3ActionReasons.POOR_GC_THROUGHPUT);
            }

            // Over allocated
            boolean isMemoryOverAllocated = !isLongPause && !isThroughputSuffering &&
                    OverAllocatedMemoryStats.isMemoryOverAllocated(result);
            if(isMemoryOverAllocated) {

                String htmlContent = new HTMLGCReporter()
                        .toOverAllocatedMemoryContent(result, request);
                String textContent = Jsoup.parse(htmlContent).text();
                addProblemStatement(HTMLGCReporter.warning(), problems, problemTags, warnings,
                        textContent,
                        M3ActionReasons.GC);
            }

            // Application Waiting Builder
            ApplicationWaitingHTMLBuilder appWaitingHTMLBuilder = new ApplicationWaitingHTMLBuilder();
            // The false argument is handed to the builder unchanged; this pass reuses the
            // throughput builder's state instead of computing it again.
            appWaitingHTMLBuilder.process(result, throughputHTMLBuilder, request, false);
            boolean isAppWaiting = StringUtil.isValid(appWaitingHTMLBuilder.fireDrillIcon());
            if(isAppWaiting) {
                String htmlContent = appWaitingHTMLBuilder.toTimeAnalysisContent();
                String textContent = Jsoup.parse(htmlContent).text();
                addProblemStatement(appWaitingHTMLBuilder.fireDrillIcon(), problems, problemTags, warnings,
                        textContent,
                        M3ActionReasons.GC);
            }

            // Sys More User Time
            SysMoreUserTimeHTMLBuilder sysMoreUserTimeHTMLBuilder = new SysMoreUserTimeHTMLBuilder();
            sysMoreUserTimeHTMLBuilder.process(result, throughputHTMLBuilder, request, false);
            boolean isSysTimeGreater = StringUtil.isValid(sysMoreUserTimeHTMLBuilder.fireDrillIcon());

            if(isSysTimeGreater) {
                String htmlContent = sysMoreUserTimeHTMLBuilder.toTimeAnalysisContent();
                String textContent = Jsoup.parse(htmlContent).text();
                addProblemStatement(sysMoreUserTimeHTMLBuilder.fireDrillIcon(), problems, problemTags, warnings,
                        textContent,
                        M3ActionReasons.GC);
            }

            // Evacuation Failure Builder
            EvacuationFailureIntelligence evacuationFailureIntelligence = new EvacuationFailureIntelligence();
            evacuationFailureIntelligence.process(result);
            boolean isEvacuationFailure = StringUtil.isValid(evacuationFailureIntelligence.fireDrillIcon());
            if(isEvacuationFailure){

                // This builder's content is added as it is, without running it through Jsoup.
                String textContent = evacuationFailureIntelligence.toContent();
                addProblemStatement(evacuationFailureIntelligence.fireDrillIcon(), problems, problemTags, warnings,
                        textContent,
                        M3ActionReasons.GC);
            }

            // safe point intelligence
            SafePointHTMLBuilder safePointIntelligence = new SafePointHTMLBuilder();
            safePointIntelligence.process(result, throughputHTMLBuilder, request);
            boolean isSafePointFailure = StringUtil.isValid(safePointIntelligence.fireDrillIcon());
            if(isSafePointFailure){

                // The trimmed error content is turned into a string and stripped of HTML like the
                // other findings.
                String htmlContent = safePointIntelligence.toTrimmedErrorContent().toString();
                String textContent = Jsoup.parse(htmlContent).text();
                addProblemStatement(safePointIntelligence.fireDrillIcon(), problems, problemTags, warnings,
                        textContent,
                        M3ActionReasons.GC);
            }

            // allocation stall
            AllocationStallHTMLBuilder allocationStallHTMLBuilder = new AllocationStallHTMLBuilder();
            // Runs with the STALL metric type from GCStatsHTMLBuilder, and any finding is tagged
            // ALLOCATION_STALL.
            allocationStallHTMLBuilder.process(result, GCStatsHTMLBuilder.MetricType.STALL);
            boolean isAllocationStall = StringUtil.isValid(allocationStallHTMLBuilder.fireDrillIcon());
            if(isAllocationStall) {

                String htmlContent = allocationStallHTMLBuilder.getTrimmedContent().toString();
                String textContent = Jsoup.parse(htmlContent).text();
                addProblemStatement(allocationStallHTMLBuilder.fireDrillIcon(), problems, problemTags, warnings,
                        textContent,
                        M3ActionReasons.ALLOCATION_STALL);
            }

        } catch (Exception e) {
            s_logger.error("Failed to buildProblems : " + ExceptionUtil.getDetails(e));
        }

        // Empty lists are not set at all, so the response leaves out those fields rather than
        // sending empty arrays.
        if(fatals.size() > 0) {
            response.setFatals(fatals);
            response.setFatalTags(fatalTags);
        }

        if(problems.size() > 0) {
            response.setProblem(problems);
            response.setProblemTags(problemTags);
        }

        // Warnings alone never mark the response as a problem; only problems or fatals do.
        response.setIsProblem(problems.size() > 0 || fatals.size() > 0);

        if(warnings.size() > 0) {
            response.setWarnings(warnings);
        }
    }

    /**
     * Returns null for text that StringUtil.isValid rejects. Splitting on "sec" gives more than
     * one piece only when text follows some "sec", because Java drops trailing empty pieces. For
     * example, "Pause 2 sec" splits into one piece and is left alone, while "Pause 2 sec 5 sec"
     * splits into two and becomes "Pause 2 sec, 5 sec,".
     */
    public static String addingCommasForProblemStatementInRCAReport(String textContent) {
        if(!StringUtil.isValid(textContent)) {
            return null;
        }

        int count = textContent.split("sec").length;

        if(count > 1){
            // A comma goes in only where "sec" is followed by optional whitespace and then a digit
            // or the end of the text, so words such as "seconds" are not changed; the captured
            // spacing is kept after the comma.
            textContent = textContent.replaceAll("sec(\\s*(\\d|$))", "sec,$1");
        }

        return textContent;
    }

    /**
     * Only problems get a tag; a statement whose icon equals HTMLGCReporter.warning() goes into
     * warnings with no tag. A null icon never equals the warning icon, so it is filed as a
     * problem.
     */
    public static void addProblemStatement(String fireDrillIcon, List<String> problems, Set<String> problemTags,
                                           List<String> warnings, String statement, M3ActionReasons m3ActionReason) {

        if(HTMLGCReporter.warning().equals(fireDrillIcon)) {
            warnings.add(statement);
        } else {
            problems.add(statement);
            problemTags.add(m3ActionReason.getReason());
        }
    }

    /**
     * Returns null for a null result or missing heap stats. If a step throws partway through, the
     * generations filled so far are still returned.
     */
    public static JVMHeapSize buildJVMHeapSize(GCAnalysisResult result, boolean isNormalizedUnits){
        if(result == null){
            return null;
        }
        JVMHeapSize heapSize = new JVMHeapSize();
        try{
            JVMHeapStats heapStats = result.getJVMHeapStats();
            if(heapStats == null){
                return null;
            }

            // A generation is filled only when its allocated size is set and greater than zero;
            // its peak is formatted with the same unit setting, without checking it separately.
            if(heapStats.getYoungGenSize() != null && heapStats.getYoungGenSize() > 0) {
                String allocatedSize = BytesFormatter.toString(heapStats.getYoungGenSize(), isNormalizedUnits);
                String peakSize = BytesFormatter.toString(heapStats.getPeakYoungGenSize(), isNormalizedUnits);

                heapSize.setYoungGen(new GenSize(allocatedSize, peakSize));
            }
            if(heapStats.getOldGenSize() != null && heapStats.getOldGenSize() > 0) {
                String allocatedSize = BytesFormatter.toString(heapStats.getOldGenSize(), isNormalizedUnits);
                String peakSize = BytesFormatter.toString(heapStats.getPeakOldGenSize(), isNormalizedUnits);

                heapSize.setOldGen(new GenSize(allocatedSize, peakSize));
            }
            if(heapStats.getPermGenSize() != null && heapStats.getPermGenSize() > 0) {
                String allocatedSize = BytesFormatter.toString(heapStats.getPermGenSize(), isNormalizedUnits);
                String peakSize = BytesFormatter.toString(heapStats.getPeakPermGenSize(), isNormalizedUnits);

                heapSize.setPermGen(new GenSize(allocatedSize, peakSize));
            }
            if(heapStats.getMetaSpaceSize() != null && heapStats.getMetaSpaceSize() > 0) {
                String allocatedSize = BytesFormatter.toString(heapStats.getMetaSpaceSize(), isNormalizedUnits);
                String peakSize = BytesFormatter.toString(heapStats.getPeakMetaSpaceSize(), isNormalizedUnits);

                heapSize.setMetaSpace(new GenSize(allocatedSize, peakSize));
            }

            if(heapStats.getOverallSize() != null && heapStats.getOverallSize() > 0) {
                String allocatedSize = BytesFormatter.toString(heapStats.getOverallSize(), isNormalizedUnits);
                String peakSize = BytesFormatter.toString(heapStats.getPeakOverallSize(), isNormalizedUnits);

                heapSize.setTotal(new GenSize(allocatedSize, peakSize));
            }


        }catch (Exception e) {
            s_logger.error("Failed to buildJVMHeapSize : " + ExceptionUtil.getDetails(e));
        }

        return heapSize;
    }

    /**
     * Always returns a GCStatistics object; if a step throws, whatever was set before it is kept
     * and the rest stays unset.
     */
    public static GCStatistics buildGCStatistics(GCAnalysisResult result, boolean isNormalizedUnits){
        GCStatistics gcStatistics = new GCStatistics();
        try{
            // stay zero when the rates can't be calculated
            float creationRate = 0;
            float promotionRate = 0;

            JVMHeapStats heapStats = result.getJVMHeapStats();
            GCLog gcLog = result.getGcLog();
            GCStats source = heapStats.getGCStats();

            try {
                long rawJVMDuration = GCUtil.rawJVMDuration(gcLog);
                // Worked example: 3,000,000 created bytes times 1000, divided by a raw duration of
                // 60,000, gives 50,000, which is later shown with a "/sec" suffix.
                creationRate = (heapStats.getTotalCreatedObjectsSize() * 1000) / (rawJVMDuration);
                promotionRate = (heapStats.getTotalPromotedObjectsSize() * 1000) / (rawJVMDuration);
            } catch (Exception e) {
                s_logger.error("Failed to get calculate creation/Promotion Rate: " + ExceptionUtil.getBriefDetails(e));
            }

            try {
                GCEventCalendar startTimestamp = gcLog.getStartTimeStamp();

                // Timestamps are only set for the ABSOLUTE date format; for any other format the
                // fields stay empty instead of showing a relative value as a date.
                if ((startTimestamp != null) && (startTimestamp.getDateFormat() == GCEventDateFormat.ABSOLUTE)) {
                    gcStatistics.setStartTimestamp(startTimestamp.toStringWithTZString());
                }

                GCEventCalendar endTimestamp = gcLog.getEndTimeStamp();

                if ((endTimestamp != null) && (endTimestamp.getDateFormat() == GCEventDateFormat.ABSOLUTE)) {
                    gcStatistics.setEndTimestamp(endTimestamp.toStringWithTZString());
                }

            } catch (Exception e) {
                s_logger.error("Failed to get calculate creation/Promotion Rate: " + ExceptionUtil.getBriefDetails(e));
            }

            // The float rates are cut down to long before formatting, which drops any fraction.
            String avgAllocationRate = BytesFormatter.toString((long) creationRate, isNormalizedUnits);
            String avgPromotionRate = BytesFormatter.toString((long) promotionRate, isNormalizedUnits);

            // When BytesFormatter gives "n/a", the rate is set to null so the field is left out,
            // rather than showing "n/a/sec".
            if (!"n/a".equals(avgAllocationRate)) {
                avgAllocationRate += "/sec";
            } else {
                avgAllocationRate = null;
            }

            if (!"n/a".equals(avgPromotionRate)) {
                avgPromotionRate += "/sec";
            } else {
                avgPromotionRate = null;
            }

            gcStatistics.setTotalCreatedBytes(BytesFormatter.toString(heapStats.getTotalCreatedObjectsSize(), isNormalizedUnits));
            gcStatistics.setTotalPromotedSize(BytesFormatter.toString(heapStats.getTotalPromotedObjectsSize(), isNormalizedUnits));
            gcStatistics.setMeasurementDuration(GCUtil.toJVMDurationPrettyFormat(gcLog, isNormalizedUnits));
            gcStatistics.setAvgAllocationRate(avgAllocationRate);
            gcStatistics.setAvgPromotionRate(avgPromotionRate);

            // With no young collections, only the count "0" is set and every other minor GC field
            // is left null.
            if(source.getYoungGCCount() > 0) {
                gcStatistics.setMinorGCCount(String.valueOf(source.getYoungGCCount()));
                gcStatistics.setMinorGCReclaimedSize(BytesFormatter.toString(source.getYoungGCReclaimedSize(), isNormalizedUnits));
                // Times are multiplied by 1000 and formatted with io.cyrizo.util.DataFormatter,
                // not the reporter DataFormatter imported above; the standard deviation is
                // computed from the full list of pause times.
                gcStatistics.setMinorGCTotalTime(io.cyrizo.util.DataFormatter.prettyTime(source.getYoungGCCumulativeTime() * 1000, isNormalizedUnits));
                gcStatistics.setMinorGCAvgTime(io.cyrizo.util.DataFormatter.prettyTime(source.getYoungGCAvgTime() * 1000, isNormalizedUnits));
                gcStatistics.setMinorGCAvgTimeStdDeviation(Statistics.computeStdDev(source.getYoungGCTimes(), isNormalizedUnits));
                gcStatistics.setMinorGCMinTIme(io.cyrizo.util.DataFormatter.prettyTime(source.getYoungGCMinTime() * 1000, isNormalizedUnits));
                gcStatistics.setMinorGCMaxTime(io.cyrizo.util.DataFormatter.prettyTime(source.getYoungGCMaxTime() * 1000, isNormalizedUnits));
                // The average interval divides the total interval by the number of valid
                // intervals, not by the collection count.
                gcStatistics.setMinorGCIntervalAvgTime(Statistics.computeAvgTime(source.getTotalYoungGCInterval(),
                        source.getValidYoungGCIntervalCount(), isNormalizedUnits));

            } else {
                gcStatistics.setMinorGCCount("0");
            }

            // The full GC fields follow the same rule as minor GC: with a zero count, only "0" is
            // set.
            if(source.getFullGCCount() > 0) {
                gcStatistics.setFullGCCount(String.valueOf(source.getFullGCCount()));
                gcStatistics.setFullGCReclaimedSize(BytesFormatter.toString(source.getFullGCReclaimedSize(), isNormalizedUnits));
                gcStatistics.setFullGCTotalTime(io.cyrizo.util.DataFormatter.prettyTime(source.getFullGCCumulativeTime() * 1000, isNormalizedUnits));
                gcStatistics.setFullGCAvgTime(io.cyrizo.util.DataFormatter.prettyTime(source.getFullGCAvgTime() * 1000, isNormalizedUnits));
                gcStatistics.setFullGCAvgTimeStdDeviation(Statistics.computeStdDev(source.getFullGCTimes(), isNormalizedUnits));
                gcStatistics.setFullGCMinTIme(io.cyrizo.util.DataFormatter.prettyTime(source.getFullGCMinTime() * 1000, isNormalizedUnits));
                gcStatistics.setFullGCMaxTime(io.cyrizo.util.DataFormatter.prettyTime(source.getFullGCMaxTime() * 1000, isNormalizedUnits));
                gcStatistics.setFullGCIntervalAvgTime(Statistics.computeAvgTime(source.getTotalFullGCInterval(),
                        source.getValidFullGCIntervalCount(), isNormalizedUnits));
            } else {
                gcStatistics.setFullGCCount("0");
            }


        }catch (Exception e) {
            s_logger.error("Failed to buildGCStatistics : " + ExceptionUtil.getBriefDetails(e));
        }

        return gcStatistics;
    }

    /**
     * Returns null when the heap stats hold no allocation stall stats or when anything throws;
     * otherwise each time is multiplied by 1000 and formatted the same way as the GC statistics.
     */
    public static AllocationStall buildAllocationStall(GCAnalysisResult result, boolean isNormalizedUnits) {
        try {
            GCTimeStats source = result.getJVMHeapStats().getAllocationStallStats();
            if(source == null) {
                return null;
            }

            AllocationStall target = new AllocationStall();
            target.setTotalTime(io.cyrizo.util.DataFormatter.prettyTime(source.getTotalTime() * 1000, isNormalizedUnits));
            target.setAvgTime(io.cyrizo.util.DataFormatter.prettyTime(source.getAvgTime() * 1000, isNormalizedUnits));
            target.setMinTime(io.cyrizo.util.DataFormatter.prettyTime(source.getMinTime() * 1000, isNormalizedUnits));
            target.setMaxTime(io.cyrizo.util.DataFormatter.prettyTime(source.getMaxTime() * 1000, isNormalizedUnits));
            target.setStdDevTime(Statistics.computeStdDev(source.getGcTimes(), isNormalizedUnits));

            return target;
        } catch (Exception e) {
            s_logger.error("Failed to buildAllocationStall: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Every value is computed before any setter runs, so an exception leaves the KPI object
     * returned with no fields set. It is still returned rather than null, so retrieveThroughput
     * can read it without failing.
     */
    public static KPI buildGCKPI(GCAnalysisResult result, HttpServletRequest request){
        KPI gcKPI = new KPI();
        try{
            String CPUTime;
            // A total CPU time of exactly zero is reported as "n/a" rather than as a time of zero.
            if (result.getJVMHeapStats().getCpuTimeStats().getTotalCPUTime() == 0) {
                CPUTime = "n/a";
            } else {
                CPUTime = DataFormatter.prettyTime(result.getJVMHeapStats().getCpuTimeStats().getTotalCPUTime() * 1000);
            }

            // A new throughput builder is processed here, separate from the one used in
            // buildProblems, so throughput is computed again for the KPI.
            ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
            throughputHTMLBuilder.process(result, request);
            Float throughput = KPIHTMLBuilder.calculateThroughputFloat(throughputHTMLBuilder);
            Float avgPauseTime = KPIHTMLBuilder.computeAvgLatency(result);
            Float maxPauseTime = KPIHTMLBuilder.computeMaxLatency(result);

            gcKPI.setThroughputPercentage(throughput);
            gcKPI.setAveragePauseTime(avgPauseTime);
            gcKPI.setMaxPauseTime(maxPauseTime);
            gcKPI.setCpuTime(CPUTime);

            return gcKPI;
        } catch (Exception e) {
            s_logger.error("Failed to buildGCKPI: " + ExceptionUtil.getDetails(e));
        }

        return gcKPI;
    }
}
