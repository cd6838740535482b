/*
 * Aggregates findings for one method across thread dumps, keeping the highest highStuckedCount
 * seen and the URL of the dump where it occurred. Three constructors cover a single dump with an
 * id, a single dump without an id, and caller-supplied lists. The no-id constructor starts with an
 * empty id list beside a one-entry URL list, so the id and URL lists need not line up by position.
 * merge moves the peak only on a strictly higher count and always appends ids and URLs.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.framework.api.pojo.ProblemLevel;

import java.util.ArrayList;
import java.util.List;

public class UniqueSocketThreads {

    private String methodName;
    private int highStuckedCount;
    private List<Integer> threadDumpIds;
    private List<String> threadDumpURLs;
    private List<ProblemLevel> problemLevels;
    private String highestThreadDumpURL;

    /**
     * The threadDump parameter is stored as the dump URL, and its id goes into a separate
     * one-element list.
     */
    public UniqueSocketThreads(String methodName, int highStuckedCount, Integer threadDumpId, String threadDump, ProblemLevel problemLevel, String hisgestThreadDumpUrl) {
        this.methodName = methodName;
        this.highStuckedCount = highStuckedCount;
        this.threadDumpIds = new ArrayList<Integer>(1);
        this.threadDumpIds.add(threadDumpId);
        this.threadDumpURLs = new ArrayList<String>(1);
        this.threadDumpURLs.add(threadDump);
        this.problemLevels = new ArrayList<ProblemLevel>(1);
        this.problemLevels.add(problemLevel);
        this.highestThreadDumpURL = hisgestThreadDumpUrl;
    }

    /**
     * The id list starts empty but is a mutable ArrayList, so merge can still append ids to it.
     */
    public UniqueSocketThreads(String methodName, int highStuckedCount, String threadDumpURL, ProblemLevel problemLevel, String hisgestThreadDumpUrl) {

        this.methodName = methodName;
        this.highStuckedCount = highStuckedCount;
        this.threadDumpIds = new ArrayList<Integer>();
        this.threadDumpURLs = new ArrayList<String>(1);
        this.threadDumpURLs.add(threadDumpURL);
        this.problemLevels = new ArrayList<ProblemLevel>(1);
        this.problemLevels.add(problemLevel);
        this.highestThreadDumpURL = hisgestThreadDumpUrl;
    }

    /**
     * Stores the caller's lists by reference, so later merges append into them.
     */
    public UniqueSocketThreads(String methodName, int highStuckedCount, List<Integer> threadDumpIds, List<String> threadDumpURLs, List<ProblemLevel> problemLevels, String hisgestThreadDumpUrl) {

        this.methodName = methodName;
        this.highStuckedCount = highStuckedCount;
        this.threadDumpIds = threadDumpIds;
        this.threadDumpURLs = threadDumpURLs;
        this.problemLevels = problemLevels;
        this.highestThreadDumpURL = hisgestThreadDumpUrl;
    }

    /**
     * For example, 4 at URL A merged with 9 at URL B gives 9 and B; a later merge with 9 at URL C
     * keeps B, because only a strictly larger count wins. If this object came from the no-id
     * constructor, its ids [] merged with [12] become [12], while its URLs become [A, B].
     */
    public void merge(UniqueSocketThreads waitingThread) {
        if (this.highStuckedCount < waitingThread.getHighStuckedCount()) {
            this.highStuckedCount = waitingThread.getHighStuckedCount();
            this.highestThreadDumpURL = waitingThread.getHighestThreadDumpURL();

        }
        this.threadDumpIds.addAll(waitingThread.getThreadDumpIds());
        this.threadDumpURLs.addAll(waitingThread.getThreadDumpURLs());
    }


    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }


    public int getHighStuckedCount() {
        return highStuckedCount;
    }

    /**
     * Sets the count directly, without updating highestThreadDumpURL to match.
     */
    public void setHighStuckedCount(int highStuckedCount) {
        this.highStuckedCount = highStuckedCount;
    }

    public List<Integer> getThreadDumpIds() {
        return threadDumpIds;
    }

    public void setThreadDumpIds(List<Integer> threadDumpIds) {
        this.threadDumpIds = threadDumpIds;
    }

    public List<String> getThreadDumpURLs() {
        return threadDumpURLs;
    }

    public void setThreadDumpURLs(List<String> threadDumpURLs) {
        this.threadDumpURLs = threadDumpURLs;
    }

    public List<ProblemLevel> getProblemLevels() {
        return problemLevels;
    }

    public void setProblemLevels(List<ProblemLevel> problemLevels) {
        this.problemLevels = problemLevels;
    }

    public String getHighestThreadDumpURL() {
        return highestThreadDumpURL;
    }

    public void setHighestThreadDumpURL(String highestThreadDumpURL) {
        this.highestThreadDumpURL = highestThreadDumpURL;
    }


}
