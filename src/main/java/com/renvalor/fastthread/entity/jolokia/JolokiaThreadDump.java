/*
 * Wraps the thread array; with Gson, getThreads is null when the JSON has no threads key.
 */
package com.renvalor.fastthread.entity.jolokia;

/**
 * Jolokia thread dump read with Gson: {"threads": [...]}.
 */
public class JolokiaThreadDump {
    private JolokiaThread[] threads;

    public JolokiaThread[] getThreads() {
        return threads;
    }
}
