/*
 * Keeps one thread's id and name as strings and its stack as a list of raw frame strings.
 */
package com.renvalor.fastthread.entity.jcmdjson;

import java.util.List;

/**
 * One thread of a jcmd JSON dump.
 */
public class ThreadInfo {
    private String tid;
    private String name;
    private List<String> stack;

    public String getTid() {
        return tid;
    }

    public String getName() {
        return name;
    }

    public List<String> getStack() {
        return stack;
    }
}
