/*
 * Holds the values read from one hs_err_pid fatal error log as a single mutable record that a
 * parser fills step by step and readers then query through getters. Repeated sections such as
 * threads, mutex lines, libraries, flags and problem statement lines are built up one entry at a
 * time through the add methods, and events through putEventInfo. Whole values and collections can
 * also be swapped in through the setters, which store the caller's reference as given. The getters
 * return the live collections, so changes made through a returned list or map show up in this
 * record.
 */
package com.renvalor.hserrpid.entity;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.entity.StackTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This is a POJO class used to hold the information parsed from hs_err_pid*.txt
 * file.
 * </p>
 */
public class HsErrPid {

    private String jreVersion;
    /**
     * Stays null until addProblemStatement or one of the setProblemStatement overloads runs,
     * unlike the lists the constructor creates.
     */
    private List<String> problemStatement;
    /**
     * Also null until the first addRecommendedSolutions call or a setter, so readers must allow
     * for a null list.
     */
    private List<String> recommendedSolutions;
    private String problematicFrame;
    private FrameType problemFrameType;
    private HsErrPidThread currentThread;
    private StackTrace stackTrace;
    private List<HsErrPidThread> threads;
    private String VMState;
    private List<String> mutexLines;

    private List<String> dynamicLibraries;
    private Map<String, String> vmArguments;
    private Map<String, String> environmentVariables;
    private List<String> globalFlags;
    /**
     * Maps an event section name to its lines; each name holds one list.
     */
    private Map<String, List<String>> eventsInfo;

    private String coredumpLocation;
    private String VMOperation;
    private String crashTime;
    private String elapsedTime;
    private SystemData sysData;
    private JVMHeapStats heapStats;

    /**
     * Creates every collection except problemStatement and recommendedSolutions, plus an empty
     * SystemData. The add methods for threads, mutexes and libraries rely on these lists being
     * present.
     */
    public HsErrPid() {
        threads = new ArrayList<>();
        mutexLines = new ArrayList<>();
        dynamicLibraries = new ArrayList<>();
        vmArguments = new HashMap<>();
        environmentVariables = new HashMap<>();
        globalFlags = new ArrayList<>();
        eventsInfo = new HashMap<>();
        sysData = new SystemData();
    }

    /**
     * Appends without a null check, so a list passed to setDynamicLibraries must be non-null and
     * mutable for later calls to work.
     */
    public void addDynamicLibraries(String library) {
        dynamicLibraries.add(library);
    }

    /**
     * Same precondition as addDynamicLibraries: after setThreads, the supplied list must accept
     * add.
     */
    public void addThread(HsErrPidThread thread) {
        threads.add(thread);
    }

    public void addMutex(String line) {
        mutexLines.add(line);
    }

    public List<String> getProblemStatement() {
        return problemStatement;
    }

    /**
     * Replaces the problem statement with a single line.
     */
    public void setProblemStatement(String oneLineStatement) {
        // Discards any lines already collected. For example, two addProblemStatement calls
        // followed by this call leave a list of size one.
        problemStatement = new ArrayList<>(1);
        problemStatement.add(oneLineStatement);
    }

    public void addProblemStatement(String oneLineStatement) {
        // Creates the list on first use, so the first call yields a list of one line and later
        // calls append in order.
        if (problemStatement == null) {
            problemStatement = new ArrayList<>(1);
        }
        problemStatement.add(oneLineStatement);
    }

    public void addRecommendedSolutions(String oneLineStatement) {
        if (recommendedSolutions == null) {
            recommendedSolutions = new ArrayList<>(1);
        }
        recommendedSolutions.add(oneLineStatement);
    }

    /**
     * Keeps the caller's list itself, so later addProblemStatement calls add into that list.
     */
    public void setProblemStatement(List<String> problemStatement) {
        this.problemStatement = problemStatement;
    }

    public HsErrPidThread getCurrentThread() {
        return currentThread;
    }

    public void setCurrentThread(HsErrPidThread currentThread) {
        this.currentThread = currentThread;
    }

    public String getProblematicFrame() {
        return problematicFrame;
    }

    public void setProblematicFrame(String problematicFrame) {
        this.problematicFrame = problematicFrame;
    }

    /**
     * Reads the same field as getProblemFrameType, so either accessor pair sees the other's
     * writes.
     */
    public FrameType getProblematicFrameType() {
        return problemFrameType;
    }

    public void setProblematicFrameType(FrameType problemFrameType) {
        this.problemFrameType = problemFrameType;
    }

    public StackTrace getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(StackTrace stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<HsErrPidThread> getThreads() {
        return threads;
    }

    public void setThreads(List<HsErrPidThread> threads) {
        this.threads = threads;
    }

    public String getVMState() {
        return VMState;
    }

    public void setVMState(String vMState) {
        VMState = vMState;
    }

    public List<String> getMutexLines() {
        return mutexLines;
    }

    public void setMutexLines(List<String> mutexLines) {
        this.mutexLines = mutexLines;
    }

    public List<String> getDynamicLibraries() {
        return dynamicLibraries;
    }

    public void setDynamicLibraries(List<String> dynamicLibraries) {
        this.dynamicLibraries = dynamicLibraries;
    }

    /**
     * Alias of getProblematicFrameType over the same problemFrameType field.
     */
    public FrameType getProblemFrameType() {
        return problemFrameType;
    }

    public void setProblemFrameType(FrameType problemFrameType) {
        this.problemFrameType = problemFrameType;
    }

    public Map<String, String> getVmArguments() {
        return vmArguments;
    }

    public void setVmArguments(Map<String, String> vmArguments) {
        this.vmArguments = vmArguments;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public String getJreVersion() {
        return jreVersion;
    }

    public void setJreVersion(String jreVersion) {
        this.jreVersion = jreVersion;
    }

    public String getCoredumpLocation() {
        return coredumpLocation;
    }

    public void setCoredumpLocation(String coredumpLocation) {
        this.coredumpLocation = coredumpLocation;
    }

    public String getVMOperation() {
        return VMOperation;
    }

    public void setVMOperation(String vMOperation) {
        VMOperation = vMOperation;
    }

    public SystemData getSysData() {
        return sysData;
    }

    public void setSysData(SystemData sysData) {
        this.sysData = sysData;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(String crashTime) {
        this.crashTime = crashTime;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public List<String> getRecommendedSolutions() {
        return recommendedSolutions;
    }

    public void setRecommendedSolutions(List<String> recommendedSolutions) {
        this.recommendedSolutions = recommendedSolutions;
    }

    public void addGlobalFlags(String globalFlag) {
        // Rebuilds the list if setGlobalFlags stored null, so this add still succeeds in that
        // case.
        if (globalFlags == null) {
            globalFlags = new ArrayList<>();
        }
        globalFlags.add(globalFlag);
    }

    public List<String> getGlobalFlags() {
        return globalFlags;
    }

    public void setGlobalFlags(List<String> globalFlags) {
        this.globalFlags = globalFlags;
    }

    /**
     * A second call with the same event name replaces the earlier list rather than merging with
     * it.
     */
    public void putEventInfo(String eventName, List<String> eventContent) {
        eventsInfo.put(eventName, eventContent);
    }

    public Map<String, List<String>> getEventsInfo() {
        return eventsInfo;
    }

    public void setEventsInfo(Map<String, List<String>> eventsInfo) {
        this.eventsInfo = eventsInfo;
    }

    /**
     * Null until setHeapStats runs; the constructor does not create a default.
     */
    public JVMHeapStats getHeapStats() {
        return heapStats;
    }

    public void setHeapStats(JVMHeapStats heapStats) {
        this.heapStats = heapStats;
    }

}
