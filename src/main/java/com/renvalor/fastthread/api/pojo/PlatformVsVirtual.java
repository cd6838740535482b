/*
 * Holds the platform and virtual thread counts and the matching thread-name lists for a
 * thread-dump report. Counts and lists are set separately, and nothing checks that a count equals
 * its list's size.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

public class PlatformVsVirtual {


    private int platformThreadsCount;

    private int virtualThreadsCount;

    private List<String> platFormThreads;

    private List<String> virtualThreads;

    public int getPlatformThreadsCount() {
        return platformThreadsCount;
    }

    public void setPlatformThreadsCount(int platformThreadsCount) {
        this.platformThreadsCount = platformThreadsCount;
    }

    public int getVirtualThreadsCount() {
        return virtualThreadsCount;
    }

    public void setVirtualThreadsCount(int virtualThreadsCount) {
        this.virtualThreadsCount = virtualThreadsCount;
    }

    public List<String> getPlatFormThreads() {
        return platFormThreads;
    }

    public void setPlatFormThreads(List<String> platFormThreads) {
        this.platFormThreads = platFormThreads;
    }

    public List<String> getVirtualThreads() {
        return virtualThreads;
    }

    public void setVirtualThreads(List<String> virtualThreads) {
        this.virtualThreads = virtualThreads;
    }
}
