/*
 * Carries one thread's id, name, state and stack frames, along with what it holds and waits on;
 * the getters return the arrays themselves, not copies.
 */
package com.renvalor.fastthread.entity.jolokia;

/**
 * One thread of a Jolokia dump; the field names are the JSON keys.
 */
public class JolokiaThread {
    private Long id;
    private String name;
    private String state;
    private String[] stacktrace;
    /**
     * Monitors are objects carrying a lock string, while synchronizers and lockinfo stay plain
     * strings.
     */
    private LockedMonitor[] lockedmonitors;
    private String[] lockedsynchronizers;
    private String lockinfo;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String[] getStacktrace() {
        return stacktrace;
    }

    public LockedMonitor[] getLockedmonitors() {
        return lockedmonitors;
    }

    public String[] getLockedsynchronizers() {
        return lockedsynchronizers;
    }

    public String getLockinfo() {
        return lockinfo;
    }
}
