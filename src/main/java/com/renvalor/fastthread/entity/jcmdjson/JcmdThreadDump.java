/*
 * Holds one ThreadDumpInfo under a single threadDump property, with a plain getter and setter.
 */
package com.renvalor.fastthread.entity.jcmdjson;

public class JcmdThreadDump {
    private ThreadDumpInfo threadDump;

    public ThreadDumpInfo getThreadDump() {
        return threadDump;
    }

    public void setThreadDump(ThreadDumpInfo threadDump) {
        this.threadDump = threadDump;
    }
}
