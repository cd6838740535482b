/*
 * Aggregates one thread's CPU usage across several thread dumps. It keeps the highest CPU
 * percentage seen, the URL of the dump where that peak occurred, and a suffix description. Both
 * constructors start from a single dump; the second takes a boxed Float and its arguments in a
 * different order, then delegates to the first. merge folds in another instance for the same
 * thread, moving the peak only when the other percentage is strictly higher and appending the
 * other's dump ids and URLs. The getters return the live internal lists.
 */
package com.renvalor.ycrash.entity.thread;

import java.util.ArrayList;
import java.util.List;

public class UniqueCPUThread {

    private String threadName;
    private float maxCPUPercentage;
    private List<Integer> threadDumpIds;
    private List<String> threadDumpURLs;
    /**
     * Only the setter assigns this field; the constructors and merge leave it untouched, so it
     * stays null until setAllCpuPercentages is called.
     */
    private List<Float> allCpuPercentages;

    private String highestCountThreadDumpURL;
    private String suffixDescription;
    
    
    /**
     * Wraps the single id and URL in new one-element lists so that merge can append to them.
     */
    public UniqueCPUThread(String threadName, Integer threadDumpId, String threadDumpURL, String highestThreadDumpURL, String suffixDescription,
            float hihestCPUPercentage) {
        this.threadName = threadName;
        this.threadDumpIds = new ArrayList<Integer>(1);
        this.threadDumpIds.add(threadDumpId);
        this.threadDumpURLs = new ArrayList<String>(1);
        this.threadDumpURLs.add(threadDumpURL);
        this.maxCPUPercentage = hihestCPUPercentage;
        this.suffixDescription = suffixDescription;
        this.highestCountThreadDumpURL= highestThreadDumpURL;
    }
    
    /**
     * Parameter order differs from the primary constructor: the suffix comes before the
     * percentage, and the highest URL comes last. Unboxing a null maxCPUPercentage throws
     * NullPointerException before any field is set.
     */
    public UniqueCPUThread(String threadName, Integer threadDumpId, String threadDumpURL, String suffixDescription, Float maxCPUPercentage, String highestThreadDumpURL) {
        this(threadName,threadDumpId, threadDumpURL, highestThreadDumpURL, suffixDescription, maxCPUPercentage.floatValue());
    }

    /**
     * Compares floats with <. For example, 40.5 merged with 72.0 becomes 72.0 with the other's
     * peak URL, while an equal 72.0 keeps the current URL. A NaN peak is never replaced, and a NaN
     * from the other never wins. The suffix description is always kept from this instance.
     */
    public void merge(UniqueCPUThread newCPUThread) {
    	if (this.maxCPUPercentage < newCPUThread.getMaxCPUPercentage()) {
    		this.maxCPUPercentage = newCPUThread.getMaxCPUPercentage();
    		this.highestCountThreadDumpURL = newCPUThread.getHighestCountThreadDumpURL();
    	} 
        // Appends in order and keeps duplicates; the other's lists are copied element by element,
        // not shared.
        this.threadDumpIds.addAll(newCPUThread.getThreadDumpIds());
        this.threadDumpURLs.addAll(newCPUThread.getThreadDumpURLs());
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public float getMaxCPUPercentage() {
        return maxCPUPercentage;
    }

    public void setMaxCPUPercentage(float maxCPUPercentage) {
        this.maxCPUPercentage = maxCPUPercentage;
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


    public String getSuffixDescription() {
        return suffixDescription;
    }

    public void setSuffixDescription(String suffixDescription) {
        this.suffixDescription = suffixDescription;
    }

    public List<Float> getAllCpuPercentages() {
        return allCpuPercentages;
    }

    public void setAllCpuPercentages(List<Float> allCpuPercentages) {
        this.allCpuPercentages = allCpuPercentages;
    }

	public String getHighestCountThreadDumpURL() {
		return highestCountThreadDumpURL;
	}

	public void setHighestCountThreadDumpURL(String highestCountThreadDumpURL) {
		this.highestCountThreadDumpURL = highestCountThreadDumpURL;
	}
    
    
}
