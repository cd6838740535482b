/*
 * Holds the outputs of analysing one thread dump: the dump itself, a numeric id, and the grouped
 * threads, lock graphs, call trees, pattern matches and report content that analysis produces.
 * Every field starts as null, zero or false and is filled in through its setter. Only the two
 * error-identified lists are created on the first add. Pattern removal tolerates a missing list.
 * Getters return the stored objects themselves, so a caller that changes a returned list, map or
 * builder changes this result.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plain mutable holder with no synchronisation; each setter stores the reference it is given
 * rather than a copy.
 */
public class AnalysisResult {

  /**
   * Leaves threadDump null and threadDumpId at 0 until the setters are called.
   */
  public AnalysisResult() {}

  /**
   * Stores the dump reference as given; threadDumpId stays at its default of 0.
   */
  public AnalysisResult(final ThreadDump threadDump) {
    this.threadDump = threadDump;
  }

  /**
   * Delegates to the one-argument constructor first so the dump is set, then records tdId; for
   * example new AnalysisResult(dump, 3) gives getThreadDump() == dump and getThreadDumpId() == 3.
   */
  public AnalysisResult(final ThreadDump threadDump, final int tdId) {
    this(threadDump);
    this.threadDumpId = tdId;
  }

  /**
   * Removes the first element equal to ptnDel according to Pattern's equals, and leaves the list
   * unchanged when there is no match; the boolean from List.remove is ignored.
   */
  public void removePattern(final Pattern ptnDel) {
    // The guard makes the call a no-op before any pattern list was set, so callers need not check
    // for null first.
    if (this.allAppliedPatterns == null || this.allAppliedPatterns.size() == 0) {
      return;
    }
    this.allAppliedPatterns.remove(ptnDel);
  }

  /**
   * Appends to the error-identified repeating-stack-trace list, creating an ArrayList on first
   * use; if a list was already installed through setErrorIdentifiedRSIThreads, the element goes
   * into that same list.
   */
  public void addErrorIdentifiedRSIThreads(final RepeatingStackTraceThreads RSIThreads) {
    // Because creation is lazy, getErrorIdentifiedRSIThreads returns null until the first add or
    // set.
    if (this.errorIdentifiedRSIThreads == null) {
      this.errorIdentifiedRSIThreads = new ArrayList<>();
    }
    this.errorIdentifiedRSIThreads.add(RSIThreads);
  }

  /**
   * Uses the same lazy-append scheme as addErrorIdentifiedRSIThreads, for the list that
   * getErrorIdentifiedTopMethod reads and setErrorIdentifiedTopMethods replaces.
   */
  public void addErrorIdentifiedTopMethods(final SameTypeThreads topMethodThreads) {
    if (this.errorIdentifiedTopMethods == null) {
      this.errorIdentifiedTopMethods = new ArrayList<>();
    }
    this.errorIdentifiedTopMethods.add(topMethodThreads);
  }
  
  public ThreadDump getThreadDump() {
    return this.threadDump;
  }

  public void setThreadDump(final ThreadDump threadDump) {
    this.threadDump = threadDump;
  }

  public List<Node<FThread>> getTransitiveLocks() {
    return this.transitiveLocks;
  }

  public void setTransitiveLocks(final List<Node<FThread>> transitiveLocks) {
    this.transitiveLocks = transitiveLocks;
  }

  public Map<Lock, BlockerBlocked> getBlockedThreadsMap() {
    return this.blockedThreadsMap;
  }

  public void setBlockedThreadsMap(final Map<Lock, BlockerBlocked> blockedThreadsMap) {
    this.blockedThreadsMap = blockedThreadsMap;
  }

  public List<BlockerBlocked> getDeadLocks() {
    return this.deadLocks;
  }

  public void setDeadLocks(final List<BlockerBlocked> deadLocks) {
    this.deadLocks = deadLocks;
  }

  public List<RepeatingStackTraceThreads> getSameStackTraceObjects() {
    return this.sameStackTraceObjects;
  }

  public void setSameStackTraceObjects(final List<RepeatingStackTraceThreads> sameStackTraceObjects) {
    this.sameStackTraceObjects = sameStackTraceObjects;
  }

  public List<SameTypeThreads> getThreadStates() {
    return this.threadStates;
  }

  public void setThreadStates(final List<SameTypeThreads> threadStates) {
    this.threadStates = threadStates;
  }

  /**
   * Returns the live builder, so text a caller appends lands in this result's report; null until
   * setReport is called.
   */
  public StringBuilder getReport() {
    return this.report;
  }

  /**
   * Replaces the builder; a builder handed out earlier by getReport no longer reflects this
   * result.
   */
  public void setReport(final StringBuilder report) {
    this.report = report;
  }

  public List<Node<FThread>> getBlockedFinalizerRootNodes() {
    return this.blockedFinalizerRootNodes;
  }

  public void setBlockedFinalizerRootNodes(final List<Node<FThread>> blockedFinalizerRootNodes) {
    this.blockedFinalizerRootNodes = blockedFinalizerRootNodes;
  }

  public void setCircularDeadLocks(final List<List<FThread>> circularDeadLocks) {
    this.circularDeadLocks = circularDeadLocks;
  }

  public List<List<FThread>> getCircularDeadLocks() {
    return this.circularDeadLocks;
  }

  public void setSameMethodThreads(final List<SameTypeThreads> sameMethodThreads) {
    this.sameMethodThreads = sameMethodThreads;
  }

  public List<SameTypeThreads> getSameMethodThreads() {
    return this.sameMethodThreads;
  }

  public void setGCThreads(final List<FThread> gcThreads) {
    this.gcThreads = gcThreads;
  }

  public List<FThread> getGCThreads() {
    return this.gcThreads;
  }

  public List<FThread> getRealRunnableAppThreads() {
    return this.realRunnableAppThreads;
  }

  public void setRealRunnableAppThreads(final List<FThread> realRunnableThreads) {
    this.realRunnableAppThreads = realRunnableThreads;
  }

  public List<FThread> getRealRunnableJVMThreads() {
    return this.realRunnableJVMThreads;
  }

  public void setRealRunnableJVMThreads(final List<FThread> realRunnableJVMThreads) {
    this.realRunnableJVMThreads = realRunnableJVMThreads;
  }

  /**
   * Null before setAllAppliedPatterns is called; removePattern edits this same list in place.
   */
  public List<Pattern> getAllAppliedPatterns() {
    return this.allAppliedPatterns;
  }

  /**
   * Installs the caller's list itself, so a later removePattern also modifies the list the caller
   * still holds.
   */
  public void setAllAppliedPatterns(final List<Pattern> allAppliedPatterns) {
    this.allAppliedPatterns = allAppliedPatterns;
  }

  public String getOriginalFileName() {
    return this.originalFileName;
  }

  public void setOriginalFileName(final String originalFileName) {
    this.originalFileName = originalFileName;
  }

  public String getOneLineFilePath() {
    return this.oneLineFilePath;
  }

  public void setOneLineFilePath(final String oneLineFilePath) {
    this.oneLineFilePath = oneLineFilePath;
  }

  public List<SameTypeThreads> getCPUConsumingMethods() {
    return this.cpuConsumingMethods;
  }

  public void setCPUConsumingMethods(final List<SameTypeThreads> cpuConsumingMethods) {
    this.cpuConsumingMethods = cpuConsumingMethods;
  }

  public PatternsHTMLBuilder getHtmlContent() {
    return this.htmlContent;
  }

  public void setHtmlContent(final PatternsHTMLBuilder htmlContent) {
    this.htmlContent = htmlContent;
  }

  public Map<String, List<FThread>> getMostUsedLOC() {
    return this.mostUsedLOC;
  }

  public void setMostUsedLOC(final Map<String, List<FThread>> mostUsedLOC) {
    this.mostUsedLOC = mostUsedLOC;
  }

  public Map<String, List<FThread>> getMostUsedMethod() {
    return this.mostUsedMethod;
  }

  public void setMostUsedMethod(final Map<String, List<FThread>> mostUsedMethod) {
    this.mostUsedMethod = mostUsedMethod;
  }

  public Map<String, List<FThread>> getMostUsedClass() {
    return this.mostUsedClass;
  }

  public void setMostUsedClass(final Map<String, List<FThread>> mostUsedClass) {
    this.mostUsedClass = mostUsedClass;
  }

  public Map<String, List<FThread>> getMostUsedPackage() {
    return this.mostUsedPackage;
  }

  public void setMostUsedPackage(final Map<String, List<FThread>> mostUsedPackage) {
    this.mostUsedPackage = mostUsedPackage;
  }

  /**
   * The AtomicInteger values let a caller increment a count in place through the returned map
   * without putting a new entry.
   */
  public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
    return this.gcThreadTypeCount;
  }

  public void setGcThreadTypeCount(final Map<GCThreadType, AtomicInteger> gcThreadTypeCount) {
    this.gcThreadTypeCount = gcThreadTypeCount;
  }

  public List<SameTypeThreads> getThreadPriorities() {
    return this.threadPriorities;
  }

  public void setThreadPriorities(final List<SameTypeThreads> threadPriorities) {
    this.threadPriorities = threadPriorities;
  }

  public List<SameTypeThreads> getThreadsDaemonStatus() {
    return this.threadsDaemonStatus;
  }

  public void setThreadsDaemonStatus(final List<SameTypeThreads> threadsDaemonStatus) {
    this.threadsDaemonStatus = threadsDaemonStatus;
  }

  public List<SameTypeThreads> getThreadGroups() {
    return this.threadGroups;
  }

  public void setThreadGroups(final List<SameTypeThreads> threadGroups) {
    this.threadGroups = threadGroups;
  }

  public Node<CallTreeLine> getCallTreeBottomUp() {
    return this.callTreeBottomUp;
  }

  public void setCallTreeBottomUp(final Node<CallTreeLine> callTreeBottomUp) {
    this.callTreeBottomUp = callTreeBottomUp;
  }

  public Node<CallTreeLine> getCallTreeTopDown() {
    return this.callTreeTopDown;
  }

  public void setCallTreeTopDown(final Node<CallTreeLine> callTreeTopDown) {
    this.callTreeTopDown = callTreeTopDown;
  }

  public List<SameTypeThreads> getWeblogicThreadStates() {
    return this.weblogicThreadStates;
  }

  public void setWeblogicThreadStates(final List<SameTypeThreads> weblogicThreadStates) {
    this.weblogicThreadStates = weblogicThreadStates;
  }

  public FThread getNomadFinalizer() {
    return this.nomadFinalizer;
  }

  public void setNomadFinalizer(final FThread nomadFinalizer) {
    this.nomadFinalizer = nomadFinalizer;
  }

  public List<SameTypeThreads> getLengthyThreads() {
    return this.lengthyThreads;
  }

  public void setLengthyThreads(final List<SameTypeThreads> lengthyThreads) {
    this.lengthyThreads = lengthyThreads;
  }

  public Map<FThread, ExceptionCode> getExceptionThreads() {
    return this.exceptionThreads;
  }

  public void setExceptionThreads(final Map<FThread, ExceptionCode> exceptionThreads) {
    this.exceptionThreads = exceptionThreads;
  }

  /**
   * Returns 0 when neither the two-argument constructor nor setThreadDumpId supplied an id.
   */
  public int getThreadDumpId() {
    return this.threadDumpId;
  }

  public void setThreadDumpId(final int threadDumpId) {
    this.threadDumpId = threadDumpId;
  }

  public List<TouchyAPIInfo> getTouchyAPIs() {
    return this.touchyAPIs;
  }

  public void setTouchyAPIs(final List<TouchyAPIInfo> touchyAPIs) {
    this.touchyAPIs = touchyAPIs;
  }

  public EliminateConquerPanel getECPanel() {
    return this.ecPanel;
  }

  public void setECPanel(final EliminateConquerPanel ecPanel) {
    this.ecPanel = ecPanel;
  }

  /**
   * The outer key is a StackPattern, and its inner map goes from each FThread to that thread's
   * HighlightRange.
   */
  public Map<StackPattern, Map<FThread, HighlightRange>> getMyPatterns() {
    return this.myPatterns;
  }

  public void setMyPatterns(final Map<StackPattern, Map<FThread, HighlightRange>> myPatterns) {
    this.myPatterns = myPatterns;
  }

  public List<StackPattern> getDeclaredPatterns() {
    return this.declaredPatterns;
  }

  public void setDeclaredPatterns(final List<StackPattern> declaredPatterns) {
    this.declaredPatterns = declaredPatterns;
  }

  public List<FThread> getDeepRecursionThreads() {
    return this.deepRecursionThreads;
  }

  public void setDeepRecursionThreads(final List<FThread> deepRecursionThreads) {
    this.deepRecursionThreads = deepRecursionThreads;
  }

  public List<SameTypeThreads> getPlatformVirtualThreads() {
    return this.platformVirtualThreads;
  }

  public void setPlatformVirtualThreads(final List<SameTypeThreads> platformVirtualThreads) {
    this.platformVirtualThreads = platformVirtualThreads;
  }

  /**
   * False unless setVirtualThreads(true) was called, since boolean fields default to false.
   */
  public boolean isVirtualThreads() {
    return this.isVirtualThreads;
  }

  public void setVirtualThreads(final boolean isVirtualThreads) {
    this.isVirtualThreads = isVirtualThreads;
  }

  /**
   * Null until the first addErrorIdentifiedRSIThreads or setErrorIdentifiedRSIThreads call.
   */
  public List<RepeatingStackTraceThreads> getErrorIdentifiedRSIThreads() {
    return this.errorIdentifiedRSIThreads;
  }

  public void setErrorIdentifiedRSIThreads(final List<RepeatingStackTraceThreads> errorIdentifiedRSIThreads) {
    this.errorIdentifiedRSIThreads = errorIdentifiedRSIThreads;
  }

  public List<SameTypeThreads> getErrorIdentifiedTopMethod() {
    return this.errorIdentifiedTopMethods;
  }

  public void setErrorIdentifiedTopMethods(final List<SameTypeThreads> errorIdentifiedTopMethodThreads) {
    this.errorIdentifiedTopMethods = errorIdentifiedTopMethodThreads;
  }

  /**
   * Also false by default until setShortCircuitingResult(true) is called.
   */
  public boolean isShortCircuitingResult() {
    return this.isShortCircuitingResult;
  }

  public void setShortCircuitingResult(final boolean isShortCircuitingResult) {
    this.isShortCircuitingResult = isShortCircuitingResult;
  }

  /**
   * The dump this result belongs to, set by the constructors or by setThreadDump.
   */
  private ThreadDump threadDump;
  private int threadDumpId;
  private String originalFileName;
  private List<Pattern> allAppliedPatterns;
  private Node<CallTreeLine> callTreeBottomUp, callTreeTopDown;
  private Map<Lock, BlockerBlocked> blockedThreadsMap;
  private List<BlockerBlocked> deadLocks;
  private List<RepeatingStackTraceThreads> sameStackTraceObjects;
  private List<RepeatingStackTraceThreads> errorIdentifiedRSIThreads;
  private List<SameTypeThreads> errorIdentifiedTopMethods;
  private List<SameTypeThreads> sameMethodThreads;
  /**
   * Seven lists share this declaration, and each has its own getter and setter.
   */
  private List<SameTypeThreads> threadStates, platformVirtualThreads, weblogicThreadStates, cpuConsumingMethods,
      threadPriorities, threadsDaemonStatus, threadGroups;
  private List<Node<FThread>> transitiveLocks;
  private List<List<FThread>> circularDeadLocks;
  private List<Node<FThread>> blockedFinalizerRootNodes;
  private FThread nomadFinalizer;
  private List<FThread> gcThreads;
  private List<SameTypeThreads> lengthyThreads;
  /**
   * Holds one counter per GCThreadType; a type that has no entry reads as null from the map.
   */
  private Map<GCThreadType, AtomicInteger> gcThreadTypeCount;
  private List<FThread> realRunnableAppThreads, realRunnableJVMThreads, deepRecursionThreads;
  /**
   * Maps each thread to the ExceptionCode recorded for it.
   */
  private Map<FThread, ExceptionCode> exceptionThreads;
  private StringBuilder report;
  private String oneLineFilePath;
  private PatternsHTMLBuilder htmlContent;
  private List<TouchyAPIInfo> touchyAPIs;
  private EliminateConquerPanel ecPanel;
  private List<StackPattern> declaredPatterns;
  private Map<StackPattern, Map<FThread, HighlightRange>> myPatterns;
  /**
   * Four maps share this declaration, each from a string key to the threads grouped under that
   * key.
   */
  private Map<String, List<FThread>> mostUsedLOC, mostUsedMethod, mostUsedClass, mostUsedPackage;
  /**
   * All three flags start as false.
   */
  private boolean isVirtualThreads, isLockDetailsPresent, isShortCircuitingResult;
}
