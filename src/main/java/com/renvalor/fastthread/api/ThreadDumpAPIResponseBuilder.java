/*
 * Turns thread dump analysis results into API responses for one or more dumps. buildResponse first
 * maps the comparative multi-dump result, then maps each single-dump result into its own report
 * numbered from 1, and finally hands the filled response to buildSaveOnlyResponse, which adds
 * report links and serializes it by accept type. Problem detection in both paths collects findings
 * into a fresh ProblemPrinter through the HTML reporters and then converts them with
 * mapProblemPrinter. Most section builders catch and log their own exceptions, so one failing
 * section leaves the rest of the report intact.
 */
package com.renvalor.fastthread.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.api.pojo.BlockedThreads;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.MatchingPattern;
import com.renvalor.fastthread.api.pojo.PlatformVsVirtual;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.api.pojo.ThreadResource;
import com.renvalor.fastthread.api.pojo.ThreadStackTrace;
import com.renvalor.fastthread.api.pojo.ThreadsLength;
import com.renvalor.fastthread.api.pojo.ThreadsMethod;
import com.renvalor.fastthread.api.pojo.ThreadsStackTrace;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.HighlightRange;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackPattern;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.reporter.Beautician;
import com.renvalor.fastthread.reporter.ExecutionStatsHTMLReporter;
import com.renvalor.fastthread.reporter.FastThreadComparativeHTMLReporter;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.reporter.SameStateThreadsHTMLBuilder;
import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.entity.Severity;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.jsoup.Jsoup;

/**
 * Holds only static methods and constants, with no per-request state, so every call works solely
 * on the objects passed in.
 */
public class ThreadDumpAPIResponseBuilder {
  /**
   * Shared by all builders; caught failures are logged here and the affected section is returned
   * empty, partial or null instead of failing the request.
   */
  private final static Logger s_logger = LogManager.getLogger(FastThreadAPIServlet.class);

  /**
   * Upper bound on how many real runnable application threads buildCpuConsumingThreads turns into
   * stack trace entries.
   */
  public final static int CPU_CONSUMPTION_LIMIT = 10;
  /**
   * Share of ranked entries, in percent, that getDisplayCount keeps for repeating stack traces and
   * most used methods.
   */
  public final static float DISPLAY_PERCENTAGE = 80.0f;
  /**
   * Floor for getDisplayCount, so short rankings are not cut down to only a few entries.
   */
  public final static float MIN_COUNT = 6.0f;

  
  /**
   * Every error path ends here, passing a new empty FastThreadJSONResponse as the body that the
   * shared base builder fills with the reason and details.
   */
  public static Object buildErrorResponse(String reason, String details, AcceptType acceptType, String xmlRootElement) {
    return APIResponseBuilder.buildBaseErrorResponse(new FastThreadJSONResponse(), reason, details, acceptType, xmlRootElement, null);
  }

  public static Object buildErrorResponse(Throwable e, String reason, AcceptType acceptType, String xmlRootElement) {
    // A null throwable gives null details rather than failing, so callers may pass whatever
    // exception they caught.
    String details = e != null ? e.getMessage() : null;
    return buildErrorResponse(reason, details, acceptType, xmlRootElement);
  }
  
  public static Object buildErrorResponse(String reason, AcceptType acceptType, String xmlRootElement) {
    return buildErrorResponse(reason, null, acceptType, xmlRootElement);
  }
  
  /**
   * Used when nothing was analysed: an empty comparative result and response carry only the report
   * links.
   */
  public static Object buildSaveOnlyResponse(String sharedURL, AcceptType acceptType) {
    MultiDumpAnalysisResult result = new MultiDumpAnalysisResult();
    FastThreadJSONResponse response = new FastThreadJSONResponse();
    return buildSaveOnlyResponse(result, response, sharedURL, acceptType);
  }
  
  public static Object buildSaveOnlyResponse(MultiDumpAnalysisResult comparativeResult, FastThreadJSONResponse response, String sharedURL, AcceptType acceptType) {
    // Plain string concatenation, so sharedURL must already carry a query part; for example a URL
    // ending in "?p=1" becomes one ending in "?p=1&isPrinterFriendly=true".
    String pdfLink = sharedURL + "&" + "isPrinterFriendly" + "=true";
    response.setGraphURL(sharedURL);
    response.setWebReport(sharedURL);
    response.setPDFReport(pdfLink);
    response.setGraphURL(sharedURL);

    switch (acceptType) {
      case OBJECT:
        // OBJECT callers get the analysis object alongside the JSON, so they can keep working with
        // the model without parsing the text back.
        String json = new Gson().toJson(response);
        return new Pair<MultiDumpAnalysisResult, String>(comparativeResult, json);
      case XML:
        // XML is produced by turning the response bean into a JSONObject and rendering it under
        // the root element fastthreadResponse.
        JSONObject obj = new JSONObject(response);
        return XML.toString(obj, "fastthreadResponse");
      default:
        // HTML escaping is turned off so markup inside problem descriptions stays literal in the
        // JSON; plain Gson would escape characters such as angle brackets.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(response);
    }
  }

  /**
   * Builds the full response: comparative findings first, then one report per analysis result,
   * then serialization with the links added.
   */
  public static Object buildResponse(MultiDumpAnalysisResult comparativeResult, List<AnalysisResult> results,
      String sharedURL, AcceptType acceptType, HttpServletRequest request, TopAnalysisResult topHAnalysisResult) {
    FastThreadJSONResponse response = new FastThreadJSONResponse();
    // The incident id doubles as the response id, which lets a returned response be matched with
    // log entries for the same request.
    String incidentId = UserErrorUtil.getIncidentId();
    response.setResponseId(incidentId);
    
    mapComparativeResult(comparativeResult, response, request);

    // Numbering starts at 1 and follows the order of results; the id is passed on to the
    // reporters, which tag their findings per dump.
    int threadDumpId = 0;
    for (AnalysisResult analysisResult : results) {
      threadDumpId++;
      mapIndividualResult(analysisResult, response, request, topHAnalysisResult, threadDumpId);
    }
    return buildSaveOnlyResponse(comparativeResult, response, sharedURL, acceptType);
  }

  /**
   * A null comparative result means single-dump analysis, so the comparative sections and their
   * problems are left out of the response.
   */
  public static void mapComparativeResult(MultiDumpAnalysisResult comparativeResult, FastThreadJSONResponse response, HttpServletRequest request) {
    if (comparativeResult == null) {
      return;
    }

    // Each of the four state maps, keyed by method, becomes a list of method and thread-name
    // entries; a null or empty map leaves the field null.
    List<ThreadsMethod> runningThreads = mapSameStateThreads(comparativeResult.getLoopingThreads());
    response.setThreadsRemainingInRunnableState(runningThreads);

    List<ThreadsMethod> blockedThreads = mapSameStateThreads(comparativeResult.getBlockedThreads());
    response.setThreadsStuckInBlockedState(blockedThreads);

    List<ThreadsMethod> waitingThreads = mapSameStateThreads(comparativeResult.getWaitingThreads());
    response.setThreadsRemainingInWaitingState(waitingThreads);

    List<ThreadsMethod> timedWaitingThreads = mapSameStateThreads(comparativeResult.getTimedWaitingThreads());
    response.setThreadsRemainingInTimedWaitingState(timedWaitingThreads);
    
    doProblemDetection(comparativeResult, response, request);
  }
  
  /**
   * All comparative detectors write into one ProblemPrinter, so the problems from every detector
   * are gathered and converted in a single pass at the end.
   */
  private static void doProblemDetection(MultiDumpAnalysisResult multiDumpAnalysisresult, FastThreadJSONResponse response, HttpServletRequest request) {
    ProblemPrinter pc = new ProblemPrinter(Boolean.TRUE);

    FastThreadComparativeHTMLReporter multiDumpReporter = new FastThreadComparativeHTMLReporter();
    // Looping threads go to two builders, each of which may record its own finding from the same
    // data.
    SameStateThreadsHTMLBuilder.toThreadMillFireContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
    SameStateThreadsHTMLBuilder.toThreadMillContent(multiDumpAnalysisresult.getLoopingThreads(), pc, request);
    multiDumpReporter.toAdditivesContent(multiDumpAnalysisresult.getNewlyBlockedThreads(), pc, request);
    SameStateThreadsHTMLBuilder.toContinuedWaitingContent(multiDumpAnalysisresult.getWaitingThreads(), pc, request);
    SameStateThreadsHTMLBuilder.toContinuedTimedWaitingContent(multiDumpAnalysisresult.getTimedWaitingThreads(), pc, request);
    SameStateThreadsHTMLBuilder.toAtherosclerosisContent(multiDumpAnalysisresult, pc, request);

    // The description type decides which text of each finding is sent: the header text for ycrash
    // or browser-referred requests, otherwise the API text.
    ProblemCountDescriptionType dataType = isYcrashAndCoolToolsRequest(request) ? ProblemCountDescriptionType.YC_HEADER : ProblemCountDescriptionType.API_DESCRIPTION;
    List<Problem> targetProblems = mapProblemPrinter(pc, dataType);
    response.addProblems(targetProblems);
  }
  

  /**
   * True when the request is a ycrash report or carries a non-empty Referer header; any exception
   * thrown while checking is logged and the answer falls back to FALSE.
   */
  public static Boolean isYcrashAndCoolToolsRequest(HttpServletRequest request) {
    try {
      if (AppOffering.isYCrashReport(request) || StringUtil.isValid(request.getHeader("Referer"))) {
        return Boolean.TRUE;
      }
    } catch (Exception e) {
      s_logger.error("Failed in isCoolToolsRequest(): "+ExceptionUtil.getDetails(e));
    }
    return Boolean.FALSE;
  }
  
  /**
   * Returns null, not an empty list, for a null or empty map, so the JSON field is left out; entry
   * order follows the map's key iteration.
   */
  public static List<ThreadsMethod> mapSameStateThreads(Map<String, List<FThread>> sourceThreads) {
    if (sourceThreads == null || sourceThreads.size() == 0) {
      return null;
    }

    List<ThreadsMethod> target = new ArrayList<ThreadsMethod>();

    Iterator<String> iterator = sourceThreads.keySet().iterator();
    while (iterator.hasNext()) {
      String method = iterator.next();
      List<FThread> threads = sourceThreads.get(method);
      // A blank or invalid method key is replaced by the literal "method", so every entry still
      // carries a label.
      if (StringUtil.isValid(method) == false) {
        method = "method";
      }
      target.add(new ThreadsMethod(threads.size(), buildThreadNames(threads), method));
    }
    return target;
  }

  /**
   * Builds one ThreadDumpReport for a single dump and fills its sections from the analysis result;
   * threadDumpId is the 1-based position set by buildResponse.
   */
  public static void mapIndividualResult(AnalysisResult analysisResult, FastThreadJSONResponse response,
      HttpServletRequest request, TopAnalysisResult topHAnalysisResult, int threadDumpId) {
    if (analysisResult == null) {
      return;
    }
    ThreadDumpReport report = new ThreadDumpReport();
    // The report is attached to the response before it is filled, so the sections set below land
    // in the response object.
    response.addReport(report);
    // Without a parsed thread dump the JVM type, timestamp and thread count stay unset while the
    // other sections are still attempted.
    if (analysisResult.getThreadDump() != null) {
      String jvmType = analysisResult.getThreadDump().getJVMType();
      String timestamp = analysisResult.getThreadDump().getTimestampPrettyString();
      report.setJVMType(jvmType);
      report.setTimestamp(timestamp);
      report.setThreadCount(analysisResult.getThreadDump().getThreads().size());
    }
    
    List<ThreadsState> threadStates = buildThreadStatesAndCount(analysisResult);
    report.setThreadStates(threadStates);

    List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroups = buildThreadGroups(analysisResult);
    report.setThreadGroups(threadGroups);
    
    List<ThreadsStackTrace> repeatingStackTraces = buildRepeatingStackTraces(analysisResult);
    report.setRepeatingStackTraces(repeatingStackTraces);

    List<ThreadsMethod> mostUsedMethods = buildMostUsedMethods(analysisResult);
    report.setMostUsedMethods(mostUsedMethods);

    List<BlockedThreads> blockedBlocker = buildBlockedBlocker(analysisResult);
    report.setBlockedBlocker(blockedBlocker);

    // A null GC thread list counts as zero rather than leaving the field unset.
    int gcThreadCount = analysisResult.getGCThreads() != null ? analysisResult.getGCThreads().size() : 0;
    report.setGcThreadsCount(gcThreadCount);

    List<FThread> realRunnableAppThreads = analysisResult.getRealRunnableAppThreads();
    // The CPU section is set only when real runnable application threads exist, so it stays absent
    // instead of becoming an empty list.
    if (realRunnableAppThreads != null && realRunnableAppThreads.size() > 0) {
      List<ThreadStackTrace> cpuConsumingThreads = buildCpuConsumingThreads(realRunnableAppThreads);
      report.setCpuConsumingThreads(cpuConsumingThreads);
    }
    
    List<SameTypeThreads> platformVirtualThreads = analysisResult.getPlatformVirtualThreads();
    if (platformVirtualThreads != null && platformVirtualThreads.size() > 0) {
      report.setPlatformVsVirtual(buildPlatFormVsVirtual(platformVirtualThreads));
    }

    List<ThreadsLength> stackLength = buildStackLength(analysisResult);
    report.setStackLength(stackLength);

    List<ThreadResource> threadResources = buildThreadResources(analysisResult);
    report.setThreadResources(threadResources);

    List<MatchingPattern> matchingPattern = buildMyPatterns(analysisResult);
    // An empty or null pattern result leaves the field unset; a partial list after a caught
    // failure is still reported.
    if (matchingPattern != null && matchingPattern.size() > 0) {
      report.setMyPatterns(matchingPattern);
    }
    
    doProblemDetection(analysisResult, report, request, topHAnalysisResult, threadDumpId);
  }

  /**
   * Splits the typed groups into platform and virtual counts and thread names; groups of any other
   * type are ignored and a later group of the same type overwrites an earlier one.
   */
  private static PlatformVsVirtual buildPlatFormVsVirtual(List<SameTypeThreads> platformVirtualThreads) {
    
    PlatformVsVirtual platformVsVirtual =new PlatformVsVirtual();
    for (SameTypeThreads sameTypeThreads : platformVirtualThreads) {
      List<FThread> threads = sameTypeThreads.getThreads();
      // Groups with a null thread list are skipped, so their counts keep the bean's defaults.
      if (threads == null) {
	continue;
      }
      List<String> threadNames = threads.stream().map(FThread::getName).collect(Collectors.toList()); 
      int size = sameTypeThreads.getThreads().size();
      if (sameTypeThreads.getType().equals("PLATFORM")) {
	platformVsVirtual.setPlatformThreadsCount(size);
	platformVsVirtual.setPlatFormThreads(threadNames);
      } else if(sameTypeThreads.getType().equals("VIRTUAL")) {
	platformVsVirtual.setVirtualThreadsCount(size);
	platformVsVirtual.setVirtualThreads(threadNames);
      }
    }
    return platformVsVirtual;
  }

  /**
   * Takes threads in list order and stops after CPU_CONSUMPTION_LIMIT successful entries; for 15
   * threads only the first 10 that map without error are kept.
   */
  public static List<ThreadStackTrace> buildCpuConsumingThreads(List<FThread> realRunnableAppThreads) {
    List<ThreadStackTrace> list = new ArrayList<>();
    int count = 0;
    for (FThread fThread : realRunnableAppThreads) {
      try {
	if (count == CPU_CONSUMPTION_LIMIT) {
	  break;
	}
	StackTrace stackTrace = fThread.getStackTrace();
	// The Beautician helpers return HTML, and parsing it with Jsoup and taking text() strips the
	// markup so the API gets plain text.
	String shortStackTrace = Jsoup.parse(Beautician.shortVersion(stackTrace)).text();
	String threadName = Jsoup.parse(Beautician.prettyId(fThread)).text();
	list.add(new ThreadStackTrace(threadName, shortStackTrace));
	// The counter grows only after a successful add, so a thread that throws is logged and skipped
	// without using up one of the limited slots.
	count++;
      } catch (Exception e) {
	s_logger.error("Failed in buildConsumingThreads(): " + ExceptionUtil.getDetails(e));
      }
    }
    return list;
  }
  
  /**
   * Lists each user-defined stack pattern with the names and number of threads that matched it;
   * null for no patterns, and whatever was collected if an exception breaks the loop.
   */
  public static List<MatchingPattern> buildMyPatterns(AnalysisResult analysisResult) {
    List<MatchingPattern> matchingPattern = new ArrayList<>();
    try {
      Map<StackPattern, Map<FThread, HighlightRange>> myPatterns = analysisResult.getMyPatterns();
      if (myPatterns == null || myPatterns.size() == 0) {
	return null;
      }
      for (Entry<StackPattern, Map<FThread, HighlightRange>> patternEntry : myPatterns.entrySet()) {
	String patternName = patternEntry.getKey().getName();
	Map<FThread, HighlightRange> threadMap = patternEntry.getValue();
	List<String> matchingThread = new ArrayList<String>();
	for (Entry<FThread, HighlightRange> threadEntry : threadMap.entrySet()) {
	  FThread key = threadEntry.getKey();
	  matchingThread.add(key.getName());
	}
	// The count is the size of the matched-thread map, which equals the number of names gathered
	// just above.
	MatchingPattern matchPattern = new MatchingPattern(patternName, threadMap.size(), matchingThread);
	matchingPattern.add(matchPattern);
      }
    } catch (Exception e) {
      s_logger.error("Failed to buildMyPatterns: " + ExceptionUtil.getDetails(e));
    }
    return matchingPattern;
  }

  /**
   * Lists per-thread average CPU and memory, highest CPU first, as strings; the result is null
   * when no thread has either value or when the sort throws before anything is added.
   */
  private static List<ThreadResource> buildThreadResources(AnalysisResult analysisResult) {
    List<ThreadResource> threadResourceList = new ArrayList<ThreadResource>();
    try {
      List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, analysisResult.getThreadDump().getThreads());
      for (FThread fThread : sortedThreads) {
        // Threads with no resource data at all are dropped, while a thread with only one value
        // keeps it and shows 0.0 for the other.
        if (fThread.getAvgCPU() == null && fThread.getAvgMemory() == null) {
          continue;
        }
        // The ternary widens the int 0 to float, so a missing value prints as "0.0" through
        // Float.toString.
        Float cpuPercentage = fThread.getAvgCPU() != null ? fThread.getAvgCPU().floatValue() : 0;
        Float memPercentage = fThread.getAvgMemory() != null ? fThread.getAvgMemory().floatValue() : 0;
        String threadName = fThread.getName();
        threadResourceList.add(new ThreadResource(threadName, cpuPercentage.toString(), memPercentage.toString()));
      }
    } catch (Exception e) {
      s_logger.error("Failed to buildThreadResource: " + ExceptionUtil.getDetails(e));
    }
    return threadResourceList.size() == 0 ? null : threadResourceList;
  }

  /**
   * Runs every single-dump detector against one shared ProblemPrinter, then converts the collected
   * findings into the report's problem list.
   */
  private static void doProblemDetection(AnalysisResult analysisResult, ThreadDumpReport report, HttpServletRequest request, TopAnalysisResult topHAnalysisResult, int threadDumpId) {
    FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(null);
    ExecutionStatsHTMLReporter eReporter = new ExecutionStatsHTMLReporter(null);
    ProblemPrinter pc = new ProblemPrinter(Boolean.TRUE);
    // The pattern HTML builder is pointed at the same ProblemPrinter, creating one if absent, so
    // pattern findings end up in the same collection as the other detectors.
    if(analysisResult.getHtmlContent() != null){
      analysisResult.getHtmlContent().setPc(pc);
    } else {
      PatternsHTMLBuilder htmlContent = new PatternsHTMLBuilder();
      htmlContent.setPc(pc);
      analysisResult.setHtmlContent(htmlContent);
    }
    ThreadDump threadDump = analysisResult.getThreadDump();
    String threadDumpIdStr = String.valueOf(threadDumpId);

    reporter.buildResourceConsumptionContent(analysisResult, threadDumpId, pc, request);
    reporter.toCircularDeadLocksContent(analysisResult.getCircularDeadLocks(), threadDumpId, pc, request);
    reporter.toDeadLocksContent(analysisResult.getDeadLocks(), threadDumpId, pc, request);
    // Must run before toNoMadContent, which takes the map returned here as input.
    Map<String, List<String>> leprechaunTrapContent = reporter.toLeprechaunTrapContent(analysisResult, threadDumpId, pc, request);
    reporter.toNoMadContent(analysisResult, leprechaunTrapContent, pc, threadDumpId, request);
    reporter.toAthleteContent(analysisResult, threadDumpId, pc, request);
    reporter.toTopMethodsContent(threadDumpId, analysisResult, threadDump, pc, request);
    reporter.toRepeatingStackTraceContent(analysisResult, threadDumpIdStr, pc, request);
    reporter.toGCThreadsContent(analysisResult, threadDumpId, pc, request);
    reporter.buildTransitiveNodes(analysisResult.getTransitiveLocks(), threadDumpIdStr, pc, request);
    eReporter.buildLOCContent(analysisResult, threadDumpId, pc, request);
    reporter.buildLengthyContent(analysisResult, threadDumpIdStr, pc, request);
    reporter.toWeblogicThreadStatesContent(analysisResult, threadDumpId, pc, request);
    reporter.toExceptionContent(analysisResult, threadDumpId, pc, request);
    reporter.toThreadGroupContent(analysisResult, threadDumpId, pc, request);
    reporter.toMyPatterns(threadDumpId, request);
    // Thread count and forced-dump checks run last and append their findings to the same printer.
    toThreadCountConent(analysisResult.getThreadDump(), pc, request);
    
    ProblemCountDescriptionType dataType = isYcrashAndCoolToolsRequest(request) ? ProblemCountDescriptionType.YC_HEADER : ProblemCountDescriptionType.API_DESCRIPTION;
    List<Problem> targetProblems = mapProblemPrinter(pc, dataType);
    report.addProblems(targetProblems);
  }
  
  /**
   * Adds a DANGER finding when the dump has more threads than the orchestrator's severe threshold,
   * and a WARNING when the dump was captured with the forced option.
   */
  public static void toThreadCountConent(ThreadDump threadDump, ProblemPrinter pc, HttpServletRequest request) {
    try {
      List<FThread> threads = threadDump.getThreads();
      if (threads.size() > ThreadDumpAnalysisOrchestrator.SEVERE_THREADS_THRESHOLD_COUNT) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.DANGER, Pattern.PORTFOLIO);
        pcDesc.setApiDescription("This is a high thread count! It can result in java.lang.OutOfMemoryError: Unable to create new native thread.");
        pcDesc.setHeaderDescription("There are high number of threads! It can result in java.lang.OutOfMemoryError: Unable to create new native thread.");
        pc.addProblemCount(pcDesc);
      }
      if (threadDump.isForcedThreadDump()) {
        ProblemCountDescription pcDesc = pc.buildProblemCountDescription(Severity.WARNING, Pattern.PORTFOLIO);
	String mainMsg = "This thread dump has been captured using forced (i.e. -F) option. Forced thread lacks several information (thread lock ID, lock owner, thread state,...). ";
	// ycrash agent requests get only the main message; other callers also get the advice text with
	// its capture-script hint.
	String subMsg = AppOffering.isYCrashAgent(request) ?
	"" : "It's not adequate to troubleshoot the problem. You can use open source <a href='https://docs.capture-tool.example/launch-modes/only-capture-mode.html' target='_new' class='hyperlink font-underline'>'ycrash' script </a> for capturing thread dumps in pristine manner.";
        pcDesc.setApiDescription(mainMsg+subMsg);
        pcDesc.setHeaderDescription(mainMsg+subMsg);
        pc.addProblemCount(pcDesc);
      }
    } catch (Exception e) {
      s_logger.error("Failed in toThreadCountConent: "+ExceptionUtil.getDetails(e));
    }
  }

  /**
   * Flattens both maps of the printer into API problems, entries from the problem map first and
   * warnings after them; returns null when both maps are empty.
   */
  public static List<Problem> mapProblemPrinter(ProblemPrinter pc, ProblemCountDescriptionType descType) {
    if (pc.getProblemCountMap().size() == 0 && pc.getWarningCountMap().size() == 0) {
      return null;
    }

    List<Problem> targetProblems = new ArrayList<>();

    Iterator<Pattern.Effect> iterator = pc.getProblemCountMap().keySet().iterator();
    while (iterator.hasNext()) {
      try {
	Pattern.Effect key = iterator.next();
	List<ProblemCountDescription> pcDescriptions = pc.getProblemCountMap().get(key);
	// Null descriptions are skipped here; a failure on one key is caught per iteration, so the
	// remaining keys are still converted.
	for (ProblemCountDescription pcDescription : pcDescriptions) {
	  if (pcDescription == null) {
	    continue;
	  }
	  // DANGER becomes SEVERE and every other severity in this map becomes FATAL; warnings get
	  // their own level in the loop below.
	  ProblemLevel problemLevel = pcDescription.getSeverity() == Severity.DANGER ? ProblemLevel.SEVERE : ProblemLevel.FATAL;
	  targetProblems.add(new Problem(problemLevel, descType.getDescription(pcDescription), pcDescription.getTag()));
	}
      } catch (Exception e) {
	s_logger.error("Failed to build problem" + ExceptionUtil.getDetails(e));
      }
    }
    iterator = pc.getWarningCountMap().keySet().iterator();
    while (iterator.hasNext()) {
      try {
      Pattern.Effect key = iterator.next();
      List<ProblemCountDescription> pcDescriptions = pc.getWarningCountMap().get(key);
      for (ProblemCountDescription pcDescription : pcDescriptions) {
        targetProblems.add(new Problem(ProblemLevel.WARNING, descType.getDescription(pcDescription), pcDescription.getTag()));
      }
      } catch (Exception e) {
        s_logger.error("Failed to build warning" + ExceptionUtil.getDetails(e));
      }
    }
    return targetProblems;
  }

  /**
   * Returns null for a null or empty list so callers can pass the result straight into optional
   * JSON fields.
   */
  private static List<String> buildThreadNames(List<FThread> threads) {
    if (threads == null || threads.size() == 0) {
      return null;
    }

    List<String> threadNames = new ArrayList<String>();
    for (FThread fThread : threads) {
      threadNames.add(fThread.getName());
    }
    return threadNames;
  }

  private static List<ThreadsStackTrace> buildRepeatingStackTraces(AnalysisResult analysisResult) {
    List<RepeatingStackTraceThreads> sourceRepeatingStackTraces = analysisResult.getSameStackTraceObjects();
    if (sourceRepeatingStackTraces == null || sourceRepeatingStackTraces.size() == 0) {
      return null;
    }

    List<ThreadsStackTrace> target = new ArrayList<ThreadsStackTrace>();
    // Only the first getDisplayCount entries are mapped; for 20 groups that is 16.
    float displayCount = getDisplayCount(sourceRepeatingStackTraces.size());

    for (int counter = 0; counter < displayCount; counter++) {
      RepeatingStackTraceThreads sameStackTraceThreadsObj = sourceRepeatingStackTraces.get(counter);
      List<FThread> sourceThreads = sameStackTraceThreadsObj.getThreads();
      // A group with no threads maps to null, which is still added as a list element.
      target.add(mapThreadsToThreadStackTrace(sourceThreads));
    }

    return target;
  }

  /**
   * Mirrors buildRepeatingStackTraces: the first getDisplayCount method groups become method,
   * count and thread-name entries.
   */
  private static List<ThreadsMethod> buildMostUsedMethods(AnalysisResult analysisResult) {
    List<SameTypeThreads> sourceSameTypesThreads = analysisResult.getSameMethodThreads();
    if (sourceSameTypesThreads == null || sourceSameTypesThreads.size() == 0) {
      return null;
    }

    List<ThreadsMethod> target = new ArrayList<ThreadsMethod>();
    float displayCount = getDisplayCount(sourceSameTypesThreads.size());

    for (int counter = 0; counter < displayCount; counter++) {
      SameTypeThreads sourceSameTypeThreads = sourceSameTypesThreads.get(counter);
      List<FThread> sourceThreads = sourceSameTypeThreads.getThreads();
      String methodName = sourceSameTypeThreads.getType();
      // Blank method names fall back to the literal "method", as in mapSameStateThreads.
      if (StringUtil.isValid(methodName) == false) {
        methodName = "method";
      }
      target.add(new ThreadsMethod(sourceThreads.size(), buildThreadNames(sourceThreads), methodName));
    }

    return target;

  }

  /**
   * Unlike the ranked sections, every lengthy-thread group is kept; the group's type string is
   * passed on as the stack length label.
   */
  private static List<ThreadsLength> buildStackLength(AnalysisResult analysisResult) {
    List<SameTypeThreads> lengthyThreads = analysisResult.getLengthyThreads();
    if (lengthyThreads == null || lengthyThreads.size() == 0) {
      return null;
    }

    List<ThreadsLength> target = new ArrayList<ThreadsLength>();
    for (int counter = 0; counter < lengthyThreads.size(); counter++) {
      SameTypeThreads sourceSameTypeThreads = lengthyThreads.get(counter);
      List<FThread> sourceThreads = sourceSameTypeThreads.getThreads();
      String stackLength = sourceSameTypeThreads.getType();
      target.add(new ThreadsLength(sourceThreads.size(), buildThreadNames(sourceThreads), stackLength));
    }

    return target;
  }

  // Shows 80% of the entries, but at least MIN_COUNT (or all, if fewer)
  public static float getDisplayCount(int threadCount) {
    // Math.round on a float gives an int that is widened back to float; for example 10 entries
    // give round(8.0) = 8, and 7 entries give round(5.6) = 6, which passes the floor check as is.
    float displayCount = Math.round (threadCount*DISPLAY_PERCENTAGE/100.0f);
    if(displayCount < MIN_COUNT){
      // Raising to the floor never exceeds the list size: 4 entries give round(3.2) = 3, below 6,
      // so min(4, 6) = 4 keeps all four.
      displayCount = Math.min(threadCount,  MIN_COUNT);
    }
    return displayCount;
  }

  /**
   * Builds one entry per transitive lock tree: the lock its root contends for and the count taken
   * from the node count of that tree.
   */
  private static List<BlockedThreads> buildBlockedBlocker(AnalysisResult analysisResult) {

    List<Node<FThread>> transitiveLocks = analysisResult.getTransitiveLocks();
    if (transitiveLocks == null || transitiveLocks.size() == 0) {
      return null;
    }

    List<BlockedThreads> target = new ArrayList<BlockedThreads>();
    for(Node<FThread> node : transitiveLocks) {
      Lock lock =  FastThreadHTMLReporter.getContendingLock(node);
      // el0 is the first value of the pair returned by ThreadUtil.nodeCount and is used as the
      // blocked thread count.
      int blockedThreadCount  = ThreadUtil.nodeCount(node).el0;
      target.add(new BlockedThreads(blockedThreadCount, lock.getLockDetails()));
    }

    return target;
  }

  /**
   * Returns one entry per thread state with its count and thread names; null when there are no
   * states, and a partial list if an exception stops the loop.
   */
  private static List<ThreadsState> buildThreadStatesAndCount(AnalysisResult analysisResult) {
    List<ThreadsState> threadStateCountList = null;
    try {
      List<SameTypeThreads> sourceThreadStates = analysisResult.getThreadStates();
      if (sourceThreadStates == null || sourceThreadStates.size() == 0) {
        return null;
      }
      threadStateCountList = new ArrayList<ThreadsState>();
      for (SameTypeThreads sourceThreadState : sourceThreadStates) {
        // Parsing the type through ThreadState and sending name() gives the enum's constant name
        // in the output, not the raw text from the dump.
        ThreadState targetState = ThreadState.fromString(sourceThreadState.getType());
        int targetSize = sourceThreadState.getThreads().size();
        ThreadsState threadStateCount = new ThreadsState();
        threadStateCount.setThreadCount(targetSize);
        threadStateCount.setThreads(buildThreadNames(sourceThreadState.getThreads()));
        threadStateCount.setThreadState(targetState.name());
        threadStateCountList.add(threadStateCount);
      }
    } catch (Exception e) {
      s_logger.error("Failed to buildThreadStatesAndCount: " + ExceptionUtil.getDetails(e));
    }
    return threadStateCountList;
  }
  
  /**
   * Counts threads per thread group, sending only the group name and size; null when no groups
   * exist, and a partial list if an exception stops the loop.
   */
  private static List<com.renvalor.fastthread.api.pojo.ThreadGroup> buildThreadGroups(AnalysisResult analysisResult) {
    List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroupList = null;
    try {
      List<SameTypeThreads> sourceThreadGroups = analysisResult.getThreadGroups();
      if (sourceThreadGroups == null || sourceThreadGroups.size() == 0) {
        return null;
      }
      threadGroupList = new ArrayList<com.renvalor.fastthread.api.pojo.ThreadGroup>();
      for (SameTypeThreads sourceThreadGroup : sourceThreadGroups) {
        int targetSize = sourceThreadGroup.getThreads().size();
        com.renvalor.fastthread.api.pojo.ThreadGroup threadGroup = new com.renvalor.fastthread.api.pojo.ThreadGroup();
        threadGroup.setThreadCount(targetSize);
        threadGroup.setGroup(sourceThreadGroup.getType());
        threadGroupList.add(threadGroup);
      }
    } catch (Exception e) {
      s_logger.error("Failed to buildThreadStatesAndCount: " + ExceptionUtil.getDetails(e));
    }
    return threadGroupList;
  }

  /**
   * One entry per group of threads with identical stacks: the count, all names, and the shortened
   * trace of the first thread as the shared trace; null for an empty group.
   */
  private static ThreadsStackTrace mapThreadsToThreadStackTrace(List<FThread> sourceThreads) {
    if (sourceThreads == null || sourceThreads.size() == 0) {
      return null;
    }
    ThreadsStackTrace targetThreadsStackTrace = new ThreadsStackTrace();
    targetThreadsStackTrace.setThreadCount(sourceThreads.size());
    targetThreadsStackTrace.setThreads(buildThreadNames(sourceThreads));
    targetThreadsStackTrace.setStackTrace(Beautician.shortVersion(sourceThreads.get(0).getStackTrace()));

    return targetThreadsStackTrace;
  }

}
