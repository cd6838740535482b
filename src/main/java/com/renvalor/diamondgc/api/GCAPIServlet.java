/*
 * Serves the GC log analysis API. A request's log lines pass through a usage-limit check,
 * share-URL construction, optional time filters, parsing, analysis, chart building and upload, and
 * come back as a response built for the requested accept type. Lines recognized as native memory
 * tracking output skip the filter parsing and the empty-GC checks, and get a separate
 * native-memory analysis returned as JSON text. Failures in filter parsing, log parsing and
 * analysis return an error response rather than throwing. Report saving and email notification sit
 * in a finally block, so they also run after early returns when the usage limit accepted the
 * request.
 */
package com.renvalor.diamondgc.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APINotifier;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.license.UserLimitPE;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.nm.analyzer.NativeMemoryAnalysisOrchestrator;
import com.renvalor.nm.entity.NMTReportResponse;
import com.renvalor.nm.entity.NativeMemory;
import com.renvalor.nm.entity.NativeMemoryAnalysisResult;
import com.renvalor.nm.entity.NativeMemoryRegionsProblems;
import com.renvalor.nm.parser.NativeMemoryParser;
import com.renvalor.util.App;
import com.renvalor.util.Channel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCAPIServlet extends BaseAPIServlet {

    protected static final Logger s_logger = LogManager.getLogger(GCAPIServlet.class);
    public static final String LOG_PARSING_FAILED = "GC Log format not recognized. Failed to parse GC Log";
    public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";
    public static final String GC_XML_ROOT_ELEMENT = "gceasyResponse";
    public static final String URL_TOKEN = "$URL$";
    public static final String NOTIFICATION_SUBJECT = "GCeasy API report";
    public static final String NOTIFICATION_ERROR_BODY = "Hello User!\n Your GC Log couldn't be analyzed.\nCheers,\nRenvalor Team";
    public static final String NOTIFICATION_BODY = "Hello User!\n Your GCeasy report can be found here: "+URL_TOKEN+".\nCheers,\nRenvalor Team";


    /**
     * Delegates with a null prefix, so the share URL is derived from the request itself.
     */
    public Object analyze(String filePath, String fileName, List<String> gcLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        return analyze(filePath, fileName, gcLines,  request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits, null);
    }

    /**
     * When shareURLPrefix is valid it replaces the request-derived prefix of the share URL. The
     * returned object is an API response, an error response or, for native memory input, a JSON
     * string that is null if serialization fails.
     */
    public Object analyze(String filePath, String fileName, List<String> gcLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits, String shareURLPrefix) throws Exception {
        // Set to true on each error path before returning, and handed to ReportSaver in the
        // finally block so the saved record reflects the error.
        boolean isErrorReport = Boolean.FALSE;
        GCAnalysisResult result = null;
        String shareURL = null;
        GCThreshold threshold = null;
        String pdfReport = null;
        // Stays false unless the limit check passes. The finally block saves and notifies only
        // when it is true, so a request the limit check rejects leaves no saved report.
        boolean isWithInLimit = Boolean.FALSE;
        try {
            UsageStatsLogger.invokedRESTAPI(App.GC_EASY.toString());

            //Platform verifies UserLimit.
            isWithInLimit = UserLimitPE.accept(request, App.GC_EASY, ReportType.API, Boolean.TRUE);

            //Generate ShareURL in advance as it might be required by multiple methods.
            shareURL = StringUtil.isValid(shareURLPrefix) ? generateShareURL(shareURLPrefix, filePath) : generateShareURL(request, filePath);
            // Computed before the save-only check because that response carries the URL. A null
            // URL from generateShareURL becomes an empty string here.
            shareURL = shareURLSuffix(request, shareURL);

            //Handle saveOnlyFlag logic
            boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(request);
            // Save-only requests stop here without parsing, yet the finally block still saves a
            // report with a null result when within the limit.
            if (isSaveOnlyFlag) {
                return APIResponseBuilder.buildSaveOnlyResponse(shareURL, acceptType);
            }
            // Detection works on the raw lines, so the same upload path accepts both GC logs and
            // native memory tracking output.
            boolean isNmtReport = NativeMemoryParser.isNativeMemory(gcLines);

            //Build TimeFilterInput if filters are specified
            TimeFilterInput tfInput = null;

            // Filters apply only to GC logs. A bad filter value arrives as an
            // IllegalArgumentException and is turned into an error response.
            if(!isNmtReport) {
                try {
                    tfInput = TimeFilterInputParser.parse(request);
                } catch(IllegalArgumentException iae) {
                    isErrorReport = Boolean.TRUE;
                    s_logger.error("Failed to filter based on timestamp: " + ExceptionUtil.getDetails(iae));
                    return APIResponseBuilder.buildErrorResponse("Failed to filter GC Logs", iae.getMessage(), acceptType, xmlRootElement);
                }
            }

            GCEventCalendar initialTimestamp = null ;

            // PRECODITION, THIS SHOULD NOT BE NMT RECORDS
            if (!isNmtReport) {
                try {
                    initialTimestamp = InitialTimeStampInputParser.parse(request);
                } catch (IllegalArgumentException iae) {
                    isErrorReport = Boolean.TRUE;
                    s_logger.error("Failed to parse InitialTimeStamp on timestamp: " + ExceptionUtil.getDetails(iae));
                    return APIResponseBuilder.buildErrorResponse("Failed to parse initialTimestamp", iae.getMessage(), acceptType, xmlRootElement);
                } 
            }

            //Parse gcLines
            GCLog gcLog = null;
            try {
                // The initial timestamp, possibly null, reaches the parser inside OtherParameters.
                // For native memory input both it and the time filter stay null.
                OtherParameters oParameters = new OtherParameters();
                oParameters.setInitialTimeStamp(initialTimestamp);
                gcLog = parseLogs(filePath, gcLines, tfInput, oParameters);
                // An empty event list counts as a parse failure only for GC logs; native memory
                // input continues even when the GC parser found nothing.
                if((gcLog == null || gcLog.getGcEvents() == null || (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() == 0))
                      &&   !isNmtReport){
                    isErrorReport = Boolean.TRUE;
                    return APIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, acceptType, xmlRootElement);
                }
            } catch (IllegalStateException ise) {
                isErrorReport = Boolean.TRUE;
                s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(ise));
                String reason = ise.getMessage(), details = null;
                // This particular parser message gets an extra hint about curl, whose --data
                // option strips line breaks from the posted body.
                if(reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")){
                    details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
                }
                return APIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);
            } catch(Throwable th) {
                isErrorReport = Boolean.TRUE;
                s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(th));
                return APIResponseBuilder.buildErrorResponse(th, LOG_PARSING_FAILED, acceptType, xmlRootElement);
            }

            //Retrieve GCThreshold
            threshold = getGCThreshold(authData);

            //Analyze GC Logs
            try {
                // A null result is tolerated for native memory input, which is analyzed separately
                // further down.
                result = analyzeGCLogs(gcLog, filePath, threshold,  tfInput, request);
                if(result == null && !isNmtReport) {
                    isErrorReport = Boolean.TRUE;
                    return APIResponseBuilder.buildErrorResponse(LOG_ANALYSIS_FAILED, acceptType, xmlRootElement);
                }
            } catch(Throwable th) {
                isErrorReport = Boolean.TRUE;
                s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(th));
                return APIResponseBuilder.buildErrorResponse(th, LOG_ANALYSIS_FAILED, acceptType, xmlRootElement);
            }

            //Create Chart objects
            Graphs graphs = GraphAPIJFreeChartResponseBuilder.buildGraphs(result, request);

            // Printer-friendly link: the report path plus the API channel and
            // isPrinterFriendly=true, then prefixed with the request's URL prefix and a slash.
            pdfReport =  new StringBuilder().append(MyGCReportURLGeneratorServlet.generateURLWithOutPath(filePath))
                    .append("&").append(Channel.CHANNEL_API)
                    .append("&").append("isPrinterFriendly").append("=true")
                    .toString();
            pdfReport = ShareURLUtil.urlPrefix(request)+"/"+pdfReport;

            //Replace hosts
            pdfReport = CloudUtil.replaceHost(pdfReport);
            // Both the PDF link and the share link pass through host replacement before they are
            // uploaded or returned.
            shareURL = CloudUtil.replaceHost(shareURL);
            // The upload handlers get a child request built from the original, with the server's
            // zone ID added Base64-encoded as timezoneId.
            MockHttpServletRequest childRequest = YCReceiverServlet.buildChildRequest(request);
            childRequest.setParameter("timezoneId", CodecUtil.base64Encode(getTimeZoneId()));
            // Name, ID and timestamp all come from the server's default zone at this moment, not
            // from the client.
            String timeZone = getTimeZone();
            String timeStamp =  BundleUploadServlet.getTimeStamp();

            // Native memory input is parsed again from the raw lines, analyzed with a fresh
            // incident ID and the share URL, uploaded, and answered with JSON. The graphs and PDF
            // link built above are not used for it.
            if (isNmtReport) {
                NativeMemory nativeMemory =  NativeMemoryParser.parse(gcLines);
                NativeMemoryAnalysisResult analyze = NativeMemoryAnalysisOrchestrator.analyze(nativeMemory, filePath, fileName,UserErrorUtil.getIncidentId(),shareURL);
                new YCReceiverServlet().handleEENMTUpload(analyze, shareURL, childRequest ,Boolean.TRUE, "API upload NMT", timeZone, timeStamp);
                return  buildResponseNMTReport(analyze);
            }

            // The GC upload runs before the response is built, so an exception from it propagates
            // out of analyze instead of producing an error response.
            new YCReceiverServlet().handleEEGCUpload(result, shareURL, childRequest ,Boolean.TRUE, "API upload", timeZone, timeStamp);

            //Build Response
            return APIResponseBuilder.buildResponse(result, shareURL, threshold, acceptType, isNormalizedUnits, graphs, pdfReport, request);
        } finally {
            // Runs on every exit, including early error returns and exceptions. For native memory
            // input and save-only requests, result is null here.
            if(isWithInLimit){
                ReportSaver.saveAPIReport(result, filePath, fileName, isErrorReport, authData, origin, threshold, request);
                APINotifier.notifyEmail(shareURL, request);
            }
        }
    }

    /**
     * Copies the analysis fields into the response, replacing the trends-increasing list with
     * readable problem sentences, and serializes it with Gson. HTML escaping is off, so characters
     * like < and & stay literal. NaN or infinite numbers are written instead of rejected. Any
     * failure is logged and yields null.
     */
    public static Object buildResponseNMTReport(NativeMemoryAnalysisResult result) {

        try {
            NMTReportResponse response = new NMTReportResponse();
           List<String> problemStatements = buildNmtApiProblemStatements(result);
            response.setTrendsIncreasing(problemStatements);
            response.setMemoryOverallocated(result.getMemoryOverallocated());
            response.setRegions(result.getRegions());
            response.setTrends(result.getTrends());
            response.setResponseId(result.getResponseId());
            response.setWebReport(result.getWebReport());
            response.setGraphURL(result.getGraphURL());
            Gson gson = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
            return gson.toJson(response);
        } catch (Exception e) {
            s_logger.error("Failed in buildResponseNMTReport " + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    /**
     * Always returns a list, which is empty for a null result. The low-usage sentence comes first
     * whenever result is non-null, even if no region qualifies; the growth sentence follows only
     * when problem statements exist. On an exception, whatever was collected so far is returned.
     */
    private static List<String> buildNmtApiProblemStatements(NativeMemoryAnalysisResult result) {
        List<String> problemStatements =  new ArrayList<>();;
        try {
            if (result == null)
                return problemStatements;
            StringBuilder stringBuilder = new StringBuilder();
            List<NativeMemoryRegionsProblems> memoryunderAllocated = result.getMemoryOverallocated();
            String memoryUnderAllocatedPrefix = "The committed memory (i.e., used memory) in the following regions — ";
            String memoryUnderAllocatedSuffix = "- is low, utilizing less than 50% of its reserved (i.e., allocated) capacity. This underutilization may lead to suboptimal performance and inefficient memory usage. Consider lowering the allocated size for these regions.";
            StringBuilder nmtProblemsUnderAllocated = buildNMTProblemStatementsAllocatedRegions(memoryunderAllocated,memoryUnderAllocatedPrefix,memoryUnderAllocatedSuffix);
            problemStatements.add(nmtProblemsUnderAllocated.toString());
            List<String> trendsIncreasing = result.getProblemStatements();
            // Two regions Heap and Class produce "Heap ,Class , are  consistently growing. …"; a
            // single region takes " is" instead of " are".
            if (trendsIncreasing != null  && trendsIncreasing.size() > 0){
                    String adjective = " is";
                    if (trendsIncreasing.size() > 1){
                        adjective = " are";
                    }
                    for (String region : trendsIncreasing) {
                        stringBuilder.append(region + " ,");
                    }
                    problemStatements.add(stringBuilder.append(adjective + " ").append(" consistently growing. It  might be caused because of increase in the traffic volume or memory leak.").toString());

            }

        } catch (Exception e) {
            s_logger.error("Failed in buildProblemStatements " + ExceptionUtil.getBriefDetails(e));
        }
        return problemStatements;
    }

    /**
     * Writes each region name followed by a comma and space between prefix and suffix, so regions
     * A and B give prefix + "A, B, " + suffix. An empty list gives prefix directly followed by
     * suffix. If iteration throws, the partly built text is returned as it stands.
     */
    private static StringBuilder buildNMTProblemStatementsAllocatedRegions(List<NativeMemoryRegionsProblems> memoryOverallocated, String prefix, String suffix) {
        StringBuilder memoryOver = new StringBuilder();
        try {
            memoryOver.append(prefix);
            for (NativeMemoryRegionsProblems nativeMemoryRegionsProblems : memoryOverallocated) {
                String regionName = nativeMemoryRegionsProblems.getRegionName();
                memoryOver.append(regionName + ", ");
            }
            memoryOver.append(suffix);
        } catch (Exception e) {
            s_logger.error("Failed in buildNMTProblemStatementsAllocatedRegions " + ExceptionUtil.getBriefDetails(e));
        }
        return memoryOver;
    }

    /**
     * Passed as the timeZone argument to both upload handlers. The short name follows daylight
     * saving for the current instant.
     */
    public static String getTimeZone (){
        ZonedDateTime now = ZonedDateTime.now(); // Current date-time in local time zone
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("z"); // "z" gives the short time zone name (e.g., EST, PST)

        String timeZoneId = now.format(formatter);

        return timeZoneId;
    }

    /**
     * Base64-encoded into the child request's timezoneId parameter. Unlike the short name, it does
     * not change with daylight saving.
     */
    public static String getTimeZoneId (){
        ZonedDateTime now = ZonedDateTime.now(); // Current date-time in local time zone

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("VV"); // "VV" gives the time zone ID (e.g., US/Eastern)


        return now.format(formatter);
    }



    private static GCThreshold getGCThreshold(AuthData authData) {
        try {
            if(authData == null) {
                return null;
            } else {
                return null; //TODO: Implement
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve GC Threshold: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

  	/**
  	 * Extends the share URL with "&channel=API", then with the raw time-filter and
  	 * initial-timestamp parameters, each joined by "&". A null or invalid URL returns an empty
  	 * string. Example: with only startTime set, the result ends in
  	 * "&channel=API&startTime=<encoded value>".
  	 */
  	public static String shareURLSuffix(HttpServletRequest request, String shareURL) {
        if(!StringUtil.isValid(shareURL)) {
            return "";
        }

        StringBuilder suffix = new StringBuilder();
        suffix.append(shareURL);
        suffix.append("&").append("channel").append("=").append(Channel.API.name());

        String timeFilterSuffix = TimeFilterInputParser.buildURLSuffix(request);
        if(StringUtil.isValid(timeFilterSuffix)) {
            suffix.append("&").append(timeFilterSuffix);
        }

        String initialTimeStampSuffix = InitialTimeStampInputParser.buildURLSuffix(request);
        if(StringUtil.isValid(initialTimeStampSuffix)){
            suffix.append("&").append(initialTimeStampSuffix);
        }

        return suffix.toString();
    }


    /**
     * Returns null instead of throwing when the report path cannot be built. The prefix is
     * concatenated directly, with no separator added.
     */
    public static String generateShareURL(String shareURLPrefix, String filePath) {
        try {
            String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
            return shareURLPrefix + link;
        } catch (Exception e) {
            s_logger.error("Failed to generation Share URL: "  + filePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }


    /**
     * Same as the prefix variant, except the prefix comes from the request; returns null on
     * failure.
     */
    public static String generateShareURL(HttpServletRequest request, String filePath) {
        try {
            String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
            return ShareURLUtil.urlPrefix(request) + link;
        } catch (Exception e) {
            s_logger.error("Failed to generation Share URL: "  + filePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * The time filter and the parameters object go straight to the orchestrator and may be null;
     * filePath is only logged here.
     */
    public static GCLog parseLogs(String filePath, List<String> gcLines, TimeFilterInput tf, OtherParameters oParams) {
        DiamondGCParserOrchestrator orchestrator = new DiamondGCParserOrchestrator();
        s_logger.info("Parsing the file: "+filePath);
        return orchestrator.parse(gcLines, tf, oParams);
    }

    /**
     * filePath, threshold, filter and request pass through unchanged; threshold may be null.
     */
    private GCAnalysisResult analyzeGCLogs(GCLog gcLog, String filePath, GCThreshold threshold, TimeFilterInput tfInput, HttpServletRequest request) {
        DiamondGCAnalysisOrchestrator analysisOrchestrator = new DiamondGCAnalysisOrchestrator();
        return analysisOrchestrator.orchestrate(gcLog, filePath, threshold, tfInput, request);
    }

     /**
      * The storage bucket is picked from the GC application and the caller's organization.
      */
     @Override
   public String getDefaultBucketName(Org org) {
         return S3FormBuilder.getBucketName(App.GC_EASY, org);
     }

    public String getXMLRootElement() {
        return GC_XML_ROOT_ELEMENT;
    }
}
