/*
 * Mutable holder that groups a list of ObjectStatistics, a string-to-string map, a JVMHeapStats, a
 * list of strings and a framework Runtime, with a getter and setter for each; every field is null
 * until its setter runs.
 */
package com.renvalor.ycrash.entity.heap;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.heaphero.entity.ObjectStatistics;

import java.util.List;
import java.util.Map;

public class HDSub {
    private List<ObjectStatistics> heapClassHistogram;
    private Map<String, String> systemProperties;
    private JVMHeapStats heapInfo;
    private List<String> flags;
    /**
     * Written fully qualified because a bare Runtime would resolve to java.lang.Runtime, which
     * Java imports implicitly.
     */
    private com.renvalor.framework.entity.Runtime runtime;

    public List<ObjectStatistics> getHeapClassHistogram() {
        return heapClassHistogram;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through the
     * getter; the other setters behave the same way.
     */
    public void setHeapClassHistogram(List<ObjectStatistics> heapClassHistogram) {
        this.heapClassHistogram = heapClassHistogram;
    }

    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(Map<String, String> systemProperties) {
        this.systemProperties = systemProperties;
    }

    public JVMHeapStats getHeapInfo() {
        return heapInfo;
    }

    public void setHeapInfo(JVMHeapStats heapInfo) {
        this.heapInfo = heapInfo;
    }

    public List<String> getFlags() {
        return flags;
    }

    public void setFlags(List<String> flags) {
        this.flags = flags;
    }

    public com.renvalor.framework.entity.Runtime getRuntime() {
        return runtime;
    }

    public void setRuntime(com.renvalor.framework.entity.Runtime runtime) {
        this.runtime = runtime;
    }
}
