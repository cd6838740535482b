/*
 * Pairs a container label with the threads listed under it, and exposes both through getters only,
 * with no setters.
 */
package com.renvalor.fastthread.entity.jcmdjson;

import java.util.List;

/**
 * A thread container (root, executor, ...) of a jcmd JSON dump.
 */
public class ThreadContainer {
    private String container;
    private List<ThreadInfo> threads;

    public String getContainer() {
        return container;
    }

    public List<ThreadInfo> getThreads() {
        return threads;
    }
}
