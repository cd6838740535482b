/*
 * Holds the dump's top-level data: the capture time and the runtime version as unparsed strings,
 * plus the containers that in turn hold the threads.
 */
package com.renvalor.fastthread.entity.jcmdjson;

import java.util.List;

/**
 * The "threadDump" object of a jcmd Thread.dump_to_file JSON dump.
 */
public class ThreadDumpInfo {
    private String time;
    private String runtimeVersion;
    private List<ThreadContainer> threadContainers;

    public String getTime() {
        return time;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public List<ThreadContainer> getThreadContainers() {
        return threadContainers;
    }
}
